/*
 * Runnable that FillTextAdapter posts on an avatar view. When it runs, it asks the item for an
 * image slot request that targets that view and hands the request to the shared album image
 * loader.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import com.soldelix.bizteacher.model.WordBankItem;
import com.soldelix.libimage.BaseImageView;

import app.album.render.AlbumImageLoader;
import app.album.render.AlbumImageRequest;

final class ImageLoadTask implements Runnable {
    /**
     * Captured at bind time. If the row is rebound before the posted task runs, the task still
     * renders this item into the same view.
     */
    final WordBankItem item;
    final BaseImageView view;

    @Override
    public final void run() {
        AlbumImageLoader loader = AlbumImageLoader.INSTANCE;
        WordBankItem wordBankItem = this.item;
        AlbumImageRequest build = wordBankItem.buildImageSlotRequest(this.view, wordBankItem);
        // 第二个参数使用默认值
        loader.loadImage(build, true);
    }

    ImageLoadTask(WordBankItem wordBankItem, BaseImageView baseImageView) {
        this.item = wordBankItem;
        this.view = baseImageView;
    }
}
