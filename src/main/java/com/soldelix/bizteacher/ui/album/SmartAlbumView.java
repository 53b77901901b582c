/*
 * Callbacks a presenter uses to hand results back to the view: reloaded items, effect state,
 * publish result and class info.
 */
package com.soldelix.bizteacher.ui.album;

import com.soldelix.bizteacher.model.SmartAlbumItem;

import java.util.List;

public interface SmartAlbumView {

    void onReloadSuccess(List<SmartAlbumItem> items, String filter, String mTitle, long mWeekTime);

    void onModifyEffect(boolean has_effect);

    void onPublishSuccess(int result);

    void onLoadClassSuccess(String info);

}
