package com.bravivio.base.easemob.listener;

import com.bravivio.android.base.views.control.BravivioViewHolder;

/**
 * 列表视图的自定义布局与渲染
 */
public interface OnBravivioDataListListener<T> {

    /**
     * @return 行布局；0 或 -1 使用默认布局
     */
    int getItemViewLayout(T item, int position, int viewType);

    /**
     * @return true 表示已自行渲染
     */
    boolean onRenderView(T item, int position, int viewType, BravivioViewHolder holder);
}
