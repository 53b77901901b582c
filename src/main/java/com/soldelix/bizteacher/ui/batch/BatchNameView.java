/*
 * Callbacks through which BatchNamePresenter delivers results on the main thread: class path
 * entities, unassigned names, the no-class case, person items, and the save change type 1, 2 or 3.
 */
package com.soldelix.bizteacher.ui.batch;

import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchNamePersonItem;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

public interface BatchNameView {
    void onLoadClassComplete(List<EntityInfo> list);

    void onLoadNameComplete(List<BatchNameItem> list);

    void onLoadNoClassComplete();

    void onLoadPersonComplete(List<BatchNamePersonItem> list);

    void onSuccessComplete(int type);
}
