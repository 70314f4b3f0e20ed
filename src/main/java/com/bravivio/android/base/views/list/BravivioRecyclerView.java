/*
 * Wraps a RecyclerView and an empty-state TextView in a FrameLayout, and loads the list page by
 * page through the data listener. Loading starts from loadData or, once the view is attached and
 * has a listener, from a posted auto-load. Results come back through the single DataCallBack into
 * setPageData. It posts itself again while layout is being computed; otherwise applyPageData
 * updates data, page, pageStart, hasMore and loadingPage before notifying the adapter. The scroll
 * listener calls checkLoadMore, which posts loadData(page + 1) once the list cannot scroll further
 * toward the paging end. The adapter reads the same data list and caches a layout id per view type
 * in layouts.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.OnBravivioTRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分页列表控件：包着一个 RecyclerView（默认 LinearLayoutManager，纵向）。
 * <p>
 * 数据由 OnBravivioRecyclerDataListener.getData(page, PageDataCallBack) 一页一页地取：第 1 页替换原有数据，
 * 之后的页追加在末尾；滚动到分页方向的尽头时自动取下一页，直到某一页为空或声明已全部加载（或 loadDone）。
 * 同一页再次交回（如先缓存后网络两次回调）时替换该页原来的数据。
 * <p>
 * 每项的布局由 getItemViewLayout 给出（布局即视图类型；OnBravivioTRecyclerDataListener 另给视图类型），
 * 通过 onRenderView 用 BravivioViewHolder 绑定。传给它们的 viewType 是 BravivioViewTypeEnum 的序号。
 * 列表位置与 getData() 中的下标一一对应，setBottomFinalCount 的附加行排在数据之后。
 *
 * @param <T> 列表项类型
 */
public class BravivioRecyclerView<T> extends FrameLayout {

    /**
     * 分页方向：滚动到哪一端时加载下一页
     */
    public enum PageDirection {
        /**
         * 滚动到顶部时加载（如倒序排列的聊天记录）
         */
        TOP,
        /**
         * 滚动到底部时加载
         */
        BOTTOM
    }

    /**
     * 给出某个数据位置的数据类型（BravivioViewTypeEnum 序号），字母列表用它标出字母行
     */
    interface DataViewTypeProvider {
        /**
         * Reached only for positions below data.size(); bottom rows are answered as
         * FinalBottomView before this is asked.
         */
        int getDataViewType(int position);
    }

    /**
     * 一次加载结束（交回数据或 loadDone）
     */
    interface OnLoadFinishListener {
        /**
         * Called after every applyPageData, setAllData and loadDone, after the empty-state text
         * has been refreshed.
         */
        void onLoadFinish();
    }

    private RecyclerView recyclerView;
    private TextView tvNoData;
    private BravivioAdapter adapter;

    private OnBravivioRecyclerDataListener<T> onBravivioRecyclerDataListener;
    private final List<T> data = new ArrayList<>();
    /**
     * One shared callback for every request, so results carry no request id; stale pages are
     * filtered by page number in applyPageData instead.
     */
    private final DataCallBack pageDataCallBack = new DataCallBack();
    /**
     * 视图类型 → 布局
     */
    private final SparseIntArray layouts = new SparseIntArray();

    private PageDirection pageDirection = PageDirection.BOTTOM;
    private boolean autoLoad = true;
    private boolean autoHeight;
    /**
     * Set when auto-load is scheduled or any loadData runs, so a later re-attach
     * (onAttachedToWindow runs again) does not reload page 1.
     */
    private boolean autoLoadStarted;
    /**
     * Stops several load-more runnables being posted while scroll callbacks keep arriving before
     * the first one has run.
     */
    private boolean loadMorePosted;
    private int bottomFinalCount;
    /**
     * Kept so setItemPadding can remove the previous decoration instead of stacking offsets.
     */
    private RecyclerView.ItemDecoration itemPaddingDecoration;

    /**
     * 已加载到的页，0 为尚未加载
     */
    private int page;
    /**
     * 当前页数据在 data 中的起始下标
     */
    private int pageStart;
    /**
     * 正在加载的页，0 为不在加载
     */
    private int loadingPage;
    /**
     * True after a page arrives with items and without allLoaded; an empty page or loadDone clears
     * it, which stops checkLoadMore.
     */
    private boolean hasMore;
    /**
     * 是否已有一次加载结束（之后没有数据时才显示“暂无数据”）
     */
    private boolean loadFinished;

    /**
     * When null, every data position is DataView.
     */
    DataViewTypeProvider dataViewTypeProvider;
    /**
     * Set by BravivioSwipeRefreshRecyclerView to stop its refresh spinner.
     */
    OnLoadFinishListener onLoadFinishListener;

    public BravivioRecyclerView(Context context) {
        super(context);
        init();
    }

    public BravivioRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BravivioRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The no-data text is added after the RecyclerView so it draws on top of it, centered, and
     * stays hidden until refreshNoData shows it.
     */
    private void init() {
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BravivioAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // RecyclerView also dispatches onScrolled with 0,0 after a layout pass, so a first
                // page too short to fill the view still triggers the next page without any
                // scrolling.
                checkLoadMore();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }
        });
        addView(recyclerView);

        tvNoData = new TextView(getContext());
        tvNoData.setText("暂无数据");
        tvNoData.setTextColor(Color.parseColor("#999999"));
        tvNoData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvNoData.setGravity(Gravity.CENTER);
        tvNoData.setVisibility(GONE);
        addView(tvNoData, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoLoad();
    }

    /**
     * 自动加载第 1 页：控件已在窗口中且已有数据提供方时做一次，之前已主动加载过则不再做
     */
    private void startAutoLoad() {
        // All four conditions must hold: auto-load on, not yet started, a listener, and a window
        // token (the view is attached). setOnBravivioRecyclerDataListener also calls this, so
        // either order of attaching and setting the listener starts exactly one load.
        if (!autoLoad || autoLoadStarted || onBravivioRecyclerDataListener == null || getWindowToken() == null) {
            return;
        }
        autoLoadStarted = true;
        // 推迟到本轮界面初始化之后，调用方在设置数据提供方后的配置（如 setFaceEntity）都已完成
        post(new Runnable() {
            @Override
            public void run() {
                // If the caller ran loadData before this post, page or loadingPage is already set
                // and the auto-load is skipped.
                if (page == 0 && loadingPage == 0) {
                    loadData(1);
                }
            }
        });
    }

    /**
     * 加载第 page 页（从 1 开始）；第 1 页的数据会替换现有数据
     */
    public void loadData(int page) {
        if (onBravivioRecyclerDataListener == null) {
            return;
        }
        autoLoadStarted = true;
        // Values below 1 become page 1. loadingPage is set before getData because a listener that
        // answers synchronously reaches applyPageData inside this call, and currentPage and the
        // staleness check read it there.
        loadingPage = Math.max(page, 1);
        onBravivioRecyclerDataListener.getData(loadingPage, pageDataCallBack);
    }

    /**
     * 滚动到分页方向的尽头且还有下一页时加载下一页
     */
    private void checkLoadMore() {
        if (loadMorePosted || !canLoadMore()) {
            return;
        }
        // canScrollVertically(-1) tests the top and (1) the bottom. A list too short to scroll
        // reports false both ways, so it keeps requesting pages until hasMore turns false.
        int direction = pageDirection == PageDirection.TOP ? -1 : 1;
        if (recyclerView.canScrollVertically(direction)) {
            return;
        }
        loadMorePosted = true;
        // 滚动回调可能在布局过程中到达，此时不能改动数据
        post(new Runnable() {
            @Override
            public void run() {
                loadMorePosted = false;
                // Checked again because a reload, an answer or loadDone may have run between
                // posting and now.
                if (canLoadMore()) {
                    loadData(page + 1);
                }
            }
        });
    }

    private boolean canLoadMore() {
        // page > 0 means page 1 has arrived, and loadingPage == 0 allows only one request at a
        // time.
        return hasMore && loadingPage == 0 && page > 0 && onBravivioRecyclerDataListener != null;
    }

    /**
     * 交回第 page 页的数据
     */
    private void setPageData(final int page, final List<T> list, final boolean allLoaded) {
        // The list is copied before posting, so the caller may reuse or clear its list after
        // returning.
        if (recyclerView.isComputingLayout()) {
            // 列表正在布局，数据与通知一起推迟到布局之后
            final List<T> items = list == null ? null : new ArrayList<>(list);
            post(new Runnable() {
                @Override
                public void run() {
                    setPageData(page, items, allLoaded);
                }
            });
            return;
        }
        applyPageData(page, list, allLoaded);
    }

    private void applyPageData(int page, List<T> list, boolean allLoaded) {
        // Page 1 is always accepted. A later page is kept only if it is the page being loaded, the
        // current page again, or the next page. For example, with page 3 requested, a reload then
        // shows page 1 again (page 1, loadingPage 0); a late answer for page 3 then matches none
        // of these and is dropped.
        if (page > 1 && page != loadingPage && page != this.page && page != this.page + 1) {
            // 过期的结果（期间已重新加载第 1 页），丢弃
            return;
        }
        List<T> items = list == null ? new ArrayList<T>() : new ArrayList<>(list);
        // This branch also catches 0 and negative pages, which are stored as page 1.
        if (page <= 1) {
            page = 1;
            data.clear();
            data.addAll(items);
            pageStart = 0;
        } else if (page == this.page) {
            // 同一页再次交回：替换该页原来的数据
            data.subList(Math.min(pageStart, data.size()), data.size()).clear();
            data.addAll(items);
        } else {
            // A new later page starts at the current end; that start is the range replaced if the
            // same page is delivered again.
            pageStart = data.size();
            data.addAll(items);
        }
        this.page = page;
        // An empty page also ends paging, whatever allLoaded says.
        hasMore = !allLoaded && items.size() > 0;
        // Cleared when this answers the pending request, and on page 1 because a page-1 result
        // supersedes any pending later page.
        if (loadingPage == page || page == 1) {
            loadingPage = 0;
        }
        notifyDataChanged();
        onLoadFinish();
    }

    /**
     * 由字母列表交回整理后的全部数据（第 page 页已并入）
     */
    void setAllData(final int page, final List<T> all, final boolean hasMore) {
        // There is no staleness check here. pageStart is put at the end of the list, so a repeated
        // page afterwards adds to the list rather than replacing rows.
        if (recyclerView.isComputingLayout()) {
            post(new Runnable() {
                @Override
                public void run() {
                    setAllData(page, all, hasMore);
                }
            });
            return;
        }
        data.clear();
        data.addAll(all);
        this.page = Math.max(page, 1);
        pageStart = data.size();
        this.hasMore = hasMore;
        if (loadingPage == this.page || this.page == 1) {
            loadingPage = 0;
        }
        notifyDataChanged();
        onLoadFinish();
    }

    private void loadDone() {
        // The rows already shown stay, because data is left untouched; clearing hasMore stops
        // further pages.
        loadingPage = 0;
        hasMore = false;
        onLoadFinish();
    }

    private void onLoadFinish() {
        // Only after the first finished load may refreshNoData show the empty text; before that,
        // an empty list stays blank.
        loadFinished = true;
        refreshNoData();
        if (onLoadFinishListener != null) {
            onLoadFinishListener.onLoadFinish();
        }
    }

    /**
     * 在 index 处插入数据（越界时放到最近的一端）
     *
     * @return 有数据插入时为 true
     */
    private boolean insertData(final List<T> list, final int index) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (recyclerView.isComputingLayout()) {
            // 列表正在布局（如在 onRenderView 中调用），数据与通知一起推迟到布局之后
            final List<T> items = new ArrayList<>(list);
            post(new Runnable() {
                @Override
                public void run() {
                    insertData(items, index);
                }
            });
            // Reports true for the deferred insert, since the list is non-empty and will be
            // inserted after layout.
            return true;
        }
        // The index is clamped: for example, index 10 on 4 items inserts at 4, and -1 inserts at
        // 0.
        int start = Math.max(0, Math.min(index, data.size()));
        boolean wasEmpty = data.isEmpty();
        data.addAll(start, list);
        // Keeps pageStart on the first item of the latest page when items go in before it.
        if (start < pageStart) {
            pageStart += list.size();
        }
        // Without a listener getItemCount is 0, so only a full refresh stays consistent with it.
        if (wasEmpty || onBravivioRecyclerDataListener == null) {
            // 从空列表到有数据时末尾的附加行一并出现
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(start, list.size());
            // 相邻项的显示可能依赖位置（如聊天时间头），一并刷新
            if (start > 0) {
                adapter.notifyItemChanged(start - 1);
            }
        }
        afterDataChange();
        return true;
    }

    /**
     * 通知列表刷新（布局计算中时推迟到之后）
     */
    private void runNotify(Runnable runnable) {
        // RecyclerView rejects adapter notifications while it computes layout, so they are posted
        // to run after it.
        if (recyclerView.isComputingLayout()) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    private void afterDataChange() {
        refreshNoData();
        if (autoHeight) {
            recyclerView.requestLayout();
        }
    }

    private void refreshNoData() {
        // Shown only when there is no data, nothing is loading, and at least one load has
        // finished.
        tvNoData.setVisibility(data.isEmpty() && loadingPage == 0 && loadFinished ? VISIBLE : GONE);
    }

    /**
     * 刷新全部项
     */
    public void notifyDataChanged() {
        runNotify(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                afterDataChange();
            }
        });
    }

    /**
     * 刷新某一项
     */
    public void notifyItemChanged(T item) {
        // indexOf uses equals, so the first equal item is refreshed. Its position is taken now,
        // before any posting.
        final int position = data.indexOf(item);
        if (position < 0) {
            return;
        }
        runNotify(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * 刷新某一项
     *
     * @param viewType 该项的数据类型（BravivioViewTypeEnum 序号）
     */
    public void notifyItemChanged(T item, int viewType) {
        notifyItemChanged(item);
    }

    /**
     * 移除某一项（带动画），其后各项按新位置重新绑定
     */
    public void notifyItemRemoved(T item, int viewType) {
        notifyItemRemoved(data.indexOf(item), viewType);
    }

    /**
     * 移除 position 处的项（带动画），其后各项按新位置重新绑定；位置无效时不做任何事
     */
    public void notifyItemRemoved(int position, final int viewType) {
        removeItem(position, viewType, true);
    }

    /**
     * 移除某一项并刷新全部项（无动画，适合连续移除多项）
     */
    public void notifyItemRemoved2(T item, int viewType) {
        notifyItemRemoved2(data.indexOf(item), viewType);
    }

    /**
     * 移除 position 处的项并刷新全部项（无动画，适合连续移除多项）；位置无效时不做任何事
     */
    public void notifyItemRemoved2(int position, final int viewType) {
        removeItem(position, viewType, false);
    }

    /**
     * notifyItemRemoved（animate=true）与 notifyItemRemoved2 的共同实现
     */
    private void removeItem(int position, final int viewType, final boolean animate) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        if (recyclerView.isComputingLayout()) {
            // 列表正在布局（如在 onRenderView 中调用），移除推迟到布局之后
            final T item = data.get(position);
            post(new Runnable() {
                @Override
                public void run() {
                    removeItem(data.indexOf(item), viewType, animate);
                }
            });
            return;
        }
        removeAt(position);
        if (!animate) {
            // notifyDataChanged also runs afterDataChange, so nothing more is needed on this path.
            notifyDataChanged();
            return;
        }
        // When the last item goes, the bottom rows vanish as well, because getItemCount drops to
        // 0; a single-removal notification would not match that, so a full refresh is used.
        if (data.isEmpty() || onBravivioRecyclerDataListener == null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRemoved(position);
            // 前一项与之后各项的显示可能依赖相邻位置，按新位置重新绑定
            int from = Math.max(position - 1, 0);
            // For example, removing position 3 from 10 items with 1 bottom row leaves 9 + 1 = 10
            // rows; from is 2, so positions 2 to 9 are rebound.
            adapter.notifyItemRangeChanged(from, adapter.getItemCount() - from);
        }
        afterDataChange();
    }

    private void removeAt(int position) {
        data.remove(position);
        // Only removals before the latest page move its start.
        if (position < pageStart) {
            pageStart--;
        }
    }

    public void setOnBravivioRecyclerDataListener(OnBravivioRecyclerDataListener<T> onBravivioRecyclerDataListener) {
        this.onBravivioRecyclerDataListener = onBravivioRecyclerDataListener;
        // Layout ids cached for the previous listener are dropped, and the adapter asks the new
        // listener for types again.
        layouts.clear();
        adapter.notifyDataSetChanged();
        startAutoLoad();
    }

    public OnBravivioRecyclerDataListener<T> getOnBravivioRecyclerDataListener() {
        return onBravivioRecyclerDataListener;
    }

    /**
     * @return 列表数据（即列表本身使用的数据，改动后调用 notifyDataChanged）
     */
    public List<T> getData() {
        // Edits made directly to this list do not update pageStart or the paging state.
        return data;
    }

    /**
     * @return 交回数据用的回调（也可随时用它的 appendData 插入数据）
     */
    public PageDataCallBack<T> getPageDataCallBack() {
        return pageDataCallBack;
    }

    public RecyclerView getSuperRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void addItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        recyclerView.addItemDecoration(itemDecoration);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
        recyclerView.setItemAnimator(itemAnimator);
    }

    /**
     * 相邻两项之间的间距（像素）
     */
    public void setItemPadding(final int itemPadding) {
        if (itemPaddingDecoration != null) {
            recyclerView.removeItemDecoration(itemPaddingDecoration);
        }
        itemPaddingDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Every item except the first gets the gap above it, so gaps appear only between
                // items; views being removed report -1 and get none.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top += itemPadding;
                }
            }
        };
        recyclerView.addItemDecoration(itemPaddingDecoration);
    }

    public void setPageDirection(PageDirection pageDirection) {
        this.pageDirection = pageDirection;
    }

    /**
     * @param autoLoad 是否在显示时自动加载第 1 页（默认是）；关闭后由调用方 loadData(1)
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * @param autoHeight true：列表高度随内容（不超过本控件）；false：填满本控件
     */
    public void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // WRAP_CONTENT lets the RecyclerView size to its rows inside this frame; afterDataChange
        // then requests layout after each data change.
        params.height = autoHeight ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        recyclerView.setLayoutParams(params);
    }

    /**
     * @param noData 没有数据时显示的文字
     */
    public void setNoData(String noData) {
        tvNoData.setText(noData);
    }

    /**
     * @param bottomFinalCount 有数据时在末尾附加的行数（数据类型为 FinalBottomView，数据为 null）
     */
    public void setBottomFinalCount(int bottomFinalCount) {
        // Negative counts become 0.
        this.bottomFinalCount = Math.max(bottomFinalCount, 0);
        notifyDataChanged();
    }

    private int getDataViewType(int position) {
        if (position >= data.size()) {
            return BravivioViewTypeEnum.FinalBottomView.ordinal();
        }
        if (dataViewTypeProvider != null) {
            return dataViewTypeProvider.getDataViewType(position);
        }
        return BravivioViewTypeEnum.DataView.ordinal();
    }

    private T getItem(int position) {
        return position < data.size() ? data.get(position) : null;
    }

    /**
     * Adapts the BravivioViewHolder that the data listener binds to RecyclerView's ViewHolder, and
     * links the two both ways.
     */
    private static class BravivioHolder extends RecyclerView.ViewHolder {
        private final BravivioViewHolder holder;

        BravivioHolder(View itemView, RecyclerView.Adapter adapter) {
            super(itemView);
            holder = BravivioViewHolder.build(itemView).setAdapter(adapter).setSuperHolder(this);
        }
    }

    private class BravivioAdapter extends RecyclerView.Adapter<BravivioHolder> {

        @Override
        public int getItemCount() {
            // Bottom rows appear only when there is data; for example, 5 items with
            // bottomFinalCount 2 give 7 rows.
            if (onBravivioRecyclerDataListener == null || data.isEmpty()) {
                return 0;
            }
            return data.size() + bottomFinalCount;
        }

        @Override
        public int getItemViewType(int position) {
            T item = getItem(position);
            int dataViewType = getDataViewType(position);
            // The layout id serves as the view type unless an OnBravivioTRecyclerDataListener
            // returns its own. Each type is mapped to the layout just returned, so
            // onCreateViewHolder can inflate it.
            int layout = onBravivioRecyclerDataListener.getItemViewLayout(item, position, dataViewType);
            int viewType = layout;
            if (onBravivioRecyclerDataListener instanceof OnBravivioTRecyclerDataListener) {
                viewType = ((OnBravivioTRecyclerDataListener<T>) onBravivioRecyclerDataListener).getItemViewType(item, position, dataViewType);
            }
            layouts.put(viewType, layout);
            return viewType;
        }

        @NonNull
        @Override
        public BravivioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
            return new BravivioHolder(itemView, this);
        }

        @Override
        public void onBindViewHolder(@NonNull BravivioHolder holder, int position) {
            // getItem gives null for bottom rows.
            onBravivioRecyclerDataListener.onRenderView(getItem(position), position, getDataViewType(position), holder.holder);
        }
    }

    /**
     * 数据提供方交回数据的回调
     */
    private class DataCallBack implements PageDataCallBack<T> {

        /**
         * 未指明页时的页：正在加载的页，否则为最近加载的页
         */
        private int currentPage() {
            // For example, while page 2 loads this is 2, after it finishes it stays 2, and before
            // any load it is 1.
            return loadingPage != 0 ? loadingPage : Math.max(page, 1);
        }

        @Override
        public void loadData(List<T> list) {
            // A null or empty list counts as all loaded.
            setPageData(currentPage(), list, list == null || list.isEmpty());
        }

        @Override
        public void loadData(List<T> list, boolean allLoaded) {
            setPageData(currentPage(), list, allLoaded);
        }

        @Override
        public void loadData(int page, List<T> list) {
            setPageData(page, list, list == null || list.isEmpty());
        }

        @Override
        public void loadData(int page, List<T> list, boolean allLoaded) {
            setPageData(page, list, allLoaded);
        }

        @Override
        public void loadDone() {
            BravivioRecyclerView.this.loadDone();
        }

        @Override
        public boolean appendData(List<T> list, int index) {
            return insertData(list, index);
        }

        @Override
        public boolean appendData(T item, int index) {
            return insertData(Collections.singletonList(item), index);
        }
    }
}
