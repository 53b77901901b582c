/*
 * Contract through which a preview screen receives updated page or element rows and a new order
 * and album id pair.
 */
package com.soldelix.growalbum.ui.preview;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

public interface PreviewView {

    void updateSuccess(PageRelationInfo pageInfo);

    void updateSuccess(ElementRelationInfo pageInfo);

    void updateAlbum(String orderId, String albumId);
}
