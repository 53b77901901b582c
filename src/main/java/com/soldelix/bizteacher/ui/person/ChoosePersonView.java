/*
 * Callbacks ChoosePersonPresenter uses to hand the nickname, the sorted list with letters, or a
 * failure to the screen.
 */
package com.soldelix.bizteacher.ui.person;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import java.util.List;
import java.util.Set;

public interface ChoosePersonView {
    void getChildrenNick(String word);
    void getPersonFail();
    void getPersonSuccess(List<EntityInfo> list,  Set<String> knownIdSet, List<String> fpList);
}
