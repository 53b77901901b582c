/*
 * Callbacks through which the matching-list presenter reports merge, naming, class and student
 * loading results back to the screen.
 */
package com.soldelix.bizteacher.ui.guide.matching;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;

public interface MatchingListView {

    void onSuccess(boolean setName);

    void onLoadClassComplete(List<EntityInfo> entityInfos);

    void onFail();

    void onLoadNoClassComplete();

    void onLoadDataSuccess(List<CombineItem> entityInfos);
}
