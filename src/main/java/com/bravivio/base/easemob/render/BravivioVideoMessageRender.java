/*
 * Shows "video" chat messages as a thumbnail with a play icon, supplies their conversation tip,
 * and builds a share entity for them. The video body comes either from a native VIDEO message or
 * from a text message whose JSON payload EMessageEntity turns into a body. Both onShareToOther and
 * onChatRender make this same choice. During rendering, the loaded thumbnail's size is written
 * back into the message's "width" and "height" attributes and saved through the chat manager, so
 * the ImageView can be sized before the image loads on later renders. Each rendered message is
 * also recorded in the inherited images collection, which the tap handler passes to seeImage by
 * message id.
 */
package com.bravivio.base.easemob.render;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareVideoEntity;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMVideoEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;

import java.net.URLEncoder;

public class BravivioVideoMessageRender extends BravivioBaseMessageRender {

    @Override
    public boolean onChatShow(String action, EMMessage message) {
        // Matching uses only the action string, not the message type, so a text message carrying
        // the "video" action is also rendered here.
        return action.equals("video");
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage message) {
        if (action.equals("video")) {
            return "[视频]";
        } else {
            return super.onMessageTipRender(action, message);
        }
    }

    @Override
    public ShareEntity onShareToOther(String action, EMMessage message) {
        try {
            if (action.equals("video")) {
                EMVideoMessageBody body;
                // A non-VIDEO message is assumed to hold a text body with a JSON payload; any
                // other body type throws a ClassCastException, which the catch below absorbs.
                if (message.getType() == EMMessage.Type.VIDEO) {
                    body = (EMVideoMessageBody) (message.getBody());
                } else {
                    EMessageEntity entity = EMessageEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
                    body = (EMVideoMessageBody) entity.checkEMMessageBody();
                }
                // Only http or https remote URLs produce a video share; a local path or any other
                // scheme falls through to the base class result.
                if (body.getRemoteUrl().startsWith("http://") || body.getRemoteUrl().startsWith("https://")) {
                    ShareVideoEntity entity = new ShareVideoEntity();
                    String videoUrl = URLEncoder.encode(body.getRemoteUrl(), "utf-8");
                    // The share points at the server's playVideo page, not the raw file; plain
                    // concatenation assumes mainUrl ends with a slash.
                    entity.setVideoUrl(ERequestHelper.mainUrl + "media/playVideo?videoUrl=" + videoUrl);
                    entity.setThumbUrl(body.getThumbnailUrl());
                    entity.setTitle(BaseAppUtils.getApplicationName(EConfig.context) + "视频");
                    entity.setContent("来自" + BaseAppUtils.getApplicationName(EConfig.context) + "聊天记录中的视频");
                    return entity;
                }
            }
        } catch (Exception e) {
            // Any failure here (wrong body type, parse error, encoding) is printed, and the base
            // class share result is used instead.
            e.printStackTrace();
        }
        return super.onShareToOther(action, message);
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        // One layout serves both directions; direction only changes the play icon's padding
        // further down.
        return R.layout.android_base_easemob_message_video;
    }

    @Override
    public void onChatRender(String action, final EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        EMVideoMessageBody body;
        if (message.getType() == EMMessage.Type.VIDEO) {
            body = (EMVideoMessageBody) (message.getBody());
        } else {
            EMessageEntity entity = EMessageEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            body = (EMVideoMessageBody) entity.checkEMMessageBody();
        }
        ImageView ivMessage = holder.getView(R.id.android_base_tvMessageImage);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivMessage.getLayoutParams();
        // These attributes exist only after an earlier successful load stored them; on the first
        // render both fall back to WRAP_CONTENT. The cast requires the ImageView's parent to be a
        // FrameLayout.
        layoutParams.width = message.getIntAttribute("width", ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = message.getIntAttribute("height", ViewGroup.LayoutParams.WRAP_CONTENT);
        ivMessage.setLayoutParams(layoutParams);
        // The same default drawable covers loading, failure, and a null model; the override bounds
        // the decoded image to a 150dp square and fitCenter keeps its aspect ratio.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .override(DensityUtils.dip2px(150), DensityUtils.dip2px(150))
                .placeholder(R.drawable.android_easemob_img_default_small)
                .error(R.drawable.android_easemob_img_default_small)
                .fallback(R.drawable.android_easemob_img_default_small);
        // Binding Glide to the application context keeps the request independent of the hosting
        // activity's lifecycle.
        Glide.with(holder.context.getApplicationContext()).
                load(EMVideoEntity.checkVideoThumbUrl(body)).apply(options).
                listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on to show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The size of the drawable Glide delivers is stored and persisted with
                        // updateMessage, so later renders of this row size the ImageView from
                        // these attributes up front.
                        message.setAttribute("height", resource.getIntrinsicHeight());
                        message.setAttribute("width", resource.getIntrinsicWidth());
                        EMClient.getInstance().chatManager().updateMessage(message);
                        // False lets Glide still set the drawable on the ImageView.
                        return false;
                    }
                }).into(ivMessage);
        // Rows re-render repeatedly, so the contains check keeps each message in the collection
        // only once.
        if (!images.contains(message)) {
            images.add(message);
        }
        ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seeImage(v.getContext(), message.getMsgId());
            }
        });
        ImageView imgPlay = holder.findViewById(R.id.android_base_imgPlay);
        // Received messages pad the play icon by 10dp on the left; sent messages pad it by 10dp on
        // the right.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            imgPlay.setPadding(DensityUtils.dip2px(10), 0, 0, 0);
        } else {
            imgPlay.setPadding(0, 0, DensityUtils.dip2px(10), 0);
        }
        // chatAction may be null, for example outside a chat list; then no long-press menu or
        // forward handler is set up.
        if (chatAction != null) {
            chatAction.getLongClickMenu(message.getMsgId()).bindLongClick(ivMessage);
            chatAction.setOnForwardClick(new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                    // Forwarding uses the checked video and thumbnail URLs from EMVideoEntity, the
                    // same helper that supplies the displayed thumbnail.
                    EMessage.forwardVideoMessage(EMVideoEntity.checkVideoUrl(body), EMVideoEntity.checkVideoThumbUrl(body));
                }
            });
        }

    }
}
