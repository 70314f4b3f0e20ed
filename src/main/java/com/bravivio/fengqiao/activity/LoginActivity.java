package com.bravivio.fengqiao.activity;

import android.os.Bundle;
import android.view.View;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;
import com.bravivio.fengqiao.entity.UserEntity;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.EMCallBack;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends BravivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        fullScreen(true);
        checkPermission();
        checkAppVersion();
    }

    public void onClickByLogin(View v) {
        switch (v.getId()) {
            case R.id.tvLogin:
                login();
                break;
            case R.id.tvReset:
                AIntent.startBrowser(context, ServerRequest.resetUrl());
                break;
        }
    }

    private void login() {
        Object userName = EditUtils.checkNull(findViewById(R.id.etUserName), "请输入登录账号！", this);
        if (userName == null) {
            return;
        }
        Object password = EditUtils.checkNull(findViewById(R.id.etPassword), "请输入登录密码！", this);
        if (password == null) {
            return;
        }
        showProgress("正在登录中，请稍后……");
        ServerRequest.login(userName.toString(), password.toString(), new SimpleHttpCallBack<UserEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String msg, UserEntity entity) {
                super.onCallBackEntity(isSuccess, msg, entity);
                if (isSuccess) {
                    imLogin(entity);
                } else {
                    hideProgress();
                    toast(msg);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(Map<String, Object> account) {
        EditUtils.setEditOrTextViewValue(findViewById(R.id.etUserName), String.valueOf(account.get("username")));
        EditUtils.setEditOrTextViewValue(findViewById(R.id.etPassword), String.valueOf(account.get("password")));
        login();
    }

    private void imLogin(final UserEntity data) {
        EConfig.eUserLogin(data.getUserCode(), "bravivio", new EMCallBack() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        toast("登录成功！");
                        FQApplication.setUser(data);
                        getActivity(MainActivity.class).startActivity();
                        finish();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        alert("社交登录失败", error);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

}
