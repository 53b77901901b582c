/*
 * Callback contract for album page screens: handlers for photo and page selection, payload
 * refreshes, thumbnail taps, label update failure and word-bank requests, plus lookups for page
 * items, a child's photos by class id and a page by order id.
 */
package com.soldelix.bizteacher.ui.mix.albumpage;

import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;

import album.storage.ElementRelationInfo;

import java.util.List;

public interface AlbumPageListener {

    void selectMorePhoto(AlbumPageItem item);

    void selectPageForAlbum(AlbumPageItem item);

    void notifyAllItemsChangedWithPayload(Object object);

    void onPageThumbClick(AlbumPageItem albumPageItem);

    void onUpdateLabelElementFailed();

    void onWordBank(ElementRelationInfo labelElement);

    List<AlbumPageItem> getPageItems();

    List<MixEditPhotoInfo> getPhotosOfChild(String classId);

    AlbumPageItem getPageItemByOrderId(String orderId);
}
