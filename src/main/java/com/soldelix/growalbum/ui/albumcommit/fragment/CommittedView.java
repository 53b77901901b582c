/*
 * Callbacks CommittedFragment implements to receive full loads, single-row updates and removals,
 * selection changes, and revoke or commit results.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

import java.util.ArrayList;
import java.util.List;

public interface CommittedView {
    void loadSuccess(List<WaitCommitDataItem> list);

    void onCommitFailed();

    void onSelect();

    void onRevokeSuccess(ArrayList<String> list);

    void updateItem(WaitCommitDataItem waitCommitDataItem);

    void removeItem(WaitCommitDataItem waitCommitDataItem);
}
