/*
 * Formats Unix-second timestamps and splits them into calendar parts, all in the device's default
 * time zone.
 */
package com.zaltemex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间参数均为 Unix 秒。
 */
public class DateUtils {

    private static String format(String pattern, long seconds) {
        // A new SimpleDateFormat per call, since one instance must not be shared across threads;
        // Locale.CHINA fixes the symbols.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }

    public static String formatDateTime(long seconds) {
        return format("yyyy-MM-dd HH:mm:ss", seconds);
    }

    public static String formatDate(long seconds) {
        return format("yyyy-MM-dd", seconds);
    }

    public static long getCurrentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** 从那时到现在的整天数 */
    public static long daysSince(long seconds) {
        // Integer division truncates: 36 hours ago gives 1, and a future time gives 0 or a
        // negative number.
        return (getCurrentSeconds() - seconds) / (60 * 60 * 24);
    }

    private static Calendar calendar(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }

    public static int getYear(long seconds) {
        return calendar(seconds).get(Calendar.YEAR);
    }

    /** 月份 1-12，同 MonthDateView */
    public static int getMonth(long seconds) {
        // Calendar.MONTH counts from 0.
        return calendar(seconds).get(Calendar.MONTH) + 1;
    }

    public static int getDay(long seconds) {
        return calendar(seconds).get(Calendar.DAY_OF_MONTH);
    }
}
