/*
 * UI-thread step used when no scene is loaded. It opens the preview screen with the page's order,
 * sheet, album, child and page ids and with the diff already stored on its page info, so the
 * preview shows the last stored state.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.app.Activity;
import android.content.Intent;

import com.soldelix.bizalbum.ui.preview.PreViewActivity;

final class PreviewFallbackTask implements Runnable {

    final PreviewRenderTask renderTask;

    public final void run() {
        Activity activity = renderTask.listener.activity;
        PreViewActivity.IntentFactory factory = PreViewActivity.Companion;
        String orderId = renderTask.item.getOrderId();
        String sheetId = renderTask.item.getSheetId();
        String albumId = renderTask.item.getAlbumId();
        String childId = renderTask.item.getChildId();
        String pageId = renderTask.item.getPageInfo().getPageId();
        String diff = renderTask.item.getPageInfo().getDiff();
        Intent intent = factory.createIntent(activity, orderId, sheetId, albumId, childId, pageId, diff);
        activity.startActivity(intent);
    }

    PreviewFallbackTask(PreviewRenderTask renderTask) {
        this.renderTask = renderTask;
    }
}
