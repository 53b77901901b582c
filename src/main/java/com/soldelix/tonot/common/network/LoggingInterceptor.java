/*
 * OkHttp interceptor that logs each request's URL before sending, then logs either the failure or
 * the time taken, and returns the response unchanged without reading its body.
 */
package com.soldelix.tonot.common.network;

import android.text.TextUtils;

import com.winom.olog.Log;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor {

    static final String TAG = "LoggingInterceptor";
    /**
     * Returns "" for a null or empty URL. A URL longer than 1024 characters that has a query is
     * cut at the '?'; for example, a 1500-character URL with '?' at index 40 logs its first 40
     * characters. Shorter URLs, and long ones without '?', are logged whole.
     */
    private String compressUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int length = 1024;
        // Long URLs are logged without their query string
        int queryIndex = url.indexOf("?");
        return url.length() > length && queryIndex >= 0 ? url.substring(0, queryIndex) : url;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        long t1 = System.nanoTime();
        Request request = chain.request();
        String compressUrl = compressUrl(request.url().toString());
        Log.infoFormat(TAG, "Sending request %s", compressUrl);

        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // The error is logged and then rethrown so callers still see it; only IOException is
            // caught, so runtime exceptions pass through unlogged.
            Log.errorFormat(TAG, "Sending request %s failed, errMsg: %s", compressUrl, TextUtils.isEmpty(e.getMessage()) ? e : e.getMessage());
            throw e;
        }

        long t2 = System.nanoTime();
        // The time covers everything below this interceptor in the chain; for example, 12,345,678
        // ns logs as 12.3ms.
        Log.infoFormat(TAG, "Received response for %s in %.1fms", compressUrl
                , (t2 - t1) / 1e6d);

        return response;
    }
}
