/*
 * Callbacks the presenter uses to hand the loaded rows to the screen and to report that a removal
 * has finished.
 */
package com.soldelix.bizteacher.ui.guide.unmatch;

import com.soldelix.bizteacher.model.CombineItem;

import java.util.List;

public interface UnMatchView {

    void onLoadDataSuccess(List<CombineItem> items);

    void onSuccess();
}
