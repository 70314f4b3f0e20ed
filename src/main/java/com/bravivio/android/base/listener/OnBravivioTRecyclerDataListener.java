package com.bravivio.android.base.listener;

/**
 * 多类型列表的数据与视图提供方：在 OnBravivioRecyclerDataListener 基础上按数据给出项的类型
 *
 * @param <T> 列表项类型
 */
public interface OnBravivioTRecyclerDataListener<T> extends OnBravivioRecyclerDataListener<T> {

    /**
     * @return 该项的视图类型（同类型的项复用视图）
     */
    int getItemViewType(T data, int position, int dataViewType);
}
