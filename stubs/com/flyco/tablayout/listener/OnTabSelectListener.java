// Stand-in for Flyco TabLayout's com.flyco.tablayout.listener.OnTabSelectListener, written from its callers in this
// project (BrowserActivity): SegmentTabLayout calls onTabSelect when a tab is tapped and becomes selected,
// onTabReselect when the tapped tab was already selected.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}
