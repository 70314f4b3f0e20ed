package com.bravivio.base.easemob.listener;

import com.bravivio.base.easemob.entity.EContactEntity;

/**
 * 联系人列表点击
 */
public interface OnBravivioContactListener {

    /**
     * @return true 表示已处理，不再打开用户详情
     */
    boolean onContactClick(EContactEntity contactEntity);
}
