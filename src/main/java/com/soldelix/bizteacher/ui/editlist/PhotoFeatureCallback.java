/*
 * Package-private callback that receives photo feature items, singly or as a whole list, and
 * reports when an add or remove succeeds.
 */
package com.soldelix.bizteacher.ui.editlist;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;

interface PhotoFeatureCallback {
    void onFeatureItemReturn(PhotoFeatureItem item, int photoWidth);
    void onAllPhotoReturn(List<PhotoFeatureItem> list);
    void onAddOrRemoveSuccess();
}
