package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.EChatGroupEntity;

/**
 * 群组列表点击
 */
public interface OnBravivioGroupListener {

    /**
     * @return true 表示已处理
     */
    boolean onGroupClick(EChatGroupEntity groupEntity);
}
