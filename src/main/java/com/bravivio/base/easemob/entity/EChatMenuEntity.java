/*
 * Describes one chat-screen bottom menu item with a name, a URL and nested child items, so menus
 * form a tree of the same type.
 */
package com.bravivio.base.easemob.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面底部菜单（可带子菜单）
 */
public class EChatMenuEntity {

    private String menuName;
    private String menuUrl;
    private List<EChatMenuEntity> childs = new ArrayList<>();

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    public List<EChatMenuEntity> getChilds() {
        return childs;
    }

    public void setChilds(List<EChatMenuEntity> childs) {
        // Null is replaced by a new empty list, so getChilds never returns null and callers can
        // iterate children without a null check.
        this.childs = childs != null ? childs : new ArrayList<EChatMenuEntity>();
    }
}
