/*
 * Shows link-card messages whose action is "CHAT_ACTION_WEB_URL" or "WebUrl". Their text body is a
 * JSON object with title, content and url, plus an optional imgUrl, which fastjson parses into a
 * Map. The same map feeds the card's texts and image, the browser opened on tap, the share entity,
 * and a copy-link entry put first in the long-press menu.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareWebEntity;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import es.dmoral.toasty.Toasty;

import java.util.Map;

public class BravivioWebUrlMessageRender extends BravivioBaseMessageRender {

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return action.equals("CHAT_ACTION_WEB_URL") || action.equals("WebUrl");
    }

    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        // title, content and url must be present, since toString is called on them directly; only
        // imgUrl is checked for null.
        if (action.equals("CHAT_ACTION_WEB_URL") || action.equals("WebUrl")) {
            EMTextMessageBody body = (EMTextMessageBody) message.getBody();
            Map data = JSON.parseObject(body.getMessage(), Map.class);
            ShareWebEntity shareWebEntity = new ShareWebEntity();
            shareWebEntity.setTitle(data.get("title").toString());
            shareWebEntity.setContent(data.get("content").toString());
            shareWebEntity.setWebUrl(data.get("url").toString());
            if (data.get("imgUrl") != null) {
                shareWebEntity.setThumbUrl(data.get("imgUrl").toString());
            }
            return shareWebEntity;
        }
        return super.onShareToOther(action, message);
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        return R.layout.android_base_easemob_message_weburl;
    }

    @Override
    public void onChatRender(String action, EMMessage message, final BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        EMTextMessageBody body = (EMTextMessageBody) message.getBody();
        // The body is parsed again on every render; the map is final so the click and menu
        // handlers below can read it.
        final Map data = JSON.parseObject(body.getMessage(), Map.class);
        holder.setTextView(R.id.android_base_webTitle, data.get("title"));
        holder.setTextView(R.id.android_base_webContent, data.get("content"));
        if (data.get("imgUrl") != null) {
            holder.displayImage(R.id.android_base_webImage, data.get("imgUrl").toString());
        }
        // holder.onClick returns the view it bound, which is then reused for padding and the
        // long-press menu.
        View itemView = holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(holder.context, data.get("url").toString());
            }
        });
        // The 20dp side follows the message direction: left for received messages, right for sent
        // ones, with 10dp elsewhere.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            itemView.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        } else {
            itemView.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        }
        if (chatAction != null) {
            // Index 0 puts the copy entry ahead of whatever the menu already holds.
            chatAction.getLongClickMenu(message.getMsgId())
                    .addItem(0, "复制链接", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                            BaseAppUtils.copyText(view.getContext(), data.get("url").toString());
                            Toasty.normal(view.getContext(), "复制成功！", Toast.LENGTH_LONG).show();
                        }
                    })
                    .bindLongClick(itemView);
        }
    }
}
