/*
 * Picks a renderer for each chat message and uses it to build the row view, the one-line preview
 * text and the share content. Renderer classes come from EConfig.getMessageRenders(), and each
 * lookup creates them by reflection, starting at the last index and stepping down. The first
 * renderer whose onChatShow accepts the message's "action" attribute (default "none") handles it.
 * Subclasses supply onChatShow, getChatLayout and onChatRender, may override the tip and share
 * hooks, and can use the load-listener helpers and seeImage, which reads the static images list.
 */
package com.bravivio.base.easemob.render;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.image.BravivioShowImageActivity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.entity.message.EMImageEntity;
import com.bravivio.base.easemob.entity.message.EMVideoEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.listener.OnBravivioMessageLoadListener;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息渲染器
 */
public abstract class BravivioBaseMessageRender {

    /**
     * * 对聊天页面进行渲染
     *
     * @param action
     * @param message
     * @param convertView
     * @param chatAction  聊天动作（包含删除消息等方法）
     */
    public abstract void onChatRender(String action, EMMessage message, BravivioViewHolder convertView, BravivioBaseChatAction chatAction);

    /**
     * 获取渲染布局，默认layout
     *
     * @param action        事件Id
     * @param eMMessage     消息
     */
    public abstract int getChatLayout(String action, EMMessage eMMessage);

    /**
     * 其它格式消息预显示内容
     *
     * @param action     消息内容Action
     * @param eMMessage
     */
    public CharSequence onMessageTipRender(String action, EMMessage eMMessage) {
        // Returning null tells doMessageTipRender to ask the next lower renderer, so subclasses
        // return null for actions they don't own.
        return null;
    }

    /**
     * 其它格式消息预显示内容
     *
     * @param context
     * @param action         消息内容Action
     * @param eMMessage
     */
    public CharSequence onMessageTipRender(Context context, String action, EMMessage eMMessage) {
        // doMessageTipRender calls this overload; by default it drops the context and defers to
        // the two-argument version.
        return onMessageTipRender(action, eMMessage);
    }

    /**
     * 其它格式消息是否支持显示
     *
     * @param action     消息内容Action
     * @param eMMessage
     */
    public abstract boolean onChatShow(String action, EMMessage eMMessage);


    /**
     * 其它格式消息是否支持转发,只有支持显示才会触发
     *
     * @param eventName  消息内容Action
     * @param eMMessage
     */
    public ShareEntity onShareToOther(String eventName, EMMessage eMMessage) {
        // Reached only through doShareToOther, for the renderer that accepted the message; a null
        // here is returned as is, and no lower renderer is asked.
        return null;
    }

    /**
     * 检测该欲渲染的数据
     *
     * @param i
     * @param message
     */
    public static int checkRenderType(int i, EMMessage message) {
        // Returns a view-type id: the hash of the accepting renderer's simple class name joined
        // with the direction's text. The same renderer therefore gets different ids for sent and
        // received messages, e.g. "BravivioCallMessageRender" plus the SEND direction. -1 means no
        // match or a failure, after an alert.
        try {
            // This ends the recursion: i drops below 0 once every renderer has declined, which
            // yields -1.
            if (i >= EConfig.getMessageRenders().size() || i < 0) {
                AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
                return -1;
            }
            // newInstance needs a public no-argument constructor; if it throws, the catch below
            // returns -1.
            BravivioBaseMessageRender baseMessageRender = EConfig.getMessageRenders().get(i).newInstance();
            if (baseMessageRender.onChatShow(message.getStringAttribute("action", "none"), message)) {
                return (baseMessageRender.getClass().getSimpleName() + message.direct().toString()).hashCode();
            } else {
                // If this renderer declines, the next lower index is tried, so renderers
                // registered later take priority over earlier ones.
                return checkRenderType(i - 1, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
            return -1;
        } finally {
            System.gc();
        }
    }

    /**
     * 渲染消息并返回视图
     *
     * @param context
     * @param message
     */
    public static View doRender(Context context, EMMessage message) {
        // Searches from the last registered renderer with no load listener, holder, adapter or
        // chat action, and inflates the row from the accepting renderer's layout.
        return doRender(context, EConfig.getMessageRenders().size() - 1, message, null, null, null, null);
    }

    /**
     * 渲染消息并返回视图
     *
     * @param context
     * @param message
     * @param chatAction
     */
    public static View doRender(Context context, EMMessage message, BravivioBaseChatAction chatAction) {
        // Runs the same search but passes chatAction on to the accepting renderer's onChatRender.
        return doRender(context, EConfig.getMessageRenders().size() - 1, message, null, null, null, chatAction);
    }

    /**
     * 在给定的视图上渲染消息
     *
     * @param i
     * @param message
     */
    public static View doRender(Context context, int i, EMMessage message, OnBravivioMessageLoadListener onBravivioMessageLoadListener, RecyclerView.ViewHolder superViewHolder, RecyclerView.Adapter adapter, BravivioBaseChatAction chatAction, View view) {
        // Renders into the caller's existing view instead of inflating one, so an accepting
        // renderer's getChatLayout is not asked; on success the same view is returned.
        try {
            if (i >= EConfig.getMessageRenders().size() || i < 0) {
                AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
                return null;
            }
            BravivioBaseMessageRender baseMessageRender = EConfig.getMessageRenders().get(i).newInstance();
            // The listener is set before onChatRender so that the renderer's startLoad, onLoadDone
            // and onLoadFail calls reach it; with a null listener those calls do nothing.
            baseMessageRender.setOnBravivioChatLoadListener(onBravivioMessageLoadListener);
            String action = message.getStringAttribute("action", "none");
            if (baseMessageRender.onChatShow(action, message)) {
                baseMessageRender.onChatRender(action, message, BravivioViewHolder.build(view).setSuperHolder(superViewHolder).setAdapter(adapter), chatAction);
                return view;
            } else {
                return doRender(context, i - 1, message, onBravivioMessageLoadListener, superViewHolder, adapter, chatAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
            return null;
        } finally {
            System.gc();
        }
    }

    /**
     * 加载渲染器的布局并渲染消息
     *
     * @param context
     * @param i
     * @param message
     * @param onBravivioMessageLoadListener
     * @param superViewHolder
     * @param adapter
     * @param chatAction
     * @return
     */
    public static View doRender(Context context, int i, EMMessage message, OnBravivioMessageLoadListener onBravivioMessageLoadListener, RecyclerView.ViewHolder superViewHolder, RecyclerView.Adapter adapter, BravivioBaseChatAction chatAction) {
        // The accepting renderer supplies a layout id, the layout is inflated, and onChatRender
        // fills it through a holder built on the new view.
        try {
            if (i >= EConfig.getMessageRenders().size() || i < 0) {
                AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
                return null;
            }
            BravivioBaseMessageRender baseMessageRender = EConfig.getMessageRenders().get(i).newInstance();
            baseMessageRender.setOnBravivioChatLoadListener(onBravivioMessageLoadListener);
            String action = message.getStringAttribute("action", "none");
            if (baseMessageRender.onChatShow(action, message)) {
                int layoutId = baseMessageRender.getChatLayout(action, message);
                // Both 0 and -1 mean no layout; the search then stops with an alert and null
                // instead of trying lower renderers.
                if (layoutId != -1 && layoutId != 0) {
                    // Inflating with a null root returns the layout's own root view with no
                    // parent; the caller attaches it where needed.
                    View view = LayoutInflater.from(context).inflate(layoutId, null);
                    baseMessageRender.onChatRender(action, message, BravivioViewHolder.build(view).setSuperHolder(superViewHolder).setAdapter(adapter), chatAction);
                    return view;
                } else {
                    AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
                    return null;
                }
            } else {
                // If this renderer declines, the search recurses to the next lower index with the
                // same arguments.
                return doRender(context, i - 1, message, onBravivioMessageLoadListener, superViewHolder, adapter, chatAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AIntent.doAlert("未检测到消息类型：" + message.getStringAttribute("action", "none") + "的渲染器！");
            return null;
        } finally {
            System.gc();
        }
    }

    public static CharSequence doMessageTipRender(Context context, String action, EMMessage message, boolean ignoreTime) {
        // Starts the tip search at the highest index; with no renderers registered, the get(-1)
        // call throws and the generic "[新的消息]" tip is returned.
        return doMessageTipRender(context, EConfig.getMessageRenders().size() - 1, action, message, ignoreTime);
    }

    /**
     * 依次询问渲染器获取消息预显示内容
     *
     * @param context
     * @param i
     * @param action
     * @param message
     * @param ignoreTime
     * @return
     */
    private static CharSequence doMessageTipRender(Context context, int i, String action, EMMessage message, boolean ignoreTime) {
        try {
            BravivioBaseMessageRender baseMessageRender = EConfig.getMessageRenders().get(i).newInstance();
            // Unlike rendering, this does not check onChatShow: each renderer is asked in turn,
            // and the first non-null text wins.
            CharSequence charSequence = baseMessageRender.onMessageTipRender(context, action, message);
            if (charSequence == null) {
                if (i > 0) {
                    return doMessageTipRender(context, i - 1, action, message, ignoreTime);
                } else {
                    // Index 0 also returned null, so the built-in text for the standard message
                    // types is used, through that instance.
                    return baseMessageRender.onMessageTipRender(action, message, ignoreTime);
                }
            } else {
                return charSequence;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the lookup or from a renderer falls back to this generic tip.
            return "[新的消息]";
        }
    }

    /**
     * 获取分享到其它平台的内容
     *
     * @param action
     * @param message
     * @return
     */
    public static ShareEntity doShareToOther(String action, EMMessage message) {
        // Same top-down search as rendering, but only the first accepting renderer is consulted.
        return doShareToOther(EConfig.getMessageRenders().size() - 1, action, message);
    }

    /**
     * 获取分享到其它平台的内容
     *
     * @param i
     * @param action
     * @param message
     * @return
     */
    private static ShareEntity doShareToOther(int i, String action, EMMessage message) {
        // No renderer accepted the message, so there is nothing to share.
        if (i < 0) {
            return null;
        }
        try {
            BravivioBaseMessageRender baseMessageRender = EConfig.getMessageRenders().get(i).newInstance();
            if (baseMessageRender.onChatShow(action, message)) {
                return baseMessageRender.onShareToOther(action, message);
            } else {
                return doShareToOther(i - 1, action, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Static, so it outlives the renderer instances that each call creates; it is shared by every
     * renderer subclass, and seeImage sorts it in place and builds its gallery from it.
     */
    protected static List<EMMessage> images = new ArrayList<>();
    public int adapterPosition;
    protected OnBravivioMessageLoadListener onBravivioChatLoadListener;
    /**
     * Empties the shared list for all renderers at once.
     */
    public static void clearImageUrlCache() {
        images.clear();
    }

    /**
     * Built-in preview text used when no renderer supplies one; ignoreTime is forwarded only to
     * EConfig.formatTextContent for plain text.
     */
    private CharSequence onMessageTipRender(String action, EMMessage eMMessage, boolean ignoreTime) {
        if (eMMessage == null) {
            return "[暂无消息]";
        }
        if (eMMessage.getType() == EMMessage.Type.TXT) {
            EMTextMessageBody eMTextMessageBody = (EMTextMessageBody) eMMessage.getBody();
            // Recall notices accept two action names each: a received one shows the tipContent
            // attribute in brackets, or a default, and a sent one shows fixed text.
            if (action.equals("callBack") || action.equals("CHAT_ACTION_CALL_BACK")) {
                if (eMMessage.direct() == EMMessage.Direct.RECEIVE) {
                    return "[" + eMMessage.getStringAttribute("tipContent", "对方撤回了一条消息") + "]";
                } else {
                    return "[你撤回了一条消息]";
                }
            } else if (action.equals("callBackAll") || action.equals("CHAT_ACTION_CALL_BACK_GROUP")) {
                if (eMMessage.direct() == EMMessage.Direct.RECEIVE) {
                    return "[" + eMMessage.getStringAttribute("tipContent", "对方同步删除了一条消息") + "]";
                } else {
                    return "[你同步删除了一条消息]";
                }
            } else if (action.toLowerCase().equals("weburl") || action.equals("CHAT_ACTION_WEB_URL")) {
                return "[链接]";
            } else {
                // Every "#WEB" marker is removed and the text is parsed as HTML before formatting;
                // 20 dp is converted to pixels for the formatter.
                return EConfig.formatTextContent(Html.fromHtml(eMTextMessageBody.getMessage().replace("#WEB","")), ignoreTime, DensityUtils.dip2px(20));
            }
        } else if (eMMessage.getType() == EMMessage.Type.IMAGE) {
            return "[图片]";
        } else if (eMMessage.getType() == EMMessage.Type.VOICE) {
            return "[语音]";
        } else if (eMMessage.getType() == EMMessage.Type.VIDEO) {
            return "[视频]";
        } else if (eMMessage.getType() == EMMessage.Type.LOCATION) {
            EMLocationMessageBody eMLocationMessageBody = (EMLocationMessageBody) eMMessage.getBody();
            // The address is appended directly after the tag, with no separator.
            return "[位置]" + eMLocationMessageBody.getAddress();
        } else if (eMMessage.getType() == EMMessage.Type.FILE) {
            return "[文件]";
        } else {
            return "[新的消息]";
        }
    }

    public OnBravivioMessageLoadListener getOnBravivioChatLoadListener() {
        return onBravivioChatLoadListener;
    }

    public void setOnBravivioChatLoadListener(OnBravivioMessageLoadListener onBravivioChatLoadListener) {
        this.onBravivioChatLoadListener = onBravivioChatLoadListener;
    }

    /**
     * These three helpers forward load events only when a listener is set, as doRender does before
     * calling onChatRender.
     */
    protected void startLoad(String msgId) {
        if (this.onBravivioChatLoadListener != null) {
            this.onBravivioChatLoadListener.onStartLoad(msgId);
        }
    }

    protected void onLoadDone(String msgId) {
        if (this.onBravivioChatLoadListener != null) {
            this.onBravivioChatLoadListener.onLoadDone(msgId);
        }
    }

    protected void onLoadFail(String msgId) {
        if (this.onBravivioChatLoadListener != null) {
            this.onBravivioChatLoadListener.onLoadFail(msgId);
        }
    }

    protected void seeImage(Context context, String msgId) {
        // Sorting the shared list oldest first fixes the gallery order, and the sorted order stays
        // for every renderer.
        sortMessage(images);
        Set<String> msgIds = new HashSet<>();
        List<String> imagesPath = new ArrayList<>();
        List<String> thumbImages = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        String firstPath = "";
        for (EMMessage message : images) {
            // Ids already seen are skipped, so a message added twice appears only once.
            if (msgIds.contains(message.getMsgId())) {
                continue;
            }
            msgIds.add(message.getMsgId());
            String action = message.getStringAttribute("action", "NONE");
            // Only messages whose action is "image" or "video" join the gallery; others, and those
            // without the attribute ("NONE"), add nothing.
            if (action.equals("image")) {
                EMImageMessageBody eMImageMessageBody = null;
                // The body comes either straight from a native image message or from JSON in a
                // text body, which EMessageEntity turns back into a message body.
                if (message.getType() == EMMessage.Type.IMAGE) {
                    eMImageMessageBody = (EMImageMessageBody) message.getBody();
                } else {
                    EMTextMessageBody eMTextMessageBody = (EMTextMessageBody) message.getBody();
                    EMessageEntity eMessageEntity = EMessageEntity.objectFromData(eMTextMessageBody.getMessage());
                    eMImageMessageBody = (EMImageMessageBody) eMessageEntity.checkEMMessageBody();
                }
                // Each entry prefers an existing local file, else the remote URL; path, thumbnail
                // and file name are added together so the three lists stay index-aligned.
                String imagePath = EMImageEntity.checkImageUrl(eMImageMessageBody);
                String thumbImage = EMImageEntity.checkImageThumbUrl(eMImageMessageBody);
                imagesPath.add(imagePath);
                thumbImages.add(thumbImage);
                fileNames.add(eMImageMessageBody.getFileName());
                // The clicked message sets the item the viewer opens first; if its id is not in
                // the list, firstPath stays empty.
                if (message.getMsgId().equals(msgId)) {
                    firstPath = imagePath;
                }
            } else if (action.equals("video")) {
                EMVideoMessageBody eMVideoMessageBody = null;
                if (message.getType() == EMMessage.Type.VIDEO) {
                    eMVideoMessageBody = (EMVideoMessageBody) message.getBody();
                } else {
                    EMTextMessageBody eMTextMessageBody = (EMTextMessageBody) message.getBody();
                    EMessageEntity eMessageEntity = EMessageEntity.objectFromData(eMTextMessageBody.getMessage());
                    eMVideoMessageBody = (EMVideoMessageBody) eMessageEntity.checkEMMessageBody();
                }
                String videoPath = EMVideoEntity.checkVideoUrl(eMVideoMessageBody);
                String thumbImage = EMVideoEntity.checkVideoThumbUrl(eMVideoMessageBody);
                imagesPath.add(videoPath);
                thumbImages.add(thumbImage);
                // Video entries get ".mp4" appended to their file name, e.g. "clip" becomes
                // "clip.mp4".
                fileNames.add(eMVideoMessageBody.getFileName() + ".mp4");
                if (message.getMsgId().equals(msgId)) {
                    firstPath = videoPath;
                }
            }
        }
        Intent intent = new Intent(context, BravivioShowImageActivity.class);
        // The arrays are passed in parallel: index n of each describes the same item.
        intent.putExtra(BravivioShowImageActivity.EXTRA_THUMB_IMAGES_PATH, thumbImages.toArray(new String[0]));
        intent.putExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH, imagesPath.toArray(new String[0]));
        intent.putExtra(BravivioShowImageActivity.EXTRA_FILE_NAME, fileNames.toArray(new String[0]));
        intent.putExtra(BravivioShowImageActivity.EXTRA_FIRST_PATH, firstPath);
        // Chat rows are inflated with the application context, which can start a screen only in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 消息排序
     *
     * @param eMMessages 所要排序的集合
     */
    public void sortMessage(List<EMMessage> eMMessages) {
        // Sorts in place by message time, oldest first; Collections.sort is stable, so messages
        // with equal times keep their relative order.
        Collections.sort(eMMessages, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage o1, EMMessage o2) {
                // Long.compare avoids the overflow that subtracting the times and casting to int
                // could cause.
                return Long.compare(o1.getMsgTime(), o2.getMsgTime());
            }
        });
    }
}
