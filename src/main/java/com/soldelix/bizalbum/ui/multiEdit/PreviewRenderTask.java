/*
 * Worker-thread part of the preview. With no scene it falls back to the stored diff. Otherwise it
 * encodes the scene's current page diff as UTF-8 text, stores a non-empty result on the page with
 * state 1, and launches the preview on the UI thread.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.text.TextUtils;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;

import kotlin.text.Charsets;

final class PreviewRenderTask implements Runnable {

    final PreviewClickListener listener;

    /**
     * The page captured at click time; the diff written to it comes from the scene as it is when
     * this task runs.
     */
    final SingleDetailItem item;

    public final void run() {
        if (listener.activity.getEditPresenter().getScene() == null) {
            listener.activity.runOnUiThread(new PreviewFallbackTask(this));
        } else {
            LQAlbumScene scene = listener.activity.getEditPresenter().getScene();
            if (scene != null) {
                LQWidgetDiff widgetDiff = null;
                byte[] bytes;
                String diffData;
                try {
                    widgetDiff = scene.pageDiff();
                    if (widgetDiff != null) {
                        bytes = widgetDiff.encode();
                    } else {
                        bytes = null;
                    }

                    if (bytes != null) {
                        diffData = new String(bytes, Charsets.UTF_8);
                        // A missing or empty diff launches no preview and leaves the stored diff
                        // unchanged.
                        if (!TextUtils.isEmpty(diffData)) {
                            item.getPageInfo().setState(1);
                            item.getPageInfo().setDiff(diffData);
                            listener.activity.runOnUiThread(new PreviewLaunchTask(this));
                        }
                    }
                } finally {
                    // The diff object is released even when encoding throws.
                    if (widgetDiff != null) {
                        widgetDiff.release();
                    }

                }

            }
        }
    }

    PreviewRenderTask(PreviewClickListener listener, SingleDetailItem item) {
        this.listener = listener;
        this.item = item;
    }
}
