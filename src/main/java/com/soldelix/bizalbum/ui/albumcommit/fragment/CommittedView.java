/*
 * View contract for the committed page: replace the whole list, remove one item, or upsert one.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

import java.util.List;

public interface CommittedView {

    void loadSuccess(List<WaitCommitDataItem> list);

    void removeItem(WaitCommitDataItem waitCommitDataItem);

    void upsertItem(WaitCommitDataItem waitCommitDataItem);

}
