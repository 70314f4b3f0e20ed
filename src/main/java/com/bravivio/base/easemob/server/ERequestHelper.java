/*
 * Wraps each chat-related server endpoint (contacts, groups, members, mutes, favorites, blacklist,
 * messages, red-packet and forward state, unread count) in one static method that packs its
 * arguments into a form map and posts it through the OKHttpUtils singleton. Addresses come from
 * two shared static strings: some endpoints are joined into static URL fields once when the class
 * loads, while the rest are joined inside each method at call time. Cached read endpoints pair
 * with clear methods that call deleteCache on the same URL, sometimes with the same parameters, so
 * a write followed by a clear makes the next read go back to the server. Array arguments are sent
 * as indexed keys such as name[0], name[1], with one exception that sends a JSON string. No method
 * returns a value; every result reaches the caller through the callback passed in.
 */
package com.bravivio.base.easemob.server;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.BaseLocationEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.entity.EBlackEntity;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.entity.ECollectionEntity;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.hyphenate.chat.EMClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Static request helper; it holds no per-call state, and the only shared state is the public
 * static URL strings below.
 */
public class ERequestHelper {
    /**
     * Base address prefixed to every endpoint path. The derived URL fields below are built once at
     * class initialization from the value it has then, so assigning a new value later changes only
     * the paths joined inside methods, not those fields.
     */
    public static String mainUrl = "";
    /**
     * Common path segment for the chat endpoints. It ends with a slash, so each path appended to
     * it should start without one.
     */
    public static String subMainUrl = "mobile/easemob/";
    public static String complainUrl = "";
    /**
     * Computed once when the class loads; the query overloads and clearTargetsCache must use this
     * same string so the cache entry they write and delete has the same key.
     */
    public static String showTargetsUrl = mainUrl + subMainUrl + "/user/showTargets";
    public static String checkMuteUrl = mainUrl + subMainUrl + "chat/group/checkMute";
    /**
     * Lives outside subMainUrl, so only mainUrl is prefixed.
     */
    public static String checkRedStateUrl = mainUrl + "mobile/bravivio/red/checkRedState";
    public static String countUnreadUrl = mainUrl + subMainUrl + "contact/countUnread";
    public static String checkTargetUrl = mainUrl + subMainUrl + "/user/checkTarget";
    /**
     * Checked for emptiness in showPushTags, so setting it to null or an empty string turns that
     * request off.
     */
    public static String showPushTagsUrl = mainUrl + subMainUrl + "message/showPushTags";
    public static String collectionUrl = mainUrl + subMainUrl + "collection/showCollection";
    public static String deleteCollectionUrl = mainUrl + subMainUrl + "collection/deleteCollection";
    public static String addCollectionUrl = mainUrl + subMainUrl + "collection/addCollection";


    /**
     * 根据编号查询用户
     *
     * @param codes
     */
    public static void showTargets(Context context, List<String> codes, OKHttpUtils.HttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < codes.size(); i++) {
            map.put("code[" + i + "]", codes.get(i));
        }
        OKHttpUtils.getInstance(context).post(showTargetsUrl, map, back, true, false);
    }

    /**
     * 根据编号查询用户（可缓存）
     *
     * @param code
     */
    public static void showTargets(Context context, String conversationId, String code, boolean useCache, OKHttpUtils.HttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("conversationId", conversationId);
        map.put("code[0]", code);
        OKHttpUtils.getInstance(context).post(showTargetsUrl, map, back, true, useCache);
    }

    /**
     * 根据编号查询用户（不使用缓存）
     *
     * @param code
     */
    public static void showTargets(Context context, String code, OKHttpUtils.HttpCallBack back) {
        // Delegates with a null conversation id and caching turned off.
        showTargets(context, null, code, false, back);
    }

    /**
     * 根据编号查询用户（可缓存）
     *
     * @param code
     */
    public static void showTargets(Context context, String code, boolean useCache, OKHttpUtils.HttpCallBack back) {
        // Delegates with a null conversation id and the caller's cache choice.
        showTargets(context, null, code, useCache, back);
    }


    /**
     * Drops the cached showTargets responses by URL alone, with no parameter map, using the global
     * EConfig.context.
     */
    public static void clearTargetsCache() {
        OKHttpUtils.getInstance(EConfig.context).deleteCache(showTargetsUrl);
    }

    /**
     * 文件上传
     *
     * @param filePath
     * @param back
     */
    public static void uploadFile(String filePath, OKHttpUtils.HttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("file", new File(filePath));
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "file/uploadFile", map, back);
    }

    /**
     * 获取联系人/群组列表
     *
     * @param page
     * @param groupCode
     * @param searchKey
     * @param back
     */
    public static void showContacts(Context context, int page, String groupCode, String searchKey, SimpleHttpCallBack<List<EContactEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", groupCode);
        map.put("page", page);
        map.put("searchKey", searchKey);
        map.put("justContact", EConfig.isOpenFunction(EConstant.ChatFunctionEnum.同步加好友));
        OKHttpUtils.getInstance(context).post(mainUrl + subMainUrl + "contact/showContact", map, back, true, true);
    }

    /**
     * 清除联系人/群组列表缓存
     */
    public static void clearContactCache() {
        OKHttpUtils.getInstance(EConfig.context).deleteCache(mainUrl + subMainUrl + "contact/showContact");
    }


    /**
     * 查询是否有新的联系人请求
     *
     * @param back
     */
    public static void showNewContacts(SimpleHttpCallBack<List<EContactEntity>> back) {
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/checkContact", map, back);
    }

    /**
     * 同意好友请求
     *
     * @param contactId
     * @param markName
     * @param back
     */
    public static void agreeContact(int contactId, String markName, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("contactId", contactId);
        map.put("markName", markName);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/agreeContact", map, back);
    }

    /**
     * 忽略好友请求
     *
     * @param contactId
     * @param back
     */
    public static void missContact(int contactId, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("contactId", contactId);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/missContact", map, back);
    }

    /**
     * 设置联系人信息
     *
     * @param contactId
     * @param contactState
     * @param targerMarkName
     * @param targetUserCode
     * @param back
     */
    public static void setContactState(int contactId, int contactState, String targerMarkName, String targetUserCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("contactId", contactId);
        if (contactState != -1) {
            map.put("contactState", contactState);
        }
        map.put("targetUserCode", targetUserCode);
        map.put("markName", targerMarkName);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/setContactState", map, back);
    }

    /**
     * 申请群组
     *
     * @param imageFile
     * @param groupName
     * @param groupDetails
     * @param users
     * @param groupTag
     */
    public static void createChatGroup(final File imageFile, final String groupName, final String groupDetails, final String[] users, String groupTag, final SimpleHttpCallBack callBack) {
        final Map<String, Object> params = new HashMap<>();
        params.put("cgroupName", groupName);
        params.put("cgroupDetails", groupDetails);
        params.put("cgroupTag", groupTag);
        // Members become cgroupMembers[0], cgroupMembers[1], and so on; any existing members of a
        // group are not involved here.
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                params.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        params.put("cgroupImage", imageFile);
        // When a location listener is registered, the request is sent only inside onLocation. If
        // that callback never fires, the group is never created and the caller's callback is never
        // invoked.
        if (AConfig.getOnLocationListener() != null) {
            AConfig.getOnLocationListener().startLocation(new AConfig.OnLocationCallBack() {
                @Override
                public void onLocation(BaseLocationEntity baseLocationEntity) {
                    // Coordinates and address are added to the shared map just before posting, so
                    // the same request also carries where the group was created.
                    params.put("cgroupLatitude", baseLocationEntity.getLatitude());
                    params.put("cgroupLongitude", baseLocationEntity.getLongitude());
                    params.put("cgroupAddress", baseLocationEntity.getAddress());
                    OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/addGroup", params, callBack);
                }
            });
        } else {
            // With no listener registered, the group is created without location fields.
            OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/addGroup", params, callBack);
        }
    }


    /**
     * 查询所有或者特定分类的群组
     *
     * @param back
     */
    public static void showChatGroup(String groupTag, SimpleHttpCallBack<List<EChatGroupEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("groupTag", groupTag);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showAllGroup", map, back, true, true);
    }

    /**
     * 查询附近的群
     *
     * @param lat
     * @param lng
     * @param back
     */
    public static void showAroundGroup(double lat, double lng, SimpleHttpCallBack<List<EChatGroupEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", lat);
        map.put("longitude", lng);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/showRoundGroup", map, back);
    }


    /**
     * 查询群组详情
     *
     * @param cgroupCode
     * @param back
     */
    public static void showGroupDetails(String cgroupCode, SimpleHttpCallBack<EChatGroupEntity> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showGroupDetails", map, back, true, true);
    }

    /**
     * 清除群组详情缓存
     *
     * @param cgroupCode
     */
    public static void clearGroupDetailsCache(String cgroupCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        OKHttpUtils.getInstance(EConfig.context).deleteCache(mainUrl + subMainUrl + "chat/group/showGroupDetails", map);
    }

    /**
     * 查询群组详情
     *
     * @param cgroupCode
     */
    public static void silenceGroupDetails(String cgroupCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showGroupDetails", map, new SimpleHttpCallBack() {
        }, true, true, false);
    }

    /**
     * 查询群组用户
     *
     * @param cgroupCode
     * @param back
     */
    public static void showGroupUsers(int page, String cgroupCode, String searchKey, SimpleHttpCallBack<List<EUserEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        map.put("page", page);
        map.put("searchKey", searchKey);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showGroupUsers", map, back, true, true);
    }

    /**
     * 剔除群成员
     *
     * @param cgroupCode
     * @param users
     * @param back
     */
    public static void removeGroupUsers(String cgroupCode, String[] users, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                map.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/removeGroupUser", map, back);
    }

    /**
     * 通过邀请
     *
     * @param cgroupCode
     * @param users
     * @param back
     */
    public static void addGroupUsers(String cgroupCode, String[] users, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                map.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/addGroupUser", map, back);
    }

    /**
     * 修改群组名称,群组描述,轮播
     *
     * @param groupCode
     * @param cGroupName
     * @param cgroupDetails
     * @param back
     */
    public static void updateGroup(String groupCode, File cGroupImage, String cGroupName, String cgroupDetails, SimpleHttpCallBack back) {
        updateGroup(groupCode, cGroupImage, cGroupName, cgroupDetails, -1, back);
    }

    /**
     * 修改群组名称,群组描述,轮播
     *
     * @param groupCode
     * @param cGroupName
     * @param cgroupDetails
     * @param cgroupState
     * @param back
     */
    public static void updateGroup(String groupCode, File cGroupImage, String cGroupName, String cgroupDetails, int cgroupState,
                                   SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", groupCode);
        map.put("cgroupName", cGroupName);
        map.put("cgroupDetails", cgroupDetails);
        map.put("cgroupImage", cGroupImage);
        if (cgroupState != -1) {
            map.put("cgroupState", cgroupState);
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/updateGroup", map, back);
    }

    /**
     * 群主或者管理员委任管理员
     *
     * @param cgroupCode
     * @param users
     * @param back
     */
    public static void addAdmin(String cgroupCode, String[] users, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                map.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/addAnim", map, back);
    }

    /**
     * 移除管理员（移除某用户）
     *
     * @param cgroupCode
     * @param users
     * @param back
     */
    public static void removeAnim(String cgroupCode, String[] users, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                map.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/removeAnim", map, back);
    }

    /**
     * 获取管理员列表（包括群主）
     *
     * @param cgroupCode
     * @param back
     */
    public static void showAdminUser(String cgroupCode, SimpleHttpCallBack<List<EUserEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showAdminUser", map, back, true, true);
    }

    /**
     * 获取禁言成员列表
     *
     * @param cgroupCode
     * @param back
     */
    public static void showMuteUser(String cgroupCode, SimpleHttpCallBack<List<EUserEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showMuteUser", map, back, true, true);
    }

    /**
     * 清除禁言成员列表缓存
     *
     */
    public static void clearMuteCache() {
        OKHttpUtils.getInstance().deleteCache(mainUrl + subMainUrl + "chat/group/showMuteUser");
    }

    /**
     * 添加禁言成员
     *
     * @param cgroupCode
     * @param users
     * @param back
     */
    public static void addMute(String cgroupCode, String[] users, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                map.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/addMute", map, back);
    }

    /**
     * 取消禁言成员
     *
     * @param cgroupCode
     * @param users
     * @param back
     */
    public static void removeMute(String cgroupCode, String[] users, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                map.put("cgroupMembers[" + i + "]", users[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/removeMute", map, back);
    }


    /**
     * 个人信息
     *
     * @param targetUserCode
     */
    public static void showUserInfo(String targetUserCode, SimpleHttpCallBack<EUserEntity> back) {
        showUserInfo(targetUserCode, true, back);
    }


    /**
     * 个人信息
     *
     * @param targetUserCode
     */
    public static void silenceUserInfo(String targetUserCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "user/showUserInfo", map, new SimpleHttpCallBack() {
        }, true, false, false);
    }

    /**
     * 个人信息
     *
     * @param targetUserCode
     * @param back
     */
    public static void showUserInfo(String targetUserCode, boolean useCache, SimpleHttpCallBack<EUserEntity> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "user/showUserInfo", map, back, true, useCache);
    }

    /**
     * 删除好友
     *
     * @param targerUserCode
     * @param back
     */
    public static void deleteContact(String targerUserCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserCode", targerUserCode);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/deleteContact", map, back);
    }

    /**
     * 添加好友
     *
     * @param targerUserCode
     * @param checkMessage
     * @param back
     */
    public static void addContact(String targerUserCode, String markName, String checkMessage, boolean aggreed, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("pUserCode", EMClient.getInstance().getCurrentUser());
        map.put("sUserCode", targerUserCode);
        map.put("markName", markName);
        map.put("checkMessage", checkMessage);
        if (aggreed) {
            map.put("contactState", 1);
        }
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/addContact", map, back);
    }


    /**
     * 删除群
     *
     * @param groupCode
     * @param callBack
     */
    public static void deleteGroup(String groupCode, SimpleHttpCallBack callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", groupCode);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/deleteGroup", map, callBack);
    }


    /**
     * 查询群是否禁言
     *
     * @param groupCode
     * @param back
     */
    public static void checkMute(String groupCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", groupCode);
        OKHttpUtils.getInstance().post(checkMuteUrl, map, back, true, true);
    }


    /**
     * 修改群昵称
     *
     * @param userGNickName
     * @param back
     */
    public static void updateUserGNickName(String userGNickName, String groupCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", groupCode);
        map.put("userGNickName", userGNickName);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/updateGNickName", map, back);

    }

    /**
     * 添加收藏
     *
     * @param collectionData
     * @param back
     */
    public static void addCollection(String collectionType, Object collectionData, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserCode", collectionType);
        map.put("collectionData", collectionData);
        OKHttpUtils.getInstance().post(addCollectionUrl, map, back);
    }

    /**
     * 用户收藏
     *
     * @param callBack
     */
    public static void showCollection(int page, SimpleHttpCallBack<List<ECollectionEntity>> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        OKHttpUtils.getInstance(EConfig.context).post(collectionUrl, map, callBack, true, true);
    }

    /**
     * 删除收藏
     *
     * @param collectionId
     * @param callBack
     */
    public static void deleteCollection(int collectionId, SimpleHttpCallBack callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("collectionId[0]", collectionId);
        OKHttpUtils.getInstance().post(deleteCollectionUrl, map, callBack);
    }

    /**
     * 删除收藏
     *
     * @param collectionIds
     * @param callBack
     */
    public static void deleteCollection(List<Integer> collectionIds, SimpleHttpCallBack callBack) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < collectionIds.size(); i++) {
            map.put("collectionId[" + i + "]", collectionIds.get(i));
        }
        OKHttpUtils.getInstance().post(deleteCollectionUrl, map, callBack);
    }

    /**
     * 发送系统消息
     *
     * @param conversationId
     * @param messageData
     * @param back
     */
    public static void sendServerMessage(String conversationId, String messageData, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("conversationId", conversationId);
        map.put("messageData", messageData);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "message/sendMessage", map, back);
    }

    /**
     * 发送系统情况下的提示消息
     *
     * @param conversationId
     * @param messageData
     * @param back
     */
    public static void sendAdminMessage(String conversationId, String messageData, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("conversationId", conversationId);
        map.put("messageData", messageData);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "message/sendAdminMessage", map, back);
    }

    /**
     * 发送群成员踢出消息
     *
     * @param groupCode
     * @param removeUserCode
     * @param back
     */
    public static void sendGroupRemoveUser(String groupCode, List<String> removeUserCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("groupCode", groupCode);
        map.put("removeUserCode", JSON.toJSONString(removeUserCode));
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "message/sendGroupRemoveUser", map, back);
    }


    /**
     * 获取推送标签
     *
     * @param back
     */
    public static void showPushTags(SimpleHttpCallBack<List<String>> back) {
        if (StringUtils.isEmpty(showPushTagsUrl)) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(showPushTagsUrl, map, back, true, true);
    }


    /**
     * 查询群成员数量
     *
     * @param groupCode
     * @param back
     */
    public static void countGroupUser(String groupCode, SimpleHttpCallBack<Integer> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("groupCode", groupCode);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "chat/group/countGroupUser", map, back, true, true);
    }


    /**
     * 加入黑名单
     *
     * @param userCode
     * @param targetUserCode
     * @param back
     */
    public static void addBlack(String userCode, String targetUserCode, SimpleHttpCallBack<EBlackEntity> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("userCode", userCode);
        map.put("targetUserCode", targetUserCode);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/addFinalBlackList", map, back);
    }

    /**
     * 移出黑名单
     *
     * @param blackId
     * @param back
     */
    public static void removeBlack(int blackId, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("blackId", blackId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/deleteFinalBlackList", map, back);
    }


    /**
     * 移出黑名单
     *
     * @param back
     */
    public static void removeBlack(String userCode, String targetUserCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        map.put("userCode", userCode);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/removeBlack", map, back);
    }

    /**
     * 显示黑名单列表
     *
     * @param back
     */
    public static void showBlack(int page, SimpleHttpCallBack<List<EBlackEntity>> back) {
        Map<String, Object> map = new HashMap<>();
        map.put("page", page);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/showBlack", map, back, true, true);
    }

    /**
     * 查询红包状态
     *
     * @param redId
     * @param callBack
     */
    public static void checkRedState(int redId, SimpleHttpCallBack<Integer> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("redId", redId);
        OKHttpUtils.getInstance().post(checkRedStateUrl, map, callBack, true, true);
    }

    /**
     * 刷新未读消息
     */
    public static void refreshUnRead() {
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(countUnreadUrl, map, new SimpleHttpCallBack<BaseEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String responseErrorMessage, BaseEntity entity) {
                super.onCallBackEntity(isSuccess, responseErrorMessage, entity);
                // Defaults to 0, so a failed request reports zero unread rather than skipping the
                // notification.
                int unReadCount = 0;
                if (isSuccess) {
                    // getInt falls back to 0 when the key is absent, so a success response without
                    // that field also reports 0.
                    unReadCount = entity.getInt("W0", 0);
                }
                // With no listener registered, the count is computed and then discarded.
                if (EConfig.getOnChatListener() != null) {
                    EConfig.getOnChatListener().onNewContact(unReadCount);
                }
            }
        });
    }


    /**
     * 查询转发状态
     *
     * @param forwardId
     * @param callBack
     */
    public static void checkForwardMoneyState(int forwardId, SimpleHttpCallBack<Integer> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("forwardId", forwardId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/checkForwardState", map, callBack, true, true);
    }

    /**
     * 检查目标用户信息
     *
     * @param targetType
     * @param targetCode 查询的用户/群编号
     * @param back
     */
    public static void checkTarget(int targetType, String targetCode, SimpleHttpCallBack back) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetCode", targetCode);
        map.put("type", targetType);
        OKHttpUtils.getInstance().post(checkTargetUrl, map, back);
    }


}
