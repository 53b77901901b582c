package com.soldelix.tonot.common.utils;

import com.soldelix.memory.R;

import java.util.Calendar;

/**
 * Date helpers over millisecond timestamps; the shared formats come from {@link DateUtils2}.
 */
public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameDay(long time1, long time2) {
        return DateUtils2.isSameDay(time1, time2);
    }

    /** Both times fall in the same Monday-to-Sunday week. */
    public static boolean isSameWeek(long time1, long time2) {
        return startOfWeek(time1) == startOfWeek(time2);
    }

    public static boolean isSameMonth(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }

    private static long startOfWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils2.getStartOfDay(time));
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return calendar.getTimeInMillis();
    }

    public static long getDayStart(long time) {
        return DateUtils2.getStartOfDay(time);
    }

    public static long getStartOfDay(long time) {
        return DateUtils2.getStartOfDay(time);
    }

    public static long getEndOfDay(long time) {
        return DateUtils2.getEndOfDay(time);
    }

    public static String formatChineseDate(long time) {
        return DateUtils2.formatChineseDate(time);
    }

    public static String formatMonthDay(long time) {
        return DateUtils2.formatMonthDay(time);
    }

    public static String formatDate(long time) {
        return DateUtils2.formatDate(time);
    }

    public static String formatDateOrDefault(long time, String pattern) {
        return DateUtils2.formatDateOrDefault(time, pattern);
    }

    /** The text of a date element of an album: {@code time} in the element's own format. */
    public static String getAlbumFormatDate(long time, String pattern) {
        return DateUtils2.formatDateOrDefault(time, pattern);
    }

    /** yyyyMMdd */
    public static String getToDay(long time) {
        return DateUtils2.formatCompactDate(time);
    }

    /** yyyy-MM-dd, the day a time belongs to. */
    public static String getDay(long time) {
        return DateUtils2.formatDate(time);
    }

    /** Day of month, dd. */
    public static String formatDay(long time) {
        return DateUtils2.formatTime(time, "dd");
    }

    /** yyyy年MM月 */
    public static String formatYearMonth(long time) {
        return DateUtils2.formatTime(time, "yyyy年MM月");
    }

    /** HHmm */
    public static String getHoursAndMinute(long time) {
        return DateUtils2.formatHourMinute(time);
    }

    private static final int[] WEEK_DAYS = {
            R.string.week_sunday, R.string.week_monday, R.string.week_tuesday, R.string.week_wednesday,
            R.string.week_thursday, R.string.week_friday, R.string.week_saturday};

    /** The string resource naming the day of the week of the given date. */
    public static int getWeekOfDay(Calendar calendar) {
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }
}
