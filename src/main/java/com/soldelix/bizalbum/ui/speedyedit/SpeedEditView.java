/*
 * Callbacks through which a view receives list load results, resource and page update outcomes,
 * element progress, and auto-apply results with a count.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

public interface SpeedEditView {
    void loadSuccess(List<Object> list);

    void loadError();

    void setResourceSuccess(boolean success);

    void updateSuccess(PageRelationInfo pageRelationInfo);

    void onProgressChanged(ElementRelationInfo elementRelationInfo);

    void autoApplyError();

    void autoApplySuccess(int count);
}
