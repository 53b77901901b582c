/*
 * Binds one download resource per grid cell, loading a rounded square thumbnail from an existing
 * local file, else from the URL, else showing a placeholder. videoMode, set by the activity before
 * new data arrives, switches URL loads to a snapshot image and shows the video mark. itemSize is
 * fixed at construction.
 */
package com.soldelix.appcommon.ui.download;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.libimage.OssGlideUrl;
import com.soldelix.tonot.common.utils.MediaUtils;

import app.cache.task.DownloadResource;
import app.util.AppUtils;
import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class DownloadDetailAdapter extends BaseQuickAdapter<DownloadResource, BaseViewHolder> {

    private int itemSize;
    /**
     * 1 means video; it stays 0 until setVideoMode is called.
     */
    private int videoMode;

    public DownloadDetailAdapter (List<DownloadResource> data) {
        super(LayoutRes.item_download_detail, data);
        int margin = AppUtils.dpToPx(58.0F);
        // A third of the screen width after a 58dp margin. If dpToPx(58) is 174 on a 1080 px
        // screen, each cell is (1080 - 174) / 3 = 302 px.
        itemSize = (AppUtils.getScreenWidth() - margin) / 3;
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadResource item) {
        final DisplayOptions.Builder builder;
        // A local path is used only if the file still exists. Otherwise the URL is tried, and if
        // there is neither, no load is requested and the placeholder is shown.
        if (!TextUtils.isEmpty(item.getLocalPath()) && MediaUtils.fileExists(item.getLocalPath())) {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            builder = new DisplayOptions.Builder();
            builder.setTag(item.getLocalPath());
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setCornerRadius(10.0F);
            builder.setTransformation(transformation);
            builder.setPlaceholderResId(DrawableRes.ic_placeholder);
            builder.setHeight(itemSize);
            builder.setWidth(itemSize);
            builder.setTarget(helper.getView(ViewIds.iv_image));
            imageLoader.display(builder.build());
        } else if (!TextUtils.isEmpty(item.getUrl())) {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            builder = new DisplayOptions.Builder();
            // Only in video mode is the snapshot parameter appended, so the cell loads a still
            // frame and not the video URL directly.
            String url = videoMode == 1 ? (item.getUrl() + "&x-oss-process=video/snapshot,t_1000,f_jpg,w_800") : item.getUrl();
            builder.setTag(new OssGlideUrl(url));
            builder.setPlaceholderResId(DrawableRes.ic_placeholder);
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setCornerRadius(10.0F);
            builder.setTransformation(transformation);
            builder.setHeight(itemSize);
            builder.setWidth(itemSize);
            builder.setTarget(helper.getView(ViewIds.iv_image));
            imageLoader.display(builder.build());
        } else {
            // Cancelling first keeps an earlier load for this recycled cell from replacing the
            // placeholder.
            ServiceManager.getInstance().getService(ImageLoader.class).cancelFor(helper.getView(ViewIds.iv_image));
            helper.setImageResource(ViewIds.iv_image, DrawableRes.ic_placeholder);
        }
        // Set on every bind so recycled cells follow the current mode.
        if (videoMode == 1) {
            helper.setGone(ViewIds.iv_video_mark, true);
        } else {
            helper.setGone(ViewIds.iv_video_mark, false);
        }
    }

    /**
     * Cells already bound are not refreshed, so this must be called before setting data, as
     * loadDataComplete does.
     */
    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
    }
}
