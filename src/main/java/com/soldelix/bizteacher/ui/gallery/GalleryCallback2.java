package com.soldelix.bizteacher.ui.gallery;

import java.util.List;

/**
 * update gallery information.
 */
public interface GalleryCallback2 {
    /**
     * Return group state.
     */
    boolean getGroupState();

    /**
     * Notify that gallery has updated
     *
     * @param items gallery items
     */
    void onGalleryUpdated(List items);

    /**
     * On delete photos finished.
     *
     * @param count Photos count deleted.
     */
    void onDeleteFinished(int count);

    /**
     * Notify that album preview loaded.
     */
    void onAlbumPreviewLoaded();
}
