/*
 * Callbacks that AvatarPresenter invokes on the main thread with the outcome of a photo load.
 */
package com.soldelix.appcommon.ui.avatar;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;

public interface AvatarView {
    void onLoadPhotoSuccess(List<PhotoFeatureItem> photos);

    void onLoadPhotoFail();
}
