/*
 * Receives the group-select presenter's results on the UI: loaded photos, delete outcome, name
 * refresh.
 */
package com.soldelix.bizteacher.ui.group.select;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public interface GroupSelectView {
    void loadDataSuccess(List<? extends PhotoInfo> list);

    void deleteState(boolean success, List<? extends PhotoInfo> list);

    void updateName();
}
