/*
 * Bundles one EffectItem with a list of PhotoFeatureItem values. Both start null until their
 * setters run. The list is stored and returned as the same reference, so changes made to it
 * elsewhere show through the getter.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;

public class PublishEffectItem {
    private EffectItem mEffectItem;
    private List<PhotoFeatureItem> photoFeatureItems;

    public PublishEffectItem() {
    }

    public List<PhotoFeatureItem> getPhotoFeatureItems() {
        return photoFeatureItems;
    }

    public EffectItem getmEffectItem() {
        return mEffectItem;
    }

    public void setPhotoFeatureItems(List<PhotoFeatureItem> photoFeatureItems) {
        this.photoFeatureItems = photoFeatureItems;
    }

    public void setmEffectItem(EffectItem mEffectItem) {
        this.mEffectItem = mEffectItem;
    }
}
