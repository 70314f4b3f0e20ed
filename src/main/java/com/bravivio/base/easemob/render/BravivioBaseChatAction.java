/*
 * Bundles what a chat screen offers its message renderers: a long-click menu per event name, a
 * slot for a forward-click listener, a width limit, and overridable defaults for removing a
 * message and for the list view.
 */
package com.bravivio.base.easemob.render;

import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.views.BravivioEChatListView;

public abstract class BravivioBaseChatAction {

    private OnBravivioMenuClick onForwardClick;

    /**
     * The pixel width reported by DensityUtils, truncated to int.
     */
    public int getMaxWidth() {
        return (int) DensityUtils.getWidthInPx();
    }

    public abstract BravivioPopupMenu getLongClickMenu(String eventName);

    public OnBravivioMenuClick getOnForwardClick() {
        return onForwardClick;
    }

    public void setOnForwardClick(OnBravivioMenuClick onForwardClick) {
        this.onForwardClick = onForwardClick;
    }

    /**
     * By default nothing is removed and false is returned; subclasses override this to remove a
     * message by its id.
     */
    public boolean removeMessage(String msgId) {
        return false;
    }

    public BravivioEChatListView getChatListView() {
        return null;
    }
}
