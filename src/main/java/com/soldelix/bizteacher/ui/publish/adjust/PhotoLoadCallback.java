/*
 * Callback contract delivering loaded photo items and reporting success or failure of ignore
 * updates on photo info lists.
 */
package com.soldelix.bizteacher.ui.publish.adjust;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

interface PhotoLoadCallback {

    void onAllPhotoReturn(List<PhotoFeatureItem> items);

    void updateIgnoreSuccess(List<PhotoInfo> infos);

    void updateIgnoreError();
}
