/*
 * Immutable holder of three strings: a web page URL, extra info and page XML.
 */
package com.soldelix.bizalbum.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ShareAlbumPageItem {

    private final String webpageUrl;
    private final String extInfo;
    private final String canvasPageXml;

    public ShareAlbumPageItem(String webpageUrl, String extInfo, String canvasPageXml) {
        this.webpageUrl = webpageUrl;
        this.extInfo = extInfo;
        this.canvasPageXml = canvasPageXml;
    }

    public final String getCanvasPageXml() {
        return this.canvasPageXml;
    }

    public final String getExtInfo() {
        return this.extInfo;
    }

    public final String getWebpageUrl() {
        return this.webpageUrl;
    }

    /**
     * Mask bits 2 and 4 replace extInfo and canvasPageXml with ""; webpageUrl is always used as
     * passed.
     */
    public ShareAlbumPageItem(String webpageUrl, String extInfo, String canvasPageXml, int mask, DefaultConstructorMarker marker) {
        this(webpageUrl, (mask & 2) != 0 ? "" : extInfo, (mask & 4) != 0 ? "" : canvasPageXml);
    }
}
