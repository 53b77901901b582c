package com.soldelix.tonot.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 屏蔽非法空格
 */

public class WhitespaceInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.equals(" ") || source.equals("\n") || source.equals("\t")) {
            //空格、换行、制表符,禁止录入
            return "";
        }
        return null;
    }
}
