/*
 * Receives the current and the selected ChoosePathItem lists after paths load successfully.
 */
package com.soldelix.appcommon.ui.path;

import com.soldelix.bizgroup.model.ChoosePathItem;

import java.util.List;

/**
 * 路径加载回调
 * Path loading callback
 */
public interface PathLoadCallback {
    void onLoadPathSuccess(List<ChoosePathItem> currentDataList, List<ChoosePathItem> selectDataList);
}
