/*
 * Callback contract a group-result presenter uses to deliver loaded mixed lists, avatar items and
 * a photo feature item with its group id back to the screen.
 */
package com.soldelix.bizteacher.ui.group.result;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;

import java.util.ArrayList;

public interface GroupResultView {
    void reLoadSuccess(ArrayList<Object> list);

    void loadAvatarSuccess(ArrayList<QuickPublishAvatarItem> list);

    void loadSuccess(ArrayList<Object> list);

    void onGalleryPhotoItemReturn(PhotoFeatureItem photoFeatureItem, int groupId);
}
