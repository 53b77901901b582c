/*
 * Callbacks that SingleWorkPresenter drives: load results, element and page updates from its
 * database listeners, the outcome of committing edits, and the outcome of submitting the album.
 */
package com.soldelix.growalbum.ui.singlework;

import com.soldelix.bizalbum.model.SingleDetailItem;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

public interface SingleWorkView {

    void loadSuccess(List<SingleDetailItem> singleDetailItems);

    void loadError();

    void onProgressChanged(ElementRelationInfo elementRelationInfo);

    void updateSuccess(PageRelationInfo pageRelationInfo);

    void commitSuccess(boolean success);

    void commitError();

    void submitFinish(boolean success);
}
