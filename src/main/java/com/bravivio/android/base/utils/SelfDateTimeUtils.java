/*
 * Turns millisecond timestamps and date-time strings into display text in the China locale.
 * formatDateMinute trims and parses the input through parse, then compares the result with the
 * current day through isSameDay to pick a format. Every call builds new SimpleDateFormat objects,
 * so no formatter state is shared between calls.
 */
package com.bravivio.android.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式化
 */
public class SelfDateTimeUtils {

    private static final String FULL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 毫秒时间戳按 pattern 格式化
     */
    public static String formatMillisecond(long millisecond, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millisecond));
    }

    /**
     * 把 "yyyy-MM-dd HH:mm(:ss)" 转成到分钟的友好显示：
     * 今天 "HH:mm"，昨天 "昨天 HH:mm"，今年 "MM-dd HH:mm"，更早 "yyyy-MM-dd HH:mm"；无法解析时原样返回
     */
    public static String formatDateMinute(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return "";
        }
        // A null result means no pattern matched, and the caller then returns the original
        // untrimmed input.
        Date date = parse(dateTime.trim());
        if (date == null) {
            return dateTime;
        }
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar today = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        if (isSameDay(target, today)) {
            return time;
        }
        Calendar yesterday = Calendar.getInstance();
        // add rolls back across month and year ends. On the first day of a year, yesterday falls
        // in the previous year, and isSameDay checks that through YEAR.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (isSameDay(target, yesterday)) {
            return "昨天 " + time;
        }
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }

    private static Date parse(String dateTime) {
        // The longest pattern goes first because parse(String) may stop before the end of the
        // text. If the date-only pattern came first, it would accept a full date-time and drop the
        // time. A date-only input parses to midnight.
        String[] patterns = {FULL_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
                // Non-lenient parsing makes out-of-range fields fail instead of rolling over.
                format.setLenient(false);
                return format.parse(dateTime);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
