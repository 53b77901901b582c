/*
 * Receives the converted image rows once the presenter finishes loading them.
 */
package com.soldelix.bizteacher.ui.single;

import com.soldelix.bizgroup.widget.SingleImageItem;

import java.util.List;

public interface SingleImageView {
    void onSingleImageComplete(List<SingleImageItem> faceItems);
}
