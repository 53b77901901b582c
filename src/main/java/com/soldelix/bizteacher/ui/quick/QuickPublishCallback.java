/*
 * Callback for quick publishing: it reports a loaded list of items and avatars with a from type, a
 * publish failure, or a publish success with a timestamp.
 */
package com.soldelix.bizteacher.ui.quick;

import com.soldelix.bizteacher.model.QuickPublishAvatarItem;
import com.soldelix.bizteacher.model.SmartPublishItem;

import java.util.List;

public interface QuickPublishCallback {
    void loadSingleSuccess(List<SmartPublishItem> itemList, List<QuickPublishAvatarItem> avatarItemList, int fromType);

    void onPublishFail();

    void onPublishSuccess(long earliestTimestamp);
}
