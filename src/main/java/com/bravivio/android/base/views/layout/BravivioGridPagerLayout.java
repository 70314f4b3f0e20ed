/*
 * Collects child views into a list instead of laying them out directly, and rebuilds a ViewPager
 * of 4x2 grids from that list whenever a child is added or the padding changes; a dot indicator
 * sits under it. init adds the pager and the indicator through super.addView while building is
 * set, so they stay out of the item list. Every later addView, including XML inflation, lands in
 * items and triggers relayoutChild. relayoutChild fills the adapter's own list, which the pages
 * field keeps. refreshIndicator reads that list's size for the dots and their visibility, both on
 * each rebuild and on each page change.
 */
package com.bravivio.android.base.views.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.extend.adapter.BravivioPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 网格分页布局：加进来的子控件（代码 addView 或 XML 里的子控件）按 4 列 2 行排成一页页网格，左右滑动翻页，
 * 多于一页时底部显示页码圆点。每个格子四周留 setItemPadding 的间距，子控件在格子中居中。
 */
public class BravivioGridPagerLayout extends LinearLayout {

    private static final int COLUMN_COUNT = 4;
    private static final int ROW_COUNT = 2;

    /**
     * List order is grid order: index i goes to page i / 8, row (i % 8) / 4, column i % 4.
     */
    private final List<View> items = new ArrayList<>();
    private List<View> pages = new ArrayList<>();
    private ViewPager viewPager;
    private LinearLayout llIndicator;
    private int itemPadding;
    /**
     * True only inside init, so this view's own pager and indicator go to super rather than into
     * items.
     */
    private boolean building;

    public BravivioGridPagerLayout(Context context) {
        super(context);
        init();
    }

    public BravivioGridPagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BravivioGridPagerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        building = true;
        viewPager = new ViewPager(getContext());
        // Height 0 with weight 1 lets the pager take all the height left after the 20dp indicator
        // row.
        super.addView(viewPager, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        llIndicator = new LinearLayout(getContext());
        llIndicator.setOrientation(HORIZONTAL);
        llIndicator.setGravity(Gravity.CENTER);
        super.addView(llIndicator, -1, new LayoutParams(LayoutParams.MATCH_PARENT, dp(20)));
        building = false;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshIndicator(position);
            }
        });
        relayoutChild();
    }

    /**
     * 子控件都作为网格项收下（本控件自己的翻页与圆点除外）
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // All of ViewGroup's public addView overloads end in this method, so this is the single
        // entry point for children.
        if (building) {
            super.addView(child, index, params);
            return;
        }
        // An out-of-range index, including the -1 used by addView(child), appends. A valid index
        // inserts and shifts later items one cell on.
        if (index < 0 || index > items.size()) {
            items.add(child);
        } else {
            items.add(index, child);
        }
        relayoutChild();
    }

    /**
     * @param itemPadding 每个格子四周的间距（像素）
     */
    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
        relayoutChild();
    }

    /**
     * 按现有的网格项重新分页排列
     */
    public void relayoutChild() {
        // Saved so that a rebuild leaves the user on the same page while that page still exists.
        int currentPage = viewPager.getCurrentItem();
        BravivioPageAdapter pageAdapter = new BravivioPageAdapter();
        pages = pageAdapter.getItems();
        int pageSize = COLUMN_COUNT * ROW_COUNT;
        // A new page starts every 8 items. For example, 10 items give starts 0 and 8: two pages,
        // the second with 2 filled cells and 6 empty ones.
        for (int start = 0; start < items.size(); start += pageSize) {
            LinearLayout page = new LinearLayout(getContext());
            page.setOrientation(VERTICAL);
            for (int row = 0; row < ROW_COUNT; row++) {
                LinearLayout rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(HORIZONTAL);
                for (int column = 0; column < COLUMN_COUNT; column++) {
                    // Empty cells are still added with weight 1, so a partly filled last page
                    // keeps the same column widths and row heights.
                    FrameLayout cell = new FrameLayout(getContext());
                    cell.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                    int position = start + row * COLUMN_COUNT + column;
                    if (position < items.size()) {
                        View item = items.get(position);
                        // A view can have only one parent, so each item is detached from its cell
                        // in the previous rebuild before going into the new one.
                        if (item.getParent() instanceof ViewGroup) {
                            ((ViewGroup) item.getParent()).removeView(item);
                        }
                        cell.addView(item, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    }
                    rowLayout.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                }
                page.addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            }
            pages.add(page);
        }
        viewPager.setAdapter(pageAdapter);
        // The saved page is restored only if it still exists; the indicator then follows whatever
        // page the pager reports.
        if (currentPage < pages.size()) {
            viewPager.setCurrentItem(currentPage, false);
        }
        refreshIndicator(viewPager.getCurrentItem());
    }

    private void refreshIndicator(int current) {
        llIndicator.removeAllViews();
        // With a single page or none, the dot row is hidden entirely.
        llIndicator.setVisibility(pages.size() > 1 ? VISIBLE : GONE);
        if (pages.size() <= 1) {
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(i == current ? Color.parseColor("#888888") : Color.parseColor("#d8d8d8"));
            dot.setBackground(drawable);
            LayoutParams params = new LayoutParams(dp(6), dp(6));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            llIndicator.addView(dot, params);
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel. For example, at density 2.75, 6dp is 16.5 plus 0.5, giving
        // 17.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
