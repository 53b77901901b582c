/*
 * Turns titles into uppercase pinyin-based sort keys and compares by them. toPinyin builds the
 * key. compareBySortTitle caches the key and its first letter on each BaseSortItem,
 * compareByPinyin recomputes keys on every call, and getFirstLetter takes the key's first
 * character. Both comparators put empty or null titles after non-empty ones.
 */
package com.soldelix.tonot.uibase.tools;

import android.text.TextUtils;

import com.soldelix.tonot.common.model.BaseSortItem;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

import java.util.Locale;

public class PinyinUtils {
    public static int compareBySortTitle(BaseSortItem left,BaseSortItem right){
        String leftTitle = left.getSortTitle();
        String rightTitle = right.getSortTitle();
        // Empty titles sort last: (empty, "a") gives 1, ("a", empty) gives -1, and two empty
        // titles give 0.
        if(TextUtils.isEmpty(leftTitle)){
            return TextUtils.isEmpty(rightTitle) ? 0 : 1;
        }
        if(TextUtils.isEmpty(rightTitle)){
            return -1;
        }
        // Computes the key only while the item has none, then stores it and its first letter, so
        // later comparisons of the same item reuse them.
        if(TextUtils.isEmpty(left.getPinyin())){
            String leftPinyin = toPinyin(leftTitle);
            left.setPinyin(leftPinyin);
            if(!TextUtils.isEmpty(leftPinyin)){
                left.setFirstLetter(leftPinyin.substring(0,1).toUpperCase());
            }
        }
        if(TextUtils.isEmpty(right.getPinyin())){
            String rightPinyin = toPinyin(rightTitle);
            right.setPinyin(rightPinyin);
            if(!TextUtils.isEmpty(rightPinyin)){
                right.setFirstLetter(rightPinyin.substring(0,1).toUpperCase());
            }
        }
        // Digits and symbols become '#', which is below 'A', so a title "3x" (key "#3X") sorts
        // before "ab" (key "AB").
        return left.getPinyin().compareTo(right.getPinyin());
    }

    /**
     * Same empty-title rule as compareBySortTitle, but nothing is cached, so each call converts
     * both titles again.
     */
    public static int compareByPinyin(String leftTitle,String rightTitle){
        if(TextUtils.isEmpty(leftTitle)){
            return TextUtils.isEmpty(rightTitle) ? 0 : 1;
        }
        if(TextUtils.isEmpty(rightTitle)){
            return -1;
        }
        String leftPinyin = toPinyin(leftTitle);
        String rightPinyin = toPinyin(rightTitle);
        return leftPinyin.compareTo(rightPinyin);
    }


    public static String getFirstLetter(String value) {
        String pinyin = toPinyin(value);
        // For "1abc" the key is "#1ABC" and the result is "#"; an empty or null value returns the
        // empty key.
        if (!TextUtils.isEmpty(pinyin) && pinyin.length()>=1) {
            return pinyin.substring(0,1).toUpperCase();
        } else {
            return pinyin;
        }
    }

    public static String toPinyin(String value){
        if(TextUtils.isEmpty(value)){
            return "";
        }
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        // Tone marks are left out, so each reading the library returns contains no tone marks.
        defaultFormat.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder stringBuilder = new StringBuilder();
        char[] charArray = value.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if (Character.isWhitespace(c)) {
                continue;
            }
            // Each char above 127 goes to pinyin4j and only its first reading is kept; a char with
            // no reading, or one whose lookup throws, becomes '#'.
            if (c > 127) {
                try {
                    String[] strings = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
                    if (strings != null && strings.length > 0) {
                        stringBuilder.append(strings[0]);
                    } else {
                        stringBuilder.append("#");
                    }
                } catch (Exception e) {
                    stringBuilder.append("#");
                    e.printStackTrace();
                }
            } else if((c >= 97 && c <= 122) || (c >= 65 && c <= 90)) {
                stringBuilder.append(c);
            }else {
                // Other ASCII chars are kept after a '#', so "a1 b" becomes "A#1B": the space is
                // dropped and '1' turns into "#1".
                stringBuilder.append("#").append(c);
            }
        }
        // Locale.ENGLISH makes the uppercasing independent of the device locale; under a Turkish
        // default locale "i" would not become "I".
        return stringBuilder.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * True only when the first non-whitespace char is an ASCII letter. An empty or all-whitespace
     * value gives false, and a null value throws NullPointerException from toCharArray.
     */
    public static boolean startsWithLetter(String value){
        boolean isLetter = false;
        char[] charArray = value.toCharArray();
        for (char c : charArray) {
            if (Character.isWhitespace(c)) {
                continue;
            }
            if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90)) {
                isLetter = true;
            }
            break;
        }
        return isLetter;
    }
}
