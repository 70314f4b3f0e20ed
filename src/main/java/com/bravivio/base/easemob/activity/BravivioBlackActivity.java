/*
 * Shows a paged blacklist and lets each entry be removed. onCreate loads the layout and makes this
 * activity the list's data listener. getData fetches a page through ERequestHelper.showBlack and
 * passes it on only when the request succeeds. Each row shows the blocked user's nickname and
 * avatar and opens their profile on tap. A long-press menu on the row calls
 * ERequestHelper.removeBlack and drops the row on success.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EBlackEntity;
import com.bravivio.base.easemob.server.ERequestHelper;

import java.util.List;

public class BravivioBlackActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<EBlackEntity> {

    private BravivioRecyclerView<EBlackEntity> recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        setTitle("黑名单列表");
        // Runs after setContentView so that the lookup in initView finds the list inside the
        // inflated layout.
        initView();
    }

    public void initView() {
        // The layout must hold a BravivioRecyclerView under this id; the cast is unchecked.
        recyclerView = (BravivioRecyclerView<EBlackEntity>) getView(R.id.android_base_bravivioRecyclerView);
        // From here on, the list relies on this activity for pages, row layouts and row contents.
        recyclerView.setOnBravivioRecyclerDataListener(this);
    }

    @Override
    public void getData(final int page, final PageDataCallBack<EBlackEntity> callBack) {
        ERequestHelper.showBlack(page, new SimpleHttpCallBack<List<EBlackEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String message, List<EBlackEntity> entity) {
                super.onCallBackEntity(success, message, entity);
                // On failure loadData is not called, so the list gets no page for this request.
                // The page number goes back unchanged, so results land on the page that was asked
                // for.
                if (success) {
                    callBack.loadData(page, entity);
                }
            }
        });
    }

    @Override
    public int getItemViewLayout(EBlackEntity object, int index, int bravivioViewType) {
        // Every row uses the same contact layout, whatever the entity, index or view type.
        return R.layout.android_base_easemob_item_contact;
    }

    @Override
    public void onRenderView(final EBlackEntity entity, final int position, final int bravivioViewType, final BravivioViewHolder holder) {
        holder.setTextView(R.id.android_base_userName, entity.getTargetUser().getUserNickName());
        holder.displayImage(R.id.android_base_imgUserHead, entity.getTargetUser().getUserHeadImgUrl());

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AIntent.startUserInfo(context,entity.getTargetUser().getUserCode());
            }
        };
        // holder.onClick returns the row view, which then serves as the anchor for the long-press
        // menu.
        View itemView = holder.onClick(R.id.android_base_llItem, onClickListener);
        // A new one-item menu is built each time the row is rendered.
        BravivioPopupMenu.newInstance(context).addItem("从黑名单中移出", new OnBravivioMenuClick() {
            @Override
            public void onClick(BravivioMenuItem menuItem, View itemView) {
                // Removal is keyed by the blacklist record's id, not by the user code used for the
                // profile link.
                ERequestHelper.removeBlack(entity.getBlackId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String message, Object data) {
                        super.onCallBack(isSuccess, message, data);
                        if (isSuccess) {
                            toast("移出成功！");
                            // Only this entity's row is removed locally, using the same view type;
                            // the page is not fetched again.
                            recyclerView.notifyItemRemoved2(entity, bravivioViewType);
                        }else{
                            // On failure the server message is shown and the row stays in the
                            // list.
                            alert(message);
                        }
                    }
                });
            }
        }).bindLongClick(itemView);
    }
}
