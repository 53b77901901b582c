/*
 * Receives photo select and unselect events by position, list and user info updates, and
 * selection-limit overflow.
 */
package com.soldelix.bizteacher.ui.mix;

import java.util.List;

public interface PhotoSelectionListener {
    void onPhotosChanged(List list);

    void onPhotoSelected(int pos);

    void onPhotoUnSelected(int pos);

    void onUpdateUserInfo(String portraitUrl, String className);

    void onSelectOutOfLimit();
}
