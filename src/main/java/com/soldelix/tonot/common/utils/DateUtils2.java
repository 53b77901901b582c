package com.soldelix.tonot.common.utils;

import com.soldelix.memory.R;

import android.text.TextUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers over millisecond timestamps in the device's time zone. Weeks start on Monday.
 */
public final class DateUtils2 {
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";

    private DateUtils2() {
    }

    /** Formats {@code time} with {@code pattern}. */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /** Formats with {@code pattern}, or as yyyy-MM-dd when the pattern is empty or not a valid pattern. */
    public static String formatDateOrDefault(long time, String pattern) {
        if (!TextUtils.isEmpty(pattern)) {
            try {
                return formatTime(time, pattern);
            } catch (IllegalArgumentException ignored) {
                // an invalid pattern falls back to the default one
            }
        }
        return formatTime(time, DEFAULT_DATE_PATTERN);
    }

    public static String formatCurrentTime(String pattern) {
        return formatTime(System.currentTimeMillis(), pattern);
    }

    /** yyyy-MM-dd */
    public static String formatDate(long time) {
        return formatTime(time, DEFAULT_DATE_PATTERN);
    }

    /** yyyy.MM.dd */
    public static String formatDotDate(long time) {
        return formatTime(time, "yyyy.MM.dd");
    }

    /** yyyyMMdd */
    public static String formatCompactDate(long time) {
        return formatTime(time, "yyyyMMdd");
    }

    /** yyyy年MM月dd日 */
    public static String formatChineseDate(long time) {
        return formatTime(time, "yyyy年MM月dd日");
    }

    /** yyyy年MM月dd日 HH:mm */
    public static String formatChineseDateTime(long time) {
        return formatTime(time, "yyyy年MM月dd日 HH:mm");
    }

    /** MM月dd日 */
    public static String formatMonthDay(long time) {
        return formatTime(time, "MM月dd日");
    }

    /** HHmm, to be compared as a number such as 1330. */
    public static String formatHourMinute(long time) {
        return formatTime(time, "HHmm");
    }

    /** 上午/下午 and the time of day, e.g. "下午 03:20". */
    public static String getAmPm(long time) {
        return formatTime(time, "a hh:mm");
    }

    /** The day of {@code time} as a number yyyyMMdd, for comparing days. */
    public static long toDateLong(long time) {
        return Long.parseLong(formatCompactDate(time));
    }

    public static boolean isSameDay(long time1, long time2) {
        return getStartOfDay(time1) == getStartOfDay(time2);
    }

    /** Whether {@code time2} falls on the day {@code time} was set to. */
    public static boolean isSameDayAsTime(Time time, long time2) {
        return isSameDay(time.toMillis(false), time2);
    }

    /** 00:00:00.000 of the day of {@code time}. */
    public static long getStartOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** 23:59:59.999 of the day of {@code time}. */
    public static long getEndOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartOfDay(time));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /** Now minus one day. */
    public static long getYesterdayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTimeInMillis();
    }

    public static Date minusDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    public static Date minusMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }

    /** Monday 00:00 of the current week. */
    public static Date getFirstDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getStartOfDay(System.currentTimeMillis()));
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return calendar.getTime();
    }

    /** Sunday 23:59:59.999 of the current week. */
    public static Date getLastDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDayOfWeek());
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return new Date(calendar.getTimeInMillis() - 1);
    }

    public static Date getTimesWeekmorning() {
        return getFirstDayOfWeek();
    }

    public static Date getTimesWeeknight() {
        return getLastDayOfWeek();
    }

    private static final int[] WEEK_DAYS = {
            R.string.week_sunday, R.string.week_monday, R.string.week_tuesday, R.string.week_wednesday,
            R.string.week_thursday, R.string.week_friday, R.string.week_saturday};

    /** The string resource naming the day of the week of the given date. */
    public static int getWeekOfDay(Calendar calendar) {
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }
}
