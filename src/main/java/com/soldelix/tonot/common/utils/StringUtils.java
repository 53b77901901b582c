package com.soldelix.tonot.common.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.winom.olog.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    private static final Charset UTF8 = Charset.forName("utf-8");

    public static String toHttps(String url){
        if(TextUtils.isEmpty(url)){
            return url;
        }
        // Every occurrence is replaced, not only a leading scheme.
        return url.replace("http://", "https://");
    }

    /**
     * 解决网络地址中存在的非法字符要进行URLEncode
     */
    public static String urlEncode(String url) {
        if (!TextUtils.isEmpty(url)) {
            String tempUrl = null;
            try {
                // URLEncoder encodes as form data. ':' becomes %3A, '/' becomes %2F and a space
                // becomes '+', so the separators of a full address are encoded too.
                tempUrl = URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.errorFormat("StringUtils", "URLEncode fail, throw : %s", e.getMessage());
                return url;
            }
            return tempUrl;
        }
        return url;
    }

    /**
     * MD5加密方法
     */
    public static String md5(String key) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(key.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }
        StringBuilder hexString = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            // Masking with 255 maps a signed byte into 0..255, so -1 becomes 255, which is "ff".
            // Values below 16 get a leading "0", so each byte gives exactly two digits and the
            // result is 32 characters long.
            int half = b & 255;
            if (half < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(half));
        }
        return hexString.toString();
    }

    /**
     * 给 TextView 的特定range上添加colorSpan
     */
    public static void setColorSpan(TextView textView, String text, String color, int start, int end) {
        SpannableString spannableString = new SpannableString(text);
        // parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on other
        // input. start and end must lie within text. With EXCLUSIVE_EXCLUSIVE, text inserted at
        // either edge of the range is not colored.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor(color));
        spannableString.setSpan(foregroundColorSpan, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}
