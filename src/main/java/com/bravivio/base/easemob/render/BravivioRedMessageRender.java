/*
 * Renders red-packet chat messages and the notices sent when one is claimed, handling the two
 * actions CHAT_ACTION_RED and CHAT_ACTION_RED_TAKE. Both actions carry a RedEntity parsed from the
 * text body, and that entity feeds the conversation-list preview, the choice of layout and the
 * bubble itself. For a red packet, the bubble's enabled state and icon follow an integer redState
 * kept in the message's extension attributes. A server check can refresh redState, and the result
 * is saved back through the chat manager. Claiming a packet from the detail screen sends a new
 * CHAT_ACTION_RED_TAKE message, which this class then renders as a one-line notice with a
 * clickable link.
 */
package com.bravivio.base.easemob.render;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.android.base.listener.OnBravivioRedTakeListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 红包
 */

public class BravivioRedMessageRender extends BravivioBaseMessageRender {

    /**
     * Red packets are never forwarded: the returned entity has sharing switched off, so callers
     * that honour the flag skip the share.
     */
    @Override
    public ShareEntity onShareToOther(String action, final EMMessage message) {
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setDoShare(false);
        return shareEntity;
    }

    /**
     * Claims only the two red-packet actions and leaves every other action to other renderers.
     */
    @Override
    public boolean onChatShow(String action, EMMessage message) {
        return action.equals("CHAT_ACTION_RED") || action.equals("CHAT_ACTION_RED_TAKE");
    }

    @Override
    public CharSequence onMessageTipRender(Context context, String action, EMMessage message) {
        // Both branches assume a red-packet message always carries a text body whose text
        // RedEntity.objectFromData can decode.
        if (action.equals("CHAT_ACTION_RED")) {
            RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            // Builds the app label plus 红包 inside brackets, followed by the packet title, e.g.
            // "[MyApp红包]" then the title.
            return "[" + BaseAppUtils.getApplicationName(context) + "红包]" + redEntity.getRedTitle();
        } else if (action.equals("CHAT_ACTION_RED_TAKE")) {
            RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            String info;
            // A sent notice means the current user did the claiming. A received one names the
            // claimer and the owner, and is reworded to "your packet" when the packet's user code
            // equals the logged-in user.
            if (message.direct() == EMMessage.Direct.SEND) {
                info = "你领取了" + redEntity.getUserNickName() + "的红包";
            } else {
                info = redEntity.getTakeUserNickName() + "领取了" + redEntity.getUserNickName() + "的红包";
                // isNotEmpty keeps equals from being called on a null or empty user code.
                if (StringUtils.isNotEmpty(redEntity.getUserCode()) && redEntity.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    info = redEntity.getTakeUserNickName() + "领取了你的红包";
                }
            }
            return "[" + info + "]";
        }
        // Actions other than the two red-packet ones get the base class preview.
        return super.onMessageTipRender(context, action, message);
    }

    @Override
    public int getChatLayout(String action, EMMessage message) {
        // Claim notices use the compact notice layout; every other action, including
        // CHAT_ACTION_RED, gets the red-packet bubble.
        if (action.equals("CHAT_ACTION_RED_TAKE")) {
            return R.layout.android_base_easemob_message_red_take;
        }
        return R.layout.android_base_easemob_message_red;
    }

    @Override
    public void onChatRender(String action, final EMMessage message, BravivioViewHolder holder, final BravivioBaseChatAction chatAction) {
        if (action.equals("CHAT_ACTION_RED")) {
            final RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            final View llRedContainer = holder.getView(R.id.android_base_llRedContainer);
            // redState defaults to 0 when the attribute was never stored, so a new packet renders
            // as openable. Any non-zero value disables the container and shows the opened icon at
            // half opacity.
            int redState = message.getIntAttribute("redState", 0);
            llRedContainer.setEnabled(redState == 0);

            holder.setTextView(R.id.tvContent, redEntity.getRedTitle());
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.显示红包名称)) {
                holder.setTextView(R.id.tvAppTip, BaseAppUtils.getApplicationName(holder.context) + "红包");
            } else {
                holder.setTextView(R.id.tvAppTip, "");
            }
            final TextView tvRedState = holder.getView(R.id.android_base_tvRedState);
            // The state label is written only for non-zero states; for state 0 the view keeps its
            // previous text.
            if (redState != 0) {
                // Falls back to a fixed expired-packet text when no redStateStr was stored.
                tvRedState.setText(message.getStringAttribute("redStateStr", "红包已过期"));
            }
            final ImageView imgRedState = holder.getView(R.id.android_base_imgRedState);
            if (redState != 0) {
                imgRedState.setImageResource(R.drawable.android_base_easemob_red_open);
                imgRedState.setAlpha(0.5f);
            } else {
                imgRedState.setImageResource(R.drawable.android_base_easemob_red_close);
                imgRedState.setAlpha(1f);
            }
            LinearLayout llTop = holder.getView(R.id.llTop);
            LinearLayout llBottom = holder.getView(R.id.llBottom);
            // Sent bubbles put the wider 20dp padding on the right, received ones on the left.
            if (message.direct() == EMMessage.Direct.SEND) {
                llTop.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(20), DensityUtils.dip2px(10));
                llBottom.setPadding(DensityUtils.dip2px(10), DensityUtils.dip2px(5), DensityUtils.dip2px(20), DensityUtils.dip2px(5));
            } else {
                llTop.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(10), DensityUtils.dip2px(10), DensityUtils.dip2px(10));
                llBottom.setPadding(DensityUtils.dip2px(20), DensityUtils.dip2px(5), DensityUtils.dip2px(10), DensityUtils.dip2px(5));
            }
            // Long-pressing either half of the bubble opens this message's menu; when chatAction
            // is null no menu is bound.
            if (chatAction != null) {
                chatAction.getLongClickMenu(message.getMsgId()).bindLongClick(llBottom, llTop);
            }
            // Tapping the top half optionally refreshes the state from the server while the detail
            // screen opens. The screen opens regardless of the check's outcome.
            holder.onClick(R.id.llTop, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.检测红包状态)) {
                        ERequestHelper.checkRedState(redEntity.getRedId(), new SimpleHttpCallBack<Integer>() {
                            @Override
                            public void onCallBackEntity(boolean success, String msg, Integer integer) {
                                super.onCallBackEntity(success, msg, integer);
                                if (success) {
                                    // On success, the server's integer becomes the new redState
                                    // and its message text becomes the state label. Both are
                                    // stored on the message and persisted with updateMessage, so
                                    // later renders start from them.
                                    llRedContainer.setEnabled(integer == 0);

                                    message.setAttribute("redState", integer);
                                    message.setAttribute("redStateStr", msg);
                                    EMClient.getInstance().chatManager().updateMessage(message);
                                    if (integer != 0) {
                                        tvRedState.setText(msg);
                                    }
                                    if (integer != 0) {
                                        imgRedState.setImageResource(R.drawable.android_base_easemob_red_open);
                                        imgRedState.setAlpha(0.5f);
                                    } else {
                                        imgRedState.setImageResource(R.drawable.android_base_easemob_red_close);
                                        imgRedState.setAlpha(1f);
                                    }
                                }
                            }
                        });
                    }
                    // Opens the packet detail with the conversation id and a flag for group chats;
                    // the listener runs after a successful claim.
                    AIntent.startRedInfo(redEntity.getRedId(),
                            EConversationEntity.getConversionId(message),
                            message.getChatType() == EMMessage.ChatType.GroupChat,
                            new OnBravivioRedTakeListener() {
                                @Override
                                public void takeSuccess(RedEntity redEntity) {
                                    // The claim notice goes into the same conversation with
                                    // tipChat set to true in its extensions and the claimed
                                    // RedEntity as its payload. It is rendered later by this
                                    // class's CHAT_ACTION_RED_TAKE branch.
                                    Map<String, Object> ext = new HashMap<>();
                                    ext.put("tipChat", true);
                                    String conversionId = EConversationEntity.getConversionId(message);
                                    EMessage.sendOtherMessage(message.getChatType(), conversionId, "CHAT_ACTION_RED_TAKE", redEntity, ext);
                                }
                            });
                }
            });
            // When the function is on, every render also runs a check unless the stored state is
            // exactly 1. For example, a stored 2 still triggers a network check, while a stored 1
            // shows the cached label without one.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.检测红包状态) && redState != 1) {
                ERequestHelper.checkRedState(redEntity.getRedId(), new SimpleHttpCallBack<Integer>() {
                    @Override
                    public void onCallBackEntity(boolean success, String msg, Integer integer) {
                        super.onCallBackEntity(success, msg, integer);
                        if (success) {
                            llRedContainer.setEnabled(integer == 0);

                            message.setAttribute("redState", integer);
                            message.setAttribute("redStateStr", msg);
                            EMClient.getInstance().chatManager().updateMessage(message);
                            if (integer != 0) {
                                tvRedState.setText(msg);
                            }
                            if (integer != 0) {
                                imgRedState.setImageResource(R.drawable.android_base_easemob_red_open);
                                imgRedState.setAlpha(0.5f);
                            } else {
                                imgRedState.setImageResource(R.drawable.android_base_easemob_red_close);
                                imgRedState.setAlpha(1f);
                            }
                        }
                    }
                });

            }

        } else if (action.equals("CHAT_ACTION_RED_TAKE")) {
            // Uses the same wording rules as the preview, without the brackets.
            RedEntity redEntity = RedEntity.objectFromData(((EMTextMessageBody) message.getBody()).getMessage());
            String info;
            if (message.direct() == EMMessage.Direct.SEND) {
                info = "你领取了" + redEntity.getUserNickName() + "的红包";
            } else {
                info = redEntity.getTakeUserNickName() + "领取了" + redEntity.getUserNickName() + "的红包";
                if (StringUtils.isNotEmpty(redEntity.getUserCode()) && redEntity.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    info = redEntity.getTakeUserNickName() + "领取了你的红包";
                }
            }
            TextView tvRedTip = holder.getView(R.id.android_base_tvRedTip);
            // The movement method lets the link span inside the TextView receive taps.
            tvRedTip.setMovementMethod(TouchableMovementMethod.getInstance());
            LinkBuilder linkBuilder = LinkBuilder.from(holder.context, info);
            // The word 红包 in the notice becomes a coloured, non-underlined link. It opens the
            // packet detail by id only, without the conversation details the bubble passes.
            linkBuilder.addLink(new Link("红包")
                    .setTextColor(Color.parseColor("#e89f0f"))
                    .setUnderlined(false)
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            AIntent.startRedInfo(redEntity.getRedId());
                        }
                    }));
            tvRedTip.setText(linkBuilder.build());
        }
    }
}
