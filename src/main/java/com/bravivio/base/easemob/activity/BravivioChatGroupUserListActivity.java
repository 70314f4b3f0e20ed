package com.bravivio.base.easemob.activity;

import android.os.Bundle;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EUserEntity;

/**
 * 群成员类列表（群成员、群管理员、禁言成员）的共同部分：列表界面、EXTRA_GROUP_CODE 指定的群、成员行布局，
 * 以及成员变动请求的回调。
 */
public abstract class BravivioChatGroupUserListActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<EUserEntity> {

    public static String EXTRA_GROUP_CODE = "EXTRA_GROUP_CODE";

    protected BravivioRecyclerView<EUserEntity> recyclerView;

    protected String groupCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_list);
        setTitle(getListTitle());
        groupCode = getIntent().getStringExtra(EXTRA_GROUP_CODE);
        recyclerView = (BravivioRecyclerView<EUserEntity>) getView(R.id.android_base_bravivioRecyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
    }

    /**
     * @return 页面标题
     */
    protected abstract String getListTitle();

    @Override
    public int getItemViewLayout(EUserEntity item, int index, int viewType) {
        return R.layout.android_base_easemob_item_contact;
    }

    /**
     * 成员变动请求的回调：关闭进度框，成功时提示并执行 onSuccess，失败时弹框显示原因。
     */
    protected SimpleHttpCallBack changeCallBack(final Runnable onSuccess) {
        return new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object data) {
                super.onCallBack(isSuccess, message, data);
                hideProgress();
                if (isSuccess) {
                    toast(message);
                    onSuccess.run();
                } else {
                    alert(message);
                }
            }
        };
    }
}
