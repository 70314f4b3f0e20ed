/*
 * Renders plain text chat messages. Every message of type TXT is claimed here, whatever its
 * action. The text is formatted, then padded and coloured according to the bubble's direction, and
 * the long-press menu gains a copy entry. The same raw body text is what gets forwarded when the
 * message is shared.
 */
package com.bravivio.base.easemob.render;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareTextEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import es.dmoral.toasty.Toasty;

/**
 * 文本消息渲染器
 */
public class BravivioTextMessageRender extends BravivioBaseMessageRender {

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return message.getType() == EMMessage.Type.TXT;
    }

    /**
     * Shares the raw body text; messages that are not text fall back to the base behaviour.
     */
    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        if (message.getType() == EMMessage.Type.TXT) {
            EMTextMessageBody body = (EMTextMessageBody) message.getBody();
            ShareTextEntity shareTextEntity = new ShareTextEntity();
            shareTextEntity.setText(body.getMessage());
            return shareTextEntity;
        }
        return super.onShareToOther(action, message);
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_text;
    }

    @Override
    public void onChatRender(String action, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        final EMTextMessageBody body = (EMTextMessageBody) message.getBody();
        FrameLayout flTextContainer = holder.getView(R.id.android_base_flTextContainer);
        TextView tvMessage = holder.getView(R.id.android_base_tvMessage);
        final String messageText = body.getMessage();

        // URLs are first coloured blue, and the result then passes through the general text
        // formatter. A body starting with #WEB replaces all of this with HTML rendering of the
        // text, with every #WEB marker removed.
        CharSequence content = EConfig.formatTextContent(EConfig.formatUrlText(Color.BLUE, messageText));
        if (messageText.startsWith("#WEB")) {
            content = Html.fromHtml(messageText.replace("#WEB", ""));
        }

        tvMessage.setText(content);
        // Received bubbles take the wider 20dp padding on the left and the left-side colours; sent
        // ones mirror this on the right.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            tvMessage.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));

            flTextContainer.setBackgroundColor(EConfig.getLeftChatBackgroundColor());
            tvMessage.setTextColor(EConfig.getLeftChatTextColor());
        } else {
            tvMessage.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));

            flTextContainer.setBackgroundColor(EConfig.getRightChatBackgroundColor());
            tvMessage.setTextColor(EConfig.getRightChatTextColor());
        }
        // Needed so that links produced by the formatting respond to taps.
        tvMessage.setMovementMethod(TouchableMovementMethod.getInstance());
        if (chatAction != null) {
            // Inserts 复制 at position 0 so it appears first in this message's menu. It copies the
            // unformatted body text, not the rendered span, then shows a confirmation toast.
            chatAction.getLongClickMenu(message.getMsgId()).addItem(0, "复制", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem item, View view) {
                    BaseAppUtils.copyText(view.getContext(), body.getMessage());
                    Toasty.normal(view.getContext(), "复制成功！", Toast.LENGTH_LONG).show();
                }
            }).bindLongClick(tvMessage);
        }
        EConfig.bindShowMaxText(tvMessage);

    }
}
