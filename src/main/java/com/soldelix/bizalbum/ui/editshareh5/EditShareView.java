/*
 * Callbacks the presenter posts to: the loading UI for packages not yet ready, the built edit
 * items, load failure, and the commit outcome.
 */
package com.soldelix.bizalbum.ui.editshareh5;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.FontItem;

import java.util.List;

public interface EditShareView {
    /**
     * 展示素材加载UI
     */
    void showPackageLoadingView(final List<AlbumItem> failedAlbums, final List<FontItem> failedFonts);

    /**
     * 加载数据成功
     */
    void loadSuccess(final List<Object> editItems);

    /**
     * 加载数据失败
     */
    void loadFail();

    /**
     * 提交成功
     */
    void commitSuccess();

    /**
     * 提交失败
     */
    void commitFail();
}
