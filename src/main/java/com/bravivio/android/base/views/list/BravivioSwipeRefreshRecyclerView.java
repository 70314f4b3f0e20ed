/*
 * Puts a BravivioRecyclerView inside a SwipeRefreshLayout and ties them together. A pull calls
 * loadData(1), and the package-private onLoadFinishListener turns the spinner off whenever any
 * load finishes, loadDone included. canChildScrollUp is overridden because the direct child is the
 * FrameLayout wrapper, not the scrolling list.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;

/**
 * 可下拉刷新的分页列表：SwipeRefreshLayout 包着一个 BravivioRecyclerView，下拉时重新加载第 1 页，
 * 加载结束后收起刷新圈。
 *
 * @param <T> 列表项类型
 */
public class BravivioSwipeRefreshRecyclerView<T> extends SwipeRefreshLayout {

    private BravivioRecyclerView<T> recyclerView;

    public BravivioSwipeRefreshRecyclerView(Context context) {
        super(context);
        init();
    }

    public BravivioSwipeRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        recyclerView = new BravivioRecyclerView<>(getContext());
        addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every finished load hides the spinner, including loads that no pull started.
        recyclerView.onLoadFinishListener = new BravivioRecyclerView.OnLoadFinishListener() {
            @Override
            public void onLoadFinish() {
                setRefreshing(false);
            }
        };
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerView.loadData(1);
            }
        });
    }

    /**
     * 列表包在 FrameLayout 里，是否还能上滑由里面的 RecyclerView 决定
     */
    @Override
    public boolean canChildScrollUp() {
        // While the inner list can still scroll toward the top, a downward drag scrolls it instead
        // of starting a refresh.
        return recyclerView.getSuperRecyclerView().canScrollVertically(-1);
    }

    public void setOnBravivioRecyclerDataListener(OnBravivioRecyclerDataListener<T> onBravivioRecyclerDataListener) {
        recyclerView.setOnBravivioRecyclerDataListener(onBravivioRecyclerDataListener);
    }

    /**
     * 相邻两项之间的间距（像素）
     */
    public void setItemPadding(int itemPadding) {
        recyclerView.setItemPadding(itemPadding);
    }

    /**
     * 加载第 page 页（从 1 开始）
     */
    public void loadData(int page) {
        recyclerView.loadData(page);
    }
}
