/*
 * Callbacks the progress presenter drives: order list loaded or failed, entity name resolved, page
 * to finish.
 */
package com.soldelix.bizalbum.ui.albumprogress;

import com.soldelix.bizalbum.model.AlbumProgressItem;

import java.util.List;

public interface AlbumProgressView {

    void loadSuccess(List<AlbumProgressItem> items);

    void loadFail();

    void loadInfoSuccess(String name);

    void onH5Finish();

}
