/*
 * Mutable bag of share settings: a content type, a target scene, title, description, parameters,
 * thumbnail bytes, image URL and bitmap. The type and scene constants are string tags that callers
 * put in the type and to fields.
 */
package com.soldelix.tonot.common.model;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

@Keep
public class ShareItem {
    public static final String WEB = "WXWebpageObject";
    public static final String IMAGE = "WXImageObject";
    public static final String TEXT = "WXTextObject";
    public static final String VIDEO = "WXVideoObject";
    public static final String MINI_PROGRAM = "WXMiniProgramObject";
    public static final String EXTEND = "WXAppExtendObject";
    public static final String MUSIC = "WXMusicObject";
    public static final String FILE = "WXFileObject";
    public static final String SCENE_TIMELINE = "timeLine";
    public static final String SCENE_SESSION = "session";
    public static final String SCENE_FAVOURITE = "favorite";
    public String type;
    public String to;
    public String title;
    public String desc;
    public String params;
    public byte[] thumbData;
    public String imgUrl;
    public Bitmap bitmap;
    /**
     * A new item defaults to a text share to the session scene until the caller changes type or
     * to.
     */
    public ShareItem(){
        type = TEXT;
        to = SCENE_SESSION;
    }
}
