/*
 * Base for Gson-mapped page template elements; it holds whether an element is required or optional
 * and whether it may be empty.
 */
package com.soldelix.tonot.libmediaeffect.page;

import com.google.gson.annotations.SerializedName;

/**
 * 包装配置相册主题库中element项中的公共属性
 *
 */
public class LQPageItem {
    public enum Progress {
        Required,
        Optional
    }

    public enum Blank {
        EmptyAble,
        NonEmpty
    }

    /**
     * 必填还是可选
     * */
    @SerializedName("progress")
    private Progress mProgress = Progress.Required;

    /**
     * 是否允许为空
     * */
    @SerializedName("blank")
    private Blank mBlank = Blank.EmptyAble;

    public Blank getBlank() {
        return mBlank;
    }

    public Progress getProgress() {
        return mProgress;
    }

}
