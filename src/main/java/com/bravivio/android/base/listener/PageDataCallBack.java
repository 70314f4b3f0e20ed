package com.bravivio.android.base.listener;

import java.util.List;

/**
 * 列表分页数据回调：列表控件在 OnBravivioRecyclerDataListener.getData 中交给数据提供方，
 * 数据提供方拿到数据后调用其中一个方法把数据交回列表。
 *
 * @param <T> 列表项类型
 */
public interface PageDataCallBack<T> {

    /**
     * 交回当前请求页的数据（是否还有下一页由列表按数据量判断）
     */
    void loadData(List<T> data);

    /**
     * 交回当前请求页的数据
     *
     * @param allLoaded true 表示数据已全部加载，不再翻页
     */
    void loadData(List<T> data, boolean allLoaded);

    /**
     * 交回第 page 页的数据（第 1 页替换原有数据，其余页追加）
     */
    void loadData(int page, List<T> data);

    /**
     * 交回第 page 页的数据
     *
     * @param allLoaded true 表示数据已全部加载，不再翻页
     */
    void loadData(int page, List<T> data, boolean allLoaded);

    /**
     * 本次加载结束（无数据或加载失败），停止加载状态
     */
    void loadDone();

    /**
     * 在 index 处插入多条数据
     *
     * @return 是否插入成功
     */
    boolean appendData(List<T> data, int index);

    /**
     * 在 index 处插入一条数据
     *
     * @return 是否插入成功
     */
    boolean appendData(T data, int index);
}
