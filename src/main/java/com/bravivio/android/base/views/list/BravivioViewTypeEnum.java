package com.bravivio.android.base.views.list;

/**
 * 列表项的数据类型，其序号（ordinal）作为 viewType 传给数据提供方的
 * getItemViewLayout / onRenderView
 */
public enum BravivioViewTypeEnum {
    /**
     * 数据项
     */
    DataView,
    /**
     * 字母索引列表中的字母分组行（数据为该组第一项）
     */
    LetterView,
    /**
     * 列表末尾的附加行（见 BravivioRecyclerView.setBottomFinalCount，数据为 null）
     */
    FinalBottomView
}
