/*
 * Shows the media of one group as square grid cells. Each cell has a rounded thumbnail, a date,
 * and a video marker shown only for non-photo items. The delete button's clicks go to the
 * child-click listener set by the group adapter. Tapping a thumbnail opens either a photo preview
 * or a video player through the router.
 */
package com.soldelix.bizteacher.ui.batch;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.tools.StashHolder;

import com.soldelix.memory.R;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BatchEditVideoChildAdapter extends BaseQuickAdapter<BatchVideoItem, BaseViewHolder> {

    /**
     * Side of each square cell in pixels, set once from the screen width.
     */
    private int itemSize;

    private void openPreview(boolean isPhoto, BatchVideoItem item, View v) {
        if (isPhoto) {
            List<String> list = new ArrayList<>();
            // The photo preview gets the URL from the same getVideoUrl field that videos use.
            list.add(item.getPhotoInfo().getVideoUrl());
            // The preview route gets no extras; it receives the one-entry list through the stash.
            StashHolder.stashItems(list);
            ARouter.getInstance().build("/appcommon/preview").navigation(mContext);
        } else {// 视频预览
            ARouter.getInstance().build("/appcommon/previewVideo").withString("video_url", item.getPhotoInfo().getVideoUrl()).withInt("width", AppUtils.getScreenWidth()).navigation(mContext);
        }
    }

    public BatchEditVideoChildAdapter(List<BatchVideoItem> data) {
        super(R.layout.item_batch_edit_video_detail_child, data);
        int width = AppUtils.getScreenWidth();
        // Leaves 60 dp for margins and splits the rest into three columns. For example, a 1080 px
        // screen at 3x density gives (1080 - 180) / 3 = 300 px.
        itemSize = (width - AppUtils.dpToPx(60.0F)) / 3;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void convert(BaseViewHolder holder, BatchVideoItem item) {
        ImageView imageView = holder.getView(R.id.image);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);

        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The thumbnail field is passed as the image source through setTag.
        builder.setTag(item.getPhotoInfo().getThumb());
        builder.setPlaceholderResId(R.drawable.ic_placeholder);
        ImageDisplayOptions transformation = new ImageDisplayOptions();
        transformation.setRadius(10.0F);
        builder.setTransformation(transformation);
        builder.setHeight(itemSize);
        builder.setWidth(itemSize);
        builder.setTarget(imageView);
        imageLoader.load(builder.build());
        holder.setText(R.id.date, DateUtils2.formatDate(item.getPhotoInfo().getTime()));

        boolean isPhoto = item.getPhotoInfo().getType() == PhotoInfo.TYPE_PHOTO;
        // setGone with true shows the view, so the video marker is visible only when the item is
        // not a photo.
        holder.setGone(R.id.videoLayout, !isPhoto);
        imageView.setOnClickListener(v1 -> openPreview(isPhoto, item, v1));
        // Registering the id routes delete taps to the child-click listener, where the group
        // adapter asks for confirmation.
        holder.addOnClickListener(R.id.deleteChild);
    }
}
