/*
 * A GlideUrl whose cache key ignores every query parameter except "x-oss-process".
 */
package com.soldelix.libimage;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

public class OssGlideUrl extends GlideUrl {

    public OssGlideUrl(String url) {
        // An empty or null URL is replaced with a fixed text, so the superclass never gets an
        // empty string.
        super(TextUtils.isEmpty(url) ? "GlideUrl" : url);
    }

    /**
     * For "a.jpg?Expires=1&x-oss-process=resize&Sig=2", the part "x-oss-process=resize" is kept,
     * the query is cut, and the result is "a.jpg?x-oss-process=resize".
     */
    @Override
    public String getCacheKey() {
        String urls = toStringUrl();

        String subStr = "";
        if (urls.contains("&") || urls.contains("?")) {
            String[] parts = urls.split("&");
            for (String s : parts) {
                if (s.contains("x-oss-process")) {
                    subStr = s;
                    break;
                }
            }
        }

        if (urls.contains("?")) {
            urls = urls.substring(0, urls.indexOf("?"));
        }

        if (!TextUtils.isEmpty(subStr)) {
            if (subStr.contains("?")) {
                urls = urls + "&" + subStr;
            } else {
                urls = urls + "?" + subStr;
            }
        }

        return urls;
    }
}
