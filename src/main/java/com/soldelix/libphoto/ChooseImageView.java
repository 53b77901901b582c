package com.soldelix.libphoto;

import java.util.List;
import java.util.Map;

/**
 * The view of ChooseImagePresenter: receives the gallery folders with their items, or the load
 * failure.
 */
public interface ChooseImageView {
    void showFolders(List<String> folders, Map<String, List<MediaItem>> folderItems);

    void onLoadFail();
}
