/*
 * Callbacks for a view that receives loaded photos with their text for sharing and is told about
 * load errors and share success or failure.
 */
package com.soldelix.bizteacher.ui.upload;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public interface UploadListView {
    void loadDataComplete(List<PhotoInfo> photos, String title, String description, String name, String avatar, String link, String time, List<Object> extras);

    void loadDataError();

    void shareError();

    void shareSuccess(String url, byte[] thumbData, String title, String description, String path);
}
