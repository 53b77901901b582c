/*
 * Receives the built preview list from ImgPreviewPresenter on the main thread.
 */
package com.soldelix.bizteacher.ui.preview;

import com.soldelix.bizgroup.widget.SingleImageItem;

import java.util.List;

public interface ImgPreviewView {
    void onSingleImageComplete(List<SingleImageItem> items);
}
