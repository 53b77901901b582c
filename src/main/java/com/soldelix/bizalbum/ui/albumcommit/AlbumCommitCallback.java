/*
 * Declares the callbacks that report back from the commit flow: the commit result, package loading
 * with album and font lists, H5 finish, detail return for an order, and data-load completion. The
 * one-argument loadDataFinish goes through DefaultImpls, which sets the omitted needRefresh to
 * false.
 */
package com.soldelix.bizalbum.ui.albumcommit;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.FontItem;

import java.util.List;

public interface AlbumCommitCallback {
    void commitSuccess(boolean isSuccessFul);
    void showPackageLoadingView(List<AlbumItem> mAlbumList,List<FontItem> mFontList);
    void onH5Finish();
    void onUniversityDetailReturn(final String orderId, boolean isSuccessful);

    /**
     * @param success 加载数据成功
     * @param needRefresh 是否需要刷新界面
     */
    void loadDataFinish(boolean success, boolean needRefresh);

    default void loadDataFinish(boolean success) {
        DefaultImpls.loadDataFinish$default(this, success, false, 2, null);
    }

    final class DefaultImpls {
        // Bit 2 of mask means needRefresh was omitted and falls back to false.
        public static void loadDataFinish$default(AlbumCommitCallback callback, boolean success, boolean needRefresh, int mask, Object marker) {
            // Only a null marker is accepted; the default method always passes null, so it never
            // reaches the throw.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadDataFinish");
            }
            callback.loadDataFinish(success, (mask & 2) != 0 ? false : needRefresh);
        }
    }
}
