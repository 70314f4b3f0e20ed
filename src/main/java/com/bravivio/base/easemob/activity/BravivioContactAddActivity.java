/*
 * Screen for sending a friend request, or for adding a friend at once when EXTRA_JUST_CONTACT is
 * true. onCreate reads the target's user code and that flag before initView, which uses the flag
 * to hide the validation section and change the button text. showUserInfo fetches the current user
 * and the target in a single request, then prefills the greeting with the current user's name and
 * the mark name with the target's name. onClick requires a mark name, sends addContact, and on
 * success posts ACTION_REFRESH_CONTACT, clears the contact cache and finishes once the alert is
 * confirmed.
 */
package com.bravivio.base.easemob.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.hyphenate.chat.EMClient;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BravivioContactAddActivity extends BravivioBaseSlidingActivity {


    /**
     * Posted on the default EventBus after a contact is added successfully.
     */
    public static final String ACTION_REFRESH_CONTACT = "CHAT_ACTION_REFRESH_CONTACT";

    /**
     * Extra keys are static but not final, so other code could reassign them.
     */
    public static String EXTRA_USER_CODE = "EXTRA_USER_CODE";
    public static String EXTRA_JUST_CONTACT = "EXTRA_JUST_CONTACT";

    private String userCode;

    private TextView tvAddContact;
    private EditText etMessage;
    private EditText etMarkName;
    /**
     * True hides the validation section and switches the button to immediate adding; it defaults
     * to false.
     */
    private boolean isJust = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_add_friend);
        setTitle(getExtraTitle("验证申请"));

        // Both extras are read only when a bundle is present, so without one, userCode stays null
        // and isJust stays false.
        if (getIntent().getExtras() != null) {
            userCode = getIntent().getStringExtra(EXTRA_USER_CODE);
            isJust = getIntent().getBooleanExtra(EXTRA_JUST_CONTACT, false);
        }
        // initView must run after isJust is read, because it chooses the button text and the
        // section visibility from it.
        initView();

        showUserInfo();
    }

    public void initView() {
        etMessage = (EditText) getView(R.id.android_base_etMessage);
        etMarkName = (EditText) getView(R.id.android_base_etMarkName);
        // The activity itself is the click listener; onClick below dispatches on the view id.
        findViewById(R.id.android_base_add_contact).setOnClickListener(this);

        tvAddContact = (TextView) getView(R.id.android_base_add_contact);
        tvAddContact.setText("发送请求");
        if (isJust) {
            findViewById(R.id.android_base_llValidate).setVisibility(View.GONE);
            tvAddContact.setText("立即添加");
        }
    }

    public void showUserInfo() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("获得数据中，请稍后……");
        progressDialog.show();

        // Both users are fetched in one request: the current user provides the greeting, and the
        // target provides the default mark name.
        List<String> userCodes = new ArrayList<>();
        userCodes.add(EMClient.getInstance().getCurrentUser());
        userCodes.add(userCode);

        SimpleHttpCallBack simpleHttpCallBack = new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String msg, Object result) {
                super.onCallBack(success, msg, result);
                progressDialog.dismiss();
                if (success) {
                    // On success, the result is parsed as a JSON array of targets; an empty array
                    // leaves both fields unchanged.
                    List<ETargetEntity> targetEntities = JSON.parseArray(result.toString(), ETargetEntity.class);

                    if (targetEntities.size() == 0) {
                        return;
                    }

                    for (ETargetEntity targetEntity : targetEntities) {
                        // The current user must match exactly, while the target is matched
                        // ignoring case; for example, a returned code "Bob" still matches a
                        // userCode of "bob".
                        if (targetEntity.getCode().equals(EMClient.getInstance().getCurrentUser())) {
                            etMessage.setText("我是" + targetEntity.getName());
                        } else if (targetEntity.getCode().toLowerCase().equals(userCode.toLowerCase())) {
                            etMarkName.setText(targetEntity.getName());
                        }
                    }

                }
            }
        };
        // Cancelling the loading dialog also cancels the pending lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                simpleHttpCallBack.cancelRequest();
            }
        });

        ERequestHelper.showTargets(context, userCodes, simpleHttpCallBack
        );
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_add_contact) {
            //添加好友

            final Object markName = EditUtils.checkNull(etMarkName, "请输入备注名！", context);
            if (markName == null) {
                return;
            }

            final SimpleHttpCallBack simpleHttpCallBack = new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean success, String msg, Object result) {
                    super.onCallBack(success, msg, result);
                    hideProgress();
                    if (success) {
                        // Order on success: the refresh event is posted and the cache cleared
                        // first, then the alert is shown, and the activity finishes only when its
                        // button is pressed. On failure, the alert is shown and the activity stays
                        // open.
                        EventBus.getDefault().post(ACTION_REFRESH_CONTACT);
                        ERequestHelper.clearContactCache();
                        DialogUtils.alert(context, "系统提醒", msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else {
                        DialogUtils.alert(context, "系统提醒", msg);
                    }
                }
            };

            // showProgress returns the dialog, so cancelling it cancels the request and shows a
            // toast.
            showProgress("发送请求中，请稍后……").setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    simpleHttpCallBack.cancelRequest();
                    toast("已取消发送！");
                }
            });
            // The greeting comes straight from etMessage and may be empty; isJust tells the server
            // whether to add the friend at once.
            ERequestHelper.addContact(userCode, markName.toString(), EditUtils.getEditOrTextViewValue(etMessage), isJust,
                    simpleHttpCallBack
            );
        }
    }

}
