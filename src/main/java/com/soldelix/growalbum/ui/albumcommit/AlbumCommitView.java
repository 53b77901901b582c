/*
 * Callbacks the album-commit presenter drives: commit result, load result with a sign-error flag,
 * zip download failure, the packages still to fetch, and the web-page finish event.
 */
package com.soldelix.growalbum.ui.albumcommit;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.growalbum.model.QueryTemplatItem;

import java.util.List;

public interface AlbumCommitView {
    void commitSuccess(boolean success);

    void loadDataFinish(boolean success, boolean isSignError);

    void downloadAlbumZipFail();

    void showPackageLoadingView(List<? extends QueryTemplatItem.LlOrBlItem> bgUrls, List<FontItem> fonts);

    void onH5Finish();

    final class DefaultCalls {
        /**
         * Bit 2 of mask forces isSignError to false whatever was passed, so mask 2 always yields
         * loadDataFinish(success, false); a non-null superCall is rejected.
         */
        public static void loadDataFinishDefault(AlbumCommitView view, boolean success, boolean isSignError, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadDataFinish");
            }
            if ((mask & 2) != 0) {
                isSignError = false;
            }
            view.loadDataFinish(success, isSignError);
        }
    }
}
