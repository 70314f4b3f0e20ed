package com.bravivio.android.base.listener;

import com.bravivio.android.base.views.control.BravivioViewHolder;

/**
 * 列表控件的数据与视图提供方
 *
 * @param <T> 列表项类型
 */
public interface OnBravivioRecyclerDataListener<T> {

    /**
     * 加载第 page 页（从 1 开始）的数据，完成后通过 callBack 交回
     */
    void getData(int page, PageDataCallBack<T> callBack);

    /**
     * @return 该项使用的布局资源
     */
    int getItemViewLayout(T data, int position, int viewType);

    /**
     * 将数据绑定到该项视图
     */
    void onRenderView(T data, int position, int viewType, BravivioViewHolder holder);
}
