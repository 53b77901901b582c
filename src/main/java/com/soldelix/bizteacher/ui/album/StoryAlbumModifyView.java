/*
 * Callbacks for the modify presenter: onPathSuccess delivers the rows, total and per-group counts,
 * and onAdd signals a new feature.
 */
package com.soldelix.bizteacher.ui.album;

import com.soldelix.bizteacher.model.StoryAlbumModifyItem;

import java.util.HashMap;
import java.util.List;

public interface StoryAlbumModifyView {

    void onPathSuccess(List<StoryAlbumModifyItem> items, int totalSize, HashMap<Integer, Integer> classCounts, boolean isFirst);

    void onAdd();
}
