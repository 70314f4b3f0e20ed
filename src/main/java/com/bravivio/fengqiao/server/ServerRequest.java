/*
 * Holds the server base address and the local page root, and builds two kinds of request from
 * them. The first kind is URL strings for HTML pages bundled in the app's assets, most of which
 * carry the logged-in user's code or id as query parameters. The second kind is POST calls that
 * put their arguments into a map and hand it, with a callback, to the shared OKHttpUtils instance.
 * User values are read from FQApplication.getLoginUser() on every call, so they follow whoever is
 * logged in at that moment. POST results reach the caller only through the given
 * SimpleHttpCallBack, and nothing here returns or stores them.
 */
package com.bravivio.fengqiao.server;

import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.entity.UserEntity;
import com.bravivio.fengqiao.entity.WorkEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求服务器
 */
public class ServerRequest {

    /**
     * Base address for every server call and both payment URLs; the JVM system property
     * fengqiao.mainUrl replaces the built-in default when it is set. It is a mutable public static
     * that each method reads at call time, so assigning it redirects all later requests.
     */
    public static String mainUrl = System.getProperty("fengqiao.mainUrl", "http://203.0.113.10/bravivio_fengqiao/");

    public static String htmlRoot = "file:///android_asset/pages/";

    /**
     * Built on each call from mainUrl, so it reflects any change made to mainUrl after startup.
     */
    public static String aliPayUrl() {
        return mainUrl + "pay/ali/app";
    }

    public static String wxPayUrl() {
        return mainUrl + "pay/wx/app";
    }

    /**
     * Returns -1 when nobody is logged in, and showUser then sends that -1 as the userId field
     * unchanged.
     */
    public static int getUserId() {
        if (FQApplication.getLoginUser() != null) {
            return FQApplication.getLoginUser().getUserId();
        }
        return -1;
    }

    /**
     * The null result for a logged-out state is passed straight to web pages by
     * WebJavaScript.getUserCode.
     */
    public static String getUserCode() {
        if (FQApplication.getLoginUser() != null) {
            return FQApplication.getLoginUser().getUserCode();
        }
        return null;
    }

    /**
     * 联系人Url
     */
    public static String contactUrl() {
        // Unlike getUserCode, this and the other page builders that read the login user
        // dereference getLoginUser() without a null check, so a user must be logged in before they
        // are called.
        return htmlRoot + "linkMan.html?userCode=" + FQApplication.getLoginUser().getUserCode();
    }

    /**
     * 消息Url
     */
    public static String messageUrl() {
        return htmlRoot + "message.html";
    }

    /**
     * 个人Url
     */
    public static String selfUrl() {
        return htmlRoot + "personal.html?userCode=" + FQApplication.getLoginUser().getUserCode();
    }

    /**
     * 重置密码Url
     */
    public static String resetUrl() {
        return htmlRoot + "loginPwd.html";
    }

    /**
     * 群组聊天创建Url
     */
    public static String groupChatUrl() {
        return htmlRoot + "groupCreate.html?userCode=" + FQApplication.getLoginUser().getUserCode();
    }

    public static String aboutUrl() {
        return htmlRoot + "aboutUs.html";
    }

    public static String groupUrl() {
        return htmlRoot + "group.html?userCode=" + FQApplication.getLoginUser().getUserCode();
    }

    public static String groupDetailsUrl(String groupCode) {
        return htmlRoot + "groupInfo.html?userCode=" + FQApplication.getLoginUser().getUserCode() + "&chatGroupCode=" + groupCode;
    }

    public static String searchUrl() {
        return htmlRoot + "search.html?userCode=" + FQApplication.getLoginUser().getUserCode();
    }

    /**
     * 发红包
     *
     * @param type 类型
     * @param code 专盘编号
     */
    public static String sendRedUrl(String code, int type) {
        // Identifies the sender by numeric userId rather than userCode; e.g. userId 7, type 1 and
        // code "B01" give packetSend.html?userId=7&type=1&code=B01.
        return htmlRoot + "packetSend.html?userId=" + FQApplication.getLoginUser().getUserId() + "&type=" + type + "&code=" + code;
    }

    /**
     * 发事件
     *
     * @param code 专盘编号
     */
    public static String sendEventUrl(String code) {
        return htmlRoot + "personalSendEvent.html?benchCode=" + code;
    }

    /**
     * 单聊Url
     *
     * @param userCode 单聊聊天人用户编号
     */
    public static String chatSingleUrl(String userCode) {
        // userCode is the chat partner and fromUserCode is the logged-in user, so swapping the two
        // values swaps who is who on the page.
        return htmlRoot + "chatMessage.html?userCode=" + userCode + "&fromUserCode=" + FQApplication.getLoginUser().getUserCode();
    }

    /**
     * 个人信息Url
     *
     * @param userCode 查看用户编号
     */
    public static String userUrl(String userCode) {
        return htmlRoot + "personInfo.html?userCode=" + FQApplication.getLoginUser().getUserCode() + "&targetUserCode=" + userCode;
    }

    /**
     * 专盘群组聊天用户查看
     *
     * @param code 专盘编号
     */
    public static String selectGroupUser(String code) {
        return htmlRoot + "selectGroupMan.html?benchCode=" + code + "&type=selectGroupMan";
    }

    /**
     * 群聊已读未读页面
     *
     * @param benchCode  专盘编号
     * @param readInfoId 聊天信息编号
     */
    public static String chatReadList(String benchCode, String readInfoId) {
        // The chat message id is sent under the parameter name readUser, not readInfoId.
        return htmlRoot + "chatReadList.html?benchCode=" + benchCode + "&readUser=" + readInfoId;
    }

    public static String registerUrl() {
        return htmlRoot + "register.html";
    }

    /**
     * 接收的红包
     *
     * @param code  专盘编号
     * @param redId 红包编号
     */
    public static String takeRedUrl(String code, int redId) {
        // Sends both the userCode and the userId of the logged-in user, plus fullscreen=true,
        // ahead of the packet id and the bench code.
        return htmlRoot + "packetDetail.html?fullscreen=true&userCode=" + FQApplication.getLoginUser().getUserCode() + "&userId=" + FQApplication.getLoginUser().getUserId() + "&redId=" + redId + "&code=" + code;
    }

    public static String bindPhoneUrl(int userId) {
        return htmlRoot + "bindPhone.html?userId=" + userId;
    }

    /**
     * 发布动态
     */
    public static String addWorkUrl() {
        return htmlRoot + "dynamicIssue.html";
    }

    /**
     * 事件详情
     */
    public static String eventUrl(int eventId) {
        return htmlRoot + "eventDetail.html?eventId=" + eventId;
    }

    /**
     * 完善个人信息页面
     */
    public static String editInfoUrl() {
        return htmlRoot + "editInfo.html";
    }

    /**
     * 登录
     *
     * @param username 用户名
     * @param pwd      密码
     */
    public static void login(String username, String pwd, SimpleHttpCallBack<UserEntity> callBack) {
        // The password is hashed with MD5Encrypt.MD5 before it is put in the map, so the request
        // body always carries the hash and never the plain text passed in.
        Map<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", MD5Encrypt.MD5(pwd));
        OKHttpUtils.getInstance().post(mainUrl + "user/login", map, callBack);
    }

    /**
     * 展示用户
     */
    public static void showUser(SimpleHttpCallBack<UserEntity> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("userId", getUserId());
        OKHttpUtils.getInstance().post(mainUrl + "user/info", map, callBack);
    }

    /**
     * 展示作业列表
     */
    public static void works(SimpleHttpCallBack<List<WorkEntity>> httpCallBack) {
        // Posts an empty map, so the list request carries no user id or filter fields in its body.
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "work/list", map, httpCallBack);
    }

    /**
     * 关注事件
     */
    public static void care(int eventId, SimpleHttpCallBack httpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("eventId", eventId);
        OKHttpUtils.getInstance().post(mainUrl + "work/careEvent", map, httpCallBack);
    }

    /**
     * A static method named wait; its (int, SimpleHttpCallBack) signature differs from every
     * Object.wait signature, so it neither hides nor overrides them.
     */
    public static void wait(int eventId, SimpleHttpCallBack httpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("eventId", eventId);
        OKHttpUtils.getInstance().post(mainUrl + "work/toWait", map, httpCallBack);
    }

    /**
     * 未读消息
     */
    public static void unread(SimpleHttpCallBack<List<Map<String, Object>>> httpCallBack) {
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "notice/unread", map, httpCallBack);
    }

    /**
     * 添加文件
     *
     * @param benchCode 专盘编号
     * @param fileName  文件名
     * @param fileUrl   文件地址
     */
    public static void addFile(String benchCode, String fileName, String fileUrl, SimpleHttpCallBack<UserEntity> httpCallBack) {
        // The three arguments are sent as body fields under their own names; HashMap accepts
        // nulls, so a null argument is put in unchanged.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("benchCode", benchCode);
        map.put("fileName", fileName);
        map.put("fileUrl", fileUrl);
        OKHttpUtils.getInstance().post(mainUrl + "work/addFile", map, httpCallBack);
    }

    /**
     * 添加消息
     *
     * @param benchCode      专盘编号
     * @param messageContent 内容
     */
    public static void addMessage(String benchCode, String messageContent, SimpleHttpCallBack<UserEntity> httpCallBack) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("benchCode", benchCode);
        map.put("messageContent", messageContent);
        OKHttpUtils.getInstance().post(mainUrl + "work/addMessage", map, httpCallBack);
    }

}
