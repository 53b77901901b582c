/*
 * Callbacks that the edit-list logic uses to send results to its screen: loaded photo data with a
 * face count, group and photo info changes, selection changes, publish progress, closing the
 * activity and toast messages.
 */
package com.soldelix.bizteacher.ui.editlist;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public interface EditListView {
    void onLoadPhotoDataSuccess(List list, long faceCount);

    void finishActivity();

    void onGroupInfoChanged(int photoCount, String packName, int recentTime, String shareUrl, String packageUUID);

    void onPhotoInfoChanged(PhotoInfo photoInfo);

    void onSelectedStateChanged();

    void onPublishProgressChanged(int second, int percent, boolean failed, boolean showTip);

    void showToast(String tip);

    void showToast(int stringId);
}
