/*
 * Builds the recent-conversation list from the chat client's local conversations and keeps it
 * current. getData is the data source for BravivioRecyclerView: it turns every conversation into
 * an entity, sorts them, hands them over as one page and reports the unread total. onRenderView
 * fills each row; when a row's target is not yet cached, loadTarget queries it, stores it in
 * mapTarget and refreshes the matching rows. EventBus registration follows window attach and
 * detach, and refresh strings, EMConversation events and EData events all reload page 1, which is
 * also how the pin and delete menu actions take effect.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.SelfDateTimeUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EData;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.listener.OnBravivioConversationListener;
import com.bravivio.base.easemob.render.BravivioBaseMessageRender;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 最近会话列表：读取本地全部会话，置顶的在前，其余按最后一条消息时间从新到旧排列。
 * 每行显示对方（或群）的头像、名称、最后一条消息的预显示内容、时间和未读数；
 * 点击交给 OnBravivioConversationListener，未处理时打开对应的聊天界面。
 */
public class BravivioEConversationListView extends FrameLayout implements OnBravivioRecyclerDataListener<EConversationEntity> {

    /**
     * 在默认 EventBus 上发送该字符串，列表重新加载
     */
    public static final String ACTION_REFRESH = "action_refresh_conversation";

    /**
     * Owns the adapter data; getData fills it and loadTarget walks it to find rows to refresh.
     */
    private BravivioRecyclerView<EConversationEntity> recyclerView;
    private OnBravivioConversationListener onBravivioConversationListener;

    private boolean showMenu = true;//是否显示长按菜单（置顶、删除）
    private boolean showSys = true;//是否显示系统会话（EConfig.isHideConversation 的会话）
    /**
     * When forward is true the long-press menu is also skipped, whatever showMenu says.
     */
    private boolean forward;//转发选择模式：显示头像、名称和最后一条消息，不显示时间和未读数

    /**
     * 会话对象（用户或群）按会话编号缓存，查询到之后再刷新对应行
     */
    private Map<String, ETargetEntity> mapTarget = new HashMap<>();
    /**
     * 正在查询的会话编号，避免同一会话重复请求
     */
    private Set<String> requesting = new HashSet<>();

    public BravivioEConversationListView(Context context) {
        super(context);
        initView();
    }

    public BravivioEConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioEConversationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated straight into this FrameLayout, so the layout must contain the recycler view id
        // looked up next.
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_conversation_list, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        // This view is both the data source and the row renderer through getData,
        // getItemViewLayout and onRenderView.
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setNoData("暂无会话");
        recyclerView.addItemDecoration(new ConversationItemDecoration());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Guarded because the view can attach again while still registered, and EventBus rejects a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach stops reloads for a view that is off screen; the next attach
        // registers again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 全部会话一次交回（不分页）
     */
    @Override
    public void getData(int page, PageDataCallBack<EConversationEntity> callBack) {
        List<EConversationEntity> entities = new ArrayList<>();
        int unreadCount = 0;
        // The page argument is ignored: every local conversation is read on each call.
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        for (Map.Entry<String, EMConversation> entry : conversations.entrySet()) {
            String conversationId = entry.getKey();
            EMConversation conversation = entry.getValue();
            // Hidden conversations are dropped only when showSys is false; they then also drop out
            // of the unread total.
            if (!showSys && EConfig.isHideConversation(conversationId)) {
                continue;
            }
            // A conversation with no messages keeps no time, direction or preview, so it sorts by
            // the entity's default time.
            EMMessage lastMessage = conversation.getLastMessage();
            EConversationEntity entity = new EConversationEntity();
            entity.setConversationId(conversationId);
            entity.setGroup(conversation.getType() == EMConversation.EMConversationType.GroupChat);
            entity.setExtField(conversation.getExtField());
            entity.setUnreadCount(conversation.getUnreadMsgCount());
            // Uses an already loaded target so the row can show name and avatar without a new
            // request.
            entity.setTarget(mapTarget.get(conversationId));
            if (lastMessage != null) {
                entity.setLastTime(lastMessage.getMsgTime());
                // Milliseconds are formatted to a "yyyy-MM-dd HH:mm:ss" string first, and that
                // string is then reformatted to minute precision for display.
                entity.setLastDateTime(SelfDateTimeUtils.formatDateMinute(SelfDateTimeUtils.formatMillisecond(lastMessage.getMsgTime(), "yyyy-MM-dd HH:mm:ss")));
                entity.setReceive(lastMessage.direct() == EMMessage.Direct.RECEIVE);
                // The message's action attribute, defaulting to "none", is passed to the renderer
                // that builds the preview text.
                entity.setLastMessage(BravivioBaseMessageRender.doMessageTipRender(getContext(), lastMessage.getStringAttribute("action", "none"), lastMessage, false));
            }
            // Example: conversations with 3, 0 and 120 unread report 123 to the listener, while
            // the third row itself shows "99+".
            unreadCount += entity.getUnreadCount();
            entities.add(entity);
        }
        Collections.sort(entities, new Comparator<EConversationEntity>() {
            @Override
            public int compare(EConversationEntity o1, EConversationEntity o2) {
                // 置顶在前；同为置顶或同为非置顶时，最后消息时间新的在前
                if (o1.isTop() != o2.isTop()) {
                    // Example: pinned A at time 100, unpinned B at 300 and unpinned C at 200 sort
                    // as A, B, C.
                    return o1.isTop() ? -1 : 1;
                }
                // Long.compare with the arguments swapped gives newest first without the overflow
                // a subtraction of longs could cause.
                return Long.compare(o2.getLastTime(), o1.getLastTime());
            }
        });
        callBack.loadData(entities, true);
        // Reported after the list is handed over, on every reload, even when the total did not
        // change.
        if (onBravivioConversationListener != null) {
            onBravivioConversationListener.onUnreadChange(unreadCount);
        }
    }

    @Override
    public int getItemViewLayout(EConversationEntity entity, int position, int viewType) {
        return R.layout.android_base_easemob_item_conversation;
    }

    @Override
    public void onRenderView(final EConversationEntity entity, int position, int viewType, BravivioViewHolder holder) {
        final String conversationId = entity.getConversationId();
        // Looked up on every render because loadTarget may have filled the cache after this entity
        // was built.
        ETargetEntity target = mapTarget.get(conversationId);
        if (target != null) {
            entity.setTarget(target);
            holder.displayImage(R.id.android_base_imgUserHead, target.getHeadImgUrl(), R.drawable.android_base_easemob_default_head);
            holder.setTextView(R.id.android_base_userName, target.getName());
        } else {
            holder.displayImage(R.id.android_base_imgUserHead, R.drawable.android_base_easemob_default_head);
            holder.setTextView(R.id.android_base_userName, conversationId);
            // Until the target arrives the row shows the default head and the raw conversation id
            // as its name.
            loadTarget(entity);
        }

        holder.setTextView(R.id.android_base_tvMessage, entity.getLastMessage());
        if (forward) {
            holder.setVisibility(R.id.android_base_tvTime, View.GONE);
            holder.setVisibility(R.id.android_base_tvUnread, View.GONE);
        } else {
            holder.setVisibility(R.id.android_base_tvTime, View.VISIBLE);
            holder.setTextView(R.id.android_base_tvTime, entity.getLastDateTime() == null ? "" : entity.getLastDateTime());
            int unread = entity.getUnreadCount();
            if (unread > 0) {
                // Counts above 99 are capped, e.g. 150 shows as "99+".
                holder.setTextView(R.id.android_base_tvUnread, unread > 99 ? "99+" : String.valueOf(unread));
                holder.setVisibility(R.id.android_base_tvUnread, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.android_base_tvUnread, View.GONE);
            }
        }

        // holder.onClick returns the clickable view; when the row layout lacks it, selection and
        // the menu are skipped.
        View llItem = holder.onClick(R.id.android_base_llItem, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first; returning true stops the default navigation.
                if (onBravivioConversationListener != null && onBravivioConversationListener.onConversationClick(entity)) {
                    return;
                }
                // Group or single chat is chosen from the conversation type captured in getData.
                if (entity.isGroup()) {
                    AIntent.startChatGroup(getContext(), conversationId);
                } else {
                    AIntent.startSingleChat(getContext(), conversationId);
                }
            }
        });
        if (llItem == null) {
            return;
        }
        // 置顶的会话以选中态（浅灰底）显示
        llItem.setSelected(entity.isTop());
        if (showMenu && !forward) {
            // The menu is rebuilt and rebound on every render so its label matches the row's
            // current pin state.
            BravivioPopupMenu.newInstance(getContext())
                    .addItem(entity.isTop() ? "取消置顶" : "置顶聊天", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            // The conversation is fetched again by id because the entity is only a
                            // snapshot from the last load.
                            EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
                            if (conversation != null) {
                                // Pinning stores "TOP" followed by the current milliseconds in the
                                // conversation ext field; unpinning stores an empty string.
                                conversation.setExtField(entity.isTop() ? "" : "TOP" + System.currentTimeMillis());
                                // The posted string comes back through onEvent(String), which
                                // reloads the list with the new pin state.
                                EventBus.getDefault().post(ACTION_REFRESH);
                            }
                        }
                    })
                    .addItem("删除该聊天", new OnBravivioMenuClick() {
                        @Override
                        public void onClick(BravivioMenuItem menuItem, View view) {
                            EMClient.getInstance().chatManager().deleteConversation(conversationId, true);
                            EventBus.getDefault().post(ACTION_REFRESH);
                        }
                    })
                    .bindLongClick(llItem);
        } else {
            // Rows are recycled, so a long-click menu bound for an earlier row must be cleared
            // explicitly.
            llItem.setOnLongClickListener(null);
            llItem.setLongClickable(false);
        }
    }

    /**
     * 查询会话对象（会话编号即用户或群的编号），可先用缓存；拿到后刷新该行
     */
    private void loadTarget(final EConversationEntity entity) {
        final String conversationId = entity.getConversationId();
        // A second render of the same row while a query is in flight does not start another
        // request.
        if (requesting.contains(conversationId)) {
            return;
        }
        requesting.add(conversationId);
        // Passing true asks for cached data, so this callback can run twice: once with cached
        // data, once with the network result.
        ERequestHelper.showTargets(getContext(), conversationId, true, new SimpleHttpCallBack<List<ETargetEntity>>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String msg, List<ETargetEntity> result) {
                super.onCallBackEntity(isSuccess, msg, result);
                // The id stays marked as requesting after a cached callback so the pending network
                // result is not duplicated; it is cleared on the final callback, success or
                // failure, so a later render can retry.
                if (!isCacheData) {
                    requesting.remove(conversationId);
                }
                if (isSuccess && result != null && result.size() > 0) {
                    // Only the first result is used and cached under the conversation id.
                    mapTarget.put(conversationId, result.get(0));
                    // Every row with this id is updated and redrawn, not only the row that started
                    // the query.
                    for (EConversationEntity item : recyclerView.getData()) {
                        if (conversationId.equals(item.getConversationId())) {
                            item.setTarget(result.get(0));
                            recyclerView.notifyItemChanged(item);
                        }
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String action) {
        if (ACTION_REFRESH.equals(action)) {
            // Any other string on the bus is ignored; page 1 rebuilds the whole list because
            // getData does not page.
            recyclerView.loadData(1);
        }
    }

    /**
     * 聊天界面标记已读后发出的会话：刷新未读数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EMConversation conversation) {
        // Any posted EMConversation triggers a full reload, whichever conversation it is.
        recyclerView.loadData(1);
    }

    /**
     * 收到新消息：刷新最后消息与未读数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EData data) {
        recyclerView.loadData(1);
    }

    public void setOnBravivioConversationListener(OnBravivioConversationListener onBravivioConversationListener) {
        this.onBravivioConversationListener = onBravivioConversationListener;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    /**
     * Takes effect on the next getData call; nothing here reloads the list.
     */
    public void setShowSys(boolean showSys) {
        this.showSys = showSys;
    }

    /**
     * Read during row rendering, so rows already drawn change only when they are rendered again.
     */
    public void setForward(boolean forward) {
        this.forward = forward;
    }

    /**
     * 除第一行外每行上方留 0.5dp 间隔，露出背景作为分隔线
     */
    public class ConversationItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // A view without an adapter position gets -1, which is not 0, so it also receives the
            // gap.
            int position = parent.getChildAdapterPosition(view);
            // outRect is reused between calls, so it is cleared before the top gap is set.
            outRect.set(0, 0, 0, 0);
            if (position != 0) {
                // The 0.5dp gap is converted to pixels for the current screen density.
                outRect.top = DensityUtils.dip2px(0.5f);
            }
        }
    }
}
