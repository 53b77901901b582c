/*
 * Binds each path to one preview page. Image paths enable the zoomable photo view and hide the
 * video marker, and other paths disable the view and show the marker. In both cases the path is
 * then handed to the shared image loader as the tag to draw into the photo view.
 */
package com.soldelix.appcommon.ui.preview;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.chrisbanes.photoview.PhotoView;
import com.soldelix.tonot.common.utils.MediaUtils;

import app.ui.res.LayoutRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

public class PublishPreviewAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public PublishPreviewAdapter(List<String> data) {
        super(LayoutRes.item_publish_preview, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        // The cast requires the item layout's photo_view to be a PhotoView.
        ImageView photoView = (PhotoView) helper.getView(ViewIds.photo_view);
        ImageView isVideo = helper.getView(ViewIds.iv_video);
        // A null path leaves the recycled page's earlier marker state and image untouched.
        if (item != null) {
            if (MediaUtils.isImageFile(item)) {
                isVideo.setVisibility(View.GONE);
                photoView.setEnabled(true);
            } else {
                photoView.setEnabled(false);
                isVideo.setVisibility(View.VISIBLE);
            }

            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item);
            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.setCenterCrop();
            builder.setTarget(photoView);
            imageLoader.display(builder.build());
        }
    }
}
