/*
 * Callbacks that let PhotoAdapter report a select tap and ask for a photo's selected and
 * auto-filled states.
 */
package com.soldelix.bizteacher.ui.mix.albumpage;

import com.soldelix.bizgroup.storage.PhotoInfo;

public interface PhotoActionListener {
    void onSelectClick(PhotoInfo photoInfo);

    boolean isPhotoSelected(PhotoInfo photoInfo);

    boolean isPhotoAutoFilled(PhotoInfo photoInfo);
}
