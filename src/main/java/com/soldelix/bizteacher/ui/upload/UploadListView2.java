/*
 * Callbacks the upload list screen implements to show, add, replace or remove items and react to
 * network changes.
 */
package com.soldelix.bizteacher.ui.upload;

import com.soldelix.bizteacher.ui.upload.adapter.UploadMemoryItem;

import java.util.List;

public interface UploadListView2 {
    void updateItem(UploadMemoryItem item);

    void showItems(List<UploadMemoryItem> items);

    void removeItem(long remove);

    void onNetworkUpdate();

    void addItem(UploadMemoryItem item);
}
