/*
 * Plain data holder, kept from shrinking, that pairs a list of strings with an int type.
 */
package com.soldelix.bizgroup.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class DownloadPhotoItem {
    private List<String> res;
    private int type;         // 类型

    public List<String> getRes() {
        return this.res;
    }

    public int getType() {
        return this.type;
    }

    public void setRes(List<String> res) {
        this.res = res;
    }

    public void setType(int type) {
        this.type = type;
    }
}
