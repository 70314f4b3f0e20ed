/*
 * Lets the user turn a silence period on or off and pick its start and stop times, keeping the
 * flag and both times in the app cache. initValue loads the flag, which defaults to false, and the
 * two times as millisecond strings, which default to 0. It then shows each time as hours and
 * minutes. The switch stores its state and shows or hides the time container. Tapping either time
 * row opens a time dialog seeded with the current field, and the confirm callback updates the
 * field, the label and the cache together.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.extend.dialog.BravivioDateTimeDialog;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.easemob.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BravivioMessageSilenceActivity extends BravivioBaseSlidingActivity implements CompoundButton.OnCheckedChangeListener {


    public static final String KEY_SILENCE = "KEY_SILENCE";

    public static final String KEY_SILENCE_START_TIME = "KEY_SILENCE_START_TIME";
    public static final String KEY_SILENCE_STOP_TIME = "KEY_SILENCE_STOP_TIME";

    private Switch stNotice;
    private TextView tvStartTime, tvStopTime;
    /**
     * Millisecond timestamps that mirror the cached values. startTime is also the bound used when
     * a new stop time is checked.
     */
    private long startTime, stopTime;

    /**
     * Formats in the device's default time zone, so a stored 0 shows the local clock time at the
     * epoch, for example 08时00分 in a UTC+8 zone.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH时mm分");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_message_silence);
        initView();
    }

    public void initView() {
        stNotice = (Switch) getView(R.id.android_base_stNotice);
        tvStartTime = (TextView) getView(R.id.android_base_tvStartTime);
        tvStopTime = (TextView) getView(R.id.android_base_tvStopTime);
        // Attached before initValue, so loading a changed checked state also runs
        // onCheckedChanged, which stores the flag again and sets the container's visibility.
        stNotice.setOnCheckedChangeListener(this);
        findViewById(R.id.android_base_llStartTime).setOnClickListener(this);
        findViewById(R.id.android_base_llStopTime).setOnClickListener(this);
        initValue();
    }

    public void initValue() {
        // Any stored text other than "true" (ignoring case) leaves silence off.
        boolean isSilence = Boolean.parseBoolean(BaseAppUtils.getCacheValue(KEY_SILENCE, "false"));

        stNotice.setChecked(isSilence);
        // Long.parseLong throws NumberFormatException if a cached value is not a plain integer, so
        // these keys must only hold millisecond values such as those written by the dialog
        // callbacks.
        startTime = Long.parseLong(BaseAppUtils.getCacheValue(KEY_SILENCE_START_TIME, "0"));
        stopTime = Long.parseLong(BaseAppUtils.getCacheValue(KEY_SILENCE_STOP_TIME, "0"));

        tvStartTime.setText(simpleDateFormat.format(new Date(startTime)));
        tvStopTime.setText(simpleDateFormat.format(new Date(stopTime)));

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == stNotice) {
            if (isChecked) {
                findViewById(R.id.android_base_llTimeContainer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.android_base_llTimeContainer).setVisibility(View.GONE);
            }
            BaseAppUtils.setCacheValue(KEY_SILENCE, isChecked);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_llStartTime) {
            BravivioDateTimeDialog.selectTime(context, "选择开始时间", startTime, new BravivioDateTimeDialog.OnDateTimeConfirm() {
                @Override
                public void selectedDateTime(Calendar date) {
                    // Field, label and cache are updated together, so a reopened dialog and a
                    // later stop-time check both see the new start.
                    startTime = date.getTimeInMillis();
                    tvStartTime.setText(simpleDateFormat.format(date.getTime()));
                    BaseAppUtils.setCacheValue(KEY_SILENCE_START_TIME, date.getTimeInMillis());
                }
            });
        } else if (v.getId() == R.id.android_base_llStopTime) {
            BravivioDateTimeDialog.selectTime(context, "选择结束时间", stopTime, new BravivioDateTimeDialog.OnDateTimeConfirm() {
                @Override
                public void selectedDateTime(Calendar date) {
                    // The comparison uses full timestamps, dates included, not just the time of
                    // day. A stop time equal to or before the start is rejected, and the field,
                    // label and cache keep their previous value.
                    if (date.getTimeInMillis() <= startTime) {
                        alert("结束时间必须开始时间！");
                        return;
                    }
                    stopTime = date.getTimeInMillis();
                    tvStopTime.setText(simpleDateFormat.format(date.getTime()));
                    BaseAppUtils.setCacheValue(KEY_SILENCE_STOP_TIME, date.getTimeInMillis());
                }
            });
        }
    }

}
