/*
 * Shows one chat conversation as a paged message list in which the newest message sits at index 0,
 * and sends new messages into it. Messages arrive three ways: getData pages older messages out of
 * the local conversation store twenty at a time, using startMessageId as a cursor; EventBus events
 * deliver incoming messages, refresh commands and picker results; the send methods build outgoing
 * messages, pass them to EMessage.doSendMessage and append them at index 0. onRenderView binds
 * each row, filling avatars and names from the mapTarget cache, which ERequestHelper lookups fill
 * lazily. EventBus and send-status registration follow attach and detach, and setConversationId
 * selects which conversation every other method works on.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.FixedPreloadSizeProvider;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheEntity;
import com.bravivio.android.base.entity.dao.AppCacheHelper;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioTRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.MediaUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.BravivioSoftKeyboardHelper;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioTouchListenerFrameLayout;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.activity.BravivioForwardActivity;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EData;
import com.bravivio.base.easemob.entity.EFileEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.listener.OnBravivioChatListener;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.control.BravivioMoreChatActionView;
import com.bravivio.base.easemob.views.layout.BravivioBubbleLayout;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @desc 聊天内容部分视图控件
 */
public class BravivioEChatListView extends FrameLayout implements OnBravivioTRecyclerDataListener<EMMessage> {

    /**
     * Tags written into EXTRA_DO_ACTION when a picker is launched; onEvent(Intent) compares the
     * returned tag against them to decide how to send the result. They are static but not final.
     */
    private static String ChatSelectImage = "ChatSelectImage";
    private static String ChatRecordVideo = "ChatRecordVideo";
    private static String ChatSelectLocation = "ChatSelectLocation";

    /**
     * Action strings posted through EventBus and matched in onEvent(String).
     * ACTION_REFRESH_AND_CONVERSATION only matches with "_" and this view's conversation id
     * appended, e.g. "ACTION_REFRESH_AND_CONVERSATION_abc" refreshes only the view whose
     * conversationId is "abc".
     */
    public static final String ACTION_REFRESH = "action_refresh_chat";
    public static final String ACTION_REFRESH_AND_TARGET = "ACTION_REFRESH_AND_TARGET";
    public static final String ACTION_REFRESH_AND_CONVERSATION = "ACTION_REFRESH_AND_CONVERSATION";

    /**
     * These two switch the full-size mask view on and off, which blocks or releases taps on the
     * list.
     */
    public static final String ACTION_ENABLE_LIST = "ACTION_ENABLE_LIST";
    public static final String ACTION_DISABLE_LIST = "ACTION_DISABLE_LIST";

    public static final String ACTION_REFRESH_CHAT_BG = "ACTION_REFRESH_CHAT_BG";

    /**
     * Used both as an EXTRA_DO_ACTION value and as the extra key that carries the EMMessage to
     * append.
     */
    public static final String ACTION_APPEND_MESSAGE = "ACTION_APPEND_MESSAGE";
    public static final String ACTION_REFRESH_CHAT_LIST = "ACTION_REFRESH_CHAT_LIST";

    /**
     * Paged list of EMMessage; because the layout manager is reversed, index 0 (the newest) is
     * drawn at the bottom.
     */
    private BravivioRecyclerView<EMMessage> recyclerView;

    /**
     * First entry returned by refreshTarget for this conversation; null until that request
     * succeeds. Its owner/manager flags, member count and group flag drive menu entries, read
     * counts and getChatType.
     */
    private ETargetEntity targetEntity;

    private BravivioMoreChatActionView bravivioMoreChatActionView;
    /**
     * 聊天会话ID
     */
    private String conversationId;

    /**
     * 用户从此消息继续向更早向前回溯。
     */
    private String startMessageId;

    /**
     * 150dp square given to the Glide preloader's size provider; it matches the override in
     * getPreloadRequestBuilder, so the preloaded images are the size the rows ask for.
     */
    private final int imageWidthPixels = DensityUtils.dip2px(150);
    private final int imageHeightPixels = DensityUtils.dip2px(150);

    /**
     * Optional host listener; when it is null, target failures fall back to an alert instead.
     */
    private OnBravivioChatListener onBravivioChatListener;
    /**
     * Multi-select mode. When true, rows show a checkbox, the row's touch layer intercepts, and a
     * tap toggles membership in checked.
     */
    private boolean moreCheck;

    /**
     * Only consulted by isGroupChat and getChatType while getConversation() returns null.
     */
    private EMMessage.ChatType defaultChatType;

    /**
     * A no-argument Handler uses the looper of the thread that builds this view. Event and send
     * callbacks post to it so that list changes happen on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept as a field so the same instance can be added on attach and removed on detach.
     */
    private BravivioMessageCallBack bravivioMessageCallBack;

    /**
     * Cache from user or conversation code to its target entity, filled by the showTargets
     * callbacks in onRenderView. It is cleared on ACTION_REFRESH_AND_TARGET and on detach, which
     * makes rows fetch avatars and names again.
     */
    private Map<String, ETargetEntity> mapTarget = new HashMap<>();

    /**
     * Recomputed on every scroll: true while the first visible position is below 10, that is,
     * while the user is within ten messages of the newest. At position 3 new messages still
     * auto-scroll; at position 15 they do not.
     */
    private boolean onReceiveMessageScrollToBottom = true;

    private LinearLayoutManager linearLayoutManager;
    private View maskView;

    /**
     * Messages ticked in multi-select mode; membership uses EMMessage equality. Any row bind while
     * moreCheck is false empties it.
     */
    private Set<EMMessage> checked = new HashSet();

    /**
     * All three constructors end in initView, so inflation, listeners and the first load happen at
     * construction.
     */
    public BravivioEChatListView(Context context) {
        super(context);
        initView();
    }

    public BravivioEChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioEChatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化视图
     */
    public void initView() {
        // Clears the render image URL cache before any row of this view is bound.
        BravivioBaseMessageRender.clearImageUrlCache();

        LayoutInflater.from(getAppContext()).inflate(R.layout.android_base_easemob_chat_list, this);
        /**
         * ### 初始化和配置
         */
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        // This view itself supplies the pages (getData) and the row layouts, types and bindings.
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.addItemDecoration(new ChatItemDecoration());
        // Paging is triggered toward the top, where the older messages are drawn once the layout
        // is reversed.
        recyclerView.setPageDirection(BravivioRecyclerView.PageDirection.TOP);

        // Keeps up to 50 off-screen rows bound, so scrolling back a short distance does not rebind
        // them.
        recyclerView.getSuperRecyclerView().setItemViewCacheSize(50);
        recyclerView.getSuperRecyclerView().setHasFixedSize(true);

        recyclerView.setAutoHeight(true);
        // With no item animator, appends at index 0 and removals show at once without animation.
        recyclerView.setItemAnimator(null);
        // Automatic loading is off; the first page is requested explicitly at the end of initView.
        recyclerView.setAutoLoad(false);

        //预加载借口
        FixedPreloadSizeProvider sizeProvider = new FixedPreloadSizeProvider(imageWidthPixels, imageHeightPixels);
        // The preloader looks ahead 20 rows in the scroll direction and asks this provider for
        // image URLs to warm Glide's cache.
        BravivioPreloadModelProvider preloadModelProvider = new BravivioPreloadModelProvider();

        RecyclerViewPreloader<String> preloader = new RecyclerViewPreloader<>(
            Glide.with(getAppContext()),
            preloadModelProvider,
            sizeProvider, 20);

        recyclerView.getSuperRecyclerView().addOnScrollListener(preloader);
        recyclerView.getSuperRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updates the auto-scroll flag from the first visible position; with the reversed
                // layout, position 0 is the newest message.
                onReceiveMessageScrollToBottom = linearLayoutManager.findFirstVisibleItemPosition() < 10;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

        });

        recyclerView.setNoData("暂无会话记录");
        // The cast assumes the list uses a LinearLayoutManager; the scroll listener above reads it
        // through this field.
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Reversed layout draws index 0 at the bottom. Together with newest-first sorting, this
        // keeps the latest message at the bottom, and scrollToPosition(0) reaches it.
        linearLayoutManager.setReverseLayout(true);

        new BravivioSoftKeyboardHelper(this).addSoftKeyboardStateListener(new BravivioSoftKeyboardHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // Opening the keyboard jumps to the newest message so that it stays visible above
                // the input.
                scrollToBottom();
            }

            @Override
            public void onSoftKeyboardClosed() {
            }
        });
        // A full-size overlay added last. While it is clickable it consumes taps meant for the
        // list beneath (showMask); once it is not clickable and has no listener, touches pass
        // through to the list.
        maskView = new View(getAppContext());
        maskView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        maskView.bringToFront();
        addView(maskView);

        // Send status callbacks are registered here and on every attach, and removed in
        // onDetachedFromWindow.
        EConfig.addMessageCallBack(getCallBack());
        // Requests page 1 immediately; getData decides what to show based on whether a
        // conversation exists yet.
        recyclerView.loadData(1);
    }

    /**
     * 消息时滚动到最底部
     */
    public void scrollToBottom() {
        // Index 0 is the newest message, so this shows the bottom of the chat.
        recyclerView.getSuperRecyclerView().scrollToPosition(0);
    }


    /**
     * 刷新聊天背景
     */
    public void refreshChatBackground() {
        ImageView imageView = findViewById(R.id.android_base_imgChatBg);
        // A per-conversation background takes precedence over the global one (see
        // getChatBackground).
        String cacheBg = getChatBackground();
        if (StringUtils.isNotEmpty(cacheBg)) {
            // Loads fit-center, capped at 80% of the screen: a 1080x1920 screen gives an override
            // of 864x1536.
            RequestOptions options = new RequestOptions().fitCenter()
                .override((int) (DensityUtils.getWidthInPx() * 0.8), (int) (DensityUtils.getHeightInPx() * 0.8));
            Glide.with(getAppContext().getApplicationContext())
                .load(ImageUtils.formatImagePath(cacheBg))
                .apply(options)
                .into(imageView);
        } else {
            // With no background configured, the previous image is cleared so another
            // conversation's background does not linger.
            imageView.setImageBitmap(null);
        }
    }

    /**
     * ###1.接收自己修定的刷新消息
     */
    @Subscribe
    public void onEvent(final String action) {
        // EventBus with a plain @Subscribe delivers on the posting thread, so the work is posted
        // to mHandler before any views are touched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (action.equals(ACTION_REFRESH)) {
                    refresh();
                } else if (action.equals(ACTION_REFRESH_AND_TARGET)) {
                    // Dropping the cached targets makes every rebound row fetch avatar and name
                    // again.
                    mapTarget.clear();
                    refresh();
                } else if (action.equals(ACTION_ENABLE_LIST)) {
                    hideMask();
                } else if (action.equals(ACTION_DISABLE_LIST)) {
                    showMask();
                } else if (action.equals(ACTION_REFRESH_AND_CONVERSATION + "_" + conversationId)) {
                    refresh();
                } else if (action.equals(ACTION_REFRESH_CHAT_BG)) {
                    refreshChatBackground();
                } else if (action.equals(ACTION_REFRESH_CHAT_LIST)) {
                    // Rebinds the rows already loaded without reading the store again.
                    recyclerView.notifyDataChanged();
                    Log.d("STAG", "刷新消息！");
                }
            }
        });
    }

    /**
     * ###2.接收消息通知事件
     */
    @Subscribe
    public void onEvent(final EData data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data == null) return;
                // Keeps only non-CMD messages belonging to this conversation, so events for other
                // chats leave the list alone.
                List<EMMessage> messages = filterMessage(data.getMessages());
                if (messages.size() > 0) {
                    //接收在线消息
                    sortMessage(messages);
                    // Scrolling, marking read, posting the conversation to other subscribers and
                    // the incoming tone happen only when the list actually accepted the batch.
                    if (recyclerView.getPageDataCallBack().appendData(messages, 0)) {
                        // Auto-scroll happens only when the 取消自动滚动到底部 function is off and the user
                        // is already near the newest messages.
                        if (!EConfig.isOpenFunction(EConstant.ChatFunctionEnum.取消自动滚动到底部) && onReceiveMessageScrollToBottom) {
                            scrollToBottom();
                        }
                        if (getConversation() != null) {
                            getConversation().markAllMessagesAsRead();
                            EventBus.getDefault().post(getConversation());
                        }
                        EConfig.playInMsgTip();
                    }
                    // The host listener gets the filtered messages whether or not the append
                    // succeeded.
                    if (onBravivioChatListener != null) {
                        onBravivioChatListener.onReceiveMessage(messages);
                    }
                }
                // Resets the CHAT_ACTION_ALERT cache flag for this conversation on every EData
                // event, including events that carry none of its messages.
                BaseAppUtils.setCacheValue("CHAT_ACTION_ALERT" + conversationId, false);
            }

        });
    }

    /**
     * ###3.接收文件选择事件
     */
    @Subscribe
    public void onEvent(Intent intent) {
        // Unlike the other two handlers, this one is not posted to mHandler, so it runs on
        // whatever thread posted the Intent. Intents without extras are ignored.
        if (intent.getExtras() != null) {
            // With no EXTRA_DO_ACTION, the default "NONE" matches no branch.
            String action = intent.getExtras().getString("EXTRA_DO_ACTION", "NONE");
            // The album result can carry both images and videos; each image path and each video
            // path is sent as its own message.
            if (action.equals(ChatSelectImage)) {
                //选择图片
                String[] imagePaths = intent.getStringArrayExtra(AConstant.BravivioAlbumActivity.RESULT_IMAGES_PATH.name());
                if (imagePaths != null) {
                    for (String imagePath : imagePaths) {
                        sendImageMessage(imagePath);
                    }
                }
                String[] videoPaths = intent.getStringArrayExtra(AConstant.BravivioAlbumActivity.RESULT_VIDEO_PATH.name());
                if (videoPaths != null) {
                    for (String path : videoPaths) {
                        // Reads each video's duration metadata, a millisecond count as text,
                        // converts it to a long and passes whole seconds. For example, "12850"
                        // becomes 12.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        // filePath 是视频地址
                        retriever.setDataSource(path);
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            retriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        long timeInMillisec = NumberUtils.formatToLong(time);
                        sendVideoMessage(path, (int) (timeInMillisec / 1000));
                    }
                }

            } else if (action.equals(ChatRecordVideo)) {
                // Recorded-video duration arrives in milliseconds (0 if absent) and is divided
                // down to whole seconds by integer division.
                sendVideoMessage(intent.getStringExtra(AConstant.BravivioRecordVideoActivity.RESULT_VIDEO_PATH.name()),
                    (int) (intent.getLongExtra(AConstant.BravivioRecordVideoActivity.RESULT_VIDEO_DURATION.name(), 0) / 1000));
            } else if (action.equals(ChatSelectLocation)) {
                // The POI JSON is parsed into a map. Latitude and longitude are converted to
                // doubles, and mapShort is handed to sendLocationMessage as the image path that it
                // uploads.
                Map<String, Object> poiMap = JSON.parseObject(intent.getStringExtra(AConstant.BravivioSelectLocationInMap.RESULT_POI_ENTITY.name()), Map.class);
                sendLocationMessage(
                    NumberUtils.formatToDouble(poiMap.get("latitude")),
                    NumberUtils.formatToDouble(poiMap.get("longitude")),
                    poiMap.get("address").toString(),
                    poiMap.get("mapShort").toString()
                );
            } else if (action.equals(ACTION_APPEND_MESSAGE)) {
                //发送消息通知，追加到列表中即刻显示
                EMMessage message = intent.getParcelableExtra(ACTION_APPEND_MESSAGE);
                // Messages for another conversation are ignored, so every open chat view can
                // receive the same broadcast.
                if (EConversationEntity.getConversionId(message).equals(getConversationId())) {
                    appendData(message);
                }
            }
        }
    }

    /**
     * 消息刷新
     */
    public void refresh() {
        // Moves to the newest message and fetches the target again; message reloading only happens
        // on the flag path inside refreshTarget.
        scrollToBottom();
        refreshTarget();
    }

    /**
     * 刷新聊天对象
     */
    public void refreshTarget() {
        // Fetches the conversation's target list. An empty or failed answer reports
        // onStartChat(null) to the listener, or alerts when no listener is set. Otherwise the
        // first entry becomes targetEntity.
        ERequestHelper.showTargets(getAppContext(), conversationId, true, new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String msg, List<ETargetEntity> result) {
                super.onCallBackEntity(isSuccess, msg, result);
                if (isSuccess) {
                    if (result.size() == 0) {
                        if (onBravivioChatListener != null) {
                            onBravivioChatListener.onStartChat(null);
                        } else {
                            AIntent.doAlert("会话异常，建议您退出重试！");
                        }
                    } else {
                        targetEntity = result.get(0);
                        // When flag is set it is cleared before page 1 is reloaded, so this
                        // callback reloads at most once while the flag stays cleared.
                        if (flag) {
                            flag = false;
                            recyclerView.loadData(1);
                        }
                        if (onBravivioChatListener != null) {
                            onBravivioChatListener.onStartChat(result.get(0));
                        }

                        // Only a group whose answer did not come with isCacheData set, and whose
                        // target says the user was removed, triggers the removal notice.
                        if (isGroupChat() && !isCacheData && targetEntity.isRemoved()) {
                            EConfig.notifyGroupUserRemoved(targetEntity.getCode(), targetEntity.getName());
                        }
                    }
                } else {
                    if (onBravivioChatListener != null) {
                        onBravivioChatListener.onStartChat(null);
                    } else {
                        AIntent.doAlert("会话异常，建议您退出重试！");
                    }
                }
            }
        });
    }

    @Override
    public void getData(int page, PageDataCallBack<EMMessage> dataCallBack) {
        // Page 1 resets the cursor, so loading restarts from the newest stored message.
        if (page == 1) {
            startMessageId = null;
        }
        // Without a conversation the list is emptied and paging is marked done, so no further
        // pages are requested.
        if (getConversation() == null) {
            recyclerView.getData().clear();
            recyclerView.notifyDataChanged();
            dataCallBack.loadDone();
            return;
        }

        // Reads up to 20 messages older than startMessageId; a null cursor starts from the newest.
        List<EMMessage> listMessage = getConversation().loadMoreMsgFromDB(startMessageId, 20);
        // After sorting newest first, the last element is the oldest, and its id becomes the
        // cursor. For example, if page 1 holds times 100 down to 81, page 2 loads messages older
        // than the one at 81.
        sortMessage(listMessage);
        if (listMessage.size() > 0) {
            startMessageId = listMessage.get(listMessage.size() - 1).getMsgId();
        }
        dataCallBack.loadData(page, listMessage);
        // Marks read and notifies other subscribers only when there is something unread, which
        // avoids a post on every page.
        if (getConversation() != null && getConversation().getUnreadMsgCount() > 0) {
            getConversation().markAllMessagesAsRead();
            EventBus.getDefault().post(getConversation());
        }

    }

    @Override
    public int getItemViewLayout(EMMessage data, int position, int dataViewType) {
        // Layout is chosen in this order: tip flag, banner flag, then direction (sent on the
        // right, received on the left).
        if(data.getBooleanAttribute("tipChat",false)){
            return R.layout.android_base_easemob_item_tip_message;
        }
        if (data.getBooleanAttribute("bannerChat", false)) {
            return R.layout.android_base_easemob_item_banner_message;
        }
        if (data.direct() == EMMessage.Direct.SEND) {
            return R.layout.android_base_easemob_item_right_message;
        } else {
            return R.layout.android_base_easemob_item_left_message;
        }
    }

    @Override
    public int getItemViewType(EMMessage data, int position, int dataViewType) {
        // The view type is the layout id plus the hash of the "action" attribute ("none" if
        // absent), so a text row and an image row with the same layout get different types and are
        // not recycled into each other's holders. Integer addition wraps on overflow.
        int action = data.getStringAttribute("action", "none").hashCode();
        if(data.getBooleanAttribute("tipChat",false)){
            return R.layout.android_base_easemob_item_tip_message+action;
        }
        if (data.getBooleanAttribute("bannerChat", false)) {
            return R.layout.android_base_easemob_item_banner_message+ action;
        }
        if (data.direct() == EMMessage.Direct.SEND) {
            return R.layout.android_base_easemob_item_right_message+ action;
        } else {
            return R.layout.android_base_easemob_item_left_message+ action;
        }
    }

    @Override
    public void onRenderView(final EMMessage data, final int position, final int dataViewType, BravivioViewHolder holder) {

        try {
            // Some layouts have no touch layer, hence the null checks further down.
            BravivioTouchListenerFrameLayout rootTouch = holder.getView(R.id.android_base_rootTouch);
            // Time is cut to minute precision; the same string labels the row and is compared with
            // the neighbour's to decide on the header.
            String msgTime = SelfDateTimeUtils.formatDateMinute(SelfDateTimeUtils.formatMillisecond(data.getMsgTime(), "yyyy-MM-dd HH:mm:ss"));
            holder.setTextView(R.id.android_base_tvTime, msgTime);
            //处理多选
            BravivioBubbleLayout bubbleLayout = (BravivioBubbleLayout) holder.getView(R.id.android_base_bravivioBubble);
            // The checkbox and margin handling only applies to layouts that contain a bubble.
            if (bubbleLayout != null) {
                CheckBox cbChat = (CheckBox) holder.getView(R.id.android_base_cbChat);
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) bubbleLayout.getLayoutParams();
                // Showing the checkbox widens the bubble's far-side margin to 80dp (left for
                // received, right for sent); hiding it restores 40dp. Params are rewritten only
                // when the visibility actually flips.
                if (moreCheck) {
                    if (cbChat.getVisibility() == View.GONE) {
                        cbChat.setVisibility(View.VISIBLE);
                        if (data.direct() == EMMessage.Direct.RECEIVE) {
                            linearLayoutParams.setMargins(DensityUtils.dip2px(80), 0, 0, 0);
                        } else {
                            linearLayoutParams.setMargins(0, 0, DensityUtils.dip2px(80), 0);
                        }
                        bubbleLayout.setLayoutParams(linearLayoutParams);
                    }
                    // Holders are reused, so the tick is restored from the checked set on every
                    // bind.
                    cbChat.setChecked(checked.contains(data));
                } else {
                    // Outside multi-select, each bind empties the selection, so leaving the mode
                    // drops all earlier choices.
                    checked.clear();
                    if (cbChat.getVisibility() == View.VISIBLE) {
                        cbChat.setVisibility(View.GONE);
                        if (data.direct() == EMMessage.Direct.RECEIVE) {
                            linearLayoutParams.setMargins(DensityUtils.dip2px(40), 0, 0, 0);
                        } else {
                            linearLayoutParams.setMargins(0, 0, DensityUtils.dip2px(40), 0);
                        }
                        bubbleLayout.setLayoutParams(linearLayoutParams);
                    }
                }
                if(rootTouch!=null) {
                    // A touch-up toggles the checkbox and keeps checked in step with it.
                    rootTouch.setOnTouchActionListener(new BravivioTouchListenerFrameLayout.SimpleTouchListener() {
                        @Override
                        public void onTouchUp(MotionEvent event) {
                            cbChat.setChecked(!cbChat.isChecked());
                            if (cbChat.isChecked()) {
                                checked.add(data);
                            } else {
                                checked.remove(data);
                            }
                        }
                    });
                }
            }

            if(rootTouch!=null) {
                // Interception follows moreCheck, so in multi-select taps go to the toggle above
                // instead of the bubble.
                rootTouch.setIsInterceptTouch(moreCheck);
                rootTouch.setStillIntercept(true);
            }
            //显示头部的时间
            holder.setVisibility(R.id.android_base_flHead, View.VISIBLE);
            // Index position + 1 is the next older message, drawn above this one. The header is
            // hidden when both fall in the same minute; the last loaded item always shows it. For
            // example, 10:05:12 and 10:05:40 share "10:05", so only the older message keeps its
            // header.
            if (position != recyclerView.getData().size() - 1) {
                String nextMsgTime = SelfDateTimeUtils.formatDateMinute(SelfDateTimeUtils.formatMillisecond(recyclerView.getData().get(position + 1).getMsgTime(), "yyyy-MM-dd HH:mm:ss"));
                if (msgTime.equals(nextMsgTime)) {
                    holder.setVisibility(R.id.android_base_flHead, View.GONE);
                } else {
                    holder.setVisibility(R.id.android_base_flHead, View.VISIBLE);
                }
            }

            ViewGroup chatContainer = holder.getView(R.id.android_base_chatContainer);
            // An existing child is passed to doRender for reuse and the returned view replaces it;
            // on the first bind the rendered content is simply added. Rendering starts from the
            // index of the last registered render.
            if (chatContainer.getChildCount() != 0) {
                View childView = BravivioBaseMessageRender.doRender(getAppContext(), EConfig.getMessageRenders().size() - 1, data, null, holder.getSuperHolder(), recyclerView.getAdapter(), getChatAction(), chatContainer.getChildAt(0));
                chatContainer.removeAllViews();
                chatContainer.addView(childView);
            } else {
                View contentView = BravivioBaseMessageRender.doRender(getAppContext(), EConfig.getMessageRenders().size() - 1, data, null, holder.getSuperHolder(), recyclerView.getAdapter(), getChatAction());
                if (contentView != null) {
                    chatContainer.addView(contentView);
                }
            }

            //判断是否需要显示昵称
            boolean showName = Boolean.parseBoolean(BaseAppUtils.getCacheValue(conversationId + "NickName", "false"));
            if (!showName) {
                //如果没有强行设置，则隐藏昵称
                holder.setVisibility(R.id.android_base_nickName, View.GONE);
            }
            final ImageView headView = holder.getView(R.id.android_base_imgHead);
            // Sender code, used as the key for mapTarget and for avatar actions.
            final String code = EMessage.getMsgFrom(data);

            //设置长按行为
            if (data.direct() == EMMessage.Direct.RECEIVE) {
                // In groups, long-pressing a received sender's avatar posts a CHAT_ACTION_ALERT
                // intent with name and code, but only once that sender is in mapTarget. Returning
                // true consumes the long press.
                if (isGroupChat() && headView != null) {
                    headView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (mapTarget.containsKey(code)) {
                                Intent intent = new Intent();
                                intent.putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_ALERT");
                                intent.putExtra("name", mapTarget.get(code).getName());
                                intent.putExtra("code", code);
                                EventBus.getDefault().post(intent);
                            }
                            return true;
                        }
                    });
                }
                // Called for every bound received message's sender.
                ERequestHelper.silenceUserInfo(code);
            }

            // A cached target fills the avatar and name at once. Otherwise the target is fetched,
            // cached, and this row rebound, unless the answer came with isCacheData set.
            if (mapTarget.containsKey(code)) {
                holder.displayImage(R.id.android_base_imgHead, mapTarget.get(code).getHeadImgUrl(), R.drawable.android_base_easemob_default_head);
                holder.setTextView(R.id.android_base_nickName, mapTarget.get(code).getName());
                if (showName) {
                    holder.setVisibility(R.id.android_base_nickName, View.VISIBLE);
                }
            } else {

                ERequestHelper.showTargets(getAppContext(), conversationId, code, true, new SimpleHttpCallBack<List<ETargetEntity>>() {
                    @Override
                    public void onCallBackEntity(boolean isSuccess, String msg, List<ETargetEntity> result) {
                        super.onCallBackEntity(isSuccess, msg, result);
                        if (isSuccess && result.size() > 0) {
                            mapTarget.put(code, result.get(0));
                            if (!isCacheData) {
                                recyclerView.notifyItemChanged(data, dataViewType);
                            }
                        }
                    }
                });
            }

            holder.onClick(R.id.android_base_imgHead, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Avatar tap opens user details when that function is on and the sender is not
                    // hidden. Otherwise, with admin private chat on, an owner or manager tapping
                    // someone else's avatar starts a single chat.
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                        if (EConfig.isHideConversation(code)) {
                            return;
                        }
                        AIntent.startUserInfo(getAppContext(), code, conversationId);
                    } else if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.管理员私聊) &&
                        !code.equals(EMClient.getInstance().getCurrentUser()) &&
                        targetEntity != null && (targetEntity.isOwner() || targetEntity.isManager())
                    ) {
                        AIntent.startSingleChat(getContext(), code);
                    }

                }
            });

            // The loading indicator stays hidden once the row is bound.
            holder.setVisibility(R.id.android_base_tvLoading, View.GONE);

            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天转发消息提示)) {
                //显示具体的转发信息
                final String forward = data.getStringAttribute("forward", "");
                if (StringUtils.isNotEmpty(forward) &&
                    !EMClient.getInstance().getCurrentUser().equals(forward) &&
                    !forward.equals(data.getFrom())) {
                    if (mapTarget.containsKey(forward)) {
                        final ETargetEntity forwardTarget = mapTarget.get(forward);
                        holder.setVisibility(R.id.android_base_rfForward, View.VISIBLE);
                        holder.displayImage2(R.id.android_base_imgForward, forwardTarget.getHeadImgUrl());
                        holder.setTextView(R.id.android_base_tvForward, "转发" + forwardTarget.getName());
                        holder.onClick(R.id.android_base_rfForward, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A forwarded group opens its group chat; anything else opens user
                                // info.
                                if (forwardTarget.isGroup()) {
                                    AIntent.startChatGroup(getAppContext(), forward);
                                } else {
                                    AIntent.startUserInfo(getAppContext(), forward);
                                }
                            }
                        });
                    } else {
                        // An unknown forwarder is fetched and cached, then the row is rebound to
                        // show the banner.
                        ERequestHelper.showTargets(getAppContext(), forward, new SimpleHttpCallBack<List<ETargetEntity>>() {
                            @Override
                            public void onCallBackEntity(boolean isSuccess, String msg, List<ETargetEntity> result) {
                                super.onCallBackEntity(isSuccess, msg, result);
                                if (isSuccess && result.size() > 0) {
                                    mapTarget.put(forward, result.get(0));
                                    recyclerView.notifyItemChanged(data, dataViewType);
                                }
                            }
                        });
                    }
                } else {
                    holder.setVisibility(R.id.android_base_rfForward, View.GONE);
                }
            } else {
                holder.setVisibility(R.id.android_base_rfForward, View.GONE);
            }

            if (data.direct() == EMMessage.Direct.SEND) {
                // Read counts apply to sent messages when the function is on and the target's type
                // is 1.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息已读未读) && targetEntity != null && targetEntity.getType() == 1) {
                    TextView tvReadCount = holder.setVisibility(R.id.android_base_readCount, View.VISIBLE);
                    //群聊需要显示已读人数
                    if (tvReadCount != null) {
                        // The +1 counts the current user, and unread is floored at 0. With
                        // readCount 3 and 10 members, the label reads 4 read and 6 unread.
                        int readCount = data.getIntAttribute("readCount", 0) + 1;
                        tvReadCount.setText(readCount + "人已读 " + Math.max(targetEntity.getCountUser() - readCount, 0) + "人未读");

                        tvReadCount.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(BravivioBrowserActivity.class.getSimpleName());
                                intent.putExtra("type", "readUser");
                                intent.putExtra("conversationId", conversationId);
                                // The reader list passed on is the stored "readUser" string with
                                // the current user appended after a comma.
                                intent.putExtra("readUser", data.getStringAttribute("readUser", "") + "," + EMClient.getInstance().getCurrentUser());
                                BaseAppUtils.startActionIntent(getContext(), intent);
                            }
                        });
                    }
                } else {
                    holder.setVisibility(R.id.android_base_readCount, View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Rows carrying the "removed" attribute are deleted from the conversation and the list
            // when they are bound.
            if (data.getBooleanAttribute("removed", false)) {
                getConversation().removeMessage(data.getMsgId());
                recyclerView.notifyItemRemoved(data, dataViewType);
            }
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.消息已读未读)) {
                // The read receipt is sent for received messages only, at most once per message
                // per user, as a single or group message like the chat itself. The marker attribute
                // name includes the MD5 of the current user id, so different accounts on one
                // device keep separate markers. updateMessage persists the marker so later binds
                // skip the send.
                String sendReadName = "SendRead" + MD5Encrypt.MD5(EMClient.getInstance().getCurrentUser());
                if (data.direct() == EMMessage.Direct.RECEIVE && !data.getBooleanAttribute(sendReadName, false)) {
                    Map<String, Object> value = new HashMap<>();
                    value.put("msgId", data.getMsgId());
                    EMessage.sendActionMessage(getChatType(), "CHAT_ACTION_READ_MSG", conversationId, value);
                    data.setAttribute(sendReadName, true);
                    if (EMClient.getInstance().chatManager().updateMessage(data)) {
                        Log.d("STAG", "发送已读标识！消息更新成功！");
                    } else {
                        Log.d("STAG", "发送已读标识！消息更新失败！");
                    }
                }
            }
        }
    }

    /**
     * Builds a new action object for each bind; renders use it for the long-press menu, for
     * removal and for the width limit.
     */
    private BravivioBaseChatAction getChatAction() {
        return new BravivioBaseChatAction() {
            /**
             * 长按弹出菜单
             * @param messageId
             * @return
             */
            @Override
            public BravivioPopupMenu getLongClickMenu(String messageId) {
                // Looks the message up in the loaded list; the recall and sync-delete entries are
                // only added when it is found.
                final EMMessage emMsg = getMessage(messageId);
                BravivioPopupMenu bravivioPopupMenu=BravivioPopupMenu.newInstance(getAppContext());
                if (emMsg != null) {
                    // Recall is offered for the user's own sent messages only. It removes the
                    // message locally, looks up the current user's own target to name the tip, and
                    // then sends a CHAT_ACTION_CALL_BACK message carrying the id.
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.撤回) && emMsg.direct() == EMMessage.Direct.SEND) {
                        //撤回只能针对发送消息
                        bravivioPopupMenu.addItem("撤回消息", new OnBravivioMenuClick() {
                            @Override
                            public void onClick(BravivioMenuItem menuItem, View view) {
                                getConversation().removeMessage(emMsg.getMsgId());
                                recyclerView.notifyItemRemoved(getPosition(emMsg.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());
                                //发送撤销指令
                                ERequestHelper.showTargets(getAppContext(), EMClient.getInstance().getCurrentUser(), new SimpleHttpCallBack<List<ETargetEntity>>() {
                                    @Override
                                    public void onCallBackEntity(boolean isSuccess, String msg, List<ETargetEntity> result) {
                                        super.onCallBackEntity(isSuccess, msg, result);
                                        if (flag) {
                                            flag = false;
                                            Map<String, Object> extValue = new HashMap<>();
                                            extValue.put("tipChat", true);
                                            // Groups name the person who recalled the message and
                                            // single chats say the other party did; a failed
                                            // lookup sends the tip with no tipContent.
                                            if (isSuccess && result.size() > 0) {
                                                if (isGroupChat()) {
                                                    extValue.put("tipContent", result.get(0).getName() + "撤回了一条消息");
                                                } else {
                                                    extValue.put("tipContent", "对方撤回了一条消息");
                                                }
                                            }
                                            sendOtherMessage("CHAT_ACTION_CALL_BACK", emMsg.getMsgId(), extValue);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    if (targetEntity != null) {
                        // Sync delete is offered to a group owner or manager when group sync
                        // delete is on, or for any received message when single-chat sync delete
                        // is on.
                        boolean syncDel = EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群聊同步删除) && isGroupChat() && (targetEntity.isOwner() || targetEntity.isManager());
                        syncDel = (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.单聊同步删除) && emMsg.direct() == EMMessage.Direct.RECEIVE) || syncDel;
                        if (syncDel) {
                            bravivioPopupMenu.addItem("同步删除", new OnBravivioMenuClick() {
                                @Override
                                public void onClick(BravivioMenuItem menuItem, View view) {
                                    getConversation().removeMessage(emMsg.getMsgId());
                                    recyclerView.notifyItemRemoved(getPosition(emMsg.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());

                                    //发送同步删除指令
                                    ERequestHelper.showTargets(getAppContext(), EMClient.getInstance().getCurrentUser(), new SimpleHttpCallBack<List<ETargetEntity>>() {
                                        @Override
                                        public void onCallBackEntity(boolean isSuccess, String msg, List<ETargetEntity> result) {
                                            super.onCallBackEntity(isSuccess, msg, result);
                                            if (flag) {
                                                flag = false;
                                                Map<String, Object> extValue = new HashMap<>();
                                                extValue.put("tipChat", true);
                                                if (isSuccess && result.size() > 0) {
                                                    if (isGroupChat()) {
                                                        extValue.put("tipContent", result.get(0).getName() + "同步删除了一条消息");
                                                    } else {
                                                        extValue.put("tipContent", "对方同步删除了一条消息");
                                                    }
                                                }
                                                // Same pattern as recall, with the
                                                // CHAT_ACTION_CALL_BACK_GROUP action and its own tip
                                                // text.
                                                sendOtherMessage("CHAT_ACTION_CALL_BACK_GROUP", emMsg.getMsgId(), extValue);
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    }
                }

                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏)) {
                    bravivioPopupMenu.addItem("收藏", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            addToCollection(emMsg);
                        }
                    });
                }
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.转发)) {
                    bravivioPopupMenu.addItem("分享给朋友", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            // A host-supplied forward handler takes precedence; otherwise the full
                            // stored message is bundled and the forward screen opens.
                            if (getOnForwardClick() != null) {
                                getOnForwardClick().onClick(menuItem, view);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(BravivioForwardActivity.EXTRA_MESSAGE, getConversation().getMessage(emMsg.getMsgId(), true));
                                AIntent.startForward(getAppContext(), bundle);
                            }
                        }
                    });
                }
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.删除)) {
                    bravivioPopupMenu.addItem("删除", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            getConversation().removeMessage(emMsg.getMsgId());
                            recyclerView.notifyItemRemoved(getPosition(emMsg.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());
                        }
                    });
                }
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.聊天界面更多操作)) {
                    bravivioPopupMenu.addItem("更多", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            // Enters multi-select, which rebinds all rows with checkboxes, and
                            // opens the action bar; choosing any action closes the bar and leaves
                            // multi-select.
                            setMoreCheck(true);
                            bravivioMoreChatActionView = new BravivioMoreChatActionView(getAppContext());
                            bravivioMoreChatActionView.show();
                            bravivioMoreChatActionView.setOnMoreActionListener(new BravivioMoreChatActionView.OnMoreActionListener() {
                                @Override
                                public void onClickAction(BravivioMoreChatActionView.MoreActionEnum action) {
                                    closeMoreAction();
                                    // With nothing ticked, an action does nothing beyond closing
                                    // the bar.
                                    if(checked.size()==0){
                                        return;
                                    }
                                    if(action== BravivioMoreChatActionView.MoreActionEnum.收藏){
                                        for (EMMessage message : checked) {
                                            addToCollection(message);
                                        }
                                    }else if(action== BravivioMoreChatActionView.MoreActionEnum.删除){
                                        for (EMMessage message : checked) {
                                            getConversation().removeMessage(message.getMsgId());
                                            // Each ticked message is removed from the store and
                                            // from the list by its current position.
                                            recyclerView.notifyItemRemoved2(getPosition(message.getMsgId()), BravivioViewTypeEnum.DataView.ordinal());

                                        }
                                        Toasty.normal(getAppContext(), "删除成功！", Toast.LENGTH_LONG).show();
                                    }else if(action== BravivioMoreChatActionView.MoreActionEnum.转发){
                                        Bundle bundle = new Bundle();
                                        ArrayList<EMMessage> emMessages = new ArrayList<>();
                                        for (EMMessage message : checked) {
                                            emMessages.add(message);
                                        }
                                        // Forwards all ticked messages together as one parcelable
                                        // list.
                                        bundle.putParcelableArrayList(BravivioForwardActivity.EXTRA_MULTI_MESSAGE, emMessages);
                                        AIntent.startForward(getAppContext(), bundle);
                                    }
                                }
                            });
                        }
                    });
                }
                return bravivioPopupMenu;
            }

            @Override
            public BravivioEChatListView getChatListView() {
                return BravivioEChatListView.this;
            }

            @Override
            public boolean removeMessage(String messageId) {
                // Marks the message "removed" in ARecord, then deletes it from the store and the
                // list. Returns false when the conversation does not hold that id.
                super.removeMessage(messageId);
                boolean result = false;
                EMMessage emMessage=getConversation().getMessage(messageId,false);
                if (emMessage != null) {
                    result=true;
                    ARecord.get(emMessage.getMsgId()).setAttr("removed", true);
                    getConversation().removeMessage(messageId);
                    recyclerView.notifyItemRemoved(getPosition(messageId), BravivioViewTypeEnum.DataView.ordinal());
                }
                return result;
            }

            @Override
            public int getMaxWidth() {
                // Bubble content may use the screen width minus 20dp.
                return (int) (DensityUtils.getWidthInPx() - DensityUtils.dip2px(20));
            }
        };
    }

    /**
     * 添加收藏
     * @param message
     */
    private void addToCollection(EMMessage message) {
        // The collected message is serialized from the EMMessage. Its ext attributes are set
        // explicitly on the entity before it is sent. The server's answer is shown for each one.
        EMessageEntity eMessageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        eMessageEntity.setExt(message.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(eMessageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String msg, Object result) {
                super.onCallBack(isSuccess, msg, result);
                // On failure the server message is added after the failure text.
                Toasty.normal(getAppContext(), isSuccess ? "收藏成功！" : "收藏失败！" + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 消息排序
     * @param listMessage
     */
    private void sortMessage(List<EMMessage> listMessage) {
        // Orders by message time, newest first.
        Collections.sort(listMessage, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage o1, EMMessage o2) {
                if (o1.getMsgTime() > o2.getMsgTime()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        //消息方向纠正
        for (EMMessage emMessage : listMessage) {
            // A message whose "selfFrom" equals the current user is switched to SEND, so it takes
            // the right-hand layout even if it came in as received.
            if (emMessage.getStringAttribute("selfFrom", "").equals(EMClient.getInstance().getCurrentUser())) {
                emMessage.setDirection(EMMessage.Direct.SEND);
            }
        }
    }

    /**
     * 消息过滤
     * @param messages
     * @return
     */
    private List<EMMessage> filterMessage(List<EMMessage> messages) {
        // Drops CMD messages and messages whose conversation id is not this view's.
        List<EMMessage> results = new ArrayList<>();
        for (EMMessage message : messages) {
            if (message.getType() == EMMessage.Type.CMD) {
                continue;
            }
            if (!EConversationEntity.getConversionId(message).equals(conversationId)) {
                continue;
            }
            results.add(message);
        }
        return results;
    }

    /**
     * 消息回调
     * @return
     */
    private BravivioMessageCallBack getCallBack() {
        // Replaces the field on every call. onSuccess saves the updated message and, for non-CMD
        // messages, rebinds its row on the handler thread to reflect the new status.
        bravivioMessageCallBack = new BravivioMessageCallBack() {
            @Override
            public void onSuccess(final EMMessage message) {
                super.onSuccess(message);
                if (EMClient.getInstance().chatManager() != null) {
                    EMClient.getInstance().chatManager().updateMessage(message);
                    if (message.getType() != EMMessage.Type.CMD) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.notifyItemChanged(message, BravivioViewTypeEnum.DataView.ordinal());
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(EMMessage message, int code, String reason) {
                // Errors are only passed to the superclass; the row is not rebound here.
                super.onError(message, code, reason);
            }
        };
        return bravivioMessageCallBack;
    }

    /**
     * 发送文本消息
     * @param content
     */
    public void sendTextMessage(String content) {
        // Empty text is silently ignored.
        if (StringUtils.isEmpty(content)) return;
        //创建消息
        EMMessage emMessage = EMMessage.createTxtSendMessage(content, conversationId);
        emMessage.setChatType(getChatType());
        emMessage.setAttribute("action", "text");
        EMessage.doSendMessage(emMessage, false);
        // Appended right after the send is handed off, so the bubble appears without waiting for
        // the server.
        appendData(emMessage);
    }

    /**
     * 发送附件文件消息
     * @param filePath
     */
    public void sendFileMessage(String filePath) {
        // A missing path and a nonexistent file both produce the same alert, which includes the
        // path.
        if (StringUtils.isEmpty(filePath)) {
            AIntent.doAlert("发送失败！文件不存在！" + filePath);
            return;
        }
        if (new File(filePath).exists()) {
            EMMessage emMessage = EMMessage.createFileSendMessage(filePath, conversationId);
            emMessage.setChatType(getChatType());
            emMessage.setAttribute("action", "file");
            EMessage.doSendMessage(emMessage, false);
            appendData(emMessage);
        } else {
            AIntent.doAlert("发送失败！文件不存在！" + filePath);
        }
    }

    /**
     * 发送图片消息
     * @param filePath
     */
    public void sendImageMessage(String filePath) {
        //创建消息
        filePath = filePath.replace("file://", "");
        File file = new File(filePath);
        if (file.exists()) {
            EMMessage emMessage = EMMessage.createImageSendMessage(filePath, ImageUtils.isGif(file.getAbsolutePath()), conversationId);
            emMessage.setChatType(getChatType());
            EMImageMessageBody body = (EMImageMessageBody) emMessage.getBody();
            body.setRemoteUrl("file://" + filePath);
            body.setThumbnailUrl("file://" + filePath);
            body.setFileName(file.getName());
            emMessage.setAttribute("action", "image");
            EMessage.doSendMessage(emMessage, false);
            appendData(emMessage);
        }
    }

    /**
     * 发送声音录音消息
     * @param filePath
     * @param length
     */
    public void sendVoiceMessage(String filePath, int length) {
        // A missing voice file is dropped without any alert.
        if (new File(filePath).exists()) {
            EMMessage emMessage = EMMessage.createVoiceSendMessage(filePath, length, conversationId);
            emMessage.setChatType(getChatType());
            emMessage.setAttribute("action", "voice");
            EMVoiceMessageBody messageBody = (EMVoiceMessageBody) emMessage.getBody();
            messageBody.setRemoteUrl(filePath);
            EMessage.doSendMessage(emMessage, false);
            appendData(emMessage);
        }
    }

    /**
     * 发送自定义地图信息
     * @param latitude
     * @param longitude
     * @param locationAddress
     * @param imagePath
     */
    public void sendLocationMessage(double latitude, double longitude, String locationAddress, String imagePath) {
        // The message is appended at once with a local mapUrl. After the snapshot upload answers,
        // mapUrl becomes mainUrl plus the returned path on success, and the message is sent either
        // way.
        final EMMessage emessage = EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, conversationId);
        emessage.setChatType(getChatType());
        emessage.setAttribute("action", "location");
        emessage.setAttribute("mapUrl", "file://" + imagePath);

        ERequestHelper.uploadFile(imagePath, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String msg, Object result) {
                super.onCallBack(isSuccess, msg, result);
                if (isSuccess) {
                    EFileEntity eFileEntity = JSON.parseObject(result.toString(), EFileEntity.class);
                    emessage.setAttribute("mapUrl", ERequestHelper.mainUrl + eFileEntity.getFilePath());
                }
                EMessage.doSendMessage(emessage, false);
            }
        });
        appendData(emessage);
    }

    /**
     * 发送视频消息
     * @param filePath
     * @param length
     */
    public void sendVideoMessage(String filePath, int length) {
        File file = new File(filePath);
        if (file.exists()) {
            // The thumbnail name is the MD5 of the video path, so the same video always maps to
            // the same thumbnail file. The first frame is compressed at quality 50.
            String thumPath = getAppContext().getFilesDir() + "/Bravivio/VideoThumb/" + MD5Encrypt.MD5(filePath) + ".jpg";
            //获取视频的第一帧
            ImageUtils.compressImage(ImageUtils.getVideoFirstImage(filePath), thumPath, 50);
            EMMessage emMessage = EMMessage.createVideoSendMessage(filePath, thumPath, length, conversationId);
            emMessage.setChatType(getChatType());
            EMVideoMessageBody body = (EMVideoMessageBody) emMessage.getBody();
            body.setRemoteUrl("file://" + filePath);
            body.setThumbnailUrl("file://" + thumPath);
            body.setFileName(file.getName());
            emMessage.setAttribute("action", "video");
            EMessage.doSendMessage(emMessage, false);
            appendData(emMessage);
        }
    }

    /**
     * 发送指令消息
     * @param action
     */
    public void sendActionMessage(String action) {
        // CMD messages are sent only; they are never appended, since appendData skips that type
        // anyway.
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
        emMessage.setChatType(getChatType());
        EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
        emMessage.setTo(conversationId);
        emMessage.addBody(cmdBody);
        EMessage.doSendMessage(emMessage, false);
    }

    /**
     * 发送文字类型的自定义消息
     * @param action
     * @param content
     */
    public void sendOtherMessage(String action, Object content) {
        // The shorter overloads feed into the four-argument form, with tipChat defaulting to false
        // and ext to null.
        sendOtherMessage(action, content, null);
    }

    public void sendOtherMessage(String action, Object content,boolean tipChat) {
        sendOtherMessage(action, content, tipChat,null);
    }

    public void sendOtherMessage(String action, Object content, Map<String, Object> ext) {
        sendOtherMessage(action, content,false, ext);
    }

    public void sendOtherMessage(String action, Object content,boolean tipChat, Map<String, Object> ext) {
        //创建消息
        EMMessage emMessage = EMMessage.createTxtSendMessage(new Gson().toJson(content), conversationId);
        emMessage.setChatType(getChatType());
        emMessage.setAttribute("action", action);
        emMessage.setAttribute("tipChat", tipChat);
        EConfig.pullAttr(emMessage, ext);
        EMessage.doSendMessage(emMessage, false);
        appendData(emMessage);
    }


    /**
     * Opens the album with video selection enabled; the result returns through onEvent(Intent)
     * tagged ChatSelectImage.
     */
    public void startSendImage() {
        Bundle extra = new Bundle();
        extra.putBoolean(AConstant.BravivioAlbumActivity.EXTRA_VIDEO.name(), true);
        extra.putString("EXTRA_DO_ACTION", ChatSelectImage);
        AIntent.startAlbum(getAppContext(), extra);
    }

    public void startSendVideo() {
        // Recordings go to Bravivio/Video on external storage, named with the current millisecond
        // time, and the folder is created if absent.
        File pathFile = new File(Environment.getExternalStorageDirectory(), "Bravivio/Video");
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        String videoPath = pathFile.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".mp4";
        Bundle extra = new Bundle();
        extra.putString("EXTRA_DO_ACTION", ChatRecordVideo);
        extra.putString(AConstant.BravivioRecordVideoActivity.EXTRA_RECORD_VIDEO_PATH.name(), videoPath);
        AIntent.startRecordVideo(getAppContext(), extra);
    }


    /**
     * The selected place returns through onEvent(Intent) tagged ChatSelectLocation.
     */
    public void startSendLocation() {
        Bundle extra = new Bundle();
        extra.putString("EXTRA_DO_ACTION", ChatSelectLocation);
        AIntent.startSelectLocationInMap(getAppContext(), extra);
    }

    /**
     * Skips CMD messages and any id whose ARecord already has "shown". This way a message appended
     * by a send method and again by an ACTION_APPEND_MESSAGE event appears once; only an accepted
     * append sets the marker and scrolls.
     */
    private void appendData(EMMessage emMessage) {
        if (emMessage.getType() == EMMessage.Type.CMD) {
            return;
        }
        if (ARecord.get(emMessage.getMsgId()).getBoolean("shown", false)) {
            return;
        }
        if (recyclerView.getPageDataCallBack().appendData(emMessage, 0)) {
            ARecord.get(emMessage.getMsgId()).setAttr("shown", true);
            scrollToBottom();
        }
    }

    /**
     * Linear search of the loaded rows by id; returns -1 when the message is not loaded.
     */
    public int getPosition(String messageId) {
        for (int i = 0; i < recyclerView.getData().size(); i++) {
            if (recyclerView.getData().get(i).getMsgId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses EMMessage equality rather than the id.
     */
    public int getPosition(EMMessage message) {
        return recyclerView.getData().indexOf(message);
    }

    public EMMessage getMessage(String messageId) {
        for (int i = 0; i < recyclerView.getData().size(); i++) {
            if (recyclerView.getData().get(i).getMsgId().equals(messageId)) {
                return recyclerView.getData().get(i);
            }
        }
        return null;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * Records the id in EConfig.conversationIds (removed on detach); the target and background are
     * only fetched for a non-empty id.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
        EConfig.conversationIds.add(conversationId);
        if (StringUtils.isNotEmpty(conversationId)) {
            refreshTarget();
            refreshChatBackground();
        }
    }

    public EMConversation getConversation() {
        return EMClient.getInstance().chatManager().getConversation(conversationId);
    }

    public String getStartMessageId() {
        return startMessageId;
    }

    public void setStartMessageId(String startMessageId) {
        this.startMessageId = startMessageId;
    }

    public BravivioRecyclerView<EMMessage> getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(BravivioRecyclerView<EMMessage> recyclerView) {
        this.recyclerView = recyclerView;
    }

    public OnBravivioChatListener getOnBravivioChatListener() {
        return onBravivioChatListener;
    }

    public void setOnBravivioChatListener(OnBravivioChatListener onBravivioChatListener) {
        this.onBravivioChatListener = onBravivioChatListener;
    }

    public EMMessage.ChatType getDefaultChatType() {
        return defaultChatType;
    }

    public void setDefaultChatType(EMMessage.ChatType defaultChatType) {
        this.defaultChatType = defaultChatType;
    }

    /**
     * 0, 1 and 2 map to single chat, group and chat room; any other value leaves the current
     * setting as it is.
     */
    public void setDefaultChatType(int chatType) {
        switch (chatType) {
            case 0:
                defaultChatType = EMMessage.ChatType.Chat;
                break;
            case 1:
                defaultChatType = EMMessage.ChatType.GroupChat;
                break;
            case 2:
                defaultChatType = EMMessage.ChatType.ChatRoom;
                break;
        }
    }

    /**
     * 判断当前会话是否是群聊
     * @return
     */
    public boolean isGroupChat() {
        // The conversation's own type decides first; defaultChatType is used only without a
        // conversation, and false without either.
        if (getConversation() != null) {
            return getConversation().getType() == EMConversation.EMConversationType.GroupChat;
        } else if (defaultChatType != null) {
            return defaultChatType == EMMessage.ChatType.GroupChat;
        } else {
            return false;
        }
    }

    public boolean isTop() {
        // A conversation counts as pinned when its ext field starts with "TOP".
        return getConversation() != null && StringUtils.isNotEmpty(getConversation().getExtField()) && getConversation().getExtField().startsWith("TOP");
    }

    public EMMessage.ChatType getChatType() {
        if (getConversation() != null) {
            // Group chat is used when the conversation is a group and the target entity, once
            // loaded, is one too. Until the target has loaded the conversation type decides.
            if (getConversation().getType() == EMConversation.EMConversationType.GroupChat && (getTargetEntity() == null || getTargetEntity().isGroup())) {
                return EMMessage.ChatType.GroupChat;
            } else {
                return EMMessage.ChatType.Chat;
            }
        } else if (defaultChatType != null) {
            return defaultChatType;
        } else {
            return EMMessage.ChatType.Chat;
        }
    }

    /**
     * 关闭更多的视图
     */
    public void closeMoreAction() {
        // Safe to call when the bar was never opened; multi-select is left either way.
        if (bravivioMoreChatActionView != null) {
            bravivioMoreChatActionView.close();
        }
        setMoreCheck(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach ties event delivery and send status
        // callbacks to the window lifetime, so a cached view opened again gets them back. The image
        // URL cache is cleared on each attach.
        EventBus.getDefault().register(this);
        EConfig.addMessageCallBack(bravivioMessageCallBack);
        BravivioBaseMessageRender.clearImageUrlCache();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // On detach the list returns to the newest message, cached targets are dropped, callbacks
        // and EventBus are released, media stops, and the conversation id is removed from
        // EConfig.conversationIds.
        scrollToBottom();
        mapTarget.clear();
        EConfig.removeMessageCallBack(bravivioMessageCallBack);
        EventBus.getDefault().unregister(this);
        MediaUtils.stopMedia(getAppContext());
        EConfig.conversationIds.remove(conversationId);
    }

    /**
     * Supplies Glide preload URLs: for an image message, the local file when it exists, otherwise
     * the remote URL. Every other type, and an empty URL, yields nothing.
     */
    private class BravivioPreloadModelProvider implements ListPreloader.PreloadModelProvider<String> {

        @Override
        public List<String> getPreloadItems(int position) {
            EMMessage emMessage = recyclerView.getData().get(position);
            String urlString = null;
            if (emMessage.getType() == EMMessage.Type.IMAGE) {
                EMImageMessageBody imageMessage = (EMImageMessageBody) emMessage.getBody();
                urlString = imageMessage.getRemoteUrl();
                if (new File(imageMessage.getLocalUrl()).exists()) {
                    urlString = imageMessage.getLocalUrl();
                }
            }
            if (TextUtils.isEmpty(urlString)) {
                return Collections.emptyList();
            }
            return Collections.singletonList(urlString);
        }

        @Override
        public RequestBuilder getPreloadRequestBuilder(String url) {
            // Uses the same 150dp override and placeholders as the size provider, so preloaded
            // entries match the rows' requests.
            return GlideApp.with(getAppContext())
                .load(url)
                .fitCenter()
                .placeholder(R.drawable.android_easemob_img_default_small)
                .error(R.drawable.android_easemob_img_default_small)
                .fallback(R.drawable.android_easemob_img_default_small)
                .override(DensityUtils.dip2px(150), DensityUtils.dip2px(150));
        }
    }


    /**
     * Adds 10dp on both sides and 5dp below every row, and 10dp above only the last data index,
     * which is the oldest message drawn at the top.
     */
    public class ChatItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = DensityUtils.dip2px(10);
            outRect.right = DensityUtils.dip2px(10);
            outRect.top = 0;
            if (position == recyclerView.getData().size() - 1) {
                outRect.top = DensityUtils.dip2px(10);
            }
            outRect.bottom = DensityUtils.dip2px(5);
        }
    }

    /**
     * 获取聊天背景
     */
    public String getChatBackground() {
        // A per-conversation cache entry "<conversationId>ChatBg" wins over the global KEY_CHAT_BG
        // value.
        String itemBg = BaseAppUtils.getCacheValue("KEY_CHAT_BG", null);
        AppCacheEntity appCacheEntity = AppCacheHelper.getCache(conversationId + "ChatBg");
        return appCacheEntity != null ? appCacheEntity.getCacheContent() : itemBg;
    }

    /**
     * 显示禁用蒙层
     */
    public void showMask() {
        // Bringing the mask to the front again keeps it above any children added after it.
        if (maskView != null) {
            maskView.setClickable(true);
            maskView.bringToFront();
        }
    }

    /**
     * 隐藏禁用蒙层
     */
    public void hideMask() {
        // The mask stays in place but, once it is no longer clickable, lets touches through.
        if (maskView != null) {
            maskView.setClickable(false);
        }
    }

    /**
     * 删除
     */
    public void removeAllChat() {
        // Clears only the rows on screen; the stored conversation is not touched.
        recyclerView.getData().clear();
        recyclerView.notifyDataChanged();
    }

    public boolean isMoreCheck() {
        return moreCheck;
    }

    public void setMoreCheck(boolean moreCheck) {
        // Every mode change rebinds all rows so checkboxes and margins follow the new mode.
        this.moreCheck = moreCheck;
        recyclerView.notifyDataChanged();
    }

    public View getMaskView() {
        return maskView;
    }

    public ETargetEntity getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(ETargetEntity targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Context getAppContext(){
        // Inflation, Glide and toasts use this application-wide context rather than the view's own
        // context.
        return ExitApplication.getContext();
    }
}
