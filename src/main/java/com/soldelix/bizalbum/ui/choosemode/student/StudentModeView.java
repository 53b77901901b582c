package com.soldelix.bizalbum.ui.choosemode.student;

import com.soldelix.bizalbum.model.StudentAlbumItem;

import album.storage.ElementRelationInfo;

import java.util.HashMap;
import java.util.List;

/**
 * 学生相册模式view
 */
public interface StudentModeView {

    /**
     * show album data
     *
     * @param album album items
     * @param hasPaid hasPaid data
     */
    void showAlbumData(List<StudentAlbumItem> album, HashMap<String, Boolean> hasPaid);

    /**
     * page state changed
     */
    void onPageStateChanged(String id, boolean select);

    /**
     * progress change
     */
    void onProgressChanged(ElementRelationInfo info, boolean hasSync);

    /**
     * child name change
     */
    void onChildNameChanged(String orderId, String childName);
}
