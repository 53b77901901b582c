/*
 * Carries one change for a child element as a pair of resource ids, the new one and the one it
 * replaces, in plain mutable fields with no validation, so any of the three may be null.
 */
package com.soldelix.bizgroup.model;

import androidx.annotation.Keep;

@Keep
public class UpdateDiffItem {
    private String childElementId;
    private String oldResId;
    private String resId;

    /**
     * Arguments come as new id then old id, which is not the order the fields are declared in.
     */
    public UpdateDiffItem(String childElementId, String resId, String oldResId) {
        this.childElementId = childElementId;
        this.resId = resId;
        this.oldResId = oldResId;
    }

    public String getChildElementId() {
        return this.childElementId;
    }

    public void setChildElementId(String childElementId) {
        this.childElementId = childElementId;
    }

    public String getResId() {
        return this.resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getOldResId() {
        return this.oldResId;
    }

    public void setOldResId(String oldResId) {
        this.oldResId = oldResId;
    }
}
