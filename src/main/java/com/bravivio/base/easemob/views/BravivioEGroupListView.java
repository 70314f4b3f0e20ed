/*
 * Shows the chat groups that ERequestHelper.showChatGroup returns for groupTag, inside a
 * BravivioRecyclerView that calls back into getData, getItemViewLayout and onRenderView. getData
 * keeps the page callback and a full copy of the result in allData, and searchGroup later filters
 * that copy and pushes it through the same callback. When checkGroup is on, tapping a row toggles
 * it in checkedGroups, which is seeded from the defaultChecked codes as rows are laid out.
 * Otherwise a tap goes first to the optional group listener and then opens the group chat. While
 * attached, an EventBus string equal to ACTION_REFRESH reloads page 1.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.listener.OnBravivioDataListListener;
import com.bravivio.base.easemob.listener.OnBravivioGroupListener;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 聊天群组列表
 */

public class BravivioEGroupListView extends FrameLayout implements OnBravivioRecyclerDataListener<EChatGroupEntity> {
    private BravivioRecyclerView<EChatGroupEntity> recyclerView;
    public static final String ACTION_REFRESH = "action_refresh_group";
    private PageDataCallBack<EChatGroupEntity> callBack;
    /**
     * Full, unfiltered result of the last successful load; searchGroup filters from this, never
     * from the list currently shown.
     */
    private List<EChatGroupEntity> allData = new ArrayList<>();
    private boolean checkGroup;//是否多选
    private OnBravivioGroupListener onBravivioGroupListener;
    /**
     * Keyed by group code, so a group is held at most once. Filled both by taps and by
     * getItemViewLayout for codes in defaultChecked.
     */
    private Map<String, EChatGroupEntity> checkedGroups = new HashMap<>();//选择的群
    /**
     * Group codes to preselect. A code is removed when its row is unticked, so getItemViewLayout
     * does not put it back when the row is laid out again.
     */
    private String[] defaultChecked = {}; //默认选中的群
    /**
     * Passed unchanged to showChatGroup on every load, so it must be set before the first getData
     * to take effect.
     */
    private String groupTag;//获取群类型

    public String getGroupTag() {
        return groupTag;
    }

    public void setGroupTag(String groupTag) {
        this.groupTag = groupTag;
    }

    public BravivioEGroupListView(Context context) {
        super(context);
        initView();
    }

    public BravivioEGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioEGroupListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_conversation_list, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.getSuperRecyclerView().setItemViewCacheSize(10);
        // Asks for one final bottom row, which getItemViewLayout and onRenderView handle as the
        // FinalBottomView type to show the group count.
        recyclerView.setBottomFinalCount(1);
        recyclerView.addItemDecoration(new GroupItemDecoration());
    }

    @Override
    public void getData(int page, PageDataCallBack<EChatGroupEntity> callBack) {
        // Kept so that searchGroup can push filtered lists later; searchGroup needs getData to
        // have run at least once.
        this.callBack = callBack;
        ERequestHelper.showChatGroup(groupTag, new SimpleHttpCallBack<List<EChatGroupEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String info, List<EChatGroupEntity> entities) {
                super.onCallBackEntity(success, info, entities);
                if (success) {
                    // The page argument is ignored: every successful load replaces the list as
                    // page 1 with all entities. On failure nothing is loaded and allData keeps the
                    // previous result.
                    callBack.loadData(1, entities, true);
                    allData.clear();
                    allData.addAll(entities);
                }
            }
        });
    }

    private OnBravivioDataListListener<EChatGroupEntity> onBravivioDataListListener;


    @Override
    public int getItemViewLayout(EChatGroupEntity entity, int position, int viewType) {
        if (viewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            return com.bravivio.android.base.R.layout.android_base_item_bottom_info;
        }
        // A layout from the outer listener wins unless it returns -1 or 0, in which case the
        // built-in group row is used.
        if (onBravivioDataListListener != null) {
            int tempLayoutId = onBravivioDataListListener.getItemViewLayout(entity, position, viewType);
            if (tempLayoutId != -1 && tempLayoutId != 0) {
                return tempLayoutId;
            }
        }
        // Preselection happens here, during layout lookup and before onRenderView, so the checkbox
        // bound below already shows default groups as ticked. Rows given an outer listener's
        // layout skip this step.
        if (ArrayUtils.contains(defaultChecked, entity.getCgroupCode())) {
            checkedGroups.put(entity.getCgroupCode(), entity);
        }
        return R.layout.android_base_easemob_item_chat_group;
    }

    @Override
    public void onRenderView(EChatGroupEntity entity, int position, int viewType, BravivioViewHolder holder) {
        if (viewType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            // Counts every row of the current data, filtered or not; for example, 3 matching
            // groups give "共3个群聊".
            holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "共" + recyclerView.getData().size() + "个群聊");
        } else if (viewType == BravivioViewTypeEnum.DataView.ordinal()) {
            holder.displayImage2(R.id.android_base_imgUserHead, entity.getCgroupImageUrl());
            holder.setTextView(R.id.android_base_userName, entity.getCgroupName());
            holder.setTextView(R.id.android_base_tvTip, "我创建的群");
            // Hidden by default on every bind, because recycled holders keep the visibility of the
            // row they showed before.
            holder.setVisibility(R.id.android_base_tvTip, View.GONE);
            final CheckBox checkBox = (CheckBox) holder.findViewById(R.id.android_base_checkBox);
            // The "joined" label appears on the first row whose owner is not the current user when
            // the previous row's owner is. With owners [me, me, other, other], only position 2
            // gets it.
            if (position != 0) {
                if (recyclerView.getData().get(position - 1).getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    if (!entity.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                        holder.setVisibility(R.id.android_base_tvTip, View.VISIBLE);
                        holder.setTextView(R.id.android_base_tvTip, "我加入的群");
                    }
                }
            } else {
                // Row 0 always shows the tip: "我创建的群" if the current user owns it, otherwise
                // "我加入的群".
                holder.setVisibility(R.id.android_base_tvTip, View.VISIBLE);
                if (!entity.getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                    holder.setVisibility(R.id.android_base_tvTip, View.VISIBLE);
                    holder.setTextView(R.id.android_base_tvTip, "我加入的群");
                }
            }
            holder.onClick(R.id.android_base_llItem, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkGroup) {
                        if (checkedGroups.containsKey(entity.getCgroupCode())) {
                            checkBox.setChecked(false);
                            checkedGroups.remove(entity.getCgroupCode());
                            // Also dropped from defaultChecked; otherwise the next layout lookup
                            // for this row would put it back into checkedGroups.
                            defaultChecked = ArrayUtils.removeElement(defaultChecked, entity.getCgroupCode());
                        } else {
                            checkBox.setChecked(true);
                            checkedGroups.put(entity.getCgroupCode(), entity);
                        }
                    } else {
                        // A listener returning true consumes the click and the chat screen is not
                        // opened.
                        if (onBravivioGroupListener != null) {
                            if (onBravivioGroupListener.onGroupClick(entity)) {
                                return;
                            }
                        }
                        AIntent.startChatGroup(getContext(), entity.getCgroupCode());
                    }
                }
            });

            // Follows checkGroup at bind time, so setCheckGroup only shows on rows bound after the
            // call. The tick follows checkedGroups, as recycled holders keep the last group's tick.
            if (checkGroup) {
                checkBox.setVisibility(VISIBLE);
            } else {
                checkBox.setVisibility(GONE);
            }
            checkBox.setChecked(checkedGroups.containsKey(entity.getCgroupCode()));

        } else if (onBravivioDataListListener != null) {
            onBravivioDataListListener.onRenderView(entity, position, viewType, holder);
        }
    }

    public void searchGroup(String key) {
        // An empty or null key restores allData. Otherwise the match is a case-sensitive substring
        // test on the group name; for example, key "家" keeps "家人群" and drops "同事群".
        List<EChatGroupEntity> newEntities = new ArrayList<>();
        if (StringUtils.isEmpty(key)) {
            callBack.loadData(1, allData, true);
        } else {
            for (EChatGroupEntity item : allData) {
                if (item.getCgroupName().contains(key)) {
                    newEntities.add(item);
                }
            }
            callBack.loadData(1, newEntities, true);
        }
    }

    @Subscribe
    public void onEvent(String action) {
        if (action.equals(ACTION_REFRESH)) {
            recyclerView.loadData(1);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on every attach and unregistered in onDetachedFromWindow, so a re-attached
        // list still gets ACTION_REFRESH.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public OnBravivioDataListListener<EChatGroupEntity> getOnBravivioDataListListener() {
        return onBravivioDataListListener;
    }

    public void setOnBravivioDataListListener(OnBravivioDataListListener<EChatGroupEntity> onBravivioDataListListener) {
        this.onBravivioDataListListener = onBravivioDataListListener;
    }

    public BravivioRecyclerView<EChatGroupEntity> getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(BravivioRecyclerView<EChatGroupEntity> recyclerView) {
        this.recyclerView = recyclerView;
    }

    public boolean isCheckGroup() {
        return checkGroup;
    }

    public void setCheckGroup(boolean checkGroup) {
        this.checkGroup = checkGroup;
    }

    public OnBravivioGroupListener getOnBravivioGroupListener() {
        return onBravivioGroupListener;
    }

    public void setOnBravivioGroupListener(OnBravivioGroupListener onBravivioGroupListener) {
        this.onBravivioGroupListener = onBravivioGroupListener;
    }

    public Map<String, EChatGroupEntity> getCheckedGroups() {
        return checkedGroups;
    }

    public void setCheckedGroups(Map<String, EChatGroupEntity> checkedGroups) {
        // Later taps and default seeding write into the map given here, so the caller's map and
        // getCheckedGroups share state.
        this.checkedGroups = checkedGroups;
    }

    public String[] getDefaultChecked() {
        return defaultChecked;
    }

    public void setDefaultChecked(String[] defaultChecked) {
        // Only affects rows laid out after the call; rows already bound are not re-ticked until
        // they are bound again.
        this.defaultChecked = defaultChecked;
    }

    public class GroupItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            if (position != 0) {
                outRect.top = DensityUtils.dip2px(0.5f);
            }
        }
    }
}
