/*
 * Binds gallery photo items into grid cells. `convert` loads a rounded thumbnail, toggles status
 * overlays from the item's flags and then applies the group selection mark. Payload rebinds
 * refresh only that mark. The mark depends on the presenter's current group id, so after the group
 * changes, rows update only when they are rebound, for example by a payload notify.
 */
package com.soldelix.bizteacher.adapter;

import android.text.format.DateUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.group.result.GroupResultPresenter;
import com.soldelix.tonot.common.utils.CollectionUtils;

import com.soldelix.memory.R;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class GroupResultAdapter extends BaseQuickAdapter<GalleryPhotoItem, BaseViewHolder> {

    /**
     * Supplies the current group id that is compared against each photo's group set.
     */
    private GroupResultPresenter presenter;

    protected GroupResultAdapter(GroupResultPresenter presenter) {
        super(R.layout.item_group_result_photo);
        this.presenter = presenter;
    }

    /**
     * Hides `select_mark` when the photo's group set contains the current group id. A null or
     * empty set, or one without that id, leaves the mark visible. In this library the `setGone`
     * flag means visible, so `false` hides the view.
     */
    private void updateSelectState(GalleryPhotoItem photoItem, BaseViewHolder helper) {
        if (!CollectionUtils.isEmpty(photoItem.getGroupSets()) && photoItem.getGroupSets().contains(presenter.getCurrentGroupId())) {
            helper.setGone(R.id.select_mark, false);
        } else {
            helper.setGone(R.id.select_mark, true);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, GalleryPhotoItem item) {
        DisplayOptions.Builder option = new DisplayOptions.Builder();
        option.setTag(item.getThumbnail());
        option.setTarget(helper.getView(R.id.photo));

        ImageDisplayOptions imageOptions = new ImageDisplayOptions();
        imageOptions.setCornerRadius(5.0F);
        option.setTransformation(imageOptions);

        ServiceManager.getInstance().getService(ImageLoader.class).display(option.build());

        // Each `setGone` here shows its view when the flag is true. The badge is always hidden.
        // `top_mask` backs the synced or loading icon, and `bottom_mask` backs the duration,
        // failure or face count.
        helper.setGone(R.id.synced_icon, item.isSynced());
        helper.setGone(R.id.badge, false);
        helper.setGone(R.id.video_duration, item.video);
        helper.setGone(R.id.face_count, item.hasPhotoInfo());
        helper.setGone(R.id.loading_icon, item.loading);
        helper.setGone(R.id.failed_icon, item.failed);
        helper.setGone(R.id.top_mask, item.isSynced() || item.loading);
        helper.setGone(R.id.bottom_mask, item.video || item.failed || item.hasPhotoInfo());
        // Milliseconds are cut to whole seconds before formatting, so 65999 ms gives 65 s and
        // shows as 01:05. The text is set even when the view is hidden.
        helper.setText(R.id.video_duration, DateUtils.formatElapsedTime(item.durationMillis / 1000L));
        helper.setText(R.id.face_count, String.valueOf(item.getFaceCount()));

        updateSelectState(item, helper);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, GalleryPhotoItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Any non-empty payload list refreshes only the selection mark and leaves the image and
        // overlays as bound.
        if (!CollectionUtils.isEmpty(payloads)) {
            updateSelectState(item, helper);
        }
    }
}
