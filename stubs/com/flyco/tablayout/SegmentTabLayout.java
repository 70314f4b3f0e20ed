// Stand-in for Flyco TabLayout's com.flyco.tablayout.SegmentTabLayout, written from its callers in this project
// (BrowserActivity: setTabData(String[]), setCurrentTab(int), setOnTabSelectListener): a row of segment tabs with a
// rounded outline; the selected tab is filled. Tapping a tab selects it and calls onTabSelect, or onTabReselect when it
// was already selected. setCurrentTab only changes the selection (no callback).
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {

    /**
     * 分段颜色：边框、选中底色、未选中文字
     */
    private static final int SEGMENT_COLOR = Color.WHITE;
    /**
     * 选中文字颜色
     */
    private static final int SELECTED_TEXT_COLOR = Color.parseColor("#2699FA");

    private String[] titles = new String[0];
    private int currentTab = 0;
    private OnTabSelectListener onTabSelectListener;

    public SegmentTabLayout(Context context) {
        this(context, null);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(dp(4));
        outline.setStroke(Math.max(1, dp(1)), SEGMENT_COLOR);
        outline.setColor(Color.TRANSPARENT);
        setBackground(outline);
        int padding = Math.max(1, dp(1));
        setPadding(padding, padding, padding, padding);
    }

    /**
     * 设置分段标题，每个标题一个分段
     */
    public void setTabData(String[] titles) {
        // A null array gives no tabs here. The library's setTabData throws IllegalStateException
        // for null or empty titles.
        this.titles = titles == null ? new String[0] : titles;
        removeAllViews();
        for (int i = 0; i < this.titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(this.titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(dp(12), dp(4), dp(12), dp(4));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        if (currentTab >= this.titles.length) {
            currentTab = 0;
        }
        updateTabStyles();
    }

    public void setCurrentTab(int currentTab) {
        if (currentTab < 0 || currentTab >= titles.length) {
            return;
        }
        this.currentTab = currentTab;
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener onTabSelectListener) {
        this.onTabSelectListener = onTabSelectListener;
    }

    private void onTabClick(int position) {
        if (position == currentTab) {
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabReselect(position);
            }
            return;
        }
        setCurrentTab(position);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelect(position);
        }
    }

    private void updateTabStyles() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == currentTab;
            tab.setSelected(selected);
            tab.setTextColor(selected ? SELECTED_TEXT_COLOR : SEGMENT_COLOR);
            if (selected) {
                GradientDrawable fill = new GradientDrawable();
                fill.setCornerRadius(dp(3));
                fill.setColor(SEGMENT_COLOR);
                // Selection swaps tab backgrounds at once. The library draws an indicator behind
                // the tabs that can slide with animation.
                tab.setBackground(fill);
            } else {
                tab.setBackground(null);
            }
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
