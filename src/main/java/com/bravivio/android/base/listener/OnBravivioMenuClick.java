package com.bravivio.android.base.listener;

import android.view.View;

import com.bravivio.android.base.views.menu.BravivioMenuItem;

/**
 * 弹出菜单项点击
 */
public interface OnBravivioMenuClick {

    /**
     * @param menuItem 被点击的菜单项
     * @param view     菜单项的视图
     */
    void onClick(BravivioMenuItem menuItem, View view);
}
