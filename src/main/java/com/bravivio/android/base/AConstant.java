/*
 * Defines the Intent extra keys that callers and pages share, with one enum per page. Callers use
 * constant.name() as the extras key. AIntent also uses the enum's simple name as the last segment
 * of the implicit action, so renaming an enum changes which page opens, and renaming a constant
 * breaks the key that a page reads. AIntent reads only names and never ordinals, so the order of
 * constants carries no meaning.
 */
package com.bravivio.android.base;

/**
 * 页面参数名：每个页面一个枚举，枚举名与页面类名相同，常量名即 Intent/Bundle 中的键（取 .name()）。
 * EXTRA_ 为传入参数，RESULT_ 为页面返回（EventBus Intent 或 setResult）中的键。
 */
public class AConstant {

    /**
     * 相册（选择图片/视频）
     */
    public enum BravivioAlbumActivity {
        EXTRA_MAX_SELECT,           // int，最多可选张数
        EXTRA_VIDEO,                // boolean，是否可选视频
        RESULT_IMAGES_PATH,         // String[]，选中的图片路径
        RESULT_SINGLE_IMAGES_PATH,  // String，单选时的图片路径
        RESULT_VIDEO_PATH           // String[]，选中的视频路径
    }

    /**
     * 聊天
     */
    public enum BravivioChatActivity {
        EXTRA_CONVERSATION_ID,      // String，会话ID（单聊为对方用户编码，群聊为群编码）
        /**
         * AIntent.startSingleChat passes 0 and startChatGroup passes 1; AIntent has no method that
         * passes 2.
         */
        EXTRA_CHAT_TYPE             // int，0 单聊，1 群聊，2 聊天室
    }

    /**
     * 单聊信息
     */
    public enum BravivioChatContactActivity {
        /**
         * AIntent.startChatContact passes this constant to its Enum-keyed start, which takes the
         * page name from this enum. The enum name must therefore match the page's action.
         */
        EXTRA_USER_CODE             // String，对方用户编码
    }

    /**
     * 群组列表
     */
    public enum BravivioChatGroupActivity {
        EXTRA_TAG                   // String，群标签
    }

    /**
     * 群聊信息
     */
    public enum BravivioChatGroupInfoActivity {
        EXTRA_GROUP_CODE            // String，群编码
    }

    /**
     * 群详细资料
     */
    public enum BravivioChatGroupDetailsActivity {
        /**
         * The key name is the same as in BravivioChatGroupInfoActivity, but AIntent takes the
         * action from the declaring enum, so the two keys still reach different pages.
         */
        EXTRA_GROUP_CODE            // String，群编码
    }

    /**
     * 群成员（选择）
     */
    public enum BravivioChatGroupUsersActivity {
        EXTRA_CHECK,                // boolean，是否可勾选
        EXTRA_GROUP_CODE,           // String，群编码
        RESULT_USER_NAME,           // String[]，选中成员名称
        RESULT_USER_CODE            // String[]，选中成员编码
    }

    /**
     * 我的收藏
     */
    public enum BravivioCollectionActivity {
        EXTRA_CONVERSATION_ID       // String，从聊天打开时的会话ID
    }

    /**
     * 投诉
     */
    public enum BravivioComplainChatActivity {
        EXTRA_CONVERSATION_ID       // String，被投诉的会话ID
    }

    /**
     * 添加好友（验证申请）
     */
    public enum BravivioContactAddActivity {
        EXTRA_USER_CODE             // String，对方用户编码
    }

    /**
     * 转发
     */
    public enum BravivioForwardActivity {
        /**
         * AIntent does not write these keys itself; startForward passes the caller's bundle
         * through unchanged.
         */
        EXTRA_MESSAGE,              // Parcelable EMMessage
        EXTRA_MULTI_MESSAGE         // ParcelableArrayList<EMMessage>
    }

    /**
     * 转账
     */
    public enum BravivioForwardMoneyActivity {
        EXTRA_CONVERSATION_ID,      // String，收款人会话ID
        /**
         * RESULT_ keys are never written by AIntent; the opened page puts them into the result it
         * sends back.
         */
        RESULT_FORWARD              // String，转账结果 JSON
    }

    /**
     * 转账详情
     */
    public enum BravivioForwardMoneyDetailsActivity {
        /**
         * AIntent.startForwardMoneyDetails stores this with putInt, so the page must read it as an
         * int.
         */
        EXTRA_FORWARD_ID            // int，转账ID
    }

    /**
     * 查看地图位置
     */
    public enum BravivioLocationInMap {
        /**
         * Stored with putDouble by AIntent.startLocationInMap, together with the address string.
         */
        EXTRA_LATITUDE,             // double
        EXTRA_LONGITUDE,            // double
        EXTRA_ADDRESS               // String
    }

    /**
     * 录制视频
     */
    public enum BravivioRecordVideoActivity {
        EXTRA_RECORD_VIDEO_PATH,    // String，视频保存路径
        RESULT_VIDEO_PATH,          // String，录制好的视频路径
        RESULT_VIDEO_DURATION       // long，时长（毫秒）
    }

    /**
     * 发红包
     */
    public enum BravivioRedActivity {
        EXTRA_CONVERSATION_ID,      // String，会话ID
        EXTRA_USER_COUNT,           // int，群人数
        EXTRA_TYPE,                 // int，1 群红包，0 单聊红包
        RESULT_DATA                 // Serializable RedEntity
    }

    /**
     * 红包详情（领取）
     */
    public enum BravivioRedInfoActivity {
        /**
         * Stored with putInt. The view-only startRedInfo(int) sends only this key, so the page
         * must cope when the other two are missing.
         */
        EXTRA_RED_ID,               // int，红包ID
        EXTRA_CONVERSATION_ID,      // String，会话ID
        EXTRA_IS_GROUP              // boolean，是否群红包
    }

    /**
     * 选择群组
     */
    public enum BravivioSelectChatGroupActivity {
        RESULT_CHECKED_GROUP_CODE,  // String[]
        RESULT_CHECKED_GROUP_NAME,  // String[]
        RESULT_CHECKED_GROUP_HEAD   // String[]
    }

    /**
     * 选择好友
     */
    public enum BravivioSelectContactActivity {
        EXTRA_SINGLE_CHECK,         // boolean，单选
        RESULT_CHECKED_USER_CODE,   // String[]
        RESULT_CHECKED_USER_NAME,   // String[]
        RESULT_CHECKED_USER_HEAD    // String[]
    }

    /**
     * 地图选点
     */
    public enum BravivioSelectLocationInMap {
        /**
         * A single JSON string rather than separate extras, so the reader must parse it for the
         * four fields.
         */
        RESULT_POI_ENTITY           // String，JSON：latitude、longitude、address、mapShort
    }

    /**
     * 分享到其他应用
     */
    public enum BravivioShareActivity {
        EXTRA_SHARE_DATA            // Serializable ShareEntity
    }

    /**
     * 二维码名片
     */
    public enum BravivioShowQRCodeActivity {
        EXTRA_QR_CONTENT,           // String，二维码内容
        EXTRA_QR_TITLE,             // String
        EXTRA_QR_SUBTITLE,          // String
        EXTRA_QR_LOGO               // String，中间图标地址
    }

    /**
     * 用户资料
     */
    public enum BravivioUserInfoActivity {
        EXTRA_USER_CODE,            // String，用户编码
        EXTRA_CONVERSATION_ID       // String，从哪个会话打开（群聊中查看成员时为群编码）
    }

    /**
     * 语音通话
     */
    public enum BravivioCallVoiceActivity {
        EXTRA_USER_CODE,            // String，对方用户编码
        EXTRA_NICK_NAME,            // String，对方昵称
        EXTRA_HEAD_IMG_URL          // String，对方头像
    }

    /**
     * 视频通话
     */
    public enum BravivioCallVideoActivity {
        /**
         * These keys are never written directly. AIntent.startCall fills both voice and video
         * pages using the BravivioCallVoiceActivity constants, so these names must stay identical
         * to those.
         */
        EXTRA_USER_CODE,
        EXTRA_NICK_NAME,
        EXTRA_HEAD_IMG_URL
    }
}
