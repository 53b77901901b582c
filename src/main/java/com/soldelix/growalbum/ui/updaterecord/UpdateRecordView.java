/*
 * Outcomes of loading the record list and of applying a record, reported to the implementing
 * screen.
 */
package com.soldelix.growalbum.ui.updaterecord;

import com.soldelix.bizalbum.model.HistoryItem;

import java.util.List;

public interface UpdateRecordView {
    void applyFail();

    void applySuccess();

    void loadFail();

    void loadSuccess(List<HistoryItem> list);
}
