package com.bravivio.android.base.listener;

/**
 * 字母索引列表的数据提供方：除列表数据外，给出每一项所属的索引字母
 *
 * @param <T> 列表项类型
 */
public interface OnBravivioLetterListener<T> extends OnBravivioRecyclerDataListener<T> {

    /**
     * @return 该项的索引字母（如 "A"、"#"）
     */
    String getLetter(T item);
}
