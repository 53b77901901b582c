/*
 * Lays out the photos of a publish draft as selectable tiles, sizing each tile from the screen
 * width and the total item count. Poster items are drawn as a single fixed-size image. The
 * selected list is shared with the caller and read on every bind through `contains`. After
 * changing that list or calling `setSelectedPhotos`, the caller must notify rows; payload rebinds
 * then redraw only the check icon.
 */
package com.soldelix.bizteacher.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;

import com.soldelix.memory.R;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class NewPublishChildAdapter extends BaseQuickAdapter<PhotoInfo, BaseViewHolder> {

    // 选中的照片
    List<PhotoInfo> selectedPhotos;

    /**
     * These pixel sizes are computed once, from the screen width at construction, so they do not
     * follow later width changes.
     */
    private final int twoColumnItemHeight;
    private final int posterWidth;
    private final int posterHeight;
    private final int gridItemHeight;

    public NewPublishChildAdapter(List<PhotoInfo> data, List<PhotoInfo> selectedPhotos) {
        super(R.layout.item_new_publish_child, data);
        this.selectedPhotos = selectedPhotos;
        // Sixty percent of the screen width; for example, 1080 px gives 648 px.
        this.posterWidth = (int) (AppUtils.getScreenWidth() * 0.6f);
        this.posterHeight = (int) AppUtils.getDimension2(R.dimen.poster_height);
        // Screen width minus the total spacing, split in three: with 1080 px and 30 px of spacing
        // this is 350 px. The two-column value divides by two instead, so with 20 px of spacing it
        // is (1080 − 20) / 2 = 530 px.
        this.gridItemHeight = (int) ((AppUtils.getScreenWidth() - AppUtils.getDimension2(R.dimen.grid_three_spacing)) / 3);
        this.twoColumnItemHeight = (int) ((AppUtils.getScreenWidth() - AppUtils.getDimension2(R.dimen.grid_two_spacing)) / 2);
    }

    private void updateCheckIcon(BaseViewHolder helper, PhotoInfo info) {
        ImageView finished = (ImageView) helper.getView(R.id.check);
        if (selectedPhotos.contains(info)) {
            finished.setImageResource(R.drawable.ic_checked);
        } else {
            finished.setImageResource(R.drawable.ic_unchecked);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoInfo item) {
        // On every bind the check is shown and the extra icon, label and mark are hidden, which
        // resets recycled holders.
        helper.setGone(R.id.check, true);
        helper.setGone(R.id.extra_icon, false);
        helper.setGone(R.id.extra_label, false);
        helper.setGone(R.id.extra_mark, false);

        helper.addOnClickListener(R.id.check);
        helper.addOnClickListener(R.id.avatar);
        helper.addOnClickListener(R.id.poster);
        updateCheckIcon(helper, item);

        BaseImageView image = (BaseImageView) helper.getView(R.id.avatar);
        BaseImageView poster = (BaseImageView) helper.getView(R.id.poster);
        ConstraintLayout constraintLayout = (ConstraintLayout) helper.getView(R.id.container);
        // This cast only holds when the container is a direct item of a list managed by a
        // `GridLayoutManager`.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) constraintLayout.getLayoutParams();
        // Posters get the fixed poster size and a fit-center image on a color placeholder. They
        // return early, so the grid sizing below never applies to them.
        if (item.isPoster()) {
            helper.setGone(R.id.avatar, false);
            helper.setGone(R.id.poster, true);
            layoutParams.width = posterWidth;
            layoutParams.height = posterHeight;
            constraintLayout.setLayoutParams(layoutParams);

            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder option = new DisplayOptions.Builder();
            option.setTag(item.getThumb());
            option.setScaleType(ImageView.ScaleType.FIT_CENTER);
            option.setPlaceholderResId(R.color.image_placeholder);
            option.setTarget(poster);
            imageLoader.display(option.build());
            return;
        }
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Height follows the total item count, posters included. One item wraps its content, 2 or
        // 4 items use the two-column height, and 0, 3, or 5 or more use the three-column height.
        switch (getData().size()) {
            case 1:
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            case 2:
            case 4:
                layoutParams.height = twoColumnItemHeight;
                break;
            default:
                layoutParams.height = gridItemHeight;
                break;
        }
        helper.setGone(R.id.avatar, true);
        helper.setGone(R.id.poster, false);

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder option = new DisplayOptions.Builder();
        option.setTag(item.getThumb());
        option.setScaleType(ImageView.ScaleType.CENTER_CROP);
        option.setPlaceholderResId(R.drawable.bg_center_music);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCornerRadius(4.0F);
        option.setTransformation(imageDisplayOptions);
        option.setTarget(image);
        imageLoader.display(option.build());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, PhotoInfo item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (CollectionUtils.isEmpty(payloads)) {
            return;
        }
        // Each payload redoes the same check-icon refresh; the image is not reloaded.
        for (Object ignored : payloads) {
            updateCheckIcon(helper, item);
        }
    }

    /**
     * Only replaces the reference; rows show the new selection once they are rebound.
     */
    public void setSelectedPhotos(List<PhotoInfo> selectedPhotos) {
        this.selectedPhotos = selectedPhotos;
    }
}
