/*
 * Serves a caller-owned list of ready-made views as ViewPager pages, each page object being the
 * view itself. instantiateItem detaches a view from any earlier parent before adding it.
 * getItemPosition maps views by their place in the list, so after notifyDataSetChanged the kept
 * pages move and the removed ones are destroyed.
 */
package com.bravivio.android.base.extend.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 以视图列表为页面的 ViewPager 适配器：改动 getItems() 后调用 notifyDataSetChanged()
 */
public class BravivioPageAdapter extends PagerAdapter {

    private final List<View> items = new ArrayList<>();

    /**
     * @return 页面视图列表（可直接增删）
     */
    public List<View> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = items.get(position);
        // Adding a view that still has a parent throws IllegalStateException, which happens if the
        // view is reattached before an earlier removal.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // 页面增删后重新定位
        int index = items.indexOf(object);
        // Example: if the page at index 2 is removed, the view formerly at 3 now reports 2, and
        // the removed view reports POSITION_NONE so ViewPager destroys it.
        return index >= 0 ? index : POSITION_NONE;
    }
}
