/*
 * Callbacks through which the presenter returns loaded theme items, save outcomes and progress
 * changes to the screen.
 */
package com.soldelix.bizalbum.ui.choosemode.theme;

import com.soldelix.bizalbum.model.ThemeModeItem;
import album.storage.PageRelationInfo;

import java.util.List;

public interface ThemeModeView {
    void loadDataFinish(List<ThemeModeItem> list);

    void showSaveResult(boolean success);

    void updateProgress(PageRelationInfo pageRelationInfo);
}
