/*
 * Shows a chat contact's settings screen. onCreate reads the user code from the intent, and
 * initView binds the views and hides each row whose chat function EConfig reports as closed.
 * showUserInfo then requests the user through ERequestHelper behind a cancellable progress dialog.
 * On success the callback stores userEntity and initValue fills the name, avatar, mark name and
 * both switches from the EMClient conversation and the app cache. Taps go through onClick, switch
 * changes through onCheckedChanged, and album and contact-deletion results arrive through
 * onDefaultEvent. userCode is the shared key for the conversation lookup, the cache entries and
 * the EventBus events these handlers post.
 */
package com.bravivio.base.easemob.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.server.BaseAppScheme;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 联系人详情
 *
 */
public class BravivioChatContactDetailsActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Intent key for the contact's user code. It is the name of the user info screen's enum
     * constant, so both screens use the same key string.
     */
    public static String EXTRA_USER_CODE = AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name();
    protected ImageView imgHead;
    protected TextView tvName;
    /**
     * Read once in onCreate and stays null when the intent has no extras. Every conversation
     * lookup, cache key and posted event below is built from it.
     */
    protected String userCode;
    protected Switch switchNotice, switchTop;
    protected TextView tvMarkName;
    /**
     * Set only by a successful showUserInfo callback. Until then it is null, and the checks in
     * onClick make taps on the head image, mark name and QR code rows do nothing.
     */
    protected EUserEntity userEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_chat_contact_details);
        setTitle("聊天信息");
        if (getIntent().getExtras() != null) {
            userCode = getIntent().getStringExtra(EXTRA_USER_CODE);
        }
        // initView must run before showUserInfo, so the views exist when the callback reaches
        // initValue.
        initView();
        showUserInfo();
    }

    protected void initView() {
        tvName = (TextView) getView(R.id.android_base_tvName);
        imgHead = (ImageView) getView(R.id.android_base_imgHead);
        tvMarkName = (TextView) getView(R.id.android_base_tvMarkName);
        switchNotice = (Switch) getView(R.id.android_base_switchNotice);
        switchTop = (Switch) getView(R.id.android_base_switchTop);
        // Every row routes to this activity's onClick. Listeners are also set on rows that are
        // hidden below.
        findViewById(R.id.android_base_llNotice).setOnClickListener(this);
        findViewById(R.id.android_base_llTop).setOnClickListener(this);
        findViewById(R.id.android_base_imgHead).setOnClickListener(this);
        findViewById(R.id.android_base_llComplain).setOnClickListener(this);
        findViewById(R.id.android_base_llClear).setOnClickListener(this);
        findViewById(R.id.android_base_llMarkName).setOnClickListener(this);
        findViewById(R.id.android_base_llhead).setOnClickListener(this);
        findViewById(R.id.android_base_llClearSync).setOnClickListener(this);
        findViewById(R.id.android_base_llQRCode).setOnClickListener(this);
        findViewById(R.id.android_base_llChatBg).setOnClickListener(this);

        // The mark name row stays if either mark name function is open. initValue later narrows
        // this by friendship.
        if (!(EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名) ||
                EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名_自动加为好友))) {
            findViewById(R.id.android_base_llMarkName).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息免打扰)) {
            findViewById(R.id.android_base_llNotice).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.置顶聊天)) {
            findViewById(R.id.android_base_llTop).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.投诉)) {
            findViewById(R.id.android_base_llComplain).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.清空聊天记录)) {
            findViewById(R.id.android_base_llClear).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.同步删除与对方聊天)) {
            findViewById(R.id.android_base_llClearSync).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户二维码)) {
            findViewById(R.id.android_base_llQRCode).setVisibility(View.GONE);
        }
        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天背景)) {
            findViewById(R.id.android_base_llChatBg).setVisibility(View.GONE);
        }
    }

    public void showUserInfo() {
        // hideProgress runs first, so the dialog closes on success and on failure alike.
        SimpleHttpCallBack httpCallBack = new SimpleHttpCallBack<EUserEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, EUserEntity entity) {
                super.onCallBackEntity(success, message, entity);
                hideProgress();
                if (success) {
                    userEntity = entity;
                    initValue();
                } else {
                    // On failure the alert is shown and the views keep their layout defaults. The
                    // rows that read userEntity then do nothing when tapped.
                    DialogUtils.alert(context, "系统提醒", message);
                }
            }
        };
        // Cancelling the dialog calls cancelRequest on the same callback object and then closes
        // the screen.
        showProgress("获得详细资料中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                httpCallBack.cancelRequest();
                finish();
            }
        });
        ERequestHelper.showUserInfo(userCode, httpCallBack);
    }


    /**
     * Does nothing while userEntity is null. Example: with no local conversation for userCode, the
     * chat config block and the mark name row are hidden, but for a friend the branch below shows
     * the mark name row again when 设置备注名 is open.
     */
    protected void initValue() {
        if (userEntity != null) {
            tvName.setText(userEntity.getUserNickName());
            GlideApp.with(context.getApplicationContext()).load(userEntity.getUserHeadImgUrl()).into(imgHead);
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
            if (conversation != null) {
                // The pinned state is an ext field value beginning with TOP, which matches what
                // onCheckedChanged writes.
                switchTop.setChecked(conversation.getExtField().startsWith("TOP"));
            } else {
                findViewById(R.id.android_base_llChatConfig).setVisibility(View.GONE);
                findViewById(R.id.android_base_llMarkName).setVisibility(View.GONE);
            }
            // The mute flag is cached under userCode + "Notice" as a boolean string and defaults
            // to false when the entry is absent.
            switchNotice.setChecked(Boolean.parseBoolean(BaseAppUtils.getCacheValue(userCode + "Notice", "false")));
            // The listeners are attached only after the initial setChecked calls, so loading the
            // saved state neither writes it back nor posts refresh events.
            switchTop.setOnCheckedChangeListener(this);
            switchNotice.setOnCheckedChangeListener(this);

            // For a friend the row shows the saved mark name and is made visible only under 设置备注名.
            // For a non-friend it stays only under 设置备注名_自动加为好友 and shows a prompt text instead.
            if (userEntity.isFriend()) {

                tvMarkName.setText(userEntity.getContact().getMarkName());
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名)) {
                    findViewById(R.id.android_base_llMarkName).setVisibility(View.VISIBLE);
                }
            } else {
                if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名_自动加为好友)) {
                    findViewById(R.id.android_base_llMarkName).setVisibility(View.GONE);
                }
                tvMarkName.setText("点击设置备注名");
            }

        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.android_base_llTop) {
            // Tapping the row flips the switch, which fires onCheckedChanged once initValue has
            // attached the listener. Before that, it only changes the view.
            switchTop.setChecked(!switchTop.isChecked());
        } else if (view.getId() == R.id.android_base_llNotice) {
            switchNotice.setChecked(!switchNotice.isChecked());
        } else if (view.getId() == R.id.android_base_imgHead && userEntity != null) {
            AIntent.startShowImage(context, userEntity.getUserHeadImgUrl());
        } else if (view.getId() == R.id.android_base_llComplain) {
            // A null or empty complainUrl opens the in-app complaint screen with userCode as the
            // conversation id. Otherwise the URL opens in a browser.
            if (StringUtils.isEmpty(ERequestHelper.complainUrl)) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioComplainChatActivity.EXTRA_CONVERSATION_ID.name(), userCode);
                AIntent.startComplainChat(context, bundle);
            } else {
                AIntent.startBrowser(context, ERequestHelper.complainUrl);
            }
        } else if (view.getId() == R.id.android_base_llClear) {
            //清空聊天记录
            DialogUtils.confirm(context, "系统提醒", "将清除与该联系人的聊天记录！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only local messages are cleared. CLEAR_MESSAGE with userCode and a
                    // conversation refresh are posted for listeners, and the success toast appears
                    // even when no conversation existed.
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
                    if (conversation != null) {
                        conversation.clearAllMessages();
                    }
                    Intent intent = new Intent("CLEAR_MESSAGE");
                    intent.putExtra("CLEAR_MESSAGE", userCode);
                    EventBus.getDefault().post(intent);
                    EventBus.getDefault().post("action_refresh_conversation");
                    toast("清除成功！");
                }
            });
        } else if (view.getId() == R.id.android_base_llMarkName && userEntity != null) {
            DialogUtils.prompt(context, "设置备注", "请输入备注名", 8, new DialogUtils.OnPromptCallBack() {
                @Override
                public void promptResult(boolean success, final String value) {
                    if (success) {
                        // contactId is -1 unless 设置备注名 is open and the entity has a contact.
                        // Example: a non-friend under 设置备注名_自动加为好友 is sent as -1 together with the
                        // user code.
                        int contactId = EConfig.isOpenFunction(EConstant.ChatFunctionEnum.设置备注名) ? userEntity.getContact() != null ? userEntity.getContact().getContactId() : -1 : -1;
                        ERequestHelper.setContactState(contactId, -1, value, userEntity.getUserCode(), new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean success, String message, Object simpleEntity) {
                                super.onCallBack(success, message, simpleEntity);
                                // The server message is shown whether or not the call succeeded.
                                toast(message);
                                if (success) {
                                    // On success the label is updated in place and the target
                                    // cache is cleared. Refresh events for conversations, this
                                    // user's mark name and contacts are then posted.
                                    tvMarkName.setText(value);
                                    ERequestHelper.clearTargetsCache();
                                    EventBus.getDefault().post("action_refresh_conversation");
                                    Intent intent = new Intent("UPDATE_MARK_NAME");
                                    intent.putExtra("UPDATE_MARK_NAME", userCode);
                                    EventBus.getDefault().post(intent);
                                    EventBus.getDefault().post("CHAT_ACTION_REFRESH_CONTACT");
                                }
                            }
                        });
                    }
                }
            });

        } else if (view.getId() == R.id.android_base_llhead) {
            // The header row opens the user profile only when 用户详情 is open. Otherwise the tap does
            // nothing.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                AIntent.startUserInfo(context, userCode);
            }
        } else if (view.getId() == R.id.android_base_llClearSync) {
            //同步删除与对方聊聊记录
            DialogUtils.confirm(context, "系统提醒", "将清除与该联系人的聊天记录，对方与你的聊天记录也将被清除！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Wipes local messages and saves a local tip message tagged tipChat with
                    // action CHAT_ACTION_DELETE_CHAT. It then notifies local listeners and finally
                    // sends an action message with the same action to the contact.
                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
                    if (conversation != null) {
                        conversation.clearAllMessages();
                    }
                    EMMessage emMessage = EMMessage.createTxtSendMessage("你同步清除了与对方的所有聊天记录", userCode);
                    emMessage.setChatType(EMMessage.ChatType.Chat);
                    emMessage.setAttribute("tipChat", true);
                    emMessage.setAttribute("action", "CHAT_ACTION_DELETE_CHAT");
                    EMClient.getInstance().chatManager().saveMessage(emMessage);

                    Intent intent = new Intent("CLEAR_MESSAGE");
                    intent.putExtra("CLEAR_MESSAGE", userCode);
                    EventBus.getDefault().post(intent);
                    EventBus.getDefault().post("action_refresh_conversation");
                    toast("清除成功！");
                    EMessage.sendActionMessage(EMMessage.ChatType.Chat, "CHAT_ACTION_DELETE_CHAT", userCode);
                }
            });
        } else if (view.getId() == R.id.android_base_llQRCode && userEntity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_TITLE", "查看好友二维码");
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_TITLE.name(), userEntity.getUserNickName());
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_SUBTITLE.name(), "用" + getApplicationName() + "软件，扫一扫加为好友");
            bundle.putString(AConstant.BravivioShowQRCodeActivity.EXTRA_QR_LOGO.name(), userEntity.getUserHeadImgUrl());
            // The QR content is the add-friend scheme combined with the contact's user code from
            // userEntity.
            String url = BaseAppScheme.buildSchemeContent("bravivio://bravivio.add.friend/", userEntity.getUserCode());
            AIntent.startShowQRCode(context, url, bundle);
        } else if (view.getId() == R.id.android_base_llChatBg) {
            // Resetting deletes the userCode + "ChatBg" cache entry. Picking from the album opens
            // a single-select album tagged SetChatBg, the action that onDefaultEvent handles.
            BravivioPopupMenu.newInstance(context).setTitle("设置聊天背景")
                    .setLineColor(Color.parseColor("#cccccc"))
                    .addItem("重置当前聊天背景", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View view) {
                    AppCacheHelper.deleteCache(userCode + "ChatBg");
                    toast("聊天背景重置成功！");
                    EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
                }
            }).addItem("从相册中选择图片", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(AConstant.BravivioAlbumActivity.EXTRA_MAX_SELECT.name(), 1);
                    bundle.putString("EXTRA_DO_ACTION", "SetChatBg");
                    AIntent.startAlbum(context, bundle);
                }
            }).showFromCenterMask();

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.android_base_switchTop) {
            // Pinning writes TOP followed by the current time in milliseconds, and unpinning
            // writes an empty string. Nothing is stored when no conversation exists, and then no
            // refresh is posted either.
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(userCode);
            if (conversation != null) {
                if (isChecked) {
                    /** 设置拓展属性(置顶)*/
                    conversation.setExtField("TOP" + System.currentTimeMillis());
                } else {
                    conversation.setExtField("");
                }
                //刷新列表
                EventBus.getDefault().post("action_refresh_conversation");
            }
        } else if (compoundButton.getId() == R.id.android_base_switchNotice) {
            // Written under the same userCode + "Notice" key that initValue reads.
            BaseAppUtils.setCacheValue(userCode + "Notice", isChecked);
            EventBus.getDefault().post("action_refresh_conversation");
        }
    }

    @Override
    public void onDefaultEvent(String action, Intent value) {
        super.onDefaultEvent(action, value);
        // Both branches read value, so it must be non-null for these actions. The picked image
        // path is stored under userCode + "ChatBg", the key that the reset menu item deletes.
        if (action.equals("SetChatBg")) {
            //设置聊天背景
            String path = value.getStringExtra(AConstant.BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH.name());
            AppCacheHelper.setCache("ChatBg", userCode + "ChatBg", path);
            toast("聊天背景设置成功！");
            EventBus.getDefault().post("ACTION_REFRESH_CHAT_BG");
        } else if (action.startsWith("CHAT_ACTION_DELETE_CONTACT")) {
            if (value.getStringExtra("CHAT_ACTION_DELETE_CONTACT").equals(userCode)) {
                finish();
            }
        }
    }
}
