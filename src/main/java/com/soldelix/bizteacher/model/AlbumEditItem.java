/*
 * Public holder for a page, its current photo list and a separate selected-photo list, all unset
 * until assigned.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public class AlbumEditItem {
    //页面
    public AlbumPageItem page;
    //当前照片
    public List<PhotoInfo> photos;
    //选中的照片
    public List<PhotoInfo> selectedPhotos;

}
