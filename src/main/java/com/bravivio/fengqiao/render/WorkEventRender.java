/*
 * Shows a work-event chat message as a card. The text body is parsed into EventEntity, formatted
 * as labelled lines, and each row wires its buttons to browser, follow and to-do requests. Side
 * padding is mirrored by message direction, and the follow and to-do buttons are hidden for login
 * users whose role is 2. A successful to-do add broadcasts a refresh string on the default
 * EventBus.
 */
package com.bravivio.fengqiao.render;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.entity.EventEntity;
import com.bravivio.fengqiao.server.ServerRequest;
import com.bravivio.fengqiao.utils.AppUtils;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import org.greenrobot.eventbus.EventBus;

public class WorkEventRender extends BravivioBaseMessageRender {

    /**
     * Only the work-event action, matched case-insensitively, is drawn by this render.
     */
    @Override
    public boolean onChatShow(String actionType, EMMessage message) {
        return actionType.equalsIgnoreCase("chat_action_work_event");
    }

    /**
     * The chat list preview shows a fixed "[event message]" label in place of the raw JSON body.
     */
    @Override
    public CharSequence onMessageTipRender(Context context, String actionType, EMMessage message) {

        if (actionType.equalsIgnoreCase("chat_action_work_event")) {
            return "[事件消息]";
        }
        return super.onMessageTipRender(context, actionType, message);
    }

    @Override
    public void onChatRender(String actionType, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction action) {
        // The whole text body must be an EventEntity JSON object; the parsed entity is captured by
        // every click listener below.
        final EventEntity eventEntity = EventEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
        // Padding is in dp converted to pixels, with the wider 20dp on the outer side. Sent rows
        // are 10 left and 20 right, and received rows are 20 left and 10 right.
        if (message.direct() == EMMessage.Direct.SEND)
            holder.getItemView().setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
        else
            holder.getItemView().setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));


        // Builds five lines of "label：value". A missing field is rendered as the text "null" by
        // string concatenation.
        final StringBuffer content = new StringBuffer();

        String eventName = "标题：" + eventEntity.getEventName();
        content.append(eventName);
        String eventInfo = "\n摘要：" + eventEntity.getEventInfo();
        content.append(eventInfo);
        String eventFirstTime = "\n首发时间：" + eventEntity.getEventFirstTime();
        content.append(eventFirstTime);
        String eventSource = "\n首发来源：" + eventEntity.getEventSource();
        content.append(eventSource);
        StringBuffer stringBuffer = new StringBuffer();
        // One star per level: level 3 gives "★★★", while 0 or a negative level leaves the line
        // with only its label.
        for (int i = 0; i < eventEntity.getEventLevel(); i++) {
            stringBuffer.append("★");
        }
        String eventLevel = "\n敏感程度：" + stringBuffer.toString();
        content.append(eventLevel);
        final TextView tvContent = (TextView) holder.getView(R.id.tvContent);

        // Needed so the link spans receive touches, even though the links here only style text.
        tvContent.setMovementMethod(TouchableMovementMethod.getInstance());
        // Each Link matches a label prefix so it shows blue and bold. No click listener is
        // attached, so the values stay plain text.
        tvContent.setText(LinkBuilder.from(holder.context, content.toString())
                .addLink(new Link("标题：")
                        .setTextColor(Color.parseColor("#2699FA")) // optional, defaults to holo blue
                        .setUnderlined(false)
                        .setBold(true)
                ).addLink(new Link("摘要：")
                .setTextColor(Color.parseColor("#2699FA")) // optional, defaults to holo blue
                .setUnderlined(false)
                .setBold(true)
        ).addLink(new Link("首发时间：")
                .setTextColor(Color.parseColor("#2699FA")) // optional, defaults to holo blue
                .setUnderlined(false)
                .setBold(true)
        ).addLink(new Link("首发来源：")
                .setTextColor(Color.parseColor("#2699FA")) // optional, defaults to holo blue
                .setUnderlined(false)
                .setBold(true)
        ).addLink(new Link("敏感程度：")
                .setTextColor(Color.parseColor("#2699FA")) // optional, defaults to holo blue
                .setUnderlined(false)
                .setBold(true)
        ).build());
        // Tapping the body opens the event detail page, built from the event id, in the in-app
        // browser.
        tvContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startBrowser(v.getContext(), "事件详情", ServerRequest.eventUrl(eventEntity.getEventId()));
            }
        });
        // Opens the original source URL of the event; the link is taken as-is from the parsed
        // entity.
        holder.onClick(R.id.tvSeeSource, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(v.getContext(), eventEntity.getEventSourceUrl(), "事件原文");
            }
        });

        final TextView tvCare = (TextView) holder.getView(R.id.tvCare);
        final TextView tvWait = (TextView) holder.getView(R.id.tvWait);
        // Role 2 users do not see the follow or to-do buttons. Both branches set visibility
        // explicitly, so a reused holder does not keep the previous row's state.
        if (FQApplication.getLoginUser().getUserRole() == 2) {
            tvCare.setVisibility(View.GONE);
            tvWait.setVisibility(View.GONE);
        } else {
            tvCare.setVisibility(View.VISIBLE);
            tvWait.setVisibility(View.VISIBLE);
        }
        // Shows a progress dialog, then on the callback hides it and alerts the server message,
        // whether or not the request succeeded.
        holder.onClick(R.id.tvCare, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.doShowProgress("正在关注中，请稍后……");
                ServerRequest.care(eventEntity.getEventId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String message, Object data) {
                        super.onCallBack(isSuccess, message, data);
                        AIntent.doHideProgress();
                        AIntent.doAlert(message);
                    }
                });
            }
        });
        // Same flow as follow, but only a successful add posts "WebViewEvent:refreshWork" on the
        // default EventBus, so subscribers can reload the work views.
        holder.onClick(R.id.tvWait, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.doShowProgress("正在添加中，请稍后……");
                ServerRequest.wait(eventEntity.getEventId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String message, Object data) {
                        super.onCallBack(isSuccess, message, data);
                        AIntent.doHideProgress();
                        AIntent.doAlert(message);
                        if (isSuccess)
                            EventBus.getDefault().post("WebViewEvent:refreshWork");
                    }
                });
            }
        });

    }

    /**
     * Every message drawn by this render uses the event card layout, whatever its action type.
     */
    @Override
    public int getChatLayout(String actionType, EMMessage message) {
        return R.layout.view_message_event;
    }
}
