/*
 * Collects shared chat constants: string tags for chat actions and message types, and an enum of
 * feature switches for the chat screens. Everything is static and final, so the class holds no
 * state and needs no instance or call order.
 */
package com.bravivio.base.easemob;

public class EConstant {

    /**
     * 报文交互
     */
    public static final String CHAT_ACTION_ADD_CONTACT = "CHAT_ACTION_ADD_CONTACT";


    /**
     * 各种功能控制开关
     */
    public static enum ChatFunctionEnum {
        /**
         * 全部功能 comes first, so its ordinal() is 0. Each constant's ordinal, and the order values()
         * returns, follow declaration order, so inserting or reordering entries changes those
         * numbers for any code that stores or compares them.
         */
        全部功能,
        删除,
        转发,
        撤回,
        投诉,
        设置备注名,
        设置备注名_自动加为好友,
        消息免打扰,
        清空聊天记录,
        置顶聊天,
        群管理员,
        群禁言,
        收藏表情,
        我的群昵称,
        显示群成员昵称,
        提醒用户,
        发送图片,
        发送视频,
        发送位置,
        发送文件,
        收藏,
        添加好友,
        群详情,
        群二维码,
        用户详情,
        创建群,
        群聊同步删除,
        单聊同步删除,
        分享给其他应用,
        对方正在输入,
        同步删除与对方聊天,
        用户二维码,
        语音不限时长,
        好友字母索引,
        同步加好友,
        取消自动滚动到底部,
        聊天界面更多操作,
        收藏界面更多操作,
        群组加好友,
        群组踢好友,
        发红包,
        语音进度条,
        聊天转发消息提示,
        聊天背景,
        全体禁言,
        常用表情记录,
        群成员无上限,
        应用白名单,
        输入复制图片,
        会话列表消息方向提醒,
        发送名片,
        转账,
        语音聊天_单人,
        视频聊天_单人,
        语音聊天_多人,
        视频聊天_多人,
        消息提醒控制,
        长按删除好友,
        检测聊天关系,
        管理员私聊,
        显示红包名称,
        检测红包状态,
        /**
         * Adding a new switch after this last constant leaves every existing ordinal unchanged.
         */
        消息已读未读
    }

    //type
    public static final String CHAT_TYPE_TIP = "tipChat";//文字提示
    /**
     * Unlike the action tags, the message-type tags use short camelCase values that differ from
     * their field names, so a search by field name will not find the literal.
     */
    public static final String CHAT_TYPE_BANNER = "bannerChat";//轮播消息
    public static final String CHAT_TYPE_TIP_MSG = "tipMsg";//不是消息的消息，只做刷新使用

    /**
     * Like most action tags, the value equals the field name. Renaming the field leaves the
     * matched string unchanged, but editing the literal changes what every comparison sees.
     */
    public static final String CHAT_ACTION_CALL_BACK = "CHAT_ACTION_CALL_BACK";//呼叫对方

    public static final String CHAT_ACTION_CALL_CANCEL = "CHAT_ACTION_CALL_CANCEL";//取消呼叫对方
    /**
     * 掐断对方电话
     */
    public static final String CHAT_ACTION_CALL_REJECT = "CHAT_ACTION_CALL_REJECT";//掐断对方电话
    public static final String CHAT_ACTION_CALL_END = "CHAT_ACTION_CALL_END";//结束通话
    public static final String CHAT_ACTION_CALL_VOICE = "CHAT_ACTION_CALL_VOICE";//转为语音通话
    public static final String CHAT_ACTION_CALL_BACK_GROUP = "CHAT_ACTION_CALL_BACK_GROUP";//呼叫对方（群）


    /**
     * Group entry has two tags: this one for an invitation and CHAT_JOIN_GROUP for joining
     * directly. CHAT_JOIN_GROUP lacks the CHAT_ACTION_ prefix, though its value still equals its
     * name.
     */
    public static final String CHAT_ACTION_NEW_JOIN_GROUP = "CHAT_ACTION_NEW_JOIN_GROUP";//被邀请入群

    public static final String CHAT_JOIN_GROUP = "CHAT_JOIN_GROUP";//可直接入群

    //刷新通讯录
    public static final String CHAT_ACTION_REFRESH_CONTACT = "CHAT_ACTION_REFRESH_CONTACT";

    public static final String CHAT_ACTION_READ_MSG = "CHAT_ACTION_READ_MSG";//读取消息

    public static final String CHAT_ACTION_DELETE_CHAT = "CHAT_ACTION_DELETE_CHAT";//删除会话

    //用户A阅读了xx，用户b正在输入
    public static final String CHAT_ACTION_EDITING = "CHAT_ACTION_EDITING";//用户正在输入

    public static final String CHAT_ACTION_WEB_URL = "CHAT_ACTION_WEB_URL";//打开网页链接

    public static final String CHAT_ACTION_DELETE_CONTACT = "CHAT_ACTION_DELETE_CONTACT";//从对方通讯录中移除自己

    public static final String CHAT_ACTION_QUIT = "CHAT_ACTION_QUIT";//从对方退出群

    public static final String CHAT_ACTION_ALERT = "CHAT_ACTION_ALERT";//弹出提示框

    public static final String CHAT_ACTION_USER_CARD = "CHAT_ACTION_USER_CARD";//发送用户名片

    public static final String CHAT_ACTION_FORWARD_MONEY = "CHAT_ACTION_FORWARD_MONEY";//发起转账

    public static final String CHAT_ACTION_RED = "CHAT_ACTION_RED";//发放红包

    public static final String CHAT_ACTION_RED_TAKE = "CHAT_ACTION_RED_TAKE";//红包被领取

    public static final String CHAT_ACTION_SERVER_ADMIN_MESSAGE = "CHAT_ACTION_SERVER_ADMIN_MESSAGE";//服务管理员消息

    /**
     * Pairs with CHAT_ACTION_FORWARD_MONEY: that tag starts a transfer and this one reports
     * success, just as CHAT_ACTION_RED_TAKE follows CHAT_ACTION_RED.
     */
    public static final String CHAT_ACTION_FORWARD_MONEY_CONFIRM = "CHAT_ACTION_FORWARD_MONEY_CONFIRM";//转账成功


    /**
     * CLEAR_MESSAGE, DELETE_CONTACT and UPDATE_MARK_NAME drop the CHAT_ACTION_ prefix, but their
     * values still equal their names.
     */
    public static final String CLEAR_MESSAGE = "CLEAR_MESSAGE";//清空会话列表

    //删除联系人
    public static final String DELETE_CONTACT = "DELETE_CONTACT";

    //修改备注名
    public static final String UPDATE_MARK_NAME = "UPDATE_MARK_NAME";


}
