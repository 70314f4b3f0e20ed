/*
 * A chat screen for one conversation. It reads the conversation id and chat type from the
 * launching intent. It then attaches a list view taken from a static per-conversation cache,
 * restores the unsent draft, and fills the edit panel with action buttons chosen by the enabled
 * function switches. The list view calls back through onStartChat and onReceiveMessage to set the
 * title. EventBus intent and string events, plus onDefaultEvent, drive contact deletion, message
 * clearing, the typing indicator, sending results from other pages, and the voice playback seek
 * bar. createView must run initIntentValue before initView, and onInitAction needs chatListView to
 * exist, so it runs from onAttachedToWindow or onNewIntent.
 */
package com.bravivio.base.easemob.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.extend.listener.BravivioAnimationListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EForwardMoneyEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.listener.OnBravivioChatListener;
import com.bravivio.base.easemob.render.BravivioVoiceMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEChatListView;
import com.bravivio.base.easemob.views.layout.BravivioChatEditLayout;
import com.hyphenate.chat.EMMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天页面
 */
public class BravivioChatActivity extends BravivioBaseSlidingActivity implements OnBravivioChatListener, SeekBar.OnSeekBarChangeListener, SensorEventListener {
    /**
     * 会话ID参数
     */
    public static String EXTRA_CONVERSATION_ID = AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name();
    /**
     * 会话类型参数
     */
    public static String EXTRA_CHAT_TYPE = AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name();
    /**
     * Key for ChatListViewMap, for the draft cache entry "Edit_" plus this id, and for the prefix
     * of typing events in onDefaultEvent.
     */
    protected String conversationId;
    /**
     * Request code for the file picker started by the file action; onActivityResult only handles
     * results that carry this code.
     */
    public static final int SelectFile = 1;
    protected BravivioChatEditLayout chatEditLayout;
    protected BravivioEChatListView chatListView;
    protected TextView tvCloseVoiceSeek, tvTabSubTitle;
    protected int chatType;
    protected SensorManager mSensorManager;
    protected Sensor mSensor;
    protected SeekBar voiceSeekBar;
    protected LinearLayout flSeekBar, llRightContainer;
    protected FrameLayout flChatContainer;
    /**
     * isInCall is read from the "KEY_IN_CALL_VOICE" cache value in checkConversationState; isFront
     * is true between onResume and onPause.
     */
    protected boolean isInCall, isFront = false;
    /**
     * Shared by every instance: set true in onResume and false in finish once the back checks let
     * the page close.
     */
    public static boolean ISCHATING = false;
    /**
     * isHideChatInfo is consulted every time setChatTitle runs, so hiding the details button
     * survives later title refreshes. When isInitDefaultAction is false, onInitAction still clears
     * the edit layout but adds no default buttons.
     */
    protected boolean isHideChatInfo = false, isInitDefaultAction = true;
    /**
     * Static cache of list views keyed by conversation id, so reopening a conversation reuses its
     * view and loaded messages instead of building a new one.
     */
    public static Map<String, BravivioEChatListView> ChatListViewMap = new HashMap<>();
    protected ImageView imgDetails;
    protected FrameLayout flChatListContainer;
    /**
     * Read once by setContentView in onCreate, so a different layout must be assigned before
     * onCreate runs, and it must contain every view id this class looks up.
     */
    protected int layoutId = R.layout.android_base_easemob_activity_chat;
    /**
     * Text carried by the latest typing event; the title long-press toasts it, and cancelEditing
     * clears it.
     */
    protected String editingContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        // When fullScreen(false) returns true, the placeholder view gets the status bar height as
        // its margin and is shown; otherwise it is hidden.
        if (fullScreen(false)) {
            ViewUtils.setMargins(findViewById(R.id.viewHolder), -1, DensityUtils.getStatusBarHeight(BravivioChatActivity.this));
            findViewById(R.id.viewHolder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.viewHolder).setVisibility(View.GONE);
        }
        isEvent = true;
        createView();
    }

    /**
     * Shared by onCreate and onNewIntent. The progress dialog stays up until onStartChat calls
     * hideProgress, and cancelling it closes the page.
     */
    private void createView() {
        initIntentValue();
        initView();
        EConfig.notifyMsgListener();
        showProgress("获取信息中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * A reused activity receiving a new conversation. setIntent comes first so initIntentValue
     * reads the new extras. onInitAction is called directly because the action buttons depend on
     * group versus single chat and would otherwise keep the old set.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("STAG", "传入回话ID：" + intent.getStringExtra(EXTRA_CONVERSATION_ID));
        setIntent(intent);
        createView();
        onInitAction();
        chatEditLayout.build();
    }


    /**
     * With no extras at all it returns without touching conversationId, leaving the previous value
     * (null on first create). If the id key is missing, it shows an alert whose button finishes
     * the page, and leaves the fields unset.
     */
    private void initIntentValue() {
        Log.d("STAG", "回话ID：" + getIntent().getStringExtra(EXTRA_CONVERSATION_ID));
        if (getIntent().getExtras() == null) {
            return;
        }
        if (!getIntent().getExtras().containsKey(EXTRA_CONVERSATION_ID)) {
            DialogUtils.alert(context, "会话提醒", "会话ID参数不可为空！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }
        // -1 when the caller passes no chat type; the value is handed to the list view as its
        // default type in initView.
        chatType = getIntent().getIntExtra(EXTRA_CHAT_TYPE, -1);
        conversationId = getIntent().getExtras().getString(EXTRA_CONVERSATION_ID);
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息提醒控制)) {
            // When the 消息提醒控制 function is on, opening the chat sets this conversation's attribute
            // in the "BravivioChatNotice" record to false.
            ARecord.get("BravivioChatNotice").setAttr(conversationId, false);
        }
    }


    /**
     * Attaches the cached or new list view for conversationId, wires the edit panel to it,
     * restores the draft, and looks up the remaining views. It runs again on every onNewIntent, so
     * each step must tolerate a second call.
     */
    private void initView() {
        flChatListContainer = (FrameLayout) getView(R.id.android_base_chatListContainer);
        // Clears whatever list view a previous call attached, so only the current conversation's
        // view ends up in the container.
        flChatListContainer.removeAllViews();
        llRightContainer = (LinearLayout) getView(R.id.android_base_llRightContainer);

        if (ChatListViewMap.containsKey(conversationId)) {
            chatListView = ChatListViewMap.get(conversationId);
        } else {
            chatListView = null;
        }

        if (chatListView == null) {
            // New views are built with ExitApplication.getContext() rather than this activity and
            // stored at once, so a later page for the same id finds them.
            chatListView = new BravivioEChatListView(ExitApplication.getContext());
            ChatListViewMap.put(conversationId, chatListView);
        } else {
            // A cached view can still be attached to another page's container. Android refuses to
            // add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) chatListView.getParent();
            if (parent != null) {
                parent.removeView(chatListView);
            }
        }
        flChatListContainer.addView(chatListView);
        chatListView.setOnBravivioChatListener(this);

        chatEditLayout = (BravivioChatEditLayout) getView(R.id.android_base_chatEdit);
        chatEditLayout.setChatListView(chatListView);
        // Restores the draft saved by finish under "Edit_" plus the id; an empty string when none
        // was saved.
        chatEditLayout.setText(BaseAppUtils.getCache("Edit_" + conversationId, ""));

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Registers this page for proximity events; the matching unregisterListener is in
        // onDestroy. mSensor then holds the same default proximity sensor.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        chatListView.setDefaultChatType(chatType);
        // If the reused view last showed a different conversation, its messages are cleared before
        // the new id is set, so old messages are not shown under the new title.
        if (StringUtils.isNotEmpty(chatListView.getConversationId()) && !chatListView.getConversationId().equals(conversationId)) {
            chatListView.removeAllChat();
        }
        chatListView.setConversationId(conversationId);
        if (StringUtils.isNotEmpty(chatListView.getConversationId())) {
            // The notification id used here is the conversation id's String.hashCode(), so only a
            // notification posted with that same number is cancelled.
            BaseAppUtils.cancelNotify(context, chatListView.getConversationId().hashCode());
        }
        findViewById(R.id.android_base_imgDetails).setOnClickListener(this);
        imgDetails = (ImageView) getView(R.id.android_base_imgDetails);
        flChatContainer = (FrameLayout) getView(R.id.android_base_flChatContainer);

        voiceSeekBar = (SeekBar) getView(R.id.voiceSeekBar);
        voiceSeekBar.setOnSeekBarChangeListener(this);
        flSeekBar = (LinearLayout) getView(R.id.flSeekBar);

        tvCloseVoiceSeek = (TextView) getView(R.id.tvCloseVoiceSeek);
        tvCloseVoiceSeek.setOnClickListener(this);
        tvTabSubTitle = (TextView) getView(R.id.tv_tab_sub_title);
        tvTabSubTitle.setVisibility(View.GONE);

        checkConversationState();
        // The title shows only a fixed typing label, so a long press reveals the formatted text of
        // the latest typing event; with no such text it does nothing but still consumes the press.
        tvTitleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (StringUtils.isNotEmpty(editingContent)) {
                    toast(EConfig.formatTextContent(editingContent));
                }
                return true;
            }
        });
    }


    /**
     * Runs from onResume, so the relationship is checked again each time the page returns to the
     * front. It only runs when the 检测聊天关系 switch is on. The request type is 1 for group chats and
     * 0 otherwise, and a failed check shows the server message and closes the page once the alert
     * is dismissed.
     */
    private void checkTarget() {
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.检测聊天关系)) {
            ERequestHelper.checkTarget(chatListView.isGroupChat() ? 1 : 0, conversationId, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isOk, String message, Object result) {
                    super.onCallBack(isOk, message, result);
                    if (!isOk) {
                        if (chatListView.isGroupChat()) {
                            alert(message, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            alert(message, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows or hides four indicators from cached strings: conversation id plus "Notice" for mute,
     * the list view's isTop for pinning, "KEY_IN_CALL_VOICE" for the earpiece, and id plus
     * "AllMute". Boolean.parseBoolean treats only "true", ignoring case, as true, so "TRUE" gives
     * true and "1" gives false. It runs in initView and again in onResume, so changes made on
     * other pages show up on return.
     */
    private void checkConversationState() {
        boolean isMute = Boolean.parseBoolean(BaseAppUtils.getCacheValue(chatListView.getConversationId() + "Notice", "false"));
        if (isMute) {
            findViewById(R.id.android_base_mute).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_mute).setVisibility(View.GONE);
        }
        boolean isTop = chatListView.isTop();
        if (isTop) {
            findViewById(R.id.android_base_top).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_top).setVisibility(View.GONE);
        }

        isInCall = Boolean.parseBoolean(BaseAppUtils.getCacheValue("KEY_IN_CALL_VOICE", "false"));
        if (isInCall) {
            findViewById(R.id.android_base_ear).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_ear).setVisibility(View.GONE);
        }


        boolean isAllMute = Boolean.parseBoolean(BaseAppUtils.getCacheValue(chatListView.getConversationId() + "AllMute", "false"));
        if (isAllMute) {
            findViewById(R.id.android_base_all_mute).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.android_base_all_mute).setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the panel from scratch in a fixed order: album, video, call, location, collection,
     * red packet, user card, transfer, file. The call button appears in groups when a multi-person
     * voice or video switch is on, and in single chats when a single-person one is on. Transfer is
     * offered only outside group chats.
     */
    public void onInitAction() {
        chatEditLayout.removeAllViews();
        if (isInitDefaultAction) {
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送图片)) {
                chatEditLayout.addView(buildAlbumAction());
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送视频)) {
                chatEditLayout.addView(buildVideoAction());
            }

            if (chatListView.isGroupChat()) {
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_多人)
                        || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_多人)) {
                    chatEditLayout.addView(buildCallAction());
                }

            } else {
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_单人)
                        || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_单人)) {
                    chatEditLayout.addView(buildCallAction());
                }
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送位置)) {
                chatEditLayout.addView(buildLocationAction());
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏)) {
                chatEditLayout.addView(buildCollectionAction());
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发红包)) {
                chatEditLayout.addView(buildRedAction());
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送名片)) {
                chatEditLayout.addView(buildUserCardAction());
            }
            if (!chatListView.isGroupChat() && EConfig.isOpenFunction(EConstant.ChatFunctionEnum.转账)) {
                chatEditLayout.addView(buildForwardMoneyAction());
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.发送文件)) {
                chatEditLayout.addView(buildFileAction());
            }
        }
    }

    /**
     * Appends after the default buttons; call it after onInitAction, because that method removes
     * every child first.
     */
    protected void addAction(View view) {
        chatEditLayout.addView(view);
    }

    /**
     * Index 0 places the new view before any existing children, so the view added last comes
     * first.
     */
    public void addRightActionView(View view) {
        llRightContainer.addView(view, 0);
    }

    public void addRightActionView(int viewId) {
        View view = LayoutInflater.from(context).inflate(viewId, null);
        llRightContainer.addView(view, 0);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The details button opens group info for group chats and contact info otherwise, both for
        // the list view's current conversation id.
        if (v.getId() == R.id.android_base_imgDetails) {
            if (chatListView.isGroupChat()) {
                AIntent.startGroupInfo(context, chatListView.getConversationId());
            } else {
                AIntent.startChatContact(context, chatListView.getConversationId());
            }
        } else if (v.getId() == R.id.tvCloseVoiceSeek) {
            MediaUtils.stopMedia(context);
        }
    }

    @Override
    public void onStartChat(ETargetEntity targetEntity) {
        hideProgress();
        if (targetEntity != null) {
            setChatTitle(targetEntity);
        } else {
            alert("会话异常，建议您退出重试！", new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

    }

    /**
     * Group titles get the member count in full-width brackets, unless the count is 0. For
     * example, name "Team" with 5 users becomes "Team（5）". The details icon switches between the
     * group and user images, and its visibility follows isHideChatInfo.
     */
    private void setChatTitle(ETargetEntity targetEntity) {
        if (targetEntity != null) {
            setTitle(targetEntity.getName());
            if (isHideChatInfo) {
                imgDetails.setVisibility(View.GONE);
            } else {
                imgDetails.setVisibility(View.VISIBLE);
            }
            if (chatListView.isGroupChat()) {
                imgDetails.setImageResource(R.drawable.android_base_easemob_ic_group);
                if (targetEntity.getCountUser() != 0) {
                    setTitle(targetEntity.getName() + "（" + targetEntity.getCountUser() + "）");
                }
            } else {
                imgDetails.setImageResource(R.drawable.android_base_ic_user_info);
            }
        } else {
            alert("信息获取失败，请稍后再试！", new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    protected void onTargetChange() {

    }

    @Override
    public void onReceiveMessage(List<EMMessage> emMessages) {
        setChatTitle(chatListView.getTargetEntity());
    }

    @Override
    public void finish() {
        try {
            if (isCheckBack) {
                if (chatEditLayout.isOpenBottom()) {
                    chatEditLayout.closeBottomPanel();
                    return;
                }
                if (chatListView.isMoreCheck()) {
                    chatListView.closeMoreAction();
                    return;
                }
            }
            ISCHATING = false;
            chatListView.closeMoreAction();
            // An empty box writes "", so a draft sent or deleted earlier is not restored next
            // time.
            if (chatEditLayout.getText().length() > 0) {
                BaseAppUtils.setCache("Edit_" + conversationId, chatEditLayout.getText().toString());
            } else {
                BaseAppUtils.setCache("Edit_" + conversationId, "");
            }
            EventBus.getDefault().post("ACTION_REFRESH_DATA_CHANGE");
        } catch (Exception ex) {

        }
        super.finish();
    }


    /**
     * Like the other builders below, it inflates its own small layout with no parent and wires the
     * click to one list view or navigation call.
     */
    private View buildAlbumAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_album, null);
        ((ImageView) convertView.findViewById(R.id.android_base_action_album)).setImageResource(EConfig.getChatMenuAlbumResource());
        convertView.findViewById(R.id.android_base_action_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.startSendImage();
            }
        });
        return convertView;
    }

    private View buildVideoAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_video, null);
        ((ImageView) convertView.findViewById(R.id.android_base_action_video)).setImageResource(EConfig.getChatMenuVideoResource());
        convertView.findViewById(R.id.android_base_action_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.startSendVideo();
            }
        });
        return convertView;
    }


    private View buildLocationAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_location, null);
        convertView.findViewById(R.id.android_base_action_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatListView.startSendLocation();
            }
        });
        return convertView;
    }

    private View buildCollectionAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_collection, null);
        convertView.findViewById(R.id.android_base_action_collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioCollectionActivity.EXTRA_CONVERSATION_ID.name(), chatListView.getConversationId());
                AIntent.startCollection(context, bundle);
            }
        });
        return convertView;
    }

    /**
     * Passes the conversation id, the target's member count when the target is loaded, and type 1
     * for groups or 0 for single chats. A result arriving as an onDefaultEvent whose action equals
     * BravivioRedActivity's simple name is sent as a red-packet message.
     */
    private View buildRedAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_red, null);
        ((ImageView) convertView.findViewById(R.id.android_base_action_red)).setImageResource(EConfig.getChatMenuRedPackageResource());
        convertView.findViewById(R.id.android_base_action_red).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(AConstant.BravivioRedActivity.EXTRA_CONVERSATION_ID.name(), chatListView.getConversationId());
                if (chatListView.getTargetEntity() != null) {
                    bundle.putInt(AConstant.BravivioRedActivity.EXTRA_USER_COUNT.name(), chatListView.getTargetEntity().getCountUser());
                }
                if (chatListView.isGroupChat()) {
                    bundle.putInt(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), 1);
                } else {
                    bundle.putInt(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), 0);
                }
                AIntent.startRed(context, bundle);
            }
        });
        return convertView;
    }

    private View buildUserCardAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_user_card, null);
        ((ImageView) convertView.findViewById(R.id.android_base_action_user_card)).setImageResource(EConfig.getChatMenuUserCardResource());
        convertView.findViewById(R.id.android_base_action_user_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Single selection; "SelectUserCard" is the same action string that onDefaultEvent
                // handles to send the chosen contacts as cards.
                bundle.putBoolean(AConstant.BravivioSelectContactActivity.EXTRA_SINGLE_CHECK.name(), true);
                bundle.putString("EXTRA_DO_ACTION", "SelectUserCard");
                AIntent.startSelectContact(context, bundle);
            }
        });
        return convertView;
    }

    private View buildForwardMoneyAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_forward_money, null);
        ((ImageView) convertView.findViewById(R.id.android_base_action_forward_money)).setImageResource(EConfig.getChatMenuForwardMoneyResource());
        convertView.findViewById(R.id.android_base_action_forward_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // "ForwardMoney" matches the onDefaultEvent branch that turns the returned data
                // into a transfer message.
                bundle.putString("EXTRA_DO_ACTION", "ForwardMoney");
                AIntent.startForwardMoney(context, conversationId, bundle);
            }
        });
        return convertView;
    }

    private View buildCallAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_call, null);
        ((ImageView) convertView.findViewById(R.id.android_base_action_call)).setImageResource(EConfig.getChatMenuCallResource());
        convertView.findViewById(R.id.android_base_action_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on each click. Each item checks both the single and the
                // multi-person switch, so its items do not depend on the current chat type.
                BravivioPopupMenu popupMenu = BravivioPopupMenu.newInstance(context)
                        .setLineColor(Color.parseColor("#cccccc")).setMenuWidth(DensityUtils.dip2px(300));
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_单人)
                        || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.语音聊天_多人)) {
                    popupMenu.addItem("语音聊天", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View v) {
                            EMessage.startCallVoice(context, conversationId);
                        }
                    });
                }
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_单人)
                        || EConfig.isOpenFunction(EConstant.ChatFunctionEnum.视频聊天_多人)) {
                    popupMenu.addItem("视频聊天", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View v) {
                            EMessage.startCallVideo(context, conversationId);
                        }
                    });
                }
                popupMenu.showFromCenterMask();
            }
        });
        return convertView;
    }

    private View buildFileAction() {
        View convertView = LayoutInflater.from(context).inflate(R.layout.android_base_easemob_chat_action_file, null);
        convertView.findViewById(R.id.android_base_action_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system for any openable file; the chosen Uri comes back in
                // onActivityResult under request code SelectFile.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");//设置类型，我这里是任意类型，任意后缀的可以这样写。
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, SelectFile);
            }
        });
        return convertView;
    }

    /**
     * Runs on the main thread. Each action carries an extra under the same name holding a
     * conversation id, and it only acts when that id matches this page's conversation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("DELETE_CONTACT")) {
            if (intent.getStringExtra("DELETE_CONTACT").equals(chatListView.getConversationId())) {
                finish();
            }
        } else if (intent.getAction().equals("CLEAR_MESSAGE")) {
            if (intent.getStringExtra("CLEAR_MESSAGE").equals(chatListView.getConversationId())) {
                chatListView.refresh();
            }
        } else if (intent.getAction().equals("UPDATE_MARK_NAME")) {
            if (intent.getStringExtra("UPDATE_MARK_NAME").equals(chatListView.getConversationId())) {
                chatListView.refreshTarget();
            }
        }
    }

    /**
     * Restores the plain target name and drops the typing text; onDefaultEvent schedules it 1500
     * ms after the latest typing event.
     */
    Runnable cancelEditing = new Runnable() {
        @Override
        public void run() {
            setTitle(chatListView.getTargetEntity().getName());
            editingContent = null;
        }
    };

    /**
     * 传递接受消息
     */
    @Override
    public void onDefaultEvent(String action, Intent data) {
        super.onDefaultEvent(action, data);
        if (action.startsWith(conversationId + "@CHAT_ACTION_EDITING") && !chatListView.isGroupChat()) {
            handler.removeCallbacks(cancelEditing);
            editingContent = action.replace(conversationId + "@CHAT_ACTION_EDITING_", "");
            setTitle("对方正在输入中…");
            handler.postDelayed(cancelEditing, 1500);
        } else if (action.equals("CHAT_ACTION_QUIT_" + chatListView.getConversationId())) {
            finish();
        } else if (action.equals(AConstant.BravivioRedActivity.class.getSimpleName())) {
            RedEntity red = (RedEntity) data.getSerializableExtra(AConstant.BravivioRedActivity.RESULT_DATA.name());
            chatListView.sendOtherMessage("CHAT_ACTION_RED", red);
        } else if (action.startsWith("CHAT_ACTION_DELETE_CONTACT")) {
            if (data.getStringExtra("CHAT_ACTION_DELETE_CONTACT").equals(conversationId)) {
                finish();
            }
        } else if (action.equals("SelectUserCard")) {
            // The three arrays are read in parallel by index over the codes array, and one
            // user-card message is sent per selected contact.
            String[] userNameArray = data.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME.name());
            String[] userHeadArray = data.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_HEAD.name());
            String[] userCodeArray = data.getStringArrayExtra(AConstant.BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE.name());

            for (int index = 0; index < userCodeArray.length; index++) {
                EUserEntity userEntity = new EUserEntity();
                userEntity.setUserCode(userCodeArray[index]);
                userEntity.setUserNickName(userNameArray[index]);
                userEntity.setUserHeadImg(userHeadArray[index]);
                EMessage.sendOtherMessage(chatListView.getChatType(), conversationId, "CHAT_ACTION_USER_CARD", userEntity);
            }
        } else if (action.equals("ForwardMoney")) {
            EForwardMoneyEntity forwardMoneyEntity = EForwardMoneyEntity.objectFromData(data.getStringExtra(AConstant.BravivioForwardMoneyActivity.RESULT_FORWARD.name()));
            EMessage.sendOtherMessage(chatListView.getChatType(), conversationId, "CHAT_ACTION_FORWARD_MONEY", forwardMoneyEntity);
        }
    }

    /**
     * Adds an overlay to the chat container and raises it above the existing children.
     */
    protected void addTopView(View view) {
        flChatContainer.addView(view);
        view.bringToFront();
    }

    /**
     * Registered without a thread mode, so it may run off the main thread; the work is posted to
     * handler before touching the seek bar. Actions have the form prefix, "|", value. For example,
     * a play action ending in "|12" sets progress to 12, and the max-duration action sets the
     * bar's maximum the same way.
     */
    @Subscribe
    public void onStringEvent(final String action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (action.startsWith(BravivioVoiceMessageRender.ACTION_MAX_DURATION)) {
                    int maxDuration = NumberUtils.formatToInt(action.split("\\|")[1]);
                    voiceSeekBar.setMax(maxDuration);
                } else if (action.startsWith(BravivioVoiceMessageRender.ACTION_PLAY)) {
                    int second = NumberUtils.formatToInt(action.split("\\|")[1]);
                    voiceSeekBar.setProgress(second);
                    showVoiceSeekBar();
                } else if (action.startsWith(BravivioVoiceMessageRender.ACTION_STOP)) {
                    hideVoiceSeekBar();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
        checkConversationState();
        chatEditLayout.checkMute();
        ISCHATING = true;
        checkTarget();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
        chatEditLayout.closeBottomPanel();
        BravivioVoiceMessageRender.clearAutoPool();
        try {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        onInitAction();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only animates when the bar is not yet visible, so the play ticks that keep arriving do not
     * restart the slide-in.
     */
    private void showVoiceSeekBar() {
        if (flSeekBar.getVisibility() != View.VISIBLE) {
            flSeekBar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.android_base_easemob_bottom_anim);
            animation.setFillAfter(true);
            flSeekBar.startAnimation(animation);
        }
    }

    /**
     * GONE is set when the exit animation ends, so the slide-out stays visible while it plays.
     */
    private void hideVoiceSeekBar() {
        if (flSeekBar.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.android_base_easemob_top_anim);
            animation.setAnimationListener(new BravivioAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    flSeekBar.setVisibility(View.GONE);
                }
            });
            flSeekBar.startAnimation(animation);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (MediaUtils.getMediaPlayer() != null) {
            MediaUtils.getMediaPlayer().pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (MediaUtils.getMediaPlayer() != null) {
            MediaUtils.getMediaPlayer().seekTo(seekBar.getProgress());
            MediaUtils.getMediaPlayer().start();
        }
    }

    public void hideEditPanel() {
        chatEditLayout.setVisibility(View.GONE);
    }

    public void showEditPanel() {
        chatEditLayout.setVisibility(View.VISIBLE);

    }

    /**
     * The flag makes later setChatTitle calls keep the details button hidden; showChatInfo
     * reverses both.
     */
    public void hideChatInfo() {
        isHideChatInfo = true;
        findViewById(R.id.android_base_imgDetails).setVisibility(View.GONE);
    }

    public void showChatInfo() {
        isHideChatInfo = false;
        findViewById(R.id.android_base_imgDetails).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing if initView has not yet looked up the subtitle view; otherwise the subtitle,
     * hidden by initView, becomes visible.
     */
    public void setSubTitle(CharSequence cs) {
        if (tvTabSubTitle != null) {
            tvTabSubTitle.setText(cs);
            tvTabSubTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flChatListContainer.removeView(chatListView);
        mSensorManager.unregisterListener(this);
        // Cached list views outlive this page, so they drop their listener if it is still this one.
        for (BravivioEChatListView listView : ChatListViewMap.values()) {
            if (listView.getOnBravivioChatListener() == this) {
                listView.setOnBravivioChatListener(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SelectFile) {
                Uri fileUri = data.getData();
                chatListView.sendFileMessage(FileUtils.getPath(context, fileUri));
            }
        }
    }
}
