/*
 * Renders image messages as a thumbnail sized from stored width and height attributes. These are
 * either plain IMAGE messages or forwarded ones whose text body wraps an image body. A successful
 * Glide load writes the drawable's intrinsic size back into the message, so later renders lay the
 * view out at that size before the image arrives. The class also supplies preview text and share
 * data for images, and adds each rendered message once to the inherited images list. A tap opens
 * seeImage with the message id, and a long press offers sticker saving (when enabled) and
 * forwarding.
 */
package com.bravivio.base.easemob.render;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.message.EMImageEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import es.dmoral.toasty.Toasty;

import java.io.File;

/**
 * 图片消息渲染
 */
public class BravivioImageMessageRender extends BravivioBaseMessageRender {

    @Override
    public boolean onChatShow(String action, EMMessage emMessage) {
        // Selection goes by the action string, not by message type; onChatRender accepts both a
        // real image body and one wrapped in a forwarded text message.
        if (action.equals("image")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage emMessage) {
        if (action.equals("image")) {
            return "[图片]";
        }
        return super.onMessageTipRender(action, emMessage);
    }

    @Override
    public ShareEntity onShareToOther(String action, EMMessage emMessage) {
        // Share data is built only for real IMAGE messages; every other type falls through to the
        // base render.
        if (emMessage.getType() == EMMessage.Type.IMAGE) {
            EMImageMessageBody imageMessageBody = (EMImageMessageBody) emMessage.getBody();
            ShareImageEntity shareImageEntity = new ShareImageEntity();
            File localFile = new File(imageMessageBody.getLocalUrl());
            // A downloaded copy is shared by its local path, otherwise by its remote URL. The
            // image and the thumbnail use the same address.
            if (localFile.exists()) {
                //说明已下载
                shareImageEntity.setImageUrl(imageMessageBody.getLocalUrl());
                shareImageEntity.setThumbUrl(imageMessageBody.getLocalUrl());
            } else {
                //说明未下载
                shareImageEntity.setImageUrl(imageMessageBody.getRemoteUrl());
                shareImageEntity.setThumbUrl(imageMessageBody.getRemoteUrl());
            }
            shareImageEntity.setTitle(BaseAppUtils.getApplicationName(EConfig.context) + "图片");
            shareImageEntity.setContent(BaseAppUtils.getApplicationName(EConfig.context) + "图片");
            return shareImageEntity;
        }
        return super.onShareToOther(action, emMessage);
    }


    @Override
    public int getChatLayout(String action, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_image;
    }

    @Override
    public void onChatRender(String action, final EMMessage emMessage, final BravivioViewHolder holder, BravivioBaseChatAction baseChatAction) {
        adapterPosition = holder.getAdapterPosition();
        final EMImageMessageBody imageMessageBody;
        // A forwarded image arrives as a text message whose body is a serialized EMessageEntity.
        // The inner body from checkEMMessageBody is cast to an image body.
        if (emMessage.getType() == EMMessage.Type.IMAGE) {
            imageMessageBody = (EMImageMessageBody) emMessage.getBody();
        } else {
            //当前被转发的消息
            EMessageEntity forwardEntity = EMessageEntity.objectFromData(((EMTextMessageBody) emMessage.getBody()).getMessage());
            imageMessageBody = (EMImageMessageBody) forwardEntity.checkEMMessageBody();
        }

        ImageView tvMessageImage = holder.getView(R.id.android_base_tvMessageImage);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tvMessageImage.getLayoutParams();
        // Before the first load these attributes are absent and the view wraps its content. After
        // that, the stored pixel size is set before loading, so the view starts at its final size.
        layoutParams.width = emMessage.getIntAttribute("width", ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = emMessage.getIntAttribute("height", ViewGroup.LayoutParams.WRAP_CONTENT);
        tvMessageImage.setLayoutParams(layoutParams);
        // Final copy so the sticker and forward click handlers can capture the resolved body.
        final EMImageMessageBody messageBody=imageMessageBody;

        // Loads through the application context and fits the image inside a 150dp square. The
        // default drawable shows while loading, on error, and for a null model.
        GlideApp.with(holder.context.getApplicationContext()).load(EMImageEntity.checkImageUrl(imageMessageBody)).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .fitCenter()
                .placeholder(R.drawable.android_easemob_img_default_small)
                .error(R.drawable.android_easemob_img_default_small)
                .fallback(R.drawable.android_easemob_img_default_small)
                .override(DensityUtils.dip2px(150), DensityUtils.dip2px(150)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves Glide to show the error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The loaded drawable's intrinsic size is stored as height and width and the
                // message is saved. Returning false still lets Glide put the image into the view.
                emMessage.setAttribute("height", resource.getIntrinsicHeight());
                emMessage.setAttribute("width", resource.getIntrinsicWidth());
                EMClient.getInstance().chatManager().updateMessage(emMessage);
                return false;
            }
        }).into(tvMessageImage);
        // Rows render many times, but each message enters the list at most once.
        if (!images.contains(emMessage)) {
            images.add(emMessage);
        }
        if (baseChatAction != null) {
            final BravivioPopupMenu longClickMenu = baseChatAction.getLongClickMenu(emMessage.getMsgId());
            // The sticker item appears only when the 收藏表情 function is enabled in EConfig. It saves
            // the image's remote URL, not a local file.
            if(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏表情)){
                longClickMenu.addItem(0, "添加为表情", new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem menu, View v) {
                        String imageUrl = messageBody.getRemoteUrl();
                        BravivioFaceView.addCollectFaceItem(v.getContext(), imageUrl);
                        Toasty.normal(v.getContext(), "添加成功！", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Forwarding sends the address chosen by checkImageUrl for the resolved body, which
            // also works for an already forwarded image.
            baseChatAction.setOnForwardClick(new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menu, View v) {
                    EMessage.forwardImageMessage(EMImageEntity.checkImageUrl(messageBody));
                }
            });
            longClickMenu.bindLongClick(tvMessageImage);
        }
        // Tapping the thumbnail opens the image viewer for this message's id.
        tvMessageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seeImage(v.getContext(), emMessage.getMsgId());
            }
        });
    }

}
