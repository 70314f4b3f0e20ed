/*
 * Sets up the app process at startup and holds the logged-in user and the per-request token that
 * the rest of the app uses. onCreate points the update check, chat helpers and web script class at
 * server endpoints and turns on the chosen chat features. It registers this object to handle
 * outgoing chat messages and page launches, and it hooks every OkHttp request so that getToken
 * adds a freshly encrypted token header. onStartIntent turns requests for several native chat
 * screens into browser pages built from ServerRequest URLs. setUser keeps the cached user, the
 * stored "UserInfo" JSON and the fixed userId/userCode request parameters in step, and
 * getLoginUser restores all three lazily.
 */
package com.bravivio.fengqiao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.fengqiao.entity.UserEntity;
import com.bravivio.fengqiao.render.TipMessageRender;
import com.bravivio.fengqiao.render.WorkEventRender;
import com.bravivio.fengqiao.server.ServerRequest;
import com.bravivio.fengqiao.server.WebJavaScript;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

public class FQApplication extends BaseApplication implements AIntent.OnIntentListener, EConfig.OnSendMessageListener {


    @Override
    public void onCreate() {
        super.onCreate();

        BaseRequest.checkVersionUrl = ServerRequest.mainUrl + "mobile/check";
        AConfig.setSlideMaxTouchX(DensityUtils.dip2px(100));
        AConfig.setTargetJavaScriptClass(WebJavaScript.class);
        // The hook runs before each request, so every call gets a newly generated token instead of
        // one made at startup. When getToken fails and returns null, the header is left off and
        // the request is still sent.
        OKHttpUtils.setOnRequestListener(new OKHttpUtils.OnRequestListener() {
            @Override
            public void onBeforeRequest(Request.Builder builder) {
                String token = getToken();
                if (StringUtils.isNotEmpty(token))
                    builder.header("token", token);
            }
        });

        EConfig.initConfig("YOUR_EASEMOB_APP_KEY", this,ServerRequest.mainUrl, EConstant.ChatFunctionEnum.发送图片, EConstant.ChatFunctionEnum.发送视频,EConstant.ChatFunctionEnum.显示群成员昵称,EConstant.ChatFunctionEnum.提醒用户, EConstant.ChatFunctionEnum.发送文件,EConstant.ChatFunctionEnum.消息已读未读);
        // Every chat endpoint is built from ServerRequest.mainUrl, so changing that base moves the
        // chat calls together with the rest of the app.
        ERequestHelper.showTargetsUrl = ServerRequest.mainUrl + "chat/user/showTargets";
        ERequestHelper.checkMuteUrl = ServerRequest.mainUrl + "chat/group/checkMute";
        ERequestHelper.checkRedStateUrl = ServerRequest.mainUrl + "chat/red/check";
        ERequestHelper.countUnreadUrl = ServerRequest.mainUrl + "chat/contact/countUnread";
        ERequestHelper.collectionUrl = ServerRequest.mainUrl + "chat/collection/list";
        ERequestHelper.deleteCollectionUrl = ServerRequest.mainUrl + "chat/collection/delete";
        ERequestHelper.addCollectionUrl = ServerRequest.mainUrl + "chat/collection/add";
        ERequestHelper.showPushTagsUrl = null;

        EConfig.addMessageRender(WorkEventRender.class);
        EConfig.addMessageRender(TipMessageRender.class);
        // After these two registrations, the chat and intent code call back into onSendMessage and
        // onStartIntent on this object.
        EConfig.setOnSendMessageListener(this);
        AIntent.setOnIntentListener(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }

    /**
     * Returning true tells AIntent that the launch was handled here, and returning false lets the
     * normal activity start go ahead. Each branch matches only the end of the action string, so
     * the package prefix of the action does not matter. Each branch opens a browser page built
     * from the same extra that the native screen would have read.
     */
    @Override
    public boolean onStartIntent(Intent intent) {
        //返回true，则拦截打开页面操作，自己在该方法下面控制打开的网页
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().endsWith("BravivioChatGroupInfoActivity")) {
                AIntent.startBrowser(this, "群聊信息", ServerRequest.groupDetailsUrl(intent.getStringExtra(AConstant.BravivioChatGroupInfoActivity.EXTRA_GROUP_CODE.name())));
                return true;
            }
            if (intent.getAction().endsWith("BravivioChatContactActivity")) {
                AIntent.startBrowser(this, "聊天信息", ServerRequest.chatSingleUrl(intent.getStringExtra(AConstant.BravivioChatContactActivity.EXTRA_USER_CODE.name())));
                return true;
            }
            if (intent.getAction().endsWith("BravivioRedActivity")) {
                int type = intent.getIntExtra(AConstant.BravivioRedActivity.EXTRA_TYPE.name(), 0);
                AIntent.startBrowser(this, "发红包", ServerRequest.sendRedUrl(intent.getStringExtra(AConstant.BravivioRedActivity.EXTRA_CONVERSATION_ID.name()), type));
                return true;
            }
            if (intent.getAction().endsWith("BravivioUserInfoActivity")) {
                AIntent.startBrowser(this, "个人资料", ServerRequest.userUrl(intent.getStringExtra(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name())));
                return true;
            }
            if (intent.getAction().endsWith("BravivioChatGroupUsersActivity")) {
                AIntent.startBrowser(this, "选择人员", ServerRequest.selectGroupUser(intent.getStringExtra(AConstant.BravivioChatGroupUsersActivity.EXTRA_GROUP_CODE.name())));
                return true;
            }

            // For browser launches, only a non-empty "type" extra is intercepted. "readUser" opens
            // the read-receipt list for the conversation, and any other non-empty type is consumed
            // without opening anything. With no type, the launch falls through to false and
            // proceeds normally.
            if (intent.getAction().endsWith(BravivioBrowserActivity.class.getSimpleName())) {
                String type = intent.getStringExtra("type");
                if (StringUtils.isNotEmpty(type)) {
                    if (type.equalsIgnoreCase("readUser")) {
                        String receiptsNumber = intent.getStringExtra("readUser");
                        AIntent.startBrowser(this, "消息接收人列表", ServerRequest.chatReadList(intent.getStringExtra("conversationId"), receiptsNumber));
                        return true;
                    }
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Mirrors each sent chat message to the server. Command messages are skipped, and every other
     * message is posted whole as fastjson JSON. File or image bodies are also registered through
     * addFile by file name and remote URL. The callbacks only run the base handling, so a failed
     * post is not retried.
     */
    @Override
    public void onSendMessage(String conversationId, EMMessage message) {
        if (message.getType() == EMMessage.Type.CMD)
            return;

        ServerRequest.addMessage(conversationId, JSON.toJSONString(message), new SimpleHttpCallBack<UserEntity>() {
            @Override
            public void onCallBack(boolean isSuccess, String errorInfo, Object entity) {
                super.onCallBack(isSuccess, errorInfo, entity);
            }
        });
        // Voice messages return here after the message itself has been posted, so they never reach
        // addFile.
        if (message.getBody() instanceof EMVoiceMessageBody) {
            //语音消息;
            return;
        }
        if (message.getBody() instanceof EMFileMessageBody) {
            EMFileMessageBody emFileMessageBody = (EMFileMessageBody) message.getBody();
            ServerRequest.addFile(conversationId, emFileMessageBody.getFileName(), emFileMessageBody.getRemoteUrl(), new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBack(boolean isSuccess, String errorInfo, Object entity) {
                    super.onCallBack(isSuccess, errorInfo, entity);
                }
            });
        } else if (message.getBody() instanceof EMImageMessageBody) {
            EMImageMessageBody emImageMessageBody = (EMImageMessageBody) message.getBody();
            ServerRequest.addFile(conversationId, emImageMessageBody.getFileName(), emImageMessageBody.getRemoteUrl(), new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBack(boolean isSuccess, String errorInfo, Object entity) {
                    super.onCallBack(isSuccess, errorInfo, entity);
                }
            });


        }
    }


    /**
     * Cached login user. It stays null until setUser is called or getLoginUser restores it from
     * preferences.
     */
    private static UserEntity user;
    /**
     * This counter is appended to each token payload, so two tokens built in the same millisecond
     * still differ.
     */
    static final AtomicInteger atomicInteger = new AtomicInteger();

    /**
     * Restores the user lazily from the stored "UserInfo" JSON and returns null when nothing is
     * stored. Going through setUser rather than assigning the field also sets userId and userCode
     * again as fixed request parameters.
     */
    public static UserEntity getLoginUser() {
        if (user == null && BaseAppUtils.memoryDataInfo.getString("UserInfo", null) != null)
            setUser(JSON.parseObject(BaseAppUtils.memoryDataInfo.getString("UserInfo", null), UserEntity.class));
        return user;
    }

    /**
     * Keeps three things consistent: the field, the stored JSON and the fixed request parameters.
     * A non-null user writes all three, and null clears all three. apply() saves asynchronously,
     * and the argument is returned unchanged.
     */
    public static UserEntity setUser(UserEntity user) {
        SharedPreferences.Editor editor = BaseAppUtils.memoryDataInfo.edit();
        FQApplication.user = user;
        if (user != null) {
            editor.putString("UserInfo", JSON.toJSONString(user));
            OKHttpUtils.addFinalParams("userId", user.getUserId());
            OKHttpUtils.addFinalParams("userCode", user.getUserCode());
        } else {
            OKHttpUtils.removeFinalParams("userId");
            OKHttpUtils.removeFinalParams("userCode");
            editor.remove("UserInfo");
        }
        editor.apply();
        return user;
    }

    /**
     * Builds the token from a fixed prefix, the current time in milliseconds and the counter. The
     * result is UTF-8 encoded, RSA-encrypted with PKCS#1 padding under the embedded public key,
     * and Base64 encoded. Any exception is printed and yields null.
     */
    public static String getToken() {
        try {
            final int UNIT_LENGTH = 117;        //1024位密钥，RsaKeyLength-11即128-11
            // 使用公钥进行加密
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            //待加密数据
            byte[] data = ("YOUR_TOKEN_SECRET_android" + System.currentTimeMillis() + atomicInteger.incrementAndGet()).getBytes(Charset.forName("UTF-8"));
            //加密后的数据
            byte[] signed;

            // 如果是加解密数据大于UNIT_LENGTH位的大数据，则循环加解密
            int commenceFlag = 0;       //偏移量，标志着本次加解密起始位置
            int i = 0;
            int total = data.length;      //被加解密数据的总长度
            ByteArrayOutputStream bops = new ByteArrayOutputStream();   //存放加解密数据的字符流，因为被加解密数据的长度是不定的，所以容量是不固定的。

            // The payload is encrypted in slices of at most UNIT_LENGTH bytes, and the encrypted
            // blocks are appended in order. For example, a 150-byte payload gives slices at
            // offsets 0 and 117, of 117 and 33 bytes. The offset then becomes 234, total minus
            // offset is negative, and the loop ends.
            while (total - commenceFlag > 0) {
                // 对后面的字符串执行加解密
                byte[] tempSignByte;     //每次加解密的数据
                if (total - commenceFlag > UNIT_LENGTH) {
                    // 一次性加解密UNIT_LENGTH字节数据
                    tempSignByte = cipher.doFinal(data, commenceFlag, UNIT_LENGTH);
                } else {
                    // 则只加解密后面仅余的字节数据
                    tempSignByte = cipher.doFinal(data, commenceFlag, total - commenceFlag);
                }
                // 将加解密后的数据写入容器
                bops.write(tempSignByte, 0, tempSignByte.length);

                // 下一次加解密的起始位置
                i++;
                commenceFlag = (UNIT_LENGTH * i);
            }

            // 将加解密数据转换成目标byte数组
            signed = bops.toByteArray();
            bops.close();
            // Base64.DEFAULT wraps its output with line breaks, so removing them keeps the token a
            // single line that can be sent as an HTTP header value.
            return Base64.encodeToString(signed, Base64.DEFAULT).replace("\n", "");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the embedded Base64 X.509 public key into an RSA key on every call. On any parse
     * failure it prints the stack trace and returns null, and getToken then passes that null to
     * Cipher.init.
     */
    private static Key getPublicKey() {
        try {
            String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAYoimwk2D8QShvXVempVpyF34YmBSOp72wczo8gq1t8hkOrLc4YXQ/cy9RqVR1kXXCcsmHgJBItsvYbQwnSOUMtL+cj8KwmqFrfkamw0A80BKHCsAp1UPZqujGix7szPu8vG0bDtP+J+Pdr1K9untW4rKfjwj00dK7J8b/PzTDQIDAQAB";
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
