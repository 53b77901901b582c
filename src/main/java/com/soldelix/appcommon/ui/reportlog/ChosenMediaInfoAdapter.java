/*
 * Binds each attached photo to a grid cell on the log upload screen. An entry whose path is null
 * or blank becomes the "add" slot, and any other entry shows its thumbnail with a delete button.
 * Loading the thumbnail is handed to configureRequest with an ImageBinder that carries the target
 * view and the path. Clicks on the close and image views are registered, so the owning screen's
 * item-child click listener decides what to do.
 */
package com.soldelix.appcommon.ui.reportlog;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.uibase.adapter.ExtraBaseQuickAdapterKt;

import com.soldelix.memory.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 上传日志时所选附图的适配器
 */
public final class ChosenMediaInfoAdapter extends ExtraBaseQuickAdapterKt<PhotoInfo, BaseViewHolder> {
    @Override
    protected int getDefaultLayoutRes() {
        return R.layout.item_chosen_media;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final PhotoInfo photoInfo) {
        Intrinsics.checkParameterIsNotNull(baseViewHolder, "helper");
        // A null item leaves the recycled cell exactly as it was last bound.
        if (photoInfo != null) {
            BaseViewHolder newHolder = baseViewHolder;
            boolean isAdd = true;
            String imgPath = photoInfo.getPath();
            // Only a non-blank path marks a real photo, so a path such as "  " still renders as
            // the add slot.
            if (!(imgPath == null || StringsKt.isBlank(imgPath))) {
                isAdd = false;
            }
            View view = newHolder.getView(R.id.iv_item_close);
            Intrinsics.checkExpressionValueIsNotNull(view, "helper.getView(R.id.iv_item_close)");
            final ImageView imageDelete = (ImageView) view;
            view = newHolder.getView(R.id.iv_item_media_img);
            Intrinsics.checkExpressionValueIsNotNull(view, "helper.getView(R.id.iv_item_media_img)");
            final ImageView imageThumb = (ImageView) view;
            view = newHolder.getView(R.id.iv_item_to_add);
            Intrinsics.checkExpressionValueIsNotNull(view, "helper.getView(R.id.iv_item_to_add)");
            ImageView imageToAdd = (ImageView) view;
            if (isAdd) {
                imageDelete.setVisibility(View.INVISIBLE);
                imageToAdd.setVisibility(View.VISIBLE);
                // Clearing the drawable keeps a recycled cell from showing an earlier photo's
                // thumbnail behind the add icon.
                imageThumb.setImageResource(0);
                imageThumb.setEnabled(true);
            } else {
                imageDelete.setVisibility(View.VISIBLE);
                imageToAdd.setVisibility(View.INVISIBLE);
                imageThumb.setEnabled(false);
                // The image is set asynchronously by the request that configureRequest builds, not
                // here.
                configureRequest(new ImageBinder(imageThumb, imgPath));
            }
            // Both views are registered in either state, so the click handler must tell add from
            // delete by the item's path.
            newHolder.addOnClickListener(R.id.iv_item_close, R.id.iv_item_media_img);
        }
    }
}
