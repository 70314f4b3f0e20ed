package com.bravivio.android.base.listener;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 转账详情页确认收款
 */
public interface OnBravivioForwardMoneyListener {

    /**
     * @param forwardDetailsModel 转账详情（含 forwardState 等）
     */
    void onConfirmForwardMoney(BaseEntity forwardDetailsModel);
}
