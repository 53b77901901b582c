/*
 * Callbacks a view implements to show an empty state, a message, or loaded rows.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import java.util.List;

public interface CommitDataView {
    void showEmpty();

    void showMessage(String message);

    void loadSuccess(List<Object> list);
}
