/*
 * Callbacks the presenter posts to the screen: publish progress counts, delete outcomes and the
 * day-grouped item list.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import java.util.ArrayList;

public interface HandlePhotoView {
    void onPublishProgressChanged(int finish, int total, boolean hasError, boolean hasActive);

    void deleteError();

    void hasDeleteError(boolean hasError);

    void loadSuccess(ArrayList<Object> objects, boolean initialLoad);
}
