/*
 * Shows the user's contacts, loaded page by page from ERequestHelper and filtered by group code
 * and search key. The list is either letter-indexed or a plain paged list, chosen on the first
 * attach. In check mode, tapping a row toggles its checkbox and checkedUsers keeps the picks keyed
 * by user code; defaultChecked codes enter that map as their rows are laid out. Single-check mode
 * tracks one current code and redraws the list after every change. Optional listeners can take
 * over row layout, rendering and clicks. While attached the view listens on EventBus and reloads
 * page 1 after a contact is refreshed or deleted.
 */
package com.bravivio.base.easemob.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioLetterListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioLetterRecyclerView;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.list.BravivioViewTypeEnum;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.listener.OnBravivioContactListener;
import com.bravivio.base.easemob.listener.OnBravivioDataListListener;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 聊天好友列表控件
 */
public class BravivioEContactListView extends FrameLayout implements OnBravivioRecyclerDataListener<EContactEntity>
        , OnBravivioLetterListener<EContactEntity> {

    /**
     * In letter mode this is the letter view's inner list, so both fields point at one list; in
     * plain mode bravivioLetterRecyclerView stays null. Both stay null until the first attach.
     */
    private BravivioRecyclerView<EContactEntity> recyclerView;
    private BravivioLetterRecyclerView<EContactEntity> bravivioLetterRecyclerView;

    private OnBravivioContactListener onBravivioContactListener;
    private OnBravivioDataListListener<EContactEntity> onBravivioDataListListener;

    /**
     * When true, checkboxes are shown and a row tap toggles its checkbox instead of opening the
     * contact.
     */
    private boolean checkUser;
    /**
     * Holds checked contacts keyed by user code; the getter hands out this same map.
     */
    private Map<String, EContactEntity> checkedUsers = new HashMap<>();
    /**
     * User codes to show as checked; a code is removed from here once its row is unchecked, so a
     * later redraw does not check it again.
     */
    private String[] defaultChecked = new String[]{};

    private String cgroupCode;
    private String searchKey;

    private boolean isLetter = true;
    private boolean isSingleCheck;

    /**
     * Code of the most recently checked user; only the single-check rendering reads it.
     */
    private String currCheckUserCode;

    public BravivioEContactListView(Context context) {
        super(context);
    }

    public BravivioEContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioEContactListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The list is built on the first attach and reads isLetter, so setLetter must be called
        // before the view is attached. Later attaches only register for events again.
        if (recyclerView == null) {
            initView();
        } else {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Both branches leave recyclerView pointing at the list that loadData and notifyDataChanged
     * act on, and both add the same divider decoration.
     */
    private void initView() {
        if (isLetter) {
            LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_contact_list, this);
            bravivioLetterRecyclerView = findViewById(R.id.android_base_bravivioLetterView);
            bravivioLetterRecyclerView.setOnBravivioLetterListener(this);
            bravivioLetterRecyclerView.getRecyclerView().addItemDecoration(new ContactItemDecoration());
            bravivioLetterRecyclerView.getRecyclerView().setBottomFinalCount(1);
            recyclerView = bravivioLetterRecyclerView.getRecyclerView();
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_conversation_list, this);
            recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
            recyclerView.setOnBravivioRecyclerDataListener(this);
            recyclerView.addItemDecoration(new ContactItemDecoration());
            recyclerView.setBottomFinalCount(1);
        }
        EventBus.getDefault().register(this);
    }

    /**
     * 加载好友
     */
    @Override
    public void getData(final int pageIndex, final PageDataCallBack<EContactEntity> callBack) {
        // cgroupCode and searchKey are passed as they are, null when never set. On failure no rows
        // are added, and loadDone is called in place of loadData.
        ERequestHelper.showContacts(getContext(), pageIndex, cgroupCode, searchKey, new SimpleHttpCallBack<List<EContactEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, List<EContactEntity> data) {
                super.onCallBackEntity(success, msg, data);
                if (success) {
                    callBack.loadData(pageIndex, data);
                } else {
                    callBack.loadDone();
                }
            }
        });
    }

    @Override
    public int getItemViewLayout(EContactEntity item, int pos, int itemType) {
        // The data listener is asked first; a result of -1 or 0 falls back to the built-in layouts
        // below.
        if (onBravivioDataListListener != null) {
            int layout = onBravivioDataListListener.getItemViewLayout(item, pos, itemType);

            if (layout != -1 && layout != 0) {
                return layout;
            }
        }
        if (itemType == BravivioViewTypeEnum.LetterView.ordinal()) {
            return R.layout.android_base_easemob_letter;
        } else if (itemType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            return com.bravivio.android.base.R.layout.android_base_item_bottom_info;
        } else {
            // Pre-checked codes go into checkedUsers only when this is called for that row, and
            // rows whose user is null are skipped.
            if (item.getsUser() != null && ArrayUtils.contains(defaultChecked, item.getsUser().getUserCode())) {
                checkedUsers.put(item.getsUser().getUserCode(), item);
            }
            return R.layout.android_base_easemob_item_contact;
        }
    }

    @Override
    public void onRenderView(final EContactEntity item, int pos, int itemType, BravivioViewHolder holder) {

        // A true result means the listener rendered the row itself and the defaults are skipped.
        if (onBravivioDataListListener != null) {
            if (onBravivioDataListListener.onRenderView(item, pos, itemType, holder)) {
                return;
            }
        }

        if (itemType == BravivioViewTypeEnum.LetterView.ordinal()) {
            holder.setTextView(R.id.android_base_tvLetter, item.getFirstLetter());
        } else if (itemType == BravivioViewTypeEnum.FinalBottomView.ordinal()) {
            // The count comes from the letter view in letter mode and from the list's data size
            // otherwise.
            if (isLetter)
                holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "共" + bravivioLetterRecyclerView.getDataCount() + "位好友");
            else
                holder.setTextView(com.bravivio.android.base.R.id.android_base_tvInfo, "共" + recyclerView.getData().size() + "位好友");
        } else {
            final CheckBox checkBox = (CheckBox) holder.findViewById(R.id.android_base_checkBox);
            holder.displayImage2(R.id.android_base_imgUserHead, item.getsUser().getUserHeadImgUrl());
            holder.setTextView(R.id.android_base_userName, item.getMarkName());

            // The listener is replaced on each bind before the state is restored below, so a
            // reused holder never updates the map for its previous contact. Restoring a changed
            // state there also runs this listener.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Example in single-check mode: A is checked, then B. currCheckUserCode
                    // becomes B and the list redraws; row A is then set unchecked, and its
                    // listener removes A from the map. A leaves the map only if its row is
                    // rendered again.
                    if (isChecked) {
                        checkedUsers.put(item.getsUser().getUserCode(), item);
                        currCheckUserCode = item.getsUser().getUserCode();
                    } else {
                        checkedUsers.remove(item.getsUser().getUserCode());
                        defaultChecked = ArrayUtils.removeElement(defaultChecked, item.getsUser().getUserCode());
                        // Only unchecking the current pick clears it. An empty string means nothing
                        // is picked, so the single-check branch below leaves checkboxes untouched.
                        if (item.getsUser().getUserCode().equals(currCheckUserCode))
                            currCheckUserCode = "";
                    }
                    // Redrawing lets every rendered row compare itself with currCheckUserCode.
                    if (isSingleCheck) {
                        recyclerView.notifyDataChanged();
                    }
                }
            });

            // The row view returned here is reused below as the target of the long-press menu.
            View llItem = holder.onClick(R.id.android_base_llItem, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle is decided from the map, not from the checkbox, and the checkbox
                    // listener then updates the map.
                    if (checkUser) {
                        if (checkedUsers.containsKey(item.getsUser().getUserCode()))
                            checkBox.setChecked(false);
                        else
                            checkBox.setChecked(true);
                    } else {
                        // A true result from the contact listener consumes the click; otherwise
                        // user info opens only when that function is enabled.
                        if (onBravivioContactListener != null) {
                            if (onBravivioContactListener.onContactClick(item))
                                return;
                        }
                        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                            AIntent.startUserInfo(getContext(), item.getsUser().getUserCode());
                        }
                    }
                }
            });

            // Delete flow: confirm, show progress, delete on the server, then on success reload
            // page 1, remove the local conversation with its messages and post a refresh event for
            // conversation views.
            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.长按删除好友)) {
                BravivioPopupMenu menu = BravivioPopupMenu.newInstance(getContext())
                        .addItem("删除好友", new OnBravivioMenuClick() {
                            @Override
                            public void onClick(BravivioMenuItem menuItem, View view) {

                                DialogUtils.confirm(getContext(), "删除好友", "将删除好友" + item.getMarkName(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AIntent.doShowProgress("删除中，请稍后……");
                                        ERequestHelper.deleteContact(item.getsUser().getUserCode(), new SimpleHttpCallBack() {
                                            @Override
                                            public void onCallBack(boolean success, String msg, Object data) {
                                                super.onCallBack(success, msg, data);
                                                // The progress indicator is hidden before the result
                                                // is checked, so it closes on failure too.
                                                AIntent.doHideProgress();
                                                if (success) {
                                                    AIntent.doAlert("好友删除成功！");
                                                    recyclerView.loadData(1);
                                                    EMClient.getInstance().chatManager().deleteConversation(item.getsUser().getUserCode(), true);
                                                    EventBus.getDefault().post("action_refresh_conversation");
                                                } else {
                                                    AIntent.doAlert("好友删除失败！" + msg);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                menu.bindLongClick(llItem);
            }

            // Visibility is set on every bind because holders are reused between check and normal
            // modes.
            if (checkUser) {
                holder.setVisibility(R.id.android_base_checkBox, View.VISIBLE);
            } else {
                holder.setVisibility(R.id.android_base_checkBox, View.GONE);
            }

            // In single-check mode an empty or null current code leaves the checkbox as it already
            // was; in multi-check mode the map decides.
            if (isSingleCheck) {
                if (StringUtils.isNotEmpty(currCheckUserCode)) {
                    checkBox.setChecked(currCheckUserCode.equals(item.getsUser().getUserCode()));
                }
            } else {
                checkBox.setChecked(checkedUsers.containsKey(item.getsUser().getUserCode()));
            }

        }
    }

    /**
     * Letter grouping and section headers use the contact's first letter.
     */
    @Override
    public String getLetter(EContactEntity item) {
        return item.getFirstLetter();
    }

    /**
     * The key is kept for every later page request; the list must exist, so this only works after
     * the first attach.
     */
    public void searchContact(String searchKey) {
        this.searchKey = searchKey;
        recyclerView.loadData(1);
    }

    /**
     * Both actions clear the helper's contact cache before reloading page 1, so the reload does
     * not reuse cached contacts; any other string is ignored.
     */
    @Subscribe
    public void onEvent(String res) {

        if (res.equals("CHAT_ACTION_DELETE_CONTACT")) {
            ERequestHelper.clearContactCache();
            recyclerView.loadData(1);
        } else if (res.equals("CHAT_ACTION_REFRESH_CONTACT")) {
            ERequestHelper.clearContactCache();
            recyclerView.loadData(1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here pairs with the register call made on each attach, so a later attach
        // can register again.
        EventBus.getDefault().unregister(this);
    }

    public BravivioRecyclerView<EContactEntity> getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(BravivioRecyclerView<EContactEntity> recyclerView) {
        this.recyclerView = recyclerView;
    }

    public OnBravivioContactListener getOnBravivioContactListener() {
        return onBravivioContactListener;
    }

    public void setOnBravivioContactListener(OnBravivioContactListener onBravivioContactListener) {
        this.onBravivioContactListener = onBravivioContactListener;
    }

    public OnBravivioDataListListener<EContactEntity> getOnBravivioDataListListener() {
        return onBravivioDataListListener;
    }

    public void setOnBravivioDataListListener(OnBravivioDataListListener<EContactEntity> onBravivioDataListListener) {
        this.onBravivioDataListListener = onBravivioDataListListener;
    }

    public boolean isCheckUser() {
        return checkUser;
    }

    public void setCheckUser(boolean checkUser) {
        this.checkUser = checkUser;
    }

    public Map<String, EContactEntity> getCheckedUsers() {
        return checkedUsers;
    }

    /**
     * Replacing the map drops the old picks; rows pick up the new map on their next render.
     */
    public void setCheckedUsers(Map<String, EContactEntity> checkedUsers) {
        this.checkedUsers = checkedUsers;
    }

    public String[] getDefaultChecked() {
        return defaultChecked;
    }

    /**
     * A new array only affects rows laid out after the call.
     */
    public void setDefaultChecked(String[] defaultChecked) {
        this.defaultChecked = defaultChecked;
    }

    public String getCgroupCode() {
        return cgroupCode;
    }

    public void setCgroupCode(String cgroupCode) {
        this.cgroupCode = cgroupCode;
    }

    public boolean isLetter() {
        return isLetter;
    }

    /**
     * The value is read when the list is built on the first attach, so changing the mode
     * afterwards does not rebuild it.
     */
    public void setLetter(boolean letter) {
        isLetter = letter;
    }

    public boolean isSingleCheck() {
        return isSingleCheck;
    }

    public void setSingleCheck(boolean singleCheck) {
        isSingleCheck = singleCheck;
    }

    /**
     * Gives every row except the first a top gap of half a dp, so the background shows as a thin
     * divider between rows.
     */
    public class ContactItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // 获取当前Item的位置
            int position = parent.getChildAdapterPosition(view);
            // 设置项的偏移 左、上、右、下
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
            // Position 0 gets no gap, so nothing appears above the first row; a view without a
            // position (-1) also gets the gap.
            if (position != 0) {
                outRect.top = DensityUtils.dip2px(0.5f);
            }
        }

    }

}
