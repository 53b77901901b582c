/*
 * Callbacks that hand over the current data list when one photo updates, when the list changes, or
 * when the start-to-end selection range changes.
 */
package com.soldelix.bizalbum.ui.smart;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public interface SmartDataListener {
    void onPhotoUpdated(List<? extends Object> dataList, PhotoInfo photoInfo);

    void onListChanged(List<? extends Object> dataList);

    void onSelectionChanged(List<? extends Object> dataList, int start, int end, boolean contain);
}
