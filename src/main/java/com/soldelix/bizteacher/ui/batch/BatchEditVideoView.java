/*
 * Callbacks for a batch video editing screen, reporting success of adding, modifying and
 * publishing, with publish available with or without a result list.
 */
package com.soldelix.bizteacher.ui.batch;

import com.soldelix.bizteacher.model.BatchEditVideoItem;

import java.util.List;

public interface BatchEditVideoView {
    void onAddSingleSuccess(List<BatchEditVideoItem> list);

    void onModifySuccess(BatchEditVideoItem batchEditVideoItem);

    void onPublishSuccess();

    void onPublishSuccess(List<BatchEditVideoItem> list);
}
