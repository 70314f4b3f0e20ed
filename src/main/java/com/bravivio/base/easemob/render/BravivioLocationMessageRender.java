/*
 * Renders location messages as an address line and a map image whose URL comes from the message's
 * "mapUrl" attribute. Tapping either view opens the stored latitude, longitude and address in a
 * map screen. Location messages return a share entity with sharing turned off.
 */
package com.bravivio.base.easemob.render;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;

/**
 * 位置消息渲染器
 */
public class BravivioLocationMessageRender extends BravivioBaseMessageRender {

    @Override
    public ShareEntity onShareToOther(String action, EMMessage emMessage) {
        ShareEntity shareEntity = new ShareEntity();
        // Whatever the action or message, the returned entity is marked not to be shared.
        shareEntity.setDoShare(false);
        return shareEntity;
    }

    @Override
    public boolean onChatShow(String action, EMMessage emMessage) {
        // Selection goes by message type alone.
        return emMessage.getType() == EMMessage.Type.LOCATION;
    }


    @Override
    public int getChatLayout(String action, EMMessage emMessage) {
        return R.layout.android_base_easemob_message_location;
    }

    @Override
    public void onChatRender(String action, final EMMessage emMessage, BravivioViewHolder holder, BravivioBaseChatAction baseChatAction) {
        final EMLocationMessageBody locationChatBody = (EMLocationMessageBody) emMessage.getBody();
        TextView tvMap = holder.setTextView(R.id.tvMap, locationChatBody.getAddress());
        // Received messages get the wider 20dp padding on the left and sent messages get it on the
        // right.
        if (emMessage.direct() == EMMessage.Direct.RECEIVE) {
            tvMap.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        } else {
            tvMap.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        }
        // A single listener serves both the address text and the map image.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startLocationInMap(v.getContext(), locationChatBody.getLatitude(), locationChatBody.getLongitude(), locationChatBody.getAddress());
            }
        };
        ImageView imgMap = holder.getView(R.id.android_base_imgMap);
        // Any exception from building or starting the image load is swallowed, so the rest of the
        // row, including its listeners, is still set up.
        try {
            RequestOptions options = new RequestOptions().placeholder(R.drawable.android_easemob_img_default_small).centerCrop().format(DecodeFormat.PREFER_ARGB_8888).error(R.drawable.android_easemob_img_default_small).fallback(R.drawable.android_easemob_img_default_small);
            Glide.with(holder.context.getApplicationContext()).load(emMessage.getStringAttribute("mapUrl", "")).apply(options).into(imgMap);
        } catch (Exception e) {

        }
        tvMap.setOnClickListener(listener);
        imgMap.setOnClickListener(listener);
        // When a chat action is supplied, the long-press menu is bound to both the address text
        // and the map image.
        if (baseChatAction != null) {
            baseChatAction.getLongClickMenu(emMessage.getMsgId()).bindLongClick(tvMap, imgMap);
        }
    }

}
