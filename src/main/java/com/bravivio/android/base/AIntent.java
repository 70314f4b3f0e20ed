/*
 * Routes every page launch in the base and chat libraries through one private start method. It
 * turns a page name into the implicit action "<package>.action.<name>", limits it to the app's own
 * package and hands it to startIntent. Typed helpers fill a Bundle with AConstant keys; the
 * Enum-keyed overload instead takes the page name from the key's declaring enum. Static listener
 * fields hold callbacks for the red-packet and transfer pages; each launch overwrites them, so
 * only the latest one is kept. The do* methods post to the main looper, so any thread may call
 * them, and they share one weakly held progress dialog.
 */
package com.bravivio.android.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.android.base.listener.OnBravivioRedTakeListener;
import com.bravivio.android.base.utils.BaseAppUtils;

import java.lang.ref.WeakReference;

/**
 * 打开基础库与聊天库的页面，以及在前台页面上提示。
 * <p>
 * 每个页面用隐式 Intent 打开：action 为 "应用包名.action.页面类名"（清单中该页面声明此 action 与 DEFAULT 分类），
 * 参数键为 AConstant 中该页面枚举的常量名。打开前先交给 OnIntentListener，它返回 true 表示已自行处理（不再打开）。
 * 没有页面响应的 action 不会崩溃，只提示“该功能暂未开放”。
 */
public class AIntent {

    private static final String TAG = "AIntent";

    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread in the
     * order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A single global interceptor: setting a new one replaces the old one, and null turns
     * interception off.
     */
    private static OnIntentListener onIntentListener;

    /**
     * Set by startRedInfo and read by the red-packet page through getOnRedTakeListener. Because it
     * is static, a listener stays reachable until the next startRedInfo call replaces or clears
     * it.
     */
    private static OnBravivioRedTakeListener onRedTakeListener;

    private static OnBravivioForwardMoneyListener onForwardMoneyListener;

    /**
     * doShowProgress 显示的进度框（及其所在页面）
     */
    private static WeakReference<Dialog> globalProgress;

    /**
     * 页面打开前的拦截
     */
    public interface OnIntentListener {
        /**
         * @param intent 将要打开的页面
         * @return true 表示已处理，不再打开
         */
        boolean onStartIntent(Intent intent);
    }

    public static void setOnIntentListener(OnIntentListener listener) {
        onIntentListener = listener;
    }

    //------------------------------------------------------------------------------ 网页

    /**
     * 用网页页面打开 url
     */
    public static void startBrowser(Context context, String url) {
        // Clearing the remembered title makes AConfig.getWebTitle fall back to the application
        // name, instead of reusing the title from an earlier startBrowser call.
        AConfig.setWebTitle(null);
        Bundle extras = new Bundle();
        extras.putString(BravivioBrowserActivity.EXTRA_URL, url);
        start(context, BravivioBrowserActivity.class.getSimpleName(), extras);
    }

    /**
     * 用网页页面打开 url，网页标题出来前显示 title
     */
    public static void startBrowser(Context context, String title, String url) {
        AConfig.setWebTitle(title);
        Bundle extras = new Bundle();
        extras.putString(BravivioBrowserActivity.EXTRA_URL, url);
        // The title goes into AConfig and also into EXTRA_TITLE, which
        // BravivioBaseActivity.initTitleBar applies as the page title.
        extras.putString(BravivioBaseActivity.EXTRA_TITLE, title);
        start(context, BravivioBrowserActivity.class.getSimpleName(), extras);
    }

    //------------------------------------------------------------------------------ 聊天

    /**
     * 单聊
     */
    public static void startSingleChat(Context context, String userCode) {
        startChat(context, userCode, 0);
    }

    /**
     * 群聊
     */
    public static void startChatGroup(Context context, String groupCode) {
        startChat(context, groupCode, 1);
    }

    /**
     * chatType is stored with putInt, so the chat page must read EXTRA_CHAT_TYPE as an int; the
     * value is 0 from startSingleChat and 1 from startChatGroup.
     */
    private static void startChat(Context context, String conversationId, int chatType) {
        Bundle extras = new Bundle();
        extras.putString(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name(), conversationId);
        extras.putInt(AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name(), chatType);
        start(context, AConstant.BravivioChatActivity.class.getSimpleName(), extras);
    }

    /**
     * 单聊信息
     */
    public static void startChatContact(Context context, String userCode) {
        // No base bundle is given; the page name comes from the key's declaring enum, so this
        // opens the action ending in ".action.BravivioChatContactActivity".
        start(context, null, AConstant.BravivioChatContactActivity.EXTRA_USER_CODE, userCode);
    }

    /**
     * 群聊信息
     */
    public static void startGroupInfo(Context context, String groupCode) {
        start(context, null, AConstant.BravivioChatGroupInfoActivity.EXTRA_GROUP_CODE, groupCode);
    }

    /**
     * 群详细资料
     */
    public static void startGroupDetails(Context context, String groupCode) {
        start(context, null, AConstant.BravivioChatGroupDetailsActivity.EXTRA_GROUP_CODE, groupCode);
    }

    /**
     * 群成员（如 @ 提醒选人），参数见 AConstant.BravivioChatGroupUsersActivity
     */
    public static void startChatGroupUser(Context context, Bundle bundle) {
        start(context, AConstant.BravivioChatGroupUsersActivity.class.getSimpleName(), bundle);
    }

    /**
     * 用户资料
     */
    public static void startUserInfo(Context context, String userCode) {
        startUserInfo(context, userCode, null);
    }

    /**
     * 用户资料（从某个会话中打开）
     */
    public static void startUserInfo(Context context, String userCode, String conversationId) {
        Bundle extras = new Bundle();
        extras.putString(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name(), userCode);
        // A null conversation id leaves the extra out instead of storing a null string.
        if (conversationId != null) {
            extras.putString(AConstant.BravivioUserInfoActivity.EXTRA_CONVERSATION_ID.name(), conversationId);
        }
        start(context, AConstant.BravivioUserInfoActivity.class.getSimpleName(), extras);
    }

    /**
     * 添加好友（查找用户）
     */
    public static void startAddContact(Context context) {
        // A plain string page name with no matching AConstant enum, because the page takes no
        // parameters.
        start(context, "BravivioAddContactActivity", null);
    }

    /**
     * 向某用户发好友申请
     */
    public static void startDoAddContact(Context context, String userCode) {
        start(context, null, AConstant.BravivioContactAddActivity.EXTRA_USER_CODE, userCode);
    }

    /**
     * 选择好友，参数见 AConstant.BravivioSelectContactActivity；结果以 EventBus Intent 发回
     */
    public static void startSelectContact(Context context) {
        startSelectContact(context, null);
    }

    public static void startSelectContact(Context context, Bundle bundle) {
        start(context, AConstant.BravivioSelectContactActivity.class.getSimpleName(), bundle);
    }

    /**
     * 选择群组；结果以 EventBus Intent 发回
     */
    public static void startSelectGroup(Context context) {
        start(context, AConstant.BravivioSelectChatGroupActivity.class.getSimpleName(), null);
    }

    /**
     * 我的收藏
     */
    public static void startCollection(Context context) {
        startCollection(context, null);
    }

    /**
     * 我的收藏（从聊天打开时带 AConstant.BravivioCollectionActivity.EXTRA_CONVERSATION_ID）
     */
    public static void startCollection(Context context, Bundle bundle) {
        start(context, AConstant.BravivioCollectionActivity.class.getSimpleName(), bundle);
    }

    /**
     * 转发消息，参数见 AConstant.BravivioForwardActivity
     */
    public static void startForward(Context context, Bundle bundle) {
        start(context, AConstant.BravivioForwardActivity.class.getSimpleName(), bundle);
    }

    /**
     * 分享到其他应用，参数见 AConstant.BravivioShareActivity
     */
    public static void startShare(Context context, Bundle bundle) {
        start(context, AConstant.BravivioShareActivity.class.getSimpleName(), bundle);
    }

    /**
     * 投诉，参数见 AConstant.BravivioComplainChatActivity
     */
    public static void startComplainChat(Context context, Bundle bundle) {
        start(context, AConstant.BravivioComplainChatActivity.class.getSimpleName(), bundle);
    }

    /**
     * 二维码名片
     *
     * @param content 二维码内容
     * @param bundle  标题、副标题、图标，见 AConstant.BravivioShowQRCodeActivity
     */
    public static void startShowQRCode(Context context, String content, Bundle bundle) {
        // content is added after the caller's bundle is copied, so it overrides any
        // EXTRA_QR_CONTENT already in that bundle.
        start(context, bundle, AConstant.BravivioShowQRCodeActivity.EXTRA_QR_CONTENT, content);
    }

    //------------------------------------------------------------------------------ 图片、视频、位置

    /**
     * 查看图片，参数见 BravivioShowImageActivity
     */
    public static void startShowImage(Context context, Bundle bundle) {
        start(context, BravivioShowImageActivity.class.getSimpleName(), bundle);
    }

    /**
     * 查看一张图片
     */
    public static void startShowImage(Context context, String url) {
        Bundle extras = new Bundle();
        // A one-element image list, with the first path set to the same url so the viewer opens on
        // that image.
        extras.putStringArray(BravivioShowImageActivity.EXTRA_IMAGES_PATH, new String[]{url});
        extras.putString(BravivioShowImageActivity.EXTRA_FIRST_PATH, url);
        startShowImage(context, extras);
    }

    /**
     * 相册，参数见 AConstant.BravivioAlbumActivity（可带 "EXTRA_DO_ACTION"，结果以 EventBus Intent 发回）
     */
    public static void startAlbum(Context context, Bundle bundle) {
        start(context, AConstant.BravivioAlbumActivity.class.getSimpleName(), bundle);
    }

    /**
     * 录制视频，参数见 AConstant.BravivioRecordVideoActivity
     */
    public static void startRecordVideo(Context context, Bundle bundle) {
        start(context, AConstant.BravivioRecordVideoActivity.class.getSimpleName(), bundle);
    }

    /**
     * 地图选点，结果见 AConstant.BravivioSelectLocationInMap
     */
    public static void startSelectLocationInMap(Context context, Bundle bundle) {
        start(context, AConstant.BravivioSelectLocationInMap.class.getSimpleName(), bundle);
    }

    /**
     * 在地图上查看位置
     */
    public static void startLocationInMap(Context context, double latitude, double longitude, String address) {
        Bundle extras = new Bundle();
        extras.putDouble(AConstant.BravivioLocationInMap.EXTRA_LATITUDE.name(), latitude);
        extras.putDouble(AConstant.BravivioLocationInMap.EXTRA_LONGITUDE.name(), longitude);
        extras.putString(AConstant.BravivioLocationInMap.EXTRA_ADDRESS.name(), address);
        start(context, AConstant.BravivioLocationInMap.class.getSimpleName(), extras);
    }

    //------------------------------------------------------------------------------ 通话

    /**
     * 语音通话
     */
    public static void startCallVoice(Context context, String userCode, String nickName, String headImgUrl) {
        startCall(context, AConstant.BravivioCallVoiceActivity.class.getSimpleName(), userCode, nickName, headImgUrl);
    }

    /**
     * 视频通话
     */
    public static void startCallVideo(Context context, String userCode, String nickName, String headImgUrl) {
        startCall(context, AConstant.BravivioCallVideoActivity.class.getSimpleName(), userCode, nickName, headImgUrl);
    }

    /**
     * 语音、视频通话页（两者参数键相同，见 AConstant.BravivioCallVoiceActivity）
     */
    private static void startCall(Context context, String screen, String userCode, String nickName, String headImgUrl) {
        Bundle extras = new Bundle();
        // The voice keys are used for video too; both enums declare the same constant names, so
        // name() gives the same strings.
        extras.putString(AConstant.BravivioCallVoiceActivity.EXTRA_USER_CODE.name(), userCode);
        extras.putString(AConstant.BravivioCallVoiceActivity.EXTRA_NICK_NAME.name(), nickName);
        extras.putString(AConstant.BravivioCallVoiceActivity.EXTRA_HEAD_IMG_URL.name(), headImgUrl);
        start(context, screen, extras);
    }

    //------------------------------------------------------------------------------ 红包、转账

    /**
     * 发红包，参数见 AConstant.BravivioRedActivity；结果以 EventBus Intent 发回（action 为 "BravivioRedActivity"）
     */
    public static void startRed(Context context, Bundle bundle) {
        start(context, AConstant.BravivioRedActivity.class.getSimpleName(), bundle);
    }

    /**
     * 红包详情（可领取）；领取成功时红包页调用 getOnRedTakeListener().takeSuccess
     */
    public static void startRedInfo(int redId, String conversationId, boolean isGroup, OnBravivioRedTakeListener listener) {
        // Set before the launch so the listener is in place when the page asks for it; this
        // overwrites any earlier listener.
        onRedTakeListener = listener;
        Bundle extras = new Bundle();
        extras.putInt(AConstant.BravivioRedInfoActivity.EXTRA_RED_ID.name(), redId);
        extras.putString(AConstant.BravivioRedInfoActivity.EXTRA_CONVERSATION_ID.name(), conversationId);
        extras.putBoolean(AConstant.BravivioRedInfoActivity.EXTRA_IS_GROUP.name(), isGroup);
        // A null context makes start fall back to BaseAppUtils.context, which is not an Activity,
        // so startIntent adds FLAG_ACTIVITY_NEW_TASK.
        start(null, AConstant.BravivioRedInfoActivity.class.getSimpleName(), extras);
    }

    /**
     * 红包详情（只查看）
     */
    public static void startRedInfo(int redId) {
        // Cleared so that a view-only details page cannot call back into a listener left over from
        // an earlier launch that allowed taking.
        onRedTakeListener = null;
        Bundle extras = new Bundle();
        extras.putInt(AConstant.BravivioRedInfoActivity.EXTRA_RED_ID.name(), redId);
        start(null, AConstant.BravivioRedInfoActivity.class.getSimpleName(), extras);
    }

    /**
     * @return 最近一次 startRedInfo 传入的领取监听
     */
    public static OnBravivioRedTakeListener getOnRedTakeListener() {
        return onRedTakeListener;
    }

    /**
     * 转账，参数见 AConstant.BravivioForwardMoneyActivity；结果以 EventBus Intent 发回
     */
    public static void startForwardMoney(Context context, String conversationId, Bundle bundle) {
        start(context, bundle, AConstant.BravivioForwardMoneyActivity.EXTRA_CONVERSATION_ID, conversationId);
    }

    /**
     * 转账详情；确认收款时详情页调用 getOnForwardMoneyListener().onConfirmForwardMoney
     */
    public static void startForwardMoneyDetails(Context context, int forwardId, OnBravivioForwardMoneyListener listener) {
        // No method here clears this field, so a listener stays referenced until the next
        // startForwardMoneyDetails call.
        onForwardMoneyListener = listener;
        Bundle extras = new Bundle();
        extras.putInt(AConstant.BravivioForwardMoneyDetailsActivity.EXTRA_FORWARD_ID.name(), forwardId);
        start(context, AConstant.BravivioForwardMoneyDetailsActivity.class.getSimpleName(), extras);
    }

    /**
     * @return 最近一次 startForwardMoneyDetails 传入的确认收款监听
     */
    public static OnBravivioForwardMoneyListener getOnForwardMoneyListener() {
        return onForwardMoneyListener;
    }

    //------------------------------------------------------------------------------ 打开

    /**
     * 打开与 key 所在的 AConstant 枚举同名的页面，参数为 bundle（可为 null）的副本再加上字符串参数 key=value
     */
    private static void start(Context context, Bundle bundle, Enum<?> key, String value) {
        // Copying leaves the caller's bundle unchanged. Example: key
        // BravivioContactAddActivity.EXTRA_USER_CODE with value "u1" gives extras
        // {EXTRA_USER_CODE="u1"} and the page name "BravivioContactAddActivity".
        Bundle extras = bundle != null ? new Bundle(bundle) : new Bundle();
        extras.putString(key.name(), value);
        // getDeclaringClass is used instead of getClass because a constant with a body belongs to
        // an anonymous subclass, whose simple name is empty.
        start(context, key.getDeclaringClass().getSimpleName(), extras);
    }

    /**
     * 按页面名构造 Intent 并打开
     *
     * @param context 为 null 时用应用上下文
     * @param screen  页面类名（action 的最后一段）
     * @param extras  参数，可为 null
     */
    private static void start(Context context, String screen, Bundle extras) {
        // When there is neither a caller context nor an application context, the launch is dropped
        // with only a log line.
        Context ctx = context != null ? context : BaseAppUtils.context;
        if (ctx == null) {
            Log.w(TAG, "no context to start " + screen);
            return;
        }
        // Example: package "com.example.app" and page "BravivioChatActivity" give the action
        // "com.example.app.action.BravivioChatActivity".
        Intent intent = new Intent(ctx.getPackageName() + ".action." + screen);
        // Limiting the intent to the app's own package means another app that declares the same
        // action cannot receive it.
        intent.setPackage(ctx.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        startIntent(ctx, intent);
    }

    /**
     * 先交给 OnIntentListener（返回 true 则不再打开），否则打开；context 不是 Activity 时加 FLAG_ACTIVITY_NEW_TASK。
     * 没有页面响应时提示而不崩溃
     */
    public static void startIntent(Context context, Intent intent) {
        // The interceptor sees the fully built intent, extras included, before the task flag is
        // added; returning true skips both the flag and the launch.
        if (onIntentListener != null && onIntentListener.onStartIntent(intent)) {
            return;
        }
        // Starting an activity from a non-Activity context, such as the application context,
        // requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no screen for " + intent.getAction(), e);
            Toast.makeText(context, "该功能暂未开放", Toast.LENGTH_SHORT).show();
        }
    }

    //------------------------------------------------------------------------------ 前台页面上的提示（任意线程可调用）

    /**
     * 在前台页面上弹出提示框；没有前台页面时用 Toast
     */
    public static void doAlert(final String message) {
        // The work is posted even when the caller is already on the main thread, so it runs after
        // the current message.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BravivioBaseActivity activity = BravivioBaseActivity.getFrontActivity();
                if (activity != null) {
                    activity.alert(message);
                } else if (BaseAppUtils.context != null) {
                    Toast.makeText(BaseAppUtils.context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 在前台页面上显示进度框（与页面自己的 showProgress 互不影响），由 doHideProgress 关闭
     */
    public static void doShowProgress(final String message) {
        runOnMain(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                // Any earlier global progress is dismissed first, so at most one is tracked.
                // Posting through runOnMain keeps a show followed by a hide in order.
                dismissGlobalProgress();
                BravivioBaseActivity activity = BravivioBaseActivity.getFrontActivity();
                // With no front page nothing is shown, and globalProgress stays null after the
                // dismiss above.
                if (activity == null) {
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(message);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // A weak reference, so an open dialog held by this static field does not keep its
                // destroyed page reachable.
                globalProgress = new WeakReference<Dialog>(dialog);
            }
        });
    }

    /**
     * 关闭 doShowProgress 显示的进度框
     */
    public static void doHideProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissGlobalProgress();
            }
        });
    }

    private static void dismissGlobalProgress() {
        Dialog dialog = globalProgress != null ? globalProgress.get() : null;
        // The field is cleared before dismissing, so a failed dismiss still leaves no stale
        // reference.
        globalProgress = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所在页面已销毁
                Log.w(TAG, "dismiss progress", e);
            }
        }
    }

    /**
     * 依次在主线程执行（保持调用顺序）
     */
    private static void runOnMain(Runnable runnable) {
        MAIN.post(runnable);
    }
}
