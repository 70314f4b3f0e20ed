/*
 * Renders call-record messages: the three actions for a cancelled, rejected or ended call. Each is
 * a text message whose body is JSON with a "type" and, for an ended call, a "duration". The
 * renderer gives a preview tag for the kind of call, picks a left or right row by direction, and
 * shows an icon and a status or duration text. Tapping the row starts a new call of the same kind.
 */
package com.bravivio.base.easemob.render;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class BravivioCallMessageRender extends BravivioBaseMessageRender {

    /**
     * Formats the minutes and seconds of a duration taken as epoch millis, in GMT so no time zone
     * offset shifts them; e.g. 95000 gives "01:35".
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");

    @Override
    public CharSequence onMessageTipRender(String action, EMMessage eMMessage) {
        // Only the three call actions get a call tag; other actions get the base null, so lower
        // renderers are asked.
        if (action.equals("CHAT_ACTION_CALL_CANCEL") || action.equals("CHAT_ACTION_CALL_REJECT") || action.equals("CHAT_ACTION_CALL_END")) {
            EMTextMessageBody eMTextMessageBody = (EMTextMessageBody) eMMessage.getBody();
            // The body is parsed as JSON on each call; "voice" and "video" map to their own tags,
            // and any other type gets the generic call tag.
            Map map = JSON.parseObject(eMTextMessageBody.getMessage());
            String type = map.get("type").toString();
            if (type.equals("voice")) {
                return "[语音聊天]";
            } else if (type.equals("video")) {
                return "[视频聊天]";
            } else {
                return "[通话聊天]";
            }
        } else {
            return super.onMessageTipRender(action, eMMessage);
        }
    }

    @Override
    public boolean onChatShow(String action, EMMessage eMMessage) {
        // Claims exactly the three call actions; the message type and body are not checked.
        return action.equals("CHAT_ACTION_CALL_CANCEL") || action.equals("CHAT_ACTION_CALL_REJECT") || action.equals("CHAT_ACTION_CALL_END");
    }

    @Override
    public int getChatLayout(String action, EMMessage eMMessage) {
        // Sent calls use the right-side layout; all others use the left-side one.
        if (eMMessage.direct() == EMMessage.Direct.SEND) {
            return R.layout.android_base_easemob_message_call_right;
        } else {
            return R.layout.android_base_easemob_message_call_left;
        }
    }

    @Override
    public void onChatRender(String action, EMMessage message, BravivioViewHolder holder, BravivioBaseChatAction chatAction) {
        EMTextMessageBody eMTextMessageBody = (EMTextMessageBody) message.getBody();
        Map map = JSON.parseObject(eMTextMessageBody.getMessage());
        String type = map.get("type").toString();
        // Only "video" gets the video icon; "voice" and any other type show the voice icon.
        if (type.equals("video")) {
            holder.displayImage(R.id.android_base_imgType, R.drawable.android_base_call_video);
        } else {
            holder.displayImage(R.id.android_base_imgType, R.drawable.android_base_call_voice);
        }
        if (action.equals("CHAT_ACTION_CALL_END")) {
            // The duration is read as milliseconds and formatted as mm:ss, with the hours in front
            // from one hour on, e.g. 3725000 gives "1:02:05".
            long duration = NumberUtils.formatToLong(map.get("duration"));
            // The formatter starts in the device zone, so without GMT a zone offset would shift
            // the result; at UTC+5:30, 95000 ms would read "31:35".
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Because mm wraps after 59, the hours come from integer division and are prefixed
            // without padding.
            holder.setTextView(R.id.android_base_tvMessage, "聊天时长 " + (duration >= 3600000 ? duration / 3600000 + ":" : "") + simpleDateFormat.format(new Date(duration)));
        } else {
            // Through doRender, only cancel and reject reach this branch, since onChatShow admits
            // just three actions and end is handled above; the wording differs between the other
            // side and this user.
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                if (action.equals("CHAT_ACTION_CALL_CANCEL")) {
                    holder.setTextView(R.id.android_base_tvMessage, "对方已取消");
                } else if (action.equals("CHAT_ACTION_CALL_REJECT")) {
                    holder.setTextView(R.id.android_base_tvMessage, "对方已拒绝");
                }
            } else {
                if (action.equals("CHAT_ACTION_CALL_CANCEL")) {
                    holder.setTextView(R.id.android_base_tvMessage, "已取消");
                } else if (action.equals("CHAT_ACTION_CALL_REJECT")) {
                    holder.setTextView(R.id.android_base_tvMessage, "已拒绝");
                }
            }
        }
        // Tapping the row starts a call to the message's user name: a video call for "video", a
        // voice call for any other type, using the type captured from the parsed body.
        holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("video")) {
                    EMessage.startCallVideo(holder.context, message.getUserName());
                } else {
                    EMessage.startCallVoice(holder.context, message.getUserName());
                }
            }
        });
    }
}
