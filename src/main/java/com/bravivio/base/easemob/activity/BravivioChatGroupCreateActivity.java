package com.bravivio.base.easemob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.bravivio.base.easemob.views.BravivioEGroupListView;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 创建群组：填写群名称、群简介，选择好友作为成员，提交 ERequestHelper.createChatGroup。
 */
public class BravivioChatGroupCreateActivity extends BravivioBaseSlidingActivity {

    private static final int REQUEST_SELECT_MEMBERS = 1;

    private EditText etName;

    private EditText etDetails;

    private TextView tvMembers;

    private String[] memberCodes = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_chat_group_create);
        setTitle("创建群组");
        etName = (EditText) getView(R.id.android_base_etName);
        etDetails = (EditText) getView(R.id.android_base_etDetails);
        tvMembers = (TextView) getView(R.id.android_base_tvMembers);
        findViewById(R.id.android_base_llMembers).setOnClickListener(this);
        findViewById(R.id.android_base_create).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llMembers) {
            // 自定义的 EXTRA_DO_ACTION 让选择结果只回到这里（结果同时会发到 EventBus）
            Intent intent = new Intent(context, BravivioSelectContactActivity.class);
            intent.putExtra(BravivioSelectContactActivity.EXTRA_CHECKED, memberCodes);
            intent.putExtra("EXTRA_DO_ACTION", "ChatGroupCreateMembers");
            startActivityForResult(intent, REQUEST_SELECT_MEMBERS);
        } else if (v.getId() == R.id.android_base_create) {
            create();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_MEMBERS && resultCode == RESULT_OK && data != null) {
            memberCodes = data.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_CODE);
            String[] names = data.getStringArrayExtra(BravivioSelectContactActivity.RESULT_CHECKED_USER_NAME);
            tvMembers.setText(StringUtils.join(names, "，"));
        }
    }

    private void create() {
        Object name = EditUtils.checkNull(etName, "请输入群名称！", context);
        if (name == null)
            return;
        showProgress("创建群组中，请稍后……");
        ERequestHelper.createChatGroup(null, name.toString(), etDetails.getText().toString(), memberCodes, null, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object data) {
                super.onCallBack(isSuccess, message, data);
                hideProgress();
                if (isSuccess) {
                    toast(message);
                    // 群组列表以缓存方式请求：清掉缓存，再通知群组列表重新加载
                    OKHttpUtils.getInstance(EConfig.context).deleteCache(ERequestHelper.mainUrl + ERequestHelper.subMainUrl + "chat/group/showAllGroup");
                    EventBus.getDefault().post(BravivioEGroupListView.ACTION_REFRESH);
                    finish();
                } else {
                    alert(message);
                }
            }
        });
    }
}
