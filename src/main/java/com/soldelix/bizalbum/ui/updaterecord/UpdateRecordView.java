/*
 * Callbacks through which the presenter reports whether loading history records or applying one
 * succeeded.
 */
package com.soldelix.bizalbum.ui.updaterecord;

import com.soldelix.bizalbum.model.HistoryItem;

import java.util.List;

public interface UpdateRecordView {
    void applyFail();

    void applySuccess();

    void loadFail();

    void loadSuccess(List<HistoryItem> list);
}
