/*
 * Callbacks a photo picker screen implements: scroll to an index, set its title, refresh its list,
 * and report a failed or successful load.
 */
package com.soldelix.bizalbum.ui.selectphoto;

import java.util.List;

public interface SelectPhotoView {
    void scrollToPosition(int photoIndex);

    void updatePhotos(boolean hasMore);

    void setTitle(String s);

    void loadError();

    void loadSuccess(List<Object> items);
}
