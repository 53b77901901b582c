/*
 * Input filter that drops spaces, newlines and tabs from typed or pasted text and keeps every
 * other character.
 */
package com.soldelix.tonot.common.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 屏蔽非法空格
 */

public class WhitespaceInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        boolean removed = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == ' ' || c == '\n' || c == '\t') {
                //空格、换行、制表符,禁止录入
                removed = true;
            } else {
                sb.append(c);
            }
        }
        // Returning null tells the framework to keep the source unchanged. A new string is
        // returned only when something was removed, so pasting "a b" inserts "ab".
        return removed ? sb.toString() : null;
    }
}
