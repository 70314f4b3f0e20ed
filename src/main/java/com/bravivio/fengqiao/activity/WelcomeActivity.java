package com.bravivio.fengqiao.activity;

import android.os.Bundle;

import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.fengqiao.FQApplication;
import com.bravivio.fengqiao.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WelcomeActivity extends BravivioBaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShortcutBadger.applyCount(context,0);
        setContentView(R.layout.activity_welcome);
        ATheme.getInstance().init(this);
        fullScreen();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FQApplication.getLoginUser() == null) {
                    getActivity(LoginActivity.class).startActivity();
                } else {
                    getActivity(MainActivity.class).startActivity();
                }
                finish();
            }
        }, 2000L);

    }
}
