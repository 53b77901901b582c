/*
 * Callbacks for the batch video picker: child loading success or failure per class id, class
 * loading failure, and media scan success or failure.
 */
package com.soldelix.bizteacher.ui.batch;

import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchVideoItem;

import java.util.List;

public interface BatchVideoView {
    void getPersonFail(String classId);

    void getPersonSuccess(List<BatchNameItem> list, String classId);

    void onLoadClassError();

    void onLoadFail();

    void onLoadSuccess(List<BatchVideoItem> list);
}
