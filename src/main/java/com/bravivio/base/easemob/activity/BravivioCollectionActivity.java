/*
 * Shows the user's saved chat messages as a paged list, and lets each one be sent again,
 * forwarded, deleted or picked in a multi-select mode. The recycler view pulls pages through
 * getData, which calls ERequestHelper.showCollection. It then calls onRenderView for each row,
 * which turns the stored data back into an EMMessage, renders it, and wires the tap, long-press
 * menu and checkbox handling. All rows share the moreCheck flag and the checked set; setMoreCheck
 * changes the flag and refreshes the list so every row redraws with or without its checkbox.
 * Whether the intent carried a conversation id decides whether a tap forwards the message or sends
 * it into that conversation, and whether the long-press menu is bound at all.
 */
package com.bravivio.base.easemob.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.layout.BravivioTouchListenerFrameLayout;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.EMessage;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.ECollectionEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.render.BravivioBaseChatAction;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.control.BravivioMoreChatActionView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the data listener of its own recycler view, so page loading and row layout both come
 * back to this activity.
 */
public class BravivioCollectionActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<ECollectionEntity> {


    /**
     * Intent extra key; when it is present, tapping a row sends the message into that
     * conversation, and no long-press menu is bound.
     */
    public static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";

    /**
     * Stays null unless the intent carries EXTRA_CONVERSATION_ID; every later branch tests it with
     * StringUtils.isEmpty.
     */
    private String conversationId;
    private BravivioRecyclerView<ECollectionEntity> recyclerView;
    /**
     * Bottom action bar for multi-select. It is created once per activity, and initView hides its
     * collection action on this screen.
     */
    private BravivioMoreChatActionView bravivioMoreChatActionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        setTitle("我的收藏");
        initView();
    }

    public void initView() {
        // Unchecked cast; the layout's view must be a BravivioRecyclerView holding
        // ECollectionEntity rows.
        recyclerView = (BravivioRecyclerView<ECollectionEntity>) getView(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setItemPadding(DensityUtils.dip2px(8));
        // Adds extra bottom space under the last row only, as DataItemDecoration below shows.
        recyclerView.addItemDecoration(new DataItemDecoration());

        // The extras bundle is checked for null first, so starting the activity without extras
        // leaves conversationId null.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_CONVERSATION_ID)) {
            conversationId = getIntent().getExtras().getString(EXTRA_CONVERSATION_ID);
        }

        bravivioMoreChatActionView = new BravivioMoreChatActionView(context);
        bravivioMoreChatActionView.getActionView().findViewById(R.id.android_base_collection).setVisibility(View.GONE);
    }


    /**
     * Called by the recycler view for each page; the returned list is passed to the page callback
     * whatever the success flag says.
     */
    @Override
    public void getData(int currentPage, final PageDataCallBack<ECollectionEntity> callBack) {
        ERequestHelper.showCollection(currentPage, new SimpleHttpCallBack<List<ECollectionEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, List<ECollectionEntity> list) {
                super.onCallBackEntity(success, msg, list);
                callBack.loadData(list);
            }
        });
    }

    @Override
    public int getItemViewLayout(ECollectionEntity entity, int index, int bravivioViewType) {
        return R.layout.android_base_easemob_item_collection;
    }

    /**
     * Entities ticked in multi-select mode. It lives on the activity, so ticks survive rows being
     * rebound; a row rendered outside multi-select clears it.
     */
    private Set<ECollectionEntity> checked = new HashSet<>();

    @Override
    public void onRenderView(final ECollectionEntity obj, final int position, final int bravivioViewType, final BravivioViewHolder holder) {

        final BravivioTouchListenerFrameLayout view = holder.getView(R.id.android_base_rootTouch);

        // The stored collection data is parsed into a message entity and then into an EMMessage,
        // which drives both the rendering and the send and forward actions.
        final EMessageEntity messageEntity = EMessageEntity.objectFromData(obj.getCollectionData());

        final BravivioPopupMenu bravivioPopupMenu = BravivioPopupMenu.newInstance(context);
        final EMMessage emsg = messageEntity.toEMMessage();


        LinearLayout linearLayout = holder.getView(R.id.android_base_llContainer);
        // The container is cleared first; without this, a reused holder would stack the previous
        // item's message view above the new one.
        linearLayout.removeAllViews();
        // Whatever type is asked for, this action hands back the row's own popup menu.
        BravivioBaseChatAction bravivioBaseChatAction = new BravivioBaseChatAction() {
            @Override
            public BravivioPopupMenu getLongClickMenu(String type) {
                return bravivioPopupMenu;
            }
        };
        View messageView = BravivioBaseMessageRender.doRender(context, emsg, bravivioBaseChatAction);
        linearLayout.addView(messageView);

        holder.setTextView(R.id.android_base_tvTime, SelfDateTimeUtils.formatDateMinute(obj.getCollectionDateTime()));

        // Touch interception is only on in multi-select, so that a tap on the row toggles the
        // checkbox instead of reaching the message view.
        view.setIsInterceptTouch(moreCheck);
        view.setStillIntercept(true);
        final CheckBox cbCollection = holder.getView(R.id.android_base_cbCollection);
        if (moreCheck) {
            //多选处理
            cbCollection.setVisibility(View.VISIBLE);
            // The checkbox state is restored from the shared set, because a recycled holder may
            // still show the tick of another entity.
            cbCollection.setChecked(checked.contains(obj));
            view.setOnTouchActionListener(new BravivioTouchListenerFrameLayout.SimpleTouchListener() {
                @Override
                public void onTouchUp(MotionEvent event) {
                    // The box is flipped first, and the set then follows the new state, so the two
                    // stay in step.
                    cbCollection.setChecked(!cbCollection.isChecked());
                    if (cbCollection.isChecked()) {
                        checked.add(obj);
                    } else {
                        checked.remove(obj);
                    }
                }
            });
        } else {
            // Any render outside multi-select empties the selection. So leaving multi-select,
            // which refreshes the whole list, drops all ticks.
            checked.clear();
            cbCollection.setVisibility(View.GONE);
        }

        // The name and avatar come from an async lookup of the target user. They stay unchanged
        // when no entry comes back, or when the holder has been rebound to another item by then.
        holder.getItemView().setTag(obj);
        ERequestHelper.showTargets(context, obj.getTargetUserCode(), new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, List<ETargetEntity> list) {
                super.onCallBackEntity(success, msg, list);
                // Only the first returned entry is used for the avatar and the name.
                if (list.size() > 0 && holder.getItemView().getTag() == obj) {
                    holder.displayImage2(R.id.android_base_imgUserHead, list.get(0).getHeadImgUrl());
                    holder.setTextView(R.id.android_base_tvName, list.get(0).getName());
                }
            }
        });

        // holder.onClick returns the view it bound; the same view gets the long-press menu at the
        // end of this method.
        View itemView = holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //构建消息后转发或发送到当前会话
                EMessage.doBuildMessage(emsg, new EMessage.OnBuildMessageListener() {
                    @Override
                    public void onBuildSuccess(EMMessage emMessage) {
                        // With no conversation, the built message gets the recipient "NONE", is
                        // saved in the local chat store, and is passed as a parcelable to the
                        // forward screen.
                        if (StringUtils.isEmpty(conversationId)) {
                            //没有指定会话，跳转到转发界面
                            emMessage.setTo("NONE");
                            EMClient.getInstance().chatManager().saveMessage(emMessage);

                            Bundle bundle = new Bundle();
                            bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emMessage);
                            AIntent.startForward(context, bundle);

                        } else {
                            //从聊天界面打开的收藏，确认后发送到当前会话
                            AIntent.doShowProgress("请稍后……");
                            // Inside a conversation, the target is looked up first so the confirm
                            // dialog can show its avatar and name and choose the chat type. If no
                            // entry comes back, the progress is hidden and nothing is sent.
                            ERequestHelper.showTargets(context, conversationId, new SimpleHttpCallBack<List<ETargetEntity>>() {
                                @Override
                                public void onCallBackEntity(boolean success, String msg, List<ETargetEntity> list) {
                                    super.onCallBackEntity(success, msg, list);
                                    AIntent.doHideProgress();
                                    if (list.size() > 0) {
                                        ETargetEntity targetEntity = list.get(0);
                                        // Single chat is the default; it changes to a group chat
                                        // only when the target reports isGroup.
                                        EMMessage.ChatType chatType = EMMessage.ChatType.Chat;
                                        if (targetEntity.isGroup()) {
                                            chatType = EMMessage.ChatType.GroupChat;
                                        }
                                        BravivioForwardActivity.showForwardConfirm(context, emMessage, chatType, targetEntity.getHeadImgUrl(),
                                                targetEntity.getName(), new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toast("发送成功！");
                                                    }
                                                }, conversationId);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onBuildFail(String error) {
                        alert("消息发送失败：" + error);
                    }
                });
            }
        });

        // Share does what a tap does without a conversation, but it uses the row's emsg directly
        // instead of a freshly built message.
        bravivioPopupMenu.addItem("分享给朋友", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem menuItem, View view) {
                emsg.setTo("NONE");
                EMClient.getInstance().chatManager().saveMessage(emsg);

                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emsg);
                AIntent.startForward(context, bundle);
            }
        }).addItem("删除此收藏", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem menuItem, View view) {
                // Deletes this one collection. The server's text is toasted whatever the outcome,
                // and only on success is the row removed from the list in place, without a reload.
                ERequestHelper.deleteCollection(obj.getCollectionId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean success, String errorInfo, Object result) {
                        super.onCallBack(success, errorInfo, result);
                        toast(errorInfo);
                        if (success) {
                            recyclerView.notifyItemRemoved2(obj, bravivioViewType);
                        }
                    }
                });
            }
        });
        // The extra entry for multi-select is added only when this function is switched on in
        // EConfig.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.收藏界面更多操作)) {
            //打开了更多操作
            bravivioPopupMenu.addItem("更多", new OnBravivioMenuClick() {
                @Override
                public void onClick(BravivioMenuItem menuItem, View view) {
                    // Turns on multi-select, which re-renders all rows with checkboxes, then shows
                    // the action bar and sets its action listener.
                    setMoreCheck(true);
                    bravivioMoreChatActionView.show();
                    bravivioMoreChatActionView.setOnMoreActionListener(new BravivioMoreChatActionView.OnMoreActionListener() {
                        @Override
                        public void onClickAction(BravivioMoreChatActionView.MoreActionEnum moreActionEnum) {
                            // Multi-select is left before acting on the choice; when nothing was
                            // ticked, no action runs.
                            closeMoreAction();
                            if (checked.size() == 0) {
                                //没有选择任何任何项
                                return;
                            }
                            if (moreActionEnum == BravivioMoreChatActionView.MoreActionEnum.删除) {
                                // Bulk delete sends the ids of all ticked entities in one request,
                                // then reloads from page 1 whether or not it succeeded.
                                List<Integer> collectionIds = new ArrayList<>();
                                for (ECollectionEntity collectionEntity : checked) {
                                    collectionIds.add(collectionEntity.getCollectionId());
                                }
                                ERequestHelper.deleteCollection(collectionIds, new SimpleHttpCallBack() {
                                    @Override
                                    public void onCallBack(boolean success, String errorInfo, Object result) {
                                        super.onCallBack(success, errorInfo, result);
                                        toast(errorInfo);
                                        recyclerView.loadData(1);
                                    }
                                });
                            } else if (moreActionEnum == BravivioMoreChatActionView.MoreActionEnum.转发) {
                                // Each ticked entity is rebuilt from its stored data rather than
                                // taken from rendered rows. Because checked is a HashSet, the
                                // order of the forwarded messages is not the order of the list.
                                ArrayList<EMMessage> emMessages = new ArrayList<>();
                                for (ECollectionEntity collectionEntity : checked) {
                                    EMMessage emMessage = EMessageEntity.objectFromData(collectionEntity.getCollectionData()).toEMMessage();
                                    emMessage.setTo("NONE");
                                    emMessages.add(emMessage);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList(BravivioForwardActivity.EXTRA_MULTI_MESSAGE, emMessages);
                                AIntent.startForward(context, bundle);
                            }
                        }
                    });
                }
            });
        }

        // The long-press menu is bound only when no conversation was given.
        if (StringUtils.isEmpty(conversationId)) {
            //当前没有指定会话ID只能在当前页面显示，从聊天界面打开收藏那么不提供长按菜单
            bravivioPopupMenu.bindLongClick(itemView);
        }
    }

    /**
     * Multi-select flag; onRenderView reads it for every row.
     */
    private boolean moreCheck;

    public boolean isMoreCheck() {
        return moreCheck;
    }

    /**
     * The parameter named checked is the flag, not the selection set. The whole list is refreshed
     * so every row picks up the new mode.
     */
    public void setMoreCheck(boolean checked) {
        this.moreCheck = checked;
        recyclerView.notifyDataChanged();
    }

    /**
     * Hides the action bar and leaves multi-select; the refresh then clears the selection through
     * onRenderView.
     */
    public void closeMoreAction() {
        bravivioMoreChatActionView.close();
        setMoreCheck(false);
    }

    @Override
    public void finish() {
        // When isCheckBack is set and multi-select is on, back only leaves multi-select and keeps
        // the activity open.
        if (isCheckBack && moreCheck) {
            closeMoreAction();
            return;
        }
        // Otherwise the bar is closed and multi-select is left before the activity finishes.
        closeMoreAction();
        super.finish();
    }

    /**
     * Only the last adapter position gets a 55dp bottom offset. For example, with 10 items,
     * position 9 gets the space and positions 0 to 8 get none.
     */
    public class DataItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == recyclerView.getData().size() - 1) {
                outRect.bottom = DensityUtils.dip2px(55);
            }
        }
    }
}
