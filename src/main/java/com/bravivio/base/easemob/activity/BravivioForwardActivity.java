/*
 * Lets the user forward either one chat message or a list of messages to an existing conversation,
 * newly picked contacts or picked groups, and optionally hand a single message to another app.
 * onCreate reads the message or messages from the intent extras and wires up the conversation list
 * and the three entry buttons. Each target choice ends in checkForward, which opens a confirmation
 * popup built by showForwardConfirm or showMultiForwardConfirm. Only when the popup's send button
 * is pressed are messages created and sent; the success callback then marks the forward as done
 * and closes the screen. finish always posts an Intent on the EventBus carrying that success flag.
 */
package com.bravivio.base.easemob.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.listener.OnBravivioConversationListener;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.views.BravivioEConversationListView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class BravivioForwardActivity extends BravivioBaseSlidingActivity implements
        OnBravivioConversationListener {


    /**
     * 多条消息转发
     */
    public static String EXTRA_MULTI_MESSAGE = AConstant.BravivioForwardActivity.EXTRA_MULTI_MESSAGE.name();

    /**
     * 单条消息转发
     */
    public static String EXTRA_MESSAGE = AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name();


    /**
     * Only assigned when the intent carries a message; otherwise onCreate returns before this view
     * is wired.
     */
    private BravivioEConversationListView conversationListView;

    /**
     * Set only by the success callbacks in checkForward and reported by finish.
     */
    private boolean isForwardSuccess;

    private EMMessage message;
    /**
     * Starts as an empty list so the size() checks work when the multi-message extra is absent.
     */
    private ArrayList<EMMessage> multiMessage = new ArrayList<>();

    /**
     * Stays null if onCreate returns early; it is only read when the other-app button is clicked.
     */
    private ShareEntity shareEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.android_base_easemob_activity_forward);
        fullScreen(false);
        this.getSupportActionBar().setTitle("分享给朋友");
        isEvent = true;
        BravivioBaseMessageRender.clearImageUrlCache();
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_MESSAGE)) {
                message = getIntent().getExtras().getParcelable(EXTRA_MESSAGE);
            }
            if (getIntent().getExtras().containsKey(EXTRA_MULTI_MESSAGE)) {
                multiMessage = getIntent().getExtras().getParcelableArrayList(EXTRA_MULTI_MESSAGE);
            }
        }

        // With neither extra present there is nothing to forward, so the screen shows an alert and
        // closes when it is dismissed.
        if (message == null && multiMessage.size() == 0) {
            DialogUtils.alert(context, "系统提醒", "参数EXTRA_MESSAGE或EXTRA_MULTI_MESSAGE（EMMessage类型）不可为空！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Returning here skips all listener wiring, so the buttons on this screen do nothing.
            return;
        }


        conversationListView = getView(R.id.android_base_conversationView);
        conversationListView.setOnBravivioConversationListener(this);
        conversationListView.setShowMenu(false);
        conversationListView.setShowSys(false);
        conversationListView.setForward(true);
        findViewById(R.id.android_base_new_chat).setOnClickListener(this);
        findViewById(R.id.android_base_new_chat_group).setOnClickListener(this);

        findViewById(R.id.android_base_other_app).setOnClickListener(this);

        // A single message gets its share data from the render layer, keyed by its "action"
        // attribute, defaulting to "NONE".
        if (this.message != null) {
            shareEntity = BravivioBaseMessageRender.doShareToOther(this.message.getStringAttribute("action", "NONE"), this.message);
        } else {
            // Multi-message forwarding has no share payload, so an entity with sharing turned off
            // is used.
            shareEntity = new ShareEntity();
            shareEntity.setDoShare(false);
        }

        //不支持分享给其他应用分享 和 多消息分享
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.分享给其他应用) || multiMessage.size() > 0 || shareEntity == null || !shareEntity.isDoShare()) {
            // The other-app entry is hidden when the feature switch is off, for multi-message
            // forwards, or when the single message produced no shareable entity.
            findViewById(R.id.android_base_other_app).setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The contact and group pickers return their choice later through onDefaultEvent, not
        // through this method.
        if (v.getId() == R.id.android_base_new_chat) {//发起新聊天
            AIntent.startSelectContact(context);
        } else if (v.getId() == R.id.android_base_new_chat_group) {//群聊
            AIntent.startSelectGroup(context);
        } else if (v.getId() == R.id.android_base_other_app) {//发送到其他APP
            Bundle bundle = new Bundle();
            bundle.putSerializable(AConstant.BravivioShareActivity.EXTRA_SHARE_DATA.name(), shareEntity);
            AIntent.startShare(context, bundle);
        }
    }

    /**
     * Always returns true, including the ignored cases, so the click is treated as handled.
     */
    @Override
    public boolean onConversationClick(EConversationEntity conversationEntity) {
        if (conversationEntity.getTarget() == null)
            return true;
        // A muted target gets an alert and nothing is forwarded.
        if (conversationEntity.getTarget().isMute()) {
            AIntent.doAlert("您已被禁言！");
            return true;
        }
        EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(conversationEntity.getConversationId());

        // The SDK conversation type picks the outgoing chat type: GroupChat conversations send as
        // GroupChat, every other type sends as Chat.
        checkForward(emConversation.getType() == EMConversation.EMConversationType.GroupChat ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat, conversationEntity.getTarget().getHeadImgUrl(), conversationEntity.getTarget().getName(), conversationEntity.getConversationId());

        return true;
    }


    /**
     * When multiMessage is not empty it takes precedence and message is ignored; contactUserCode
     * can hold several targets, each of which receives the full forward.
     */
    public void checkForward(EMMessage.ChatType chatType, String headImg, String name, String... contactUserCode) {
        if (multiMessage.size() > 0) {
            showMultiForwardConfirm(context, multiMessage, chatType, headImg, name, new Runnable() {
                @Override
                public void run() {
                    isForwardSuccess = true;
                    Toasty.normal(context, "转发成功！", Toast.LENGTH_LONG).show();
                    //转发成功，关闭界面
                    finish();
                }
            }, contactUserCode);
        } else {
            showForwardConfirm(context, message, chatType,
                    headImg, name, new Runnable() {
                        @Override
                        public void run() {
                            isForwardSuccess = true;
                            Toasty.normal(context, "转发成功！", Toast.LENGTH_LONG).show();
                            //转发成功，关闭界面
                            finish();
                        }
                    }, contactUserCode);
        }
    }


    @Override
    public void finish() {
        super.finish();
        Intent intent = new Intent();
        // The "Forward" key carries whether at least one send completed before closing.
        intent.putExtra("EXTRA_DO_ACTION", "Forward");
        intent.putExtra("Forward", isForwardSuccess);
        EventBus.getDefault().post(intent);
    }

    @Override
    public void onDefaultEvent(String action, Intent data) {
        super.onDefaultEvent(action, data);
        // Results from the pickers arrive here, matched by the picker's simple class name.
        if (action.equals(AConstant.BravivioSelectContactActivity.class.getSimpleName())) {
            String[] userCodes = data.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE.name());
            String names[] = data.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME.name());
            String heads[] = data.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_HEAD.name());
            // A head image is shown only for a single pick; for several picks the names are
            // joined, e.g. {"Ann","Bo"} becomes "Ann,Bo" with no icon.
            checkForward(EMMessage.ChatType.Chat, heads.length == 1 ? heads[0] : null, StringUtils.join(names, ","), userCodes);
        } else if (action.equals(AConstant.BravivioSelectChatGroupActivity.class.getSimpleName())) {
            String[] groupCodes = data.getStringArrayExtra(AConstant.BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_CODE.name());
            String names[] = data.getStringArrayExtra(AConstant.BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_NAME.name());
            String heads[] = data.getStringArrayExtra(AConstant.BravivioSelectChatGroupActivity.RESULT_CHECKED_GROUP_HEAD.name());
            checkForward(EMMessage.ChatType.GroupChat, heads.length == 1 ? heads[0] : null, StringUtils.join(names, ","), groupCodes);
        }
    }

    @Override
    public void onUnreadChange(int unreadCount) {

    }


    /**
     * Builds a centred popup that previews the message and asks for optional extra text. If the
     * renderer cannot draw this message it returns before showing anything, so onSuccessBack never
     * runs and the caller's screen stays open.
     */
    public static void showForwardConfirm(Context mContext, final EMMessage message, EMMessage.ChatType chatType, String headImg, String name, final Runnable onSuccessBack, final String... contactUserCode) {
        View panelView = LayoutInflater.from(mContext).inflate(R.layout.android_base_easemob_panel_forward, null);
        final BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(mContext);

        TextView tvName = (TextView) panelView.findViewById(R.id.android_base_tvName);
        tvName.setText(name);

        // The icon is left at its layout default when no head image URL is given.
        if (StringUtils.isNotEmpty(headImg)) {
            ImageView imgIcon = (ImageView) panelView.findViewById(R.id.android_base_imgIcon);
            GlideApp.with(mContext.getApplicationContext()).load(headImg).into(imgIcon);
        }
        FrameLayout frameLayout = (FrameLayout) panelView.findViewById(R.id.android_base_flRenderContainer);

        View renderView = BravivioBaseMessageRender.doRender(mContext, message);
        if (renderView == null)
            return;
        frameLayout.addView(renderView);

        final EditText etTip = (EditText) panelView.findViewById(R.id.android_base_etTip);

        panelView.findViewById(R.id.android_base_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.close();
            }
        });

        panelView.findViewById(R.id.android_base_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.close();
                // Each recipient gets a new SDK message of the same type, and the same body object
                // is attached to every one of them.
                for (String userCode : contactUserCode) {

                    EMMessageBody body = message.getBody();
                    // Setting the flag on the shared body before it is added means GIF images go
                    // out as originals and other images do not.
                    if (body instanceof EMImageMessageBody) {
                        EMImageMessageBody imageMessageBody = (EMImageMessageBody) body;
                        //GIF图按原图发送
                        boolean isGif = ImageUtils.isGif(imageMessageBody.getLocalUrl());
                        imageMessageBody.setSendOriginalImage(isGif);
                    }

                    EMMessage sendMessage = EMMessage.createSendMessage(message.getType());
                    sendMessage.setTo(userCode);
                    sendMessage.setChatType(chatType);
                    EConfig.pullAttr(sendMessage, message.ext());

                    sendMessage.addBody(body);
                    // The original sender is recorded in the "forward" attribute, and the
                    // timestamp is reset to now, so the copy sorts as a new message.
                    sendMessage.setAttribute("forward", message.getFrom());
                    sendMessage.setMsgTime(System.currentTimeMillis());

                    EMessage.doSendMessage(sendMessage);

                    // Any typed note follows as a separate text message to the same recipient,
                    // right after the forwarded message.
                    if (etTip.length() != 0) {
                        EMMessage txtMessage = EMMessage.createTxtSendMessage(etTip.getText().toString(), userCode);
                        txtMessage.setChatType(chatType);
                        txtMessage.setAttribute("action", "text");
                        EMessage.doSendMessage(txtMessage);
                    }
                }
                // The callback runs once after all recipients, not per recipient.
                if (onSuccessBack != null) {
                    onSuccessBack.run();
                }
            }
        });

        // The popup is 90% of the screen width in pixels, e.g. 1080 px gives 972 px.
        popupMenu.setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.9f))
                .addItem(panelView).showFromCenterMask();
    }


    /**
     * Variant for several messages: the preview is only a text with the message count, and each
     * recipient gets every message one by one.
     */
    public static void showMultiForwardConfirm(Context mContext, List<EMMessage> messages, EMMessage.ChatType chatType, String headImg, String name, final Runnable onSuccessBack, final String... contactUserCode) {
        View panelView = LayoutInflater.from(mContext).inflate(R.layout.android_base_easemob_panel_forward, null);
        final BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(mContext);

        TextView tvName = (TextView) panelView.findViewById(R.id.android_base_tvName);
        tvName.setText(name);

        if (StringUtils.isNotEmpty(headImg)) {
            ImageView imgIcon = (ImageView) panelView.findViewById(R.id.android_base_imgIcon);
            GlideApp.with(mContext.getApplicationContext()).load(headImg).into(imgIcon);
        }
        FrameLayout frameLayout = (FrameLayout) panelView.findViewById(R.id.android_base_flRenderContainer);

        // Unlike the single-message popup, no message renderer is used, so this popup is always
        // shown.
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
        textView.setText("[逐条发送]共" + messages.size() + "条消息");
        frameLayout.addView(textView);

        final EditText etTip = (EditText) panelView.findViewById(R.id.android_base_etTip);

        panelView.findViewById(R.id.android_base_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.close();
            }
        });

        panelView.findViewById(R.id.android_base_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.close();
                for (String userCode : contactUserCode) {
                    // Messages are sent in list order per recipient, without the "forward"
                    // attribute or a reset timestamp, and with the body objects shared across
                    // recipients.
                    for (EMMessage message : messages) {
                        EMMessageBody body = message.getBody();
                        EMMessage sendMessage = EMMessage.createSendMessage(message.getType());
                        sendMessage.setTo(userCode);
                        sendMessage.setChatType(chatType);
                        EConfig.pullAttr(sendMessage, message.ext());
                        sendMessage.addBody(body);
                        EMessage.doSendMessage(sendMessage);
                    }
                    // The note is sent through the SDK chat manager directly rather than through
                    // EMessage.doSendMessage.
                    if (etTip.length() != 0) {
                        EMMessage txtMessage = EMMessage.createTxtSendMessage(etTip.getText().toString(), userCode);
                        txtMessage.setChatType(chatType);
                        txtMessage.setAttribute("action", "text");
                        EMClient.getInstance().chatManager().sendMessage(txtMessage);
                    }
                }

                // Both refresh events are posted once after all sends, before the success callback
                // closes the screen.
                EventBus.getDefault().post("action_refresh_conversation");
                EventBus.getDefault().post("action_refresh_chat");
                if (onSuccessBack != null) {
                    onSuccessBack.run();
                }
            }
        });

        // This popup is narrower, at 80% of screen width, e.g. 1080 px gives 864 px.
        popupMenu.setMenuWidth((int) (DensityUtils.getWidthInPx() * 0.8f))
                .addItem(panelView).showFromCenterMask();
    }
}
