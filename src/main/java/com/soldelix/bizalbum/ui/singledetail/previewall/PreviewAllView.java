/*
 * Callbacks through which the presenter's updaters deliver a reloaded element or page relation to
 * the screen.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

public interface PreviewAllView {
    void updateSuccess(ElementRelationInfo elementRelationInfo);

    void updateSuccess(PageRelationInfo pageRelationInfo);
}
