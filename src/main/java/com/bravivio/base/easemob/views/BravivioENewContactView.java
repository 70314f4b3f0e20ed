/*
 * Lists friend requests fetched by ERequestHelper.showNewContacts. Each row shows the other party:
 * sUser when the current user is pUser, otherwise pUser. It also shows a status or, for pending
 * requests the current user received, accept and ignore actions. Accepting asks for a remark name
 * and calls agreeContact; ignoring asks for confirmation and calls missContact. On success both
 * set the entity's contact state, re-render that row in place and refresh the unread count.
 * Building the view also triggers ERequestHelper.refreshUnRead.
 */
package com.bravivio.base.easemob.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 新的好友 View
 */

public class BravivioENewContactView extends FrameLayout implements OnBravivioRecyclerDataListener<EContactEntity>, View.OnClickListener {
    private BravivioRecyclerView<EContactEntity> recyclerView;

    public BravivioENewContactView(Context context) {
        super(context);
        initView();
    }

    public BravivioENewContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioENewContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_contact_new, this);
        recyclerView = findViewById(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.addItemDecoration(new ContactItemDecoration());
        // Runs on every construction of this view, whether from code or from a layout inflated
        // with attributes.
        ERequestHelper.refreshUnRead();

    }

    public class ContactItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Same spacing as the group list: a 0.5dp gap above every row except position 0.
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

    @Override
    public void onClick(View view) {
    }

    @Override
    public void getData(int page, final PageDataCallBack<EContactEntity> callBack) {
        ERequestHelper.showNewContacts(new SimpleHttpCallBack<List<EContactEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String info, List<EContactEntity> entities) {
                super.onCallBackEntity(success, info, entities);
                callBack.loadData(entities, true);
            }
        });
    }

    @Override
    public int getItemViewLayout(EContactEntity entity, int position, int viewType) {
        // Every row, whatever its viewType, uses the same request layout.
        return R.layout.android_base_easemob_item_contact_new;
    }

    @Override
    public void onRenderView(final EContactEntity entity, int position, int viewType, BravivioViewHolder holder) {
        holder.setTextView(R.id.android_base_request, entity.getCheckMessage());
        // A match means the current user sent this request, so the other party is sUser. When
        // sUser is null, the avatar and name are not set for this bind.
        if (entity.getpUser().getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
            if (entity.getsUser() != null) {
                holder.displayImage2(R.id.android_base_imgUserHead,
                        entity.getsUser().getUserHeadImgUrl());
                holder.setTextView(R.id.android_base_userName,
                        entity.getsUser().getUserNickName());
            }
        } else {
            holder.displayImage2(R.id.android_base_imgUserHead,
                    entity.getpUser().getUserHeadImgUrl());
            holder.setTextView(R.id.android_base_userName,
                    entity.getpUser().getUserNickName());
        }
        // State 0 is pending, 1 is accepted ("已添加") and 2 is ignored ("已忽略"). Any other value
        // leaves the tip and action visibility as the holder last had them.
        if (entity.getContactState() == 0) {
            // The sender of a pending request only sees "等待对方同意"; the receiver gets the accept and
            // ignore buttons in the llTAction group.
            if (entity.getpUser().getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                holder.setTextView(R.id.android_base_tip, "等待对方同意");
                holder.setVisibility(R.id.android_base_tip, VISIBLE);
                holder.setVisibility(R.id.android_base_llTAction, GONE);
            } else {
                holder.setVisibility(R.id.android_base_tip, GONE);
                holder.setVisibility(R.id.android_base_llTAction, VISIBLE);
            }
        } else if (entity.getContactState() == 1) {
            holder.setTextView(R.id.android_base_tip, "已添加");
            holder.setVisibility(R.id.android_base_tip, VISIBLE);
            holder.setVisibility(R.id.android_base_llTAction, GONE);
        } else if (entity.getContactState() == 2) {
            holder.setTextView(R.id.android_base_tip, "已忽略");
            holder.setVisibility(R.id.android_base_tip, VISIBLE);
            holder.setVisibility(R.id.android_base_llTAction, GONE);
        }
        // Accept: the prompt shows the requester's nickname, and the text entered is sent to
        // agreeContact as the remark name. Cancelling the prompt sends nothing.
        holder.onClick(R.id.android_base_tvAction, new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.prompt(getContext(), "添加朋友",
                        entity.getpUser().getUserNickName(), "请输入备注名…", new DialogUtils.OnPromptCallBack() {
                            @Override
                            public void promptResult(boolean success, String content) {
                                if (success) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                                    progressDialog.setMessage("请稍后……");
                                    progressDialog.show();
                                    ERequestHelper.agreeContact(entity.getContactId(), content, new SimpleHttpCallBack() {
                                        @Override
                                        public void onCallBack(boolean success, String info, Object data) {
                                            super.onCallBack(success, info, data);
                                            // Dismissed before the result is handled, so the
                                            // progress dialog closes on both success and failure.
                                            progressDialog.dismiss();
                                            if (success) {
                                                // Setting state 1 and notifying the row re-renders
                                                // it with "已添加" and hides the action buttons, with
                                                // no reload of the list.
                                                entity.setContactState(1);
                                                recyclerView.notifyItemChanged(entity);
                                                EConfig.refreshUnread();
                                                // Broadcasts a plain string on the default EventBus,
                                                // so contact lists subscribed for it can reload; the
                                                // ignore path below posts nothing.
                                                EventBus.getDefault().post("CHAT_ACTION_REFRESH_CONTACT");
                                            } else {
                                                DialogUtils.alert(getContext(), "系统提醒",
                                                        info);
                                            }
                                        }
                                    });
                                }
                            }
                        });

            }
        });
        // Ignore: asks for confirmation first; only the confirm button's click reaches
        // missContact.
        holder.onClick(R.id.android_base_tvMiss, new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.confirm(getContext(), "忽略请求", "确定忽略此好友的请求吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("请稍后……");
                        progressDialog.show();
                        ERequestHelper.missContact(entity.getContactId(), new SimpleHttpCallBack() {
                            @Override
                            public void onCallBack(boolean success, String info, Object data) {
                                super.onCallBack(success, info, data);
                                progressDialog.dismiss();
                                if (success) {
                                    // State 2 re-renders the row as "已忽略". Only the unread count
                                    // is refreshed; no contact-list event is posted, because no
                                    // contact was added.
                                    entity.setContactState(2);
                                    recyclerView.notifyItemChanged(entity);
                                    EConfig.refreshUnread();
                                } else {
                                    DialogUtils.alert(getContext(), "系统提醒",
                                            info);
                                }
                            }
                        });
                    }
                });
            }
        });
        holder.onClick(R.id.android_base_llItem, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile opened is the other party's, chosen by the same rule as the avatar
                // and name above. Nothing happens when the user-detail function is off, or when
                // that party (sUser) is null.
                if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.用户详情)) {
                    if (entity.getpUser().getUserCode().equals(EMClient.getInstance().getCurrentUser())) {
                        if (entity.getsUser() != null) {
                            AIntent.startUserInfo(view.getContext(), entity.getsUser().getUserCode());
                        }
                    } else {
                        AIntent.startUserInfo(view.getContext(), entity.getpUser().getUserCode());
                    }
                }
            }
        });
    }
}
