/*
 * Shows a 24-hour time picker seeded from the given instant, or from now when initialMillis is 0
 * or negative. On confirm, it writes the chosen hour and minute into that same Calendar, sets
 * seconds and milliseconds to 0, and passes it to the callback, so the date part is never changed.
 */
package com.bravivio.android.base.extend.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 时间选择对话框
 */
public class BravivioDateTimeDialog {

    /**
     * 选择一天中的时间（时、分，24 小时制）
     *
     * @param title         标题
     * @param initialMillis 初始时间（毫秒），其日期也是结果的日期；不大于 0 时为当前时间
     * @param confirm       点“确定”后得到所选时间（秒为 0）
     */
    public static void selectTime(Context context, String title, long initialMillis, final OnDateTimeConfirm confirm) {
        // The listener captures this calendar and changes it in place, so the callback receives
        // this same instance rather than a copy.
        final Calendar calendar = Calendar.getInstance();
        if (initialMillis > 0) {
            calendar.setTimeInMillis(initialMillis);
        }
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (confirm != null) {
                    confirm.selectedDateTime(calendar);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.setTitle(title);
        dialog.show();
    }

    /**
     * 选择结果
     */
    public interface OnDateTimeConfirm {
        void selectedDateTime(Calendar date);
    }
}
