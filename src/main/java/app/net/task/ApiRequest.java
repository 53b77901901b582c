/*
 * Describes one outgoing API call: base URL, query parameters, headers, body and start time.
 * NetworkTask posts to the address from buildUrl, and getDuration measures the call once
 * setEndTime is given.
 */
package app.net.task;

import android.text.TextUtils;

import okhttp3.RequestBody;

import java.util.Map;

public class ApiRequest {
    private RequestBody body;
    private final double startTime;
    private double endTime;

    private final String baseUrl;
    private final Map<String, String> headers;
    private Map<String, String> params;

    public ApiRequest(String url, Map<String, String> params, Map<String, String> headers) {
        this.baseUrl = url;
        this.params = params;
        this.headers = headers;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Joins entries as key=value separated by &, in map iteration order, with no percent-encoding;
     * a null or empty map gives null.
     */
    private String encodeParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder encodedParams = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!first) {
                encodedParams.append("&");
            }
            encodedParams.append(key);
            encodedParams.append("=");
            encodedParams.append(value);
            first = false;
        }
        return encodedParams.toString();
    }

    /**
     * Modifies the constructor's map in place; with a null map the call is ignored.
     */
    public void addHeader(String key, String value) {
        if(this.headers != null) {
            this.headers.put(key, value);
        }
    }

    public String buildUrl() {
        String base = this.baseUrl;
        String params = encodeParams(this.params);
        if(!TextUtils.isEmpty(params)) {
            // Base "B" with {appid=7, k=v} gives "B7?appid=7&k=v" (pair order follows the map), so
            // the appid value is inserted before the query.
            base += this.params.get("appid") + "?" + params;
        }
        return base;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    public RequestBody getBody() {
        return body;
    }

    /**
     * Both times are in milliseconds; endTime is 0 until setEndTime is called, so call that first.
     */
    public double getDuration() {
        return endTime - startTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }
}
