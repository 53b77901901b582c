/*
 * Callbacks the presenter uses to hand loaded rows, save results, element progress and page
 * updates to the screen.
 */
package com.soldelix.bizalbum.ui.edittext;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

public interface EditTextView {
    void loadError();

    void loadSuccess(List<Object> list);

    void onProgressChanged(ElementRelationInfo elementRelationInfo);

    void setResourceSuccess(boolean success);

    void updateSuccess(PageRelationInfo pageRelationInfo);
}
