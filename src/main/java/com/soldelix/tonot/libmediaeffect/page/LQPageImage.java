/*
 * Gson-mapped image element of a page template, adding an id and a content type to the progress
 * and blank settings it inherits from LQPageItem.
 */
package com.soldelix.tonot.libmediaeffect.page;

import com.google.gson.annotations.SerializedName;

/**
 * 包装配置相册主题库中的image元素属性
 *
 */
public class LQPageImage extends LQPageItem {
    public enum ContentType {
        Normal,
        Portrait,
        Logo,
        PageBackground,
        SchoolMasterStamp,
        QRCode,
        PosterPicture
    }

    /**
    * 唯一id
    * */
    @SerializedName("id")
    private String mId = "";
    /**
     * Defaults to Normal when the JSON has no contentType key.
     */
    @SerializedName("contentType")
    private ContentType mContentType = ContentType.Normal;

    public String getId() {
        return mId;
    }

    public ContentType getContentType() {
        return mContentType;
    }
}
