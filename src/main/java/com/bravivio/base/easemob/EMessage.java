/*
 * Static helpers that send chat messages through the Hyphenate SDK and build unsent messages for
 * the forward screen and the collection upload. Every real send goes through doSendMessage. It
 * first asks the server for the conversation's targets. Only then does it possibly rewrite the
 * sender, attach status callbacks, hand the message to the SDK and post refresh events on
 * EventBus. The builders create a message addressed to TO_NONE_USER and save it locally without
 * sending it; forward methods pass it as a Parcelable to the forward screen, and collection
 * methods upload it as JSON. Media builders work on a local file or an http(s) URL and report
 * through OnBuildMessageListener. State shared across all of this is EConfig's context, listener
 * list and feature switches.
 */
package com.bravivio.base.easemob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EFileEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.entity.message.EMImageEntity;
import com.bravivio.base.easemob.entity.message.EMVideoEntity;
import com.bravivio.base.easemob.entity.message.EMVoiceEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 聊天消息配置
 */
public class EMessage {

    /**
     * Recipient given to every message that is built and saved locally but not sent: the text,
     * image, voice, video, location and other-action builders all address to it.
     */
    public static final String TO_NONE_USER = "NONE";

    /**
     * Sender name that doSendMessage puts on a group message when the first target returned for
     * the conversation is a server account.
     */
    public static final String ADMIN_USER = "admin";


    /**
     * 获取消息来源
     *
     * @param message
     * @return
     */
    public static String getMsgFrom(EMMessage message) {
        // doSendMessage always writes "selfFrom" with the logged-in user, because it may later
        // rewrite the from field to ADMIN_USER or to the conversation id. For a group message sent
        // from a server account, getFrom() gives "admin" while selfFrom gives the real user, and
        // the latter wins. getFrom() is the fallback only when the attribute is missing or empty.
        String userName = message.getStringAttribute("selfFrom", "");
        if (StringUtils.isEmpty(userName)) {
            userName = message.getFrom();
        }
        return userName;
    }

    /**
     * 获取消息用户名称
     *
     * @param message
     * @return
     */
    public static String getMsgUserName(EMMessage message) {
        // Delegates to the SDK message's own user name, with no fallback to the selfFrom attribute
        // that getMsgFrom uses.
        return message.getUserName();
    }

    /**
     * 发送其他事件
     *
     * @param toUser
     * @param action
     */
    public static void sendOtherMessage(EMMessage.ChatType chatType, String toUser, String action) {
        // The action string doubles as the content, so Gson turns it into a quoted JSON string:
        // action typing gives the body text "typing" with the quotes included.
        sendOtherMessage(chatType, toUser, action, action, null);
    }

    /**
     * 发送其他事件
     *
     * @param toUser
     * @param action
     */
    public static void sendOtherMessage(EMMessage.ChatType chatType, String toUser, String action, Object content) {
        // Same as the four-argument form with no extra attributes.
        sendOtherMessage(chatType, toUser, action, content, null);
    }

    /**
     * 发送其他事件
     *
     * @param toUser
     * @param action
     */
    public static void sendOtherMessage(EMMessage.ChatType chatType, String toUser, String action, Object content, Map<String, Object> attrMap) {
        // The payload travels as a plain text message; only the "action" attribute marks it as a
        // custom kind. Gson serializes any object, so a null content becomes the body text null.
        EMMessage message = EMMessage.createTxtSendMessage(new Gson().toJson(content), toUser);
        message.setChatType(chatType);
        message.setAttribute("action", action);
        // Caller attributes are applied after "action" has been set.
        EConfig.pullAttr(message, attrMap);
        doSendMessage(message);
    }

    /**
     * 发送行为消息
     *
     * @param action
     * @param toUser
     */
    public static void sendActionMessage(EMMessage.ChatType chatType, String action, String toUser) {
        sendActionMessage(chatType, action, toUser, null);
    }

    /**
     * 发送行为消息
     *
     * @param action
     * @param toUser
     */
    public static void sendActionMessage(EMMessage.ChatType chatType, String action, String toUser, Map<String, Object> attrMap) {
        // A CMD message shows no text. doSendMessage posts no conversation or chat refresh events
        // for this type.
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmdMsg.setChatType(chatType);
        EConfig.pullAttr(cmdMsg, attrMap);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
        cmdMsg.setTo(toUser);
        cmdMsg.addBody(cmdBody);
        doSendMessage(cmdMsg);
    }

    /**
     * 发送文本消息
     *
     * @param chatType
     * @param userId
     * @param text
     * @param attrMap
     */
    public static void sendTextMessage(EMMessage.ChatType chatType, String userId, String text, Map<String, Object> attrMap) {
        // The chat type is set after creation, so the same builder serves single and group chats
        // depending on the caller.
        EMMessage message = EMMessage.createTxtSendMessage(text, userId);
        message.setChatType(chatType);
        EConfig.pullAttr(message, attrMap);
        doSendMessage(message);
    }

    /**
     * Defaults to refreshing the open chat, so the sent message is appended to it at once.
     */
    public static void doSendMessage(EMMessage message) {
        doSendMessage(message, true);
    }

    public static void doSendMessage(final EMMessage message, final boolean isRefreshChat) {
        // Stamps the send time, so holder messages built earlier (for example by a forward
        // builder) carry the moment they were really sent.
        message.setMsgTime(System.currentTimeMillis());
        // Only a GroupChat conversation enables the admin sender rewrite and the server mirror on
        // success.
        EMConversation.EMConversationType conversationType = EMConversation.msgType2ConversationType(message.getMsgId(), message.getChatType());
        final boolean isChatGroup = conversationType == EMConversation.EMConversationType.GroupChat;
        // The conversation id is used both for the target lookup and for the server mirror after a
        // successful group send.
        final String conversationId = EConversationEntity.getConversionId(message);

        // The SDK send happens only inside this callback. If the lookup fails or returns no
        // targets, nothing reaches the SDK and listeners get onError with code -1 and the server's
        // hint.
        ERequestHelper.showTargets(EConfig.context, conversationId, new SimpleHttpCallBack<List<ETargetEntity>>() {
            // Whichever branch runs first sets this to false, so any later call of this callback
            // does nothing; without it a repeated callback would send the message a second time.
            private boolean flag = true;//防止回调两次

            @Override
            public void onCallBackEntity(boolean success, String hint, final List<ETargetEntity> entity) {
                super.onCallBackEntity(success, hint, entity);
                // An empty target list is treated the same as a failed request; below, only the
                // first entry of the list is consulted.
                if (flag && (!success || entity.size() == 0)) {
                    // No target to send as: the message fails, and the callers hear of it as of any failed send
                    flag = false;
                    // The SDK never sees this message, so no EMCallBack will fire; the listeners
                    // are therefore told directly.
                    message.setStatus(EMMessage.Status.FAIL);
                    for (BravivioMessageCallBack messageCallBack : EConfig.getMsgCallBacks()) {
                        messageCallBack.onError(message, -1, hint);
                    }
                } else if (flag) {
                    flag = false;
                    // Server status is read from the first target only.
                    final boolean isServer = entity.get(0).isServer();
                    // The rewrite needs both conditions: a server target in a single chat still
                    // sends as the current user.
                    if (isServer && isChatGroup) {
                        message.setFrom(ADMIN_USER);//如果是客服号，以admin身份发送
                    }
                    // Records the real sender before sending, so getMsgFrom can recover it after
                    // from becomes admin here or the conversation id after success.
                    message.setAttribute("selfFrom", EMClient.getInstance().getCurrentUser());
                    // The status callback is attached before sendMessage so that no progress or
                    // result event can be missed.
                    message.setMessageStatusCallback(new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            // Listeners hear of success before the local from/to rewrite below, so
                            // they see the message as it was sent.
                            for (BravivioMessageCallBack messageCallBack : EConfig.getMsgCallBacks()) {
                                messageCallBack.onSuccess(message);
                            }
                            // Only when the 群成员无上限 function is open and the chat is a group is a
                            // JSON copy posted to the server. The result of that post is not acted
                            // on.
                            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群成员无上限) && isChatGroup) {
                                EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
                                // The ext map is set explicitly on the entity, so attributes such
                                // as action and selfFrom travel with the mirrored copy.
                                messageEntity.setExt(message.ext());
                                ERequestHelper.sendServerMessage(conversationId, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
                                    @Override
                                    public void onCallBack(boolean success, String hint, Object object) {
                                        super.onCallBack(success, hint, object);
                                    }
                                });
                                // For a server account, the local copy is turned round to look
                                // incoming: from becomes the conversation id and to becomes the
                                // current user. updateMessage below stores this change.
                                if (isServer) {
                                    message.setFrom(conversationId);//如果是客服号，来源改为会话
                                    message.setTo(EMClient.getInstance().getCurrentUser());
                                }
                            }
                            if (message.getType() == EMMessage.Type.VOICE) {
                                EConfig.playVoiceSendSuccess();
                            }
                            // Both success and error clear "sending" and then call updateMessage,
                            // so the stored copy keeps the final attributes and any from/to
                            // rewrite.
                            message.setAttribute("sending", false);
                            EMClient.getInstance().chatManager().updateMessage(message);
                            // The optional global listener runs last, with the conversation id and
                            // the message in its final local form.
                            if (EConfig.getOnSendMessageListener() != null) {
                                EConfig.getOnSendMessageListener().onSendMessage(conversationId, message);
                            }
                            Log.d("STAG", "消息发送成功！");
                        }

                        @Override
                        public void onError(int code, String error) {
                            // The status is not changed here; listeners receive the SDK's own
                            // error code and text.
                            message.setAttribute("sending", false);
                            EMClient.getInstance().chatManager().updateMessage(message);
                            for (BravivioMessageCallBack messageCallBack : EConfig.getMsgCallBacks()) {
                                messageCallBack.onError(message, code, error);
                            }
                            Log.d("STAG", "消息发送失败：" + error);
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            // Progress is passed through unchanged to every registered listener.
                            for (BravivioMessageCallBack messageCallBack : EConfig.getMsgCallBacks()) {
                                messageCallBack.onProgress(message, progress, status);
                            }
                        }
                    });
                    // sendMessage returns before delivery completes; the outcome arrives only
                    // through the status callback attached above.
                    EMClient.getInstance().chatManager().sendMessage(message);
                    // UI events are posted only for visible message types; CMD sends leave the
                    // conversation list and chat untouched.
                    if (message.getType() != EMMessage.Type.CMD) {
                        // The conversation list refresh is posted for every visible send, whether
                        // or not isRefreshChat is set.
                        EventBus.getDefault().post("action_refresh_conversation");
                        if (isRefreshChat) {
                            // An Intent serves only as the EventBus payload: it carries the action
                            // name and the message as a Parcelable extra. It is posted while the
                            // message is still sending.
                            Intent intent = new Intent();
                            intent.putExtra("EXTRA_DO_ACTION", "ACTION_APPEND_MESSAGE");
                            intent.putExtra("ACTION_APPEND_MESSAGE", message);
                            EventBus.getDefault().post(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * ---------------------------------------------------------------------------------------------
     * 以下为消息类型消息
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * 转发文本消息
     */
    public static void forwardTextMessage(String text) {
        // Builds a locally saved text message and hands it to the forward screen; nothing is sent
        // here.
        EMMessage message = getTextMessage(text);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
        AIntent.startForward(EConfig.context, bundle);
    }

    /**
     * 添加文本消息到收藏
     *
     * @param collectionType
     * @param text
     */
    public static void addTextCollection(String collectionType, final String text) {
        // The holder message is converted to an EMessageEntity and uploaded as JSON under the
        // given collection type.
        EMMessage message = getTextMessage(text);
        EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        messageEntity.setExt(message.ext());
        ERequestHelper.addCollection(collectionType, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String hint, Object object) {
                super.onCallBack(success, hint, object);
                // The server's hint is shown as a toast for both success and failure.
                Toasty.normal(EConfig.context, hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * @param text
     */
    private static EMMessage getTextMessage(String text) {
        // Builds an unsent TXT message with action "text", addressed to TO_NONE_USER and saved
        // locally.
        EMTextMessageBody body = new EMTextMessageBody(text);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setAttribute("action", "text");
        message.addBody(body);
        // The id is the current time in milliseconds written as a decimal string.
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        message.setTo(TO_NONE_USER);
        // Saves the message to the SDK's local store before returning it, without sending it.
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    /**
     * 转发图片消息
     */
    public static void forwardImageMessage(String imagePath) {
        // A successful build opens the forward screen with the message; a failure shows an alert
        // that includes the builder's reason.
        buildImageMessage(imagePath, new OnBuildMessageListener() {
            @Override
            public void onBuildSuccess(EMMessage message) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
                AIntent.startForward(EConfig.context, bundle);
            }

            @Override
            public void onBuildFail(String message) {
                AIntent.doAlert("转发失败：" + message);
            }
        });
    }

    /**
     * A null listener throws at once. A path without an http(s) prefix is treated as a local file:
     * if the file is missing the build fails, otherwise it succeeds synchronously. A remote URL is
     * first downloaded by Glide and the message is built from the cached file. Exactly one
     * listener method is called on each path.
     */
    public static void buildImageMessage(final String imagePath, final OnBuildMessageListener onBuildMessageListener) {
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        if (!imagePath.startsWith("http://") && !imagePath.startsWith("https://")) {
            if (!new File(imagePath).exists()) {
                onBuildMessageListener.onBuildFail("图片已被删除或已经失效！");
                return;
            }
            onBuildMessageListener.onBuildSuccess(getImageMessage(imagePath));
            return;
        }
        // The progress dialog is shown only for the download, and both Glide callbacks hide it
        // again.
        AIntent.doShowProgress("请稍后……");
        // Loading uses the application context, so the request is not tied to an activity's
        // lifecycle. submit() fetches the file without a view target, and returning false in both
        // callbacks leaves Glide's own handling in place.
        Glide.with(EConfig.context.getApplicationContext()).asFile().load(imagePath).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                AIntent.doHideProgress();
                onBuildMessageListener.onBuildFail("图片已被删除或已经失效！");
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                AIntent.doHideProgress();
                // The image body points at the downloaded cache file rather than the remote URL.
                EMMessage message = getImageMessage(resource.getAbsolutePath());
                onBuildMessageListener.onBuildSuccess(message);
                return false;
            }
        }).submit();
    }


    /**
     * 添加图片消息到收藏
     *
     * @param collectionType
     * @param imagePath
     */
    public static void addImageCollection(String collectionType, final String imagePath) {
        // No existence check is made here; the path goes straight into the image body.
        EMMessage message = getImageMessage(imagePath);
        EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        messageEntity.setExt(message.ext());
        ERequestHelper.addCollection(collectionType, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String hint, Object object) {
                super.onCallBack(success, hint, object);
                Toasty.normal(EConfig.context, hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The one path serves as local path, thumbnail URL and remote URL. File name and thumbnail
     * secret are both the MD5 of that path, so the same path always yields the same values.
     */
    private static EMMessage getImageMessage(String imagePath) {
        EMAImageMessageBody aBody = new EMAImageMessageBody(imagePath, imagePath);
        EMImageMessageBody body = new EMImageMessageBody(aBody);
        body.setThumbnailUrl(imagePath);//设置缩略图
        body.setFileName(MD5Encrypt.MD5(imagePath));//设置文件名
        body.setRemoteUrl(imagePath);//设置消息的链接
        body.setThumbnailSecret(MD5Encrypt.MD5(imagePath));//图片使用证书
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        message.setAttribute("action", "image");
        message.addBody(body);
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        message.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }


    /**
     * 转发语音消息
     *
     * @param voiceUrl 语音文件路径
     * @param duration 语音时长
     */
    public static void forwardVoiceMessage(final String voiceUrl, final int duration) {
        // The builder's failure reason is not shown; the alert text is fixed.
        buildVoiceMessage(voiceUrl, duration, new OnBuildMessageListener() {
            @Override
            public void onBuildSuccess(EMMessage message) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
                AIntent.startForward(EConfig.context, bundle);
            }

            @Override
            public void onBuildFail(String message) {
                AIntent.doAlert("语音不存在，转发失败！");
            }
        });
    }

    /**
     * The local/remote split matches buildImageMessage, but a remote voice file is not downloaded.
     * Its existence is checked with an OKHttpUtils ping on a new thread. On success the listener
     * gets a TXT message with action "voice" whose body is the JSON of a voice message, not a
     * VOICE message.
     */
    public static void buildVoiceMessage(final String voiceUrl, final int duration, final OnBuildMessageListener onBuildMessageListener) {
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        if (!voiceUrl.startsWith("http://") && !voiceUrl.startsWith("https://")) {
            if (!new File(voiceUrl).exists()) {
                onBuildMessageListener.onBuildFail("语音已被删除或已失效！");
                return;
            }
            onBuildMessageListener.onBuildSuccess(getVoiceMessage(voiceUrl, duration));
            return;
        }
        AIntent.doShowProgress("请稍后……");
        // In the remote case both listener methods are called on this worker thread, not on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AIntent.doHideProgress();
                boolean exist = OKHttpUtils.getInstance().ping(voiceUrl);
                if (!exist) {
                    onBuildMessageListener.onBuildFail("语音已被删除或已失效！");
                    return;
                }
                // The voice message is built and saved locally, then serialized with fastjson into
                // the text body of a second saved holder message.
                EMMessage message = getOtherJsonDataMessage("voice", JSON.toJSONString(getVoiceMessage(voiceUrl, duration)), null);
                onBuildMessageListener.onBuildSuccess(message);
            }
        }).start();
    }


    /**
     * Receives the result of buildImageMessage, buildVoiceMessage, buildVideoMessage or
     * doBuildMessage: exactly one method per build, with onBuildFail carrying a readable reason.
     */
    public interface OnBuildMessageListener {
        void onBuildSuccess(EMMessage message);

        void onBuildFail(String message);
    }

    /**
     * 添加语音消息到收藏
     *
     * @param collectionType
     * @param voiceUrl
     */
    public static void addVoiceCollection(String collectionType, final String voiceUrl, final int duration) {
        // Builds the voice message directly, without the file or URL check that buildVoiceMessage
        // makes.
        EMMessage message = getVoiceMessage(voiceUrl, duration);
        EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        messageEntity.setExt(message.ext());
        ERequestHelper.addCollection(collectionType, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String hint, Object object) {
                super.onCallBack(success, hint, object);
                Toasty.normal(EConfig.context, hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * @param voiceUrl
     * @param duration
     * @return
     */
    private static EMMessage getVoiceMessage(String voiceUrl, int duration) {
        // The one path serves as both the remote and the local URL, and the duration goes into the
        // SDK body, which doBuildMessage reads back with getLength(). File name and secret are
        // both the MD5 of the path.
        EMAVoiceMessageBody aBody = new EMAVoiceMessageBody(voiceUrl, duration);
        EMVoiceMessageBody body = new EMVoiceMessageBody(aBody);
        body.setRemoteUrl(voiceUrl);//设置文件远程地址
        body.setFileName(MD5Encrypt.MD5(voiceUrl));//设置文件名称
        body.setLocalUrl(voiceUrl);//设置文件本地地址
        body.setSecret(MD5Encrypt.MD5(voiceUrl));
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
        message.setAttribute("action", "voice");
        message.addBody(body);
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        message.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }


    /**
     * 转发视频消息
     *
     * @param videoUrl 视频路径
     * @param thumbUrl 视频缩略图路径
     */
    public static void forwardVideoMessage(final String videoUrl, final String thumbUrl) {
        // On failure the alert appends the builder's reason to a fixed prefix.
        buildVideoMessage(videoUrl, thumbUrl, new OnBuildMessageListener() {
            @Override
            public void onBuildSuccess(EMMessage message) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
                AIntent.startForward(EConfig.context, bundle);
            }

            @Override
            public void onBuildFail(String message) {
                AIntent.doAlert("转发失败！" + message);
            }
        });
    }

    /**
     * Only videoUrl decides the branch and is checked for existence; thumbUrl is passed through as
     * given. In the remote case, as with voice, the listener runs on a worker thread and receives
     * a TXT holder message with action "video".
     */
    public static void buildVideoMessage(final String videoUrl, final String thumbUrl, final OnBuildMessageListener onBuildMessageListener) {
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        if (!videoUrl.startsWith("http://") && !videoUrl.startsWith("https://")) {
            if (!new File(videoUrl).exists()) {
                onBuildMessageListener.onBuildFail("视频已被删除或已失效！");
                return;
            }
            onBuildMessageListener.onBuildSuccess(getVideoMessage(videoUrl, thumbUrl));
            return;
        }
        AIntent.doShowProgress("请稍后……");
        new Thread(new Runnable() {
            @Override
            public void run() {
                AIntent.doHideProgress();
                boolean exist = OKHttpUtils.getInstance().ping(videoUrl);
                if (!exist) {
                    onBuildMessageListener.onBuildFail("视频已被删除或已失效！");
                    return;
                }
                // The video message is serialized with fastjson into a "video" holder message, so
                // the body text is that JSON, not a video body.
                EMMessage message = getOtherJsonDataMessage("video", JSON.toJSONString(getVideoMessage(videoUrl, thumbUrl)), null);
                onBuildMessageListener.onBuildSuccess(message);
            }
        }).start();
    }

    /**
     * 添加视频消息到收藏
     *
     * @param collectionType
     * @param videoUrl
     * @param thumbUrl
     */
    public static void addVideoCollection(String collectionType, final String videoUrl, final String thumbUrl) {
        // Builds the video message directly, with no check of either path.
        EMMessage message = getVideoMessage(videoUrl, thumbUrl);
        EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        messageEntity.setExt(message.ext());
        ERequestHelper.addCollection(collectionType, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String hint, Object object) {
                super.onCallBack(success, hint, object);
                Toasty.normal(EConfig.context, hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * @param videoUrl
     * @param thumbUrl
     * @return
     */
    private static EMMessage getVideoMessage(String videoUrl, String thumbUrl) {
        // The video path is set as both local and remote URL, and the thumbnail path as both local
        // thumb and thumbnail URL. Each secret is the MD5 of its own path.
        EMAVideoMessageBody aBody = new EMAVideoMessageBody(videoUrl, thumbUrl);
        EMVideoMessageBody body = new EMVideoMessageBody(aBody);
        body.setLocalUrl(videoUrl);//设置视频本地路径
        body.setSecret(MD5Encrypt.MD5(videoUrl));//视频使用证书
        body.setFileName(MD5Encrypt.MD5(videoUrl));
        body.setRemoteUrl(videoUrl);
        body.setLocalThumb(thumbUrl);//本地缩略图地址
        body.setThumbnailSecret(MD5Encrypt.MD5(thumbUrl));
        body.setThumbnailUrl(thumbUrl);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
        message.setAttribute("action", "video");
        message.addBody(body);
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        message.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    /**
     * 转发其他类型消息
     *
     * @param action  消息类型
     * @param content json格式数据
     */
    public static void forwardOtherMessage(String action, Object content) {
        // Forwards without extra attributes.
        forwardOtherMessage(action, content, null);
    }

    /**
     * 转发其他类型消息
     *
     * @param action  消息类型
     * @param content json格式数据
     */
    public static void forwardOtherMessage(String action, Object content, Map<String, Object> attrMap) {
        // Builds and saves the holder message, then opens the forward screen with it.
        EMMessage message = getOtherMessage(action, content, attrMap);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
        AIntent.startForward(EConfig.context, bundle);
    }

    /**
     * 获取行为消息（不发送）
     *
     * @param action  消息类型
     * @param content 多媒体资源文件或json格式数据
     */
    public static EMMessage getOtherMessage(String action, Object content, Map<String, Object> attrMap) {
        // Content passes through Gson: a map with key id and value 5 gives the body {"id":5},
        // while the string abc gives "abc" with quotes. Pass a ready JSON string to
        // getOtherJsonDataMessage instead to avoid that quoting.
        EMMessage message = EMMessage.createTxtSendMessage(new Gson().toJson(content), TO_NONE_USER);
        message.setTo(TO_NONE_USER);
        message.setAttribute("action", action);
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        // Caller attributes are applied after "action" and the id have been set.
        EConfig.pullAttr(message, attrMap);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    /**
     * 获取行为消息（不发送）
     *
     * @param action   消息类型
     * @param jsonData 多媒体资源文件或json格式数据
     */
    public static EMMessage getOtherJsonDataMessage(String action, String jsonData, Map<String, Object> attrMap) {
        // jsonData becomes the body text verbatim. buildVoiceMessage and buildVideoMessage rely on
        // this when they pass fastjson output here.
        EMMessage message = EMMessage.createTxtSendMessage(jsonData, TO_NONE_USER);
        message.setTo(TO_NONE_USER);
        message.setAttribute("action", action);
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        EConfig.pullAttr(message, attrMap);
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    /**
     * 添加其他类型消息到收藏
     *
     * @param collectionType
     * @param action
     * @param content        多媒体资源文件或json格式数据
     */
    public static void addCollection(String collectionType, String action, Object content) {
        // The content goes through Gson via getOtherMessage, then the result is uploaded as a JSON
        // EMessageEntity.
        EMMessage message = getOtherMessage(action, content, null);
        EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        messageEntity.setExt(message.ext());
        ERequestHelper.addCollection(collectionType, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String hint, Object object) {
                super.onCallBack(success, hint, object);
                Toasty.normal(EConfig.context, hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 转发地址消息
     */
    public static void forwardLocationMessage(String address, double latitude, double longitude, String mapUrl) {
        // A mapUrl without an http(s) prefix is treated as a local file and uploaded first, and
        // the forward screen opens only from the upload callback. If the upload fails, the screen
        // still opens, but with no "mapUrl" attribute.
        final EMMessage message = getLocationMessage(address, latitude, longitude);
        if (!mapUrl.startsWith("http://") && !mapUrl.startsWith("https://")) {
            ERequestHelper.uploadFile(mapUrl, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String hint, Object object) {
                    super.onCallBack(success, hint, object);
                    if (success) {
                        // The response is parsed as an EFileEntity. The attribute is
                        // ERequestHelper.mainUrl joined directly to the returned file path, with
                        // no separator added between them.
                        EFileEntity fileEntity = JSON.parseObject(object.toString(), EFileEntity.class);
                        message.setAttribute("mapUrl", ERequestHelper.mainUrl + fileEntity.getFilePath());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
                    AIntent.startForward(EConfig.context, bundle);
                }
            });
        } else {
            message.setAttribute("mapUrl", mapUrl);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), message);
            AIntent.startForward(EConfig.context, bundle);
        }
    }

    /**
     * 添加地址消息到收藏
     *
     * @param collectionType
     * @param address
     * @param latitude
     * @param longitude
     * @param mapUrl
     */
    public static void addLocationCollection(String collectionType, String address, double latitude, double longitude, String mapUrl) {
        // Builds the location holder and uploads it as a collection; the server hint is toasted
        // whatever the outcome.
        final EMMessage message = getLocationMessage(address, latitude, longitude);
        EMessageEntity messageEntity = EMessageEntity.objectFromData(JSON.toJSONString(message));
        messageEntity.setExt(message.ext());
        ERequestHelper.addCollection(collectionType, JSON.toJSONString(messageEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String hint, Object object) {
                super.onCallBack(success, hint, object);
                Toasty.normal(EConfig.context, hint, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static EMMessage getLocationMessage(String address, double latitude, double longitude) {
        // Builds a location message saved locally with action "location" and addressed to
        // TO_NONE_USER.
        EMMessage message = EMMessage.createLocationSendMessage(latitude, longitude, address, TO_NONE_USER);//latitude为纬度，longitude为经度，address为具体位置内容
        message.setTo(TO_NONE_USER);
        message.setAttribute("action", "location");
        message.setMsgId(String.valueOf(System.currentTimeMillis()));
        EMClient.getInstance().chatManager().saveMessage(message);
        return message;
    }

    /**
     * 构建消息内容
     *
     * @param emMessage               消息实体
     * @param onBuildMessageListener
     */
    public static void doBuildMessage(EMMessage emMessage, final OnBuildMessageListener onBuildMessageListener) {
        // Image, voice and video messages are rebuilt through their build methods, using the URL
        // chosen by the matching EM*Entity check helper, so they follow the same file and remote
        // checks and may complete asynchronously. Any other type is returned unchanged and
        // synchronously.
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        if (emMessage.getType() == EMMessage.Type.IMAGE) {//如果是图片消息（本地文件丢失）
            EMImageMessageBody body = (EMImageMessageBody) emMessage.getBody();
            EMessage.buildImageMessage(EMImageEntity.checkImageUrl(body), onBuildMessageListener);
        } else if (emMessage.getType() == EMMessage.Type.VOICE) {//如果是语音消息（本地文件丢失）
            EMVoiceMessageBody body = (EMVoiceMessageBody) emMessage.getBody();
            // The stored body length is reused as the duration of the rebuilt voice message.
            EMessage.buildVoiceMessage(EMVoiceEntity.checkVoiceUrl(body), body.getLength(), onBuildMessageListener);
        } else if (emMessage.getType() == EMMessage.Type.VIDEO) {//如果是视频消息（本地文件丢失）
            EMVideoMessageBody body = (EMVideoMessageBody) emMessage.getBody();
            EMessage.buildVideoMessage(EMVideoEntity.checkVideoUrl(body), EMVideoEntity.checkVideoThumbUrl(body), onBuildMessageListener);
        } else {//其他
            // Text, location, command and any other types need no rebuilding and succeed at once.
            onBuildMessageListener.onBuildSuccess(emMessage);
        }
    }


    /**
     * 发起语音通话
     */
    public static void startCallVoice(final Context context, final String userCode) {
        // The call screen opens only after the user's info arrives, showing their nickname and
        // head image. On failure the server hint is shown instead, and the progress dialog is
        // hidden in both cases.
        AIntent.doShowProgress("请稍后……");
        ERequestHelper.showUserInfo(userCode, false, new SimpleHttpCallBack<EUserEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String hint, final EUserEntity entity) {
                super.onCallBackEntity(success, hint, entity);
                AIntent.doHideProgress();
                if (success) {
                    AIntent.startCallVoice(context, userCode, entity.getUserNickName(), entity.getUserHeadImgUrl());
                } else {
                    AIntent.doAlert(hint);
                }
            }
        });
    }

    /**
     * 发起视频通话
     */
    public static void startCallVideo(final Context context, final String userCode) {
        // Same flow as startCallVoice, but it opens the video call screen.
        AIntent.doShowProgress("请稍后……");
        ERequestHelper.showUserInfo(userCode, false, new SimpleHttpCallBack<EUserEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String hint, final EUserEntity entity) {
                super.onCallBackEntity(success, hint, entity);
                AIntent.doHideProgress();
                if (success) {
                    AIntent.startCallVideo(context, userCode, entity.getUserNickName(), entity.getUserHeadImgUrl());
                } else {
                    AIntent.doAlert(hint);
                }
            }
        });
    }
}
