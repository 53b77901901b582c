/*
 * Pairs a path with a web page URL; the constructor sets only the path, so webpageUrl is null
 * until set, and both public fields can also be written directly.
 */
package com.soldelix.bizteacher.model;

public class UploadShareItem {
    public String path;
    public String webpageUrl;

    public String getPath() {
        return path;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public UploadShareItem(String path) {
        this.path = path;
    }
}
