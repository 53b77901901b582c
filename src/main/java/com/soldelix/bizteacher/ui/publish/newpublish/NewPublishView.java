/*
 * Callbacks a presenter uses to report results to the new-publish screen: parent items fetched,
 * avatar and publish items loaded, and a publish that failed or succeeded.
 */
package com.soldelix.bizteacher.ui.publish.newpublish;

import com.soldelix.bizteacher.model.NewPublishAvatarItem;
import com.soldelix.bizteacher.model.NewPublishItem;
import com.soldelix.tonot.common.network.EntityService;

import java.util.ArrayList;

public interface NewPublishView {
    void getParentSuccess(ArrayList<EntityService.ParentItem> parentItems);

    void loadSuccess(ArrayList<NewPublishAvatarItem> avatarItems, ArrayList<NewPublishItem> publishItems);

    void onPublishFail();

    void onPublishSuccess();
}
