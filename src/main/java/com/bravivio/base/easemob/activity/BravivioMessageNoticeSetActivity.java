/*
 * Shows four switches for message notification settings and keeps each one in the app cache under
 * its own key. On creation the layout is set and the switches are found and given this activity as
 * their change listener. initValue then reads the cached strings and checks the switches,
 * defaulting every flag to true when nothing is stored. Each later toggle writes its new boolean
 * straight back, and the first switch also shows or hides the android_base_llNoticeContainer view.
 * A row that opens whitelist handling is shown only when the 应用白名单 function is enabled in EConfig.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.IntentWrapper;
import com.bravivio.base.easemob.R;

public class BravivioMessageNoticeSetActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Cache keys. Each value is written through setCacheValue as a boolean and read back as a
     * string that is passed to Boolean.parseBoolean.
     */
    public static final String KEY_NOTIFY = "KEY_NOTIFY";

    public static final String KEY_NOTIFY_DETAILS = "KEY_NOTIFY_DETAILS";

    public static final String KEY_NOTIFY_VOICE = "KEY_NOTIFY_VOICE";

    public static final String KEY_NOTIFY_VIBRATE = "KEY_NOTIFY_VIBRATE";

    private Switch stNotice, stNoticeDetails, stVoice, stVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_message_alert_set);
        initView();
    }

    public void initView() {
        stNotice = (Switch) getView(R.id.android_base_stNotice);
        stNoticeDetails = (Switch) getView(R.id.android_base_stNoticeDetails);
        stVoice = (Switch) getView(R.id.android_base_stVoice);
        stVibrate = (Switch) getView(R.id.android_base_stVibrate);

        // Listeners are attached before initValue runs. Whenever a setChecked call there changes a
        // switch's state, onCheckedChanged runs and writes the loaded value back to the cache.
        stNotice.setOnCheckedChangeListener(this);
        stNoticeDetails.setOnCheckedChangeListener(this);
        stVoice.setOnCheckedChangeListener(this);
        stVibrate.setOnCheckedChangeListener(this);
        // When the function is off, the row is hidden and gets no click listener, so the whitelist
        // branch in onClick cannot be reached from it.
        if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.应用白名单)) {
            findViewById(R.id.android_base_llJoinWhite).setVisibility(View.VISIBLE);
            findViewById(R.id.android_base_llJoinWhite).setOnClickListener(this);
        } else {
            findViewById(R.id.android_base_llJoinWhite).setVisibility(View.GONE);
        }
        initValue();
    }

    public void initValue() {
        // Boolean.parseBoolean yields true only for "true", ignoring case. Any other stored text
        // gives false, and a missing key falls back to the "true" default.
        boolean noticeFlag = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY, "true"));
        boolean noticeDetailFlag = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY_DETAILS, "true"));
        boolean noticeVoiceFlag = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY_VOICE, "true"));
        boolean noticeVibrateFlag = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_NOTIFY_VIBRATE, "true"));

        stNotice.setChecked(noticeFlag);
        stNoticeDetails.setChecked(noticeDetailFlag);
        stVoice.setChecked(noticeVoiceFlag);
        stVibrate.setChecked(noticeVibrateFlag);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches are matched by reference, so each branch handles exactly one of the four
        // fields.
        if (buttonView == stNotice) {
            if (isChecked) {
                findViewById(R.id.android_base_llNoticeContainer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.android_base_llNoticeContainer).setVisibility(View.GONE);
            }
            BaseAppUtils.setCacheValue(KEY_NOTIFY, isChecked);
        } else if (buttonView == stNoticeDetails) {
            BaseAppUtils.setCacheValue(KEY_NOTIFY_DETAILS, isChecked);

        } else if (buttonView == stVoice) {
            BaseAppUtils.setCacheValue(KEY_NOTIFY_VOICE, isChecked);

        } else if (buttonView == stVibrate) {
            BaseAppUtils.setCacheValue(KEY_NOTIFY_VIBRATE, isChecked);
        }

    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; only the whitelist row is acted on here.
        super.onClick(v);
        if (v.getId() == R.id.android_base_llJoinWhite) {
            IntentWrapper.whiteListMatters(this, "及时收到好友消息");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
