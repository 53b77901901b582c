package com.soldelix.tonot.common.utils;

/**
 * Date and time texts for the user.
 */
public final class DateFormatUtils {
    private DateFormatUtils() {
    }

    /** yyyy年MM月dd日 HH:mm */
    public static String formatChineseDateTime(long time) {
        return DateUtils2.formatChineseDateTime(time);
    }
}
