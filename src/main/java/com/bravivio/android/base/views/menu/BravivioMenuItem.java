/*
 * Holds one popup-menu entry: a title with an optional icon or icon URL, or a custom view, along
 * with its click callback. All fields except index are fixed when BravivioPopupMenu creates the
 * item. index is rewritten each time the menu view is built, so it gives the item's position at
 * the last show.
 */
package com.bravivio.android.base.views.menu;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravivio.android.base.listener.OnBravivioMenuClick;

/**
 * 弹出菜单（BravivioPopupMenu）的一项：文字项（可带图标）或自定义视图项
 */
public class BravivioMenuItem {

    /**
     * 0 until the menu is first built.
     */
    private int index;
    private final String title;
    private final Drawable icon;
    private final String iconUrl;
    private final View view;
    private final OnBravivioMenuClick onBravivioMenuClick;

    BravivioMenuItem(String title, Drawable icon, String iconUrl, View view, OnBravivioMenuClick onBravivioMenuClick) {
        this.title = title;
        this.icon = icon;
        this.iconUrl = iconUrl;
        this.view = view;
        this.onBravivioMenuClick = onBravivioMenuClick;
    }

    /**
     * @return 该项在菜单中的位置（从 0 开始）
     */
    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    String getTitle() {
        return title;
    }

    Drawable getIcon() {
        return icon;
    }

    String getIconUrl() {
        return iconUrl;
    }

    View getView() {
        return view;
    }

    OnBravivioMenuClick getOnBravivioMenuClick() {
        return onBravivioMenuClick;
    }
}
