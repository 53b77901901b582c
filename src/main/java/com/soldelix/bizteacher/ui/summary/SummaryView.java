/*
 * Callbacks through which the presenter reports summary loading and publishing outcomes.
 */
package com.soldelix.bizteacher.ui.summary;

import com.soldelix.bizteacher.model.SummaryItem;

import java.util.List;

public interface SummaryView {
    void onLoadDataSuccess(List<SummaryItem> data);

    void onFail();

    void onPublishSuccess();

    void onPublishFail();
}
