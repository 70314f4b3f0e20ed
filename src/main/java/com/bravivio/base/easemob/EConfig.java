/*
 * Static hub for the chat library: initConfig stores the application context, the enabled
 * functions and the ordered renderer list, builds the built-in small face group, and registers one
 * message listener and one connection listener with the IM SDK. SDK callbacks are re-posted to the
 * main thread and then fan out as EventBus posts (plain strings, EData, Intents carrying
 * EXTRA_DO_ACTION), unread counts, notifications, tones and vibration. Per-conversation settings
 * live partly in the SDK conversation (pin flag) and partly in BaseAppUtils cache keys (mute,
 * @-alerts, notice settings). Text helpers turn face placeholders and web addresses into spans and
 * truncate long text. Every member that reads context needs initConfig to have run first.
 */
package com.bravivio.base.easemob;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.activity.BravivioMessageNoticeSetActivity;
import com.bravivio.base.easemob.activity.BravivioMessageSilenceActivity;
import com.bravivio.base.easemob.activity.BravivioTextEditorActivity;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EData;
import com.bravivio.base.easemob.entity.EFaceEntity;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.render.BravivioCallMessageRender;
import com.bravivio.base.easemob.render.BravivioFileMessageRender;
import com.bravivio.base.easemob.render.BravivioForwardMoneyMessageRender;
import com.bravivio.base.easemob.render.BravivioImageMessageRender;
import com.bravivio.base.easemob.render.BravivioLocationMessageRender;
import com.bravivio.base.easemob.render.BravivioRedMessageRender;
import com.bravivio.base.easemob.render.BravivioTextMessageRender;
import com.bravivio.base.easemob.render.BravivioTipMessageRender;
import com.bravivio.base.easemob.render.BravivioUserCardMessageRender;
import com.bravivio.base.easemob.render.BravivioVideoMessageRender;
import com.bravivio.base.easemob.render.BravivioVoiceMessageRender;
import com.bravivio.base.easemob.render.BravivioWebUrlMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.control.BravivioFaceView;
import com.bravivio.base.easemob.views.layout.BravivioChatEditLayout;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 聊天库配置中心（全部为静态成员）：初始化、功能开关、消息渲染器、收发消息监听、会话设置、文本格式化与提示音。
 */
public class EConfig {

    /**
     * 应用上下文（initConfig 时设置）
     */
    public static Context context;

    /**
     * 当前显示中的聊天会话编号（聊天列表视图加入/移除；同一会话可被多个视图打开，故为列表）
     */
    public static List<String> conversationIds = new CopyOnWriteArrayList<>();

    /**
     * Replaced wholesale by each initConfig call; isOpenFunction treats 全部功能 as a wildcard that
     * enables every function.
     */
    private static final Set<EConstant.ChatFunctionEnum> openFunctions = EnumSet.noneOf(EConstant.ChatFunctionEnum.class);
    /**
     * Ordered renderer classes; getMessageRenders returns this live list, and the copy-on-write
     * list lets it be iterated while addMessageRender appends.
     */
    private static final List<Class<? extends BravivioBaseMessageRender>> messageRenders = new CopyOnWriteArrayList<>();
    /**
     * Live list returned by getMsgCallBacks; addMessageCallBack keeps entries unique by equals and
     * rejects null.
     */
    private static final List<BravivioMessageCallBack> msgCallBacks = new CopyOnWriteArrayList<>();
    /**
     * Each listener field holds a single slot: calling its setter replaces the previous value, and
     * null clears it.
     */
    private static OnSendMessageListener onSendMessageListener;
    private static OnChatListener onChatListener;
    /**
     * Read only inside connectionListener, on the main thread, after the kick-out toast has been
     * shown.
     */
    private static Runnable onExitUser;
    /**
     * SDK callbacks are re-posted here so that EventBus posts, toasts and notifications run on the
     * main thread; playTone also uses it to release ToneGenerator instances later.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final int EDIT_MAX_LENGTH = 2000;
    /**
     * bindShowMaxText leaves text of this many characters or fewer untouched and cuts longer text
     * to at most this length.
     */
    private static final int SHOW_MAX_TEXT_LENGTH = 500;
    /**
     * Single channel for every new-message notification on Android 8+; noticeNewMessage creates it
     * on each call.
     */
    private static final String NOTICE_CHANNEL_ID = "easemob_core_message";
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://|www\\.)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");

    /**
     * 发送消息监听（每条消息发送成功后回调）
     */
    public interface OnSendMessageListener {
        void onSendMessage(String conversationId, EMMessage message);
    }

    /**
     * 新消息/新联系人数量监听
     */
    public interface OnChatListener {
        void onNewContact(int count);

        /**
         * notifyMsgListener passes the total unread count summed over all local conversations, not
         * the number of messages that just arrived.
         */
        void onNewMessage(int count);
    }

    /**
     * 初始化聊天库
     *
     * @param appKey      IM 应用标识（IM 替身无需注册应用）
     * @param application 应用上下文
     * @param mainUrl     IM 服务端根地址（赋给 ERequestHelper.mainUrl）
     * @param functions   开启的功能
     */
    public static void initConfig(String appKey, Context application, String mainUrl, EConstant.ChatFunctionEnum... functions) {
        // Keeping the application context rather than the passed object means the static field
        // never holds an Activity; later calls read this field.
        context = application.getApplicationContext();
        ERequestHelper.mainUrl = mainUrl;
        // Clearing before adding makes a repeated initConfig replace the function set instead of
        // merging with it; with no varargs nothing is enabled.
        openFunctions.clear();
        openFunctions.addAll(Arrays.asList(functions));

        // 越靠后的渲染器越优先：接受所有文本消息的 BravivioTextMessageRender 放在最底层，
        // 按 action 识别的文本类渲染器在其上；tipMsg 消息不论 action 都按提示显示，故提示渲染器在最上层。
        messageRenders.clear();
        // Because the list is cleared first, renderers added through addMessageRender before
        // initConfig are lost; custom renderers must be added afterwards, where they land after
        // the tip renderer.
        messageRenders.add(BravivioTextMessageRender.class);
        messageRenders.add(BravivioFileMessageRender.class);
        messageRenders.add(BravivioLocationMessageRender.class);
        messageRenders.add(BravivioVoiceMessageRender.class);
        messageRenders.add(BravivioImageMessageRender.class);
        messageRenders.add(BravivioVideoMessageRender.class);
        messageRenders.add(BravivioCallMessageRender.class);
        messageRenders.add(BravivioRedMessageRender.class);
        messageRenders.add(BravivioUserCardMessageRender.class);
        messageRenders.add(BravivioForwardMoneyMessageRender.class);
        messageRenders.add(BravivioWebUrlMessageRender.class);
        messageRenders.add(BravivioTipMessageRender.class);

        // Must follow the context assignment, because BravivioFaceView.addFace receives context.
        addSmallFace();

        // 监听对象唯一，重复初始化不会重复注册
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        // Message and kick-out events are delivered only after this registration, and both
        // listeners hand their work to mainHandler.
        EMClient.getInstance().addConnectionListener(connectionListener);
    }

    /**
     * 内置的小表情（assets/face 下的图片）：表情面板的第一组，点选后以占位符 [名称] 插入文字
     */
    private static final String[] SMALL_FACES = {"smile", "laugh", "wink", "cry", "angry", "shy", "cool", "sleep"};

    private static void addSmallFace() {
        EFaceEntity face = new EFaceEntity();
        face.setFaceCode("SmallFace");
        face.setSmallFace(true);
        face.setColumnCount(7);
        face.setRowCount(3);
        for (String name : SMALL_FACES) {
            face.getFaceItems().add("file:///android_asset/face/" + name + ".png");
        }
        // SMALL_FACES is a non-empty constant, so get(0) always exists; the first face doubles as
        // the group's head icon.
        face.setFaceHead(face.getFaceItems().get(0));
        BravivioFaceView.addFace(context, face);
    }

    /**
     * Either the exact function or the 全部功能 wildcard must be present in the set filled by
     * initConfig.
     */
    public static boolean isOpenFunction(EConstant.ChatFunctionEnum function) {
        return openFunctions.contains(function) || openFunctions.contains(EConstant.ChatFunctionEnum.全部功能);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 消息渲染器
     * --------------------------------------------------------------------------------------------
     */

    public static void addMessageRender(Class<? extends BravivioBaseMessageRender> render) {
        // Duplicates are not checked; an appended class sits after all built-ins, which under the
        // order described in initConfig gives it the highest priority.
        messageRenders.add(render);
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and a later
     * initConfig reset.
     */
    public static List<Class<? extends BravivioBaseMessageRender>> getMessageRenders() {
        return messageRenders;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 监听
     * --------------------------------------------------------------------------------------------
     */

    public static OnSendMessageListener getOnSendMessageListener() {
        return onSendMessageListener;
    }

    public static void setOnSendMessageListener(OnSendMessageListener listener) {
        onSendMessageListener = listener;
    }

    public static OnChatListener getOnChatListener() {
        return onChatListener;
    }

    public static void setOnChatListener(OnChatListener listener) {
        onChatListener = listener;
    }

    /**
     * 账号在其他设备登录或被移除时执行
     */
    public static void setOnExitUser(Runnable runnable) {
        onExitUser = runnable;
    }

    public static List<BravivioMessageCallBack> getMsgCallBacks() {
        return msgCallBacks;
    }

    /**
     * Registering the same callback twice keeps a single entry; null is ignored.
     */
    public static void addMessageCallBack(BravivioMessageCallBack callBack) {
        if (callBack != null && !msgCallBacks.contains(callBack)) {
            msgCallBacks.add(callBack);
        }
    }

    public static void removeMessageCallBack(BravivioMessageCallBack callBack) {
        // Matches by equals; removing a callback that was never added does nothing.
        msgCallBacks.remove(callBack);
    }

    /**
     * 把当前未读消息总数告知 OnChatListener
     */
    public static void notifyMsgListener() {
        // Recounts every local conversation on each call through getUnreadMessageCount; with no
        // listener set, nothing is counted.
        if (onChatListener != null) {
            onChatListener.onNewMessage(getUnreadMessageCount());
        }
    }

    /**
     * 刷新未读数（新的好友请求数经 OnChatListener.onNewContact 告知）
     */
    public static void refreshUnread() {
        ERequestHelper.refreshUnRead();
    }

    /**
     * 当前用户已被移出群组：提示并关闭该群的聊天界面
     */
    public static void notifyGroupUserRemoved(String code, String name) {
        AIntent.doAlert("你已被移出群聊“" + name + "”！");
        // Posts an Intent whose EXTRA_DO_ACTION is "CHAT_ACTION_QUIT_" + the group code, e.g.
        // "CHAT_ACTION_QUIT_g1" for group g1, so only the screen for that group reacts.
        postAction("CHAT_ACTION_QUIT_" + code);
        // Also refreshes the conversation list so the group's entry updates.
        EventBus.getDefault().post("action_refresh_conversation");
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 登录
     * --------------------------------------------------------------------------------------------
     */

    public static void eUserLogin(String user, String pwd, EMCallBack callBack) {
        // Asynchronous: the outcome arrives through callBack, not through the return value.
        EMClient.getInstance().login(user, pwd, callBack);
    }

    public static void eUserLogout() {
        EMClient.getInstance().logout(true);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 会话设置
     * --------------------------------------------------------------------------------------------
     */

    public static boolean isConversationTop(String code) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(code);
        // The pin flag lives in the conversation ext field as "TOP" followed by a millisecond
        // count, so only the prefix is tested here; a missing conversation counts as not pinned.
        return conversation != null && StringUtils.startsWith(conversation.getExtField(), "TOP");
    }

    public static void setConversationTop(String code, boolean top) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(code);
        if (conversation != null) {
            // Unpinning writes an empty string, which fails the "TOP" prefix test; when no
            // conversation exists nothing is written and no refresh is posted.
            conversation.setExtField(top ? "TOP" + System.currentTimeMillis() : "");
            EventBus.getDefault().post("action_refresh_conversation");
        }
    }

    /**
     * 消息免打扰（与会话设置界面同一缓存键：会话编号 + "Notice"）
     */
    public static boolean isConversationMute(String code) {
        // For conversation "g1" the key is "g1Notice"; a missing entry reads as "false", and
        // parseBoolean treats any text other than "true" (ignoring case) as not muted.
        return Boolean.parseBoolean(BaseAppUtils.getCacheValue(code + "Notice", "false"));
    }

    public static void setConversationMute(String code, boolean mute) {
        // The boolean is stored and later read back as text, which isConversationMute parses.
        BaseAppUtils.setCacheValue(code + "Notice", mute);
        EventBus.getDefault().post("action_refresh_conversation");
    }

    /**
     * 清空会话的本地聊天记录
     */
    public static void clearConversation(String code) {
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(code);
        if (conversation != null) {
            conversation.clearAllMessages();
        }
        // Posted even when no local conversation exists, so open chat views drop their displayed
        // messages anyway; the same Intent shape is used when the other side clears a chat.
        Intent intent = new Intent("CLEAR_MESSAGE");
        intent.putExtra("CLEAR_MESSAGE", code);
        EventBus.getDefault().post(intent);
        EventBus.getDefault().post("action_refresh_conversation");
    }

    /**
     * 系统账号（管理员、无接收人）的会话不对用户展示
     */
    public static boolean isHideConversation(String code) {
        // Null or empty codes are hidden too, so callers need no separate null check.
        return StringUtils.isEmpty(code) || code.equals(EMessage.ADMIN_USER) || code.equals(EMessage.TO_NONE_USER);
    }

    /**
     * 复制扩展属性到消息（attrMap 可为空）
     */
    public static void pullAttr(EMMessage message, Map<String, Object> attrMap) {
        // A null message or map makes this a no-op; entries with null values are skipped, so they
        // never clear an existing attribute.
        if (message == null || attrMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : attrMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            // Branch order matters: Boolean, small integers and Long keep numeric setAttribute
            // overloads; any other Number or CharSequence becomes text. For example Short 5
            // becomes int 5, Double 1.5 becomes "1.5", and a List of "a" and "b" becomes the JSON
            // text ["a","b"].
            if (value instanceof Boolean) {
                message.setAttribute(entry.getKey(), (boolean) (Boolean) value);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                message.setAttribute(entry.getKey(), ((Number) value).intValue());
            } else if (value instanceof Long) {
                message.setAttribute(entry.getKey(), (long) (Long) value);
            } else if (value instanceof CharSequence || value instanceof Number) {
                message.setAttribute(entry.getKey(), value.toString());
            } else {
                message.setAttribute(entry.getKey(), JSON.toJSONString(value));
            }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 文本格式化
     * --------------------------------------------------------------------------------------------
     */

    /**
     * 表情占位符转为表情图片（20dp）
     */
    public static CharSequence formatTextContent(CharSequence text) {
        // Converts 20dp to pixels and allows decoding, so faces not yet cached are loaded from
        // storage on this call.
        return formatTextContent(text, false, DensityUtils.dip2px(20));
    }

    /**
     * 表情占位符转为表情图片
     *
     * @param ignoreTime true 时不做耗时的图片解码，只用已解码过的表情，其余占位符保持文字
     * @param size       表情边长（像素）
     */
    public static CharSequence formatTextContent(CharSequence text, boolean ignoreTime, int size) {
        // Null or empty input comes back unchanged, which may be null.
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        // Works on a copy and first strips earlier FaceSpans, so formatting already formatted text
        // does not stack spans; other spans such as links are kept.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (FaceSpan span : builder.getSpans(0, builder.length(), FaceSpan.class)) {
            builder.removeSpan(span);
        }
        // Only spans are added, never characters, so indices found in this plain snapshot stay
        // valid in the builder.
        String content = builder.toString();
        // Iterates placeholders in the table's insertion order.
        for (Map.Entry<String, String> face : getFaceTable().entrySet()) {
            String placeHolder = face.getKey();
            int index = content.indexOf(placeHolder);
            while (index >= 0) {
                // A null drawable (not cached while ignoreTime is true, or decoding failed) ends
                // the search for this placeholder only, leaving its remaining occurrences as text
                // while other placeholders still convert.
                Drawable drawable = getFaceDrawable(face.getValue(), size, ignoreTime);
                if (drawable == null) {
                    break;
                }
                builder.setSpan(new FaceSpan(drawable), index, index + placeHolder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching resumes after the current match; for a 3-character placeholder P in
                // "PxP", spans go on 0–3 and 4–7, then indexOf from 7 returns -1.
                index = content.indexOf(placeHolder, index + placeHolder.length());
            }
        }
        return builder;
    }

    /**
     * 网址变为可点击的链接（在浏览器中打开）
     */
    public static CharSequence formatUrlText(final int color, String text) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            final String url = matcher.group().startsWith("www.") ? "http://" + matcher.group() : matcher.group();
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    AIntent.startBrowser(widget.getContext(), url);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super keeps ClickableSpan's default link styling such as the underline, and
                    // only the colour is replaced; the TextView needs a movement method like
                    // LinkMovementMethod for onClick to fire.
                    super.updateDrawState(ds);
                    ds.setColor(color);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * 过长的文本只显示前一部分，末尾的“全文”打开完整内容
     */
    public static void bindShowMaxText(final TextView textView) {
        // Reads the view's current text, so this belongs after setText with the already formatted
        // content; null or short text leaves the view as it is.
        final CharSequence text = textView.getText();
        if (text == null || text.length() <= SHOW_MAX_TEXT_LENGTH) {
            return;
        }
        // Cut point starts at 500; for a face span covering 498–505, start 498 < 500 < end 505, so
        // end moves to 498. Spans ending or starting exactly at 500 are not cut, and with several
        // overlaps Math.min keeps the earliest start.
        int end = SHOW_MAX_TEXT_LENGTH;
        if (text instanceof Spanned) {
            // 不把一个表情或链接截成两半
            Spanned spanned = (Spanned) text;
            for (Object span : spanned.getSpans(end, end, Object.class)) {
                if (spanned.getSpanStart(span) < end && spanned.getSpanEnd(span) > end) {
                    end = Math.min(end, spanned.getSpanStart(span));
                }
            }
        }
        // subSequence keeps the spans that lie within 0..end, so faces and links before the cut
        // stay rendered.
        SpannableStringBuilder builder = new SpannableStringBuilder(text.subSequence(0, end));
        builder.append("…");
        // Marks where the clickable label begins so the span covers only "全文", not the ellipsis or
        // the shortened text.
        int start = builder.length();
        builder.append("全文");
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(widget.getContext(), BravivioTextEditorActivity.class);
                intent.putExtra("EXTRA_TITLE", "全文");
                intent.putExtra(BravivioTextEditorActivity.EXTRA_EDIT, false);
                // Passes the whole original text as a plain string (spans are dropped) to an
                // editor opened read-only via EXTRA_EDIT false.
                intent.putExtra(BravivioTextEditorActivity.EXTRA_DEFAULT_VALUE, text.toString());
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context
                // that is not an Activity.
                if (!(widget.getContext() instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                widget.getContext().startActivity(intent);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    public static int getEditMaxLength() {
        return EDIT_MAX_LENGTH;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 颜色与图标
     * --------------------------------------------------------------------------------------------
     */

    public static int getLeftChatBackgroundColor() {
        // Colour getters read the library's colour resources through the static context, so they
        // need initConfig first.
        return ContextCompat.getColor(context, R.color.easemob_core_left_chat_background);
    }

    public static int getRightChatBackgroundColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_right_chat_background);
    }

    public static int getLeftChatTextColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_left_chat_text);
    }

    public static int getRightChatTextColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_right_chat_text);
    }

    public static int getLeftChatVoiceImageColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_left_chat_voice);
    }

    public static int getRightChatVoiceImageColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_right_chat_voice);
    }

    public static int getLeftChatVoicePlayImageColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_left_chat_voice_play);
    }

    public static int getRightChatVoicePlayImageColor() {
        return ContextCompat.getColor(context, R.color.easemob_core_right_chat_voice_play);
    }

    public static int getChatMenuAlbumResource() {
        // Menu icons are Android framework drawables with fixed ids, available without any library
        // resources.
        return android.R.drawable.ic_menu_gallery;
    }

    public static int getChatMenuVideoResource() {
        return android.R.drawable.ic_menu_camera;
    }

    public static int getChatMenuRedPackageResource() {
        return android.R.drawable.ic_menu_agenda;
    }

    public static int getChatMenuUserCardResource() {
        return android.R.drawable.ic_menu_myplaces;
    }

    public static int getChatMenuForwardMoneyResource() {
        return android.R.drawable.ic_menu_send;
    }

    public static int getChatMenuCallResource() {
        return android.R.drawable.ic_menu_call;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 提示音
     * --------------------------------------------------------------------------------------------
     */

    public static void playVoiceSendSuccess() {
        // Durations are in milliseconds and go straight to playTone.
        playTone(ToneGenerator.TONE_PROP_ACK, 150);
    }

    public static void playVoicePlayDone() {
        playTone(ToneGenerator.TONE_PROP_PROMPT, 150);
    }

    public static void playVoiceStartRecord() {
        playTone(ToneGenerator.TONE_PROP_BEEP, 100);
    }

    /**
     * 正在查看的会话收到新消息时的提示音（遵循消息通知、声音与免打扰时段设置）
     */
    public static void playInMsgTip() {
        // All three gates must pass: notices on (default true), outside silence hours (default
        // off), and the voice setting on (default true).
        if (isNoticeOpen() && !isSilenceTime() && isNoticeSetting(BravivioMessageNoticeSetActivity.KEY_NOTIFY_VOICE)) {
            playTone(ToneGenerator.TONE_PROP_BEEP2, 150);
        }
    }

    private static void playTone(int tone, int durationMs) {
        try {
            // Volume 60 on the generator's 0–100 scale, on the notification stream; each tone gets
            // its own generator.
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            toneGenerator.startTone(tone, durationMs);
            // Release waits the tone length plus 100 ms so the tone is not cut short, and runs on
            // the main thread through mainHandler.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, durationMs + 100);
        } catch (RuntimeException e) {
            // 音频设备不可用时无提示音
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * IM 监听
     * --------------------------------------------------------------------------------------------
     */

    private static final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(final List<EMMessage> messages) {
            // Received messages are handled on the main thread, where EventBus posts and
            // notifications go out.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onReceiveMessages(messages);
                }
            });
        }

        @Override
        public void onCmdMessageReceived(final List<EMMessage> messages) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each command message is handled in arrival order.
                    for (EMMessage message : messages) {
                        onCmdMessage(message);
                    }
                }
            });
        }
    };

    private static final EMConnectionListener connectionListener = new EMConnectionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(final int errorCode) {
            // Only the two kick-out codes act here; every other disconnect code is ignored by this
            // listener.
            if (errorCode == EMError.USER_LOGIN_ANOTHER_DEVICE || errorCode == EMError.USER_REMOVED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The toast text is chosen by the same code: removed account versus login
                        // on another device.
                        Toast.makeText(context, errorCode == EMError.USER_REMOVED ? "当前账号已被移除，请重新登录！" : "当前账号已在其他设备登录！", Toast.LENGTH_LONG).show();
                        if (onExitUser != null) {
                            onExitUser.run();
                        }
                    }
                });
            }
        }
    };

    /**
     * 收到普通消息：交给打开中的聊天列表（EData），刷新会话，告知监听，提醒用户
     */
    private static void onReceiveMessages(List<EMMessage> messages) {
        // EData goes to open chat lists first, then the conversation list refresh, then the new
        // unread total; per-message notifications follow.
        EventBus.getDefault().post(new EData(messages));
        EventBus.getDefault().post("action_refresh_conversation");
        notifyMsgListener();
        String currentUser = EMClient.getInstance().getCurrentUser();
        for (EMMessage message : messages) {
            String conversationId = EConversationEntity.getConversionId(message);
            // 正在查看的会话由聊天列表自己播放提示音；仅作刷新的消息和自己在其他端发出的消息不提醒
            if (conversationIds.contains(conversationId)
                    || message.getBooleanAttribute("tipMsg", false)
                    || StringUtils.equals(EMessage.getMsgFrom(message), currentUser)
                    || isConversationMute(conversationId)) {
                continue;
            }
            // The action attribute defaults to "none"; the static renderer turns the message into
            // preview text for the notification.
            CharSequence tip = BravivioBaseMessageRender.doMessageTipRender(context, message.getStringAttribute("action", "none"), message, true);
            noticeNewMessage(conversationId, tip);
        }
    }

    /**
     * CMD 消息：按发送方的用意处理
     */
    private static void onCmdMessage(EMMessage message) {
        // Dispatch is on the command action string; actions with no matching branch are ignored.
        String action = ((EMCmdMessageBody) message.getBody()).action();
        String conversationId = EConversationEntity.getConversionId(message);
        String from = EMessage.getMsgFrom(message);
        // Read receipts name the read message in the "msgId" attribute and the reader as sender.
        if (action.equals("CHAT_ACTION_READ_MSG")) {
            // 对方已读了我发出的消息：记入已读人数与已读人
            onReadMessage(message.getStringAttribute("msgId", ""), from, conversationId);
        } else if (action.startsWith("CHAT_ACTION_EDITING_")) {
            // 对方正在输入（聊天界面的 onDefaultEvent 接收 "<会话>@CHAT_ACTION_EDITING_<内容>"）
            postAction(conversationId + "@" + action);
        } else if (action.startsWith("CHAT_ACTION_ALERT_")) {
            // 群里有人@了我
            if (StringUtils.equals(action.substring("CHAT_ACTION_ALERT_".length()), EMClient.getInstance().getCurrentUser())) {
                // For action "CHAT_ACTION_ALERT_u1" with current user "u1", the suffix after the
                // prefix equals "u1", so the flag "CHAT_ACTION_ALERT" + conversation id is cached;
                // any other suffix is ignored.
                BaseAppUtils.setCacheValue("CHAT_ACTION_ALERT" + conversationId, true);
                EventBus.getDefault().post("action_refresh_conversation");
                // 免打扰的群也提醒被@（未免打扰时那条消息本身已提醒过）
                if (!conversationIds.contains(conversationId) && isConversationMute(conversationId)) {
                    // The open conversation is skipped because the user is already looking at it.
                    noticeNewMessage(conversationId, "[有人@我]");
                }
            }
        } else if (action.equals("RefreshMute")) {
            // 群禁言状态有变化：重新查询禁言状态
            OKHttpUtils.getInstance(context).deleteCache(ERequestHelper.checkMuteUrl);
            // Deleting the cached response for checkMuteUrl makes the next mute check go to the
            // server; the edit layout is then told to refresh.
            EventBus.getDefault().post(BravivioChatEditLayout.ACTION_REFRESH);
        } else if (action.equals("CHAT_ACTION_DELETE_CHAT")) {
            // 对方同步清除了与我的聊天记录
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(from);
            // The sender's id is the single-chat conversation id, hence from rather than
            // conversationId.
            if (conversation != null) {
                conversation.clearAllMessages();
            }
            // Builds a local received text message after the clear, so the emptied conversation
            // shows this single notice; it is saved locally, never sent.
            EMMessage tipMessage = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            tipMessage.addBody(new EMTextMessageBody("对方同步清除了与你的所有聊天记录"));
            tipMessage.setChatType(EMMessage.ChatType.Chat);
            tipMessage.setFrom(from);
            tipMessage.setTo(EMClient.getInstance().getCurrentUser());
            // Marks the message with tipChat and the command's action.
            tipMessage.setAttribute("tipChat", true);
            tipMessage.setAttribute("action", "CHAT_ACTION_DELETE_CHAT");
            EMClient.getInstance().chatManager().saveMessage(tipMessage);
            Intent intent = new Intent("CLEAR_MESSAGE");
            intent.putExtra("CLEAR_MESSAGE", from);
            EventBus.getDefault().post(intent);
            EventBus.getDefault().post("action_refresh_conversation");
        } else if (action.equals("CHAT_JOIN_GROUP")) {
            // 我被直接拉进了群
            ERequestHelper.clearTargetsCache();
            // Cached targets are cleared before the group and conversation refresh events go out.
            EventBus.getDefault().post("action_refresh_group");
            EventBus.getDefault().post("action_refresh_conversation");
        } else if (action.equals("CHAT_ACTION_REFRESH_CONTACT")) {
            // 通讯录有变化（新的好友请求/已通过）
            refreshUnread();
            // refreshUnread runs first, then the event is posted to listeners.
            EventBus.getDefault().post("CHAT_ACTION_REFRESH_CONTACT");
        } else if (action.equals("CHAT_ACTION_DELETE_CONTACT")) {
            // 对方把我从通讯录中移除
            ERequestHelper.clearTargetsCache();
            EventBus.getDefault().post("CHAT_ACTION_DELETE_CONTACT");
            // Carries the action in EXTRA_DO_ACTION and the removed contact's id under a key
            // spelled the same as the action.
            Intent intent = new Intent();
            intent.putExtra("EXTRA_DO_ACTION", "CHAT_ACTION_DELETE_CONTACT");
            intent.putExtra("CHAT_ACTION_DELETE_CONTACT", from);
            EventBus.getDefault().post(intent);
            EventBus.getDefault().post("action_refresh_conversation");
        }
    }

    /**
     * Receipts from the current user's own account are skipped.
     */
    private static void onReadMessage(String msgId, String reader, String conversationId) {
        if (StringUtils.equals(reader, EMClient.getInstance().getCurrentUser())) {
            return;
        }
        // 单聊的已读回执也以群聊类型发给对方，此时会话编号即读者
        EMMessage message = null;
        // Tries the conversation id first, then the reader's id; the loop stops at the first
        // conversation holding msgId.
        for (String id : new String[]{conversationId, reader}) {
            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(id);
            if (conversation != null && (message = conversation.getMessage(msgId, false)) != null) {
                break;
            }
        }
        // Only messages this user sent carry read counts; an unknown id or a received message ends
        // here.
        if (message == null || message.direct() != EMMessage.Direct.SEND) {
            return;
        }
        // readUser is a comma list: "a,b" with reader "c" becomes "a,b,c" and readCount 3; an
        // empty attribute splits to no entries, so the first reader gives count 1.
        List<String> readUsers = new ArrayList<>(Arrays.asList(StringUtils.split(message.getStringAttribute("readUser", ""), ',')));
        if (readUsers.contains(reader)) {
            // A repeated receipt from the same reader changes nothing, which keeps readCount from
            // growing twice.
            return;
        }
        readUsers.add(reader);
        message.setAttribute("readUser", StringUtils.join(readUsers, ","));
        message.setAttribute("readCount", readUsers.size());
        // The attributes are written back to local storage before the chat list is told to
        // refresh.
        EMClient.getInstance().chatManager().updateMessage(message);
        EventBus.getDefault().post("ACTION_REFRESH_CHAT_LIST");
    }

    private static int getUnreadMessageCount() {
        int count = 0;
        // Sums unread counts of all local conversations, e.g. 2 + 0 + 5 gives 7.
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    private static void postAction(String action) {
        // Posted Intents carry only EXTRA_DO_ACTION; receivers match on its value.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DO_ACTION", action);
        EventBus.getDefault().post(intent);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 新消息提醒（消息通知设置、免打扰时段）
     * --------------------------------------------------------------------------------------------
     */

    private static boolean isNoticeSetting(String key) {
        // A missing setting reads as "true", so every notice option stays on until switched off.
        return Boolean.parseBoolean(BaseAppUtils.getCacheValue(key, "true"));
    }

    private static boolean isNoticeOpen() {
        return isNoticeSetting(BravivioMessageNoticeSetActivity.KEY_NOTIFY);
    }

    /**
     * 是否处于免打扰时段（只比较一天中的时、分；开始晚于结束表示跨夜）
     */
    private static boolean isSilenceTime() {
        // With silence hours off, no time is ever silent.
        if (!Boolean.parseBoolean(BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE, "false"))) {
            return false;
        }
        // Stored times are full millisecond timestamps, reduced to minute of day so the range
        // repeats daily; the "0" default is reduced the same way in the local time zone.
        int start = minuteOfDay(Long.parseLong(BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_START_TIME, "0")));
        int stop = minuteOfDay(Long.parseLong(BaseAppUtils.getCacheValue(BravivioMessageSilenceActivity.KEY_SILENCE_STOP_TIME, "0")));
        int now = minuteOfDay(System.currentTimeMillis());
        // Example: start 22:00 (1320) and stop 07:00 (420) wrap overnight, so 23:30 (1410) is
        // silent and 12:00 (720) is not; equal start and stop never silence.
        if (start <= stop) {
            return now >= start && now < stop;
        }
        return now >= start || now < stop;
    }

    private static int minuteOfDay(long millis) {
        // Calendar.getInstance uses the device time zone, so minutes follow local wall-clock time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * 通知栏提示新消息（可隐藏详情），并按设置响铃、振动
     */
    private static void noticeNewMessage(String conversationId, CharSequence tip) {
        // The master notice switch blocks the notification as well as the sound and vibration.
        if (!isNoticeOpen()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again does not change its sound or importance, so the
            // settings made on first creation stay in force.
            NotificationChannel channel = new NotificationChannel(NOTICE_CHANNEL_ID, "新消息通知", NotificationManager.IMPORTANCE_DEFAULT);
            // 声音与振动由下方按设置播放
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        // Falls back to a framework chat icon when the app declares no icon.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        // When the details setting is off, a generic line replaces the message preview.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTICE_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(isNoticeSetting(BravivioMessageNoticeSetActivity.KEY_NOTIFY_DETAILS) ? tip : "你收到了一条新消息")
                .setAutoCancel(true);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // Request code 0 is shared, so with FLAG_UPDATE_CURRENT all these notifications reuse
            // one PendingIntent that opens the app's launch activity.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Using the conversation id's hash as notification id makes each new message replace the
        // previous notification of the same conversation, while other conversations get their own.
        manager.notify(conversationId.hashCode(), builder.build());

        // In silence hours the notification is still posted; only the tone and vibration are
        // suppressed.
        if (isSilenceTime()) {
            return;
        }
        if (isNoticeSetting(BravivioMessageNoticeSetActivity.KEY_NOTIFY_VOICE)) {
            playTone(ToneGenerator.TONE_PROP_BEEP2, 200);
        }
        if (isNoticeSetting(BravivioMessageNoticeSetActivity.KEY_NOTIFY_VIBRATE)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Vibrates for 300 ms, and only on devices that report a vibrator.
                vibrator.vibrate(300);
            }
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * 表情表：小表情的占位符 → 表情图片地址（表情面板保存的表情包）
     * --------------------------------------------------------------------------------------------
     */

    private static String faceTableJson;
    /**
     * Cached placeholder table, rebuilt only when the saved JSON differs from faceTableJson.
     */
    private static Map<String, String> faceTable = new LinkedHashMap<>();
    /**
     * Decoded face bitmaps keyed by URL, shared by every drawable made from them; entries are
     * added and never removed.
     */
    private static final Map<String, Bitmap> faceBitmaps = new HashMap<>();

    private static Map<String, String> getFaceTable() {
        SharedPreferences preferences = context.getSharedPreferences("BravivioFaces", Context.MODE_PRIVATE);
        // Read on each call, so faces saved by the face panel appear without restarting.
        String json = preferences.getString("faces", null);
        // Rebuild only when the JSON string changed; when nothing has been saved, the stored null
        // matches the initial null and the empty table is returned.
        if (!StringUtils.equals(json, faceTableJson)) {
            Map<String, String> table = new LinkedHashMap<>();
            List<EFaceEntity> faces = JSON.parseArray(json, EFaceEntity.class);
            if (faces != null) {
                for (EFaceEntity face : faces) {
                    // Only small faces go into the table; other groups are never converted from
                    // text.
                    if (!face.isSmallFace()) {
                        continue;
                    }
                    for (String item : face.getFaceItems()) {
                        // The placeholder for an item comes from BravivioFaceView; if two items
                        // give the same placeholder, the later one wins.
                        table.put(BravivioFaceView.getFacePlaceHolder(item), item);
                    }
                }
            }
            faceTable = table;
            faceTableJson = json;
        }
        return faceTable;
    }

    private static Drawable getFaceDrawable(String url, int size, boolean ignoreTime) {
        Bitmap bitmap = faceBitmaps.get(url);
        // With ignoreTime true only cached bitmaps are used, and nothing is decoded on this call.
        if (bitmap == null && !ignoreTime) {
            bitmap = decodeFace(url);
            if (bitmap != null) {
                faceBitmaps.put(url, bitmap);
            }
        }
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Bounds form a size × size square regardless of the image's own proportions; each call
        // makes a new drawable over the shared bitmap.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * 本地（文件、assets）表情图片；网络表情保持占位文字
     */
    private static Bitmap decodeFace(String url) {
        try {
            if (url.startsWith("file:///android_asset/") || url.startsWith("assets://")) {
                String path = url.startsWith("assets://") ? url.substring("assets://".length()) : url.substring("file:///android_asset/".length());
                InputStream inputStream = context.getAssets().open(path);
                try {
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } else if (url.startsWith("file://")) {
                // A plain file URL loses its scheme and is decoded from the absolute path; URLs
                // with any other scheme return null.
                return BitmapFactory.decodeFile(url.substring("file://".length()));
            }
        } catch (Exception e) {
            // Read or decode errors are logged and give null, so the placeholder stays as text.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 表情图片
     */
    private static class FaceSpan extends ImageSpan {
        FaceSpan(Drawable drawable) {
            // ALIGN_BOTTOM lines the face up with the bottom of the line; having a class of its
            // own lets formatTextContent find and remove only its own spans.
            super(drawable, ImageSpan.ALIGN_BOTTOM);
        }
    }
}
