/*
 * Gives each supported date layout an enum constant and turns that constant into a date pattern
 * string through toString. Constants without the CN suffix join year, month and day with dots. CN
 * constants instead put the Chinese year, month or day character after each part. Passed to
 * java.text.SimpleDateFormat, March 5 shows as 03.05 under MMDD, as 3.5 under MD, and as 03月05日
 * under MMDDCN.
 */
package com.soldelix.tonot.libmediaeffect.time;

public final class LQDateFormatter {

    /**
     * 时间转换的格式模板
     * 中文的以CN结尾
     * YYMMDD yyyy.MM.dd
     * YYMD   yyyy.M.d
     * YYMM   yyyy.MM
     * YYM    yyyy.M
     * YY     yyyy
     * MMDD   MM.dd
     * MD     M.d
     * MM     MM
     * M      M
     * DD     dd
     * D      d
     **/
    public enum DateFormat
    {
        YYMMDD,
        YYMD,
        YYMM,
        YYM,
        YY,
        MMDD,
        MD,
        MM,
        M,
        DD,
        D,
        YYMMDDCN,
        YYMDCN,
        YYMMCN,
        YYMCN,
        YYCN,
        MMDDCN,
        MDCN,
        MMCN,
        MCN,
        DDCN,
        DCN;




        /**
         * Because toString is overridden, string concatenation or String.valueOf on a constant
         * yields its pattern. name() still returns the constant's identifier, so code that stores
         * or looks up constants by text should use name() and valueOf.
         */
        @Override
        public String toString()
        {
            // Every constant has its own case below, so this starting value is always replaced. It
            // is the same text as the YYMCN pattern.
            String formatStr = "yyyy年M月";
            switch (this)
            {
                case YYMMDD:
                    formatStr = "yyyy.MM.dd";
                    break;
                case YYMD:
                    formatStr = "yyyy.M.d";
                    break;
                case YYMM:
                    formatStr = "yyyy.MM";
                    break;
                case YYM:
                    formatStr = "yyyy.M";
                    break;
                case YY:
                    formatStr = "yyyy";
                    break;
                case MMDD:
                    formatStr = "MM.dd";
                    break;
                case MD:
                    formatStr = "M.d";
                    break;
                case MM:
                    formatStr = "MM";
                    break;
                case M:
                    formatStr = "M";
                    break;
                case DD:
                    formatStr = "dd";
                    break;
                case D:
                    formatStr = "d";
                    break;
                // CN patterns keep the same digit widths as their dotted counterparts; only the
                // separators change.
                case YYMMDDCN:
                    formatStr = "yyyy年MM月dd日";
                    break;
                case YYMDCN:
                    formatStr = "yyyy年M月d日";
                    break;
                case YYMMCN:
                    formatStr = "yyyy年MM月";
                    break;
                case YYMCN:
                    formatStr = "yyyy年M月";
                    break;
                case YYCN:
                    formatStr = "yyyy年";
                    break;
                case MMDDCN:
                    formatStr = "MM月dd日";
                    break;
                case MDCN:
                    formatStr = "M月d日";
                    break;
                case MMCN:
                    formatStr = "MM月";
                    break;
                case MCN:
                    formatStr = "M月";
                    break;
                case DDCN:
                    formatStr = "dd日";
                    break;
                case DCN:
                    formatStr = "d日";
                    break;
            }

            return formatStr;
        }
    }
}
