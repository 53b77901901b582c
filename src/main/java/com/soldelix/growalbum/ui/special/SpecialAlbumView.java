package com.soldelix.growalbum.ui.special;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.ArrayList;

/**
 * 特型
 */
public interface SpecialAlbumView {
    /**
     * 加载数据
     */
    void loadSuccess(ArrayList<Object> list);

    /**
     * 返回选中范围内的照片
     */
    void getSelectListSuccess(ArrayList<PhotoInfo> list);
}
