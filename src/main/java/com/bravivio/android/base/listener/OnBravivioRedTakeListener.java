package com.bravivio.android.base.listener;

import com.bravivio.android.base.entity.red.RedEntity;

/**
 * 红包领取成功
 */
public interface OnBravivioRedTakeListener {

    /**
     * @param redEntity 被领取的红包
     */
    void takeSuccess(RedEntity redEntity);
}
