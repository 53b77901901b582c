/*
 * Shows FaceRelationItem entries as avatar tiles with a name and a check mark, and marks one row
 * as selected. convert loads the avatar image and then applies the selection styling through
 * refreshState. convertPayloads reapplies only that styling, so changing setSelectedPosition and
 * notifying with a payload updates the marks without reloading images. Taps on the avatar are
 * reported as child clicks for the owning screen to handle.
 */
package com.soldelix.bizteacher.ui.editdetail;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.List;

public class EditCanPutAdapter extends BaseQuickAdapter<FaceRelationItem, BaseViewHolder> {
    /**
     * Adapter position of the selected row; starts at -1, which no bound row with a valid position
     * matches.
     */
    private int selectedPosition;
    /**
     * Avatar width and height in pixels, 40dp converted once when the adapter is built.
     */
    private int iconSize = AppUtils.dpToPx(40.0f);

    public EditCanPutAdapter(List<FaceRelationItem> list) {
        super(ResourceIds.item_edit_can_put, list);
        this.selectedPosition = -1;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, FaceRelationItem faceRelationItem) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // A ready bitmap is preferred as the image source; the file path is used only when the
        // bitmap is null.
        builder.setTag(faceRelationItem.getBitmap() == null ? faceRelationItem.getPath() : faceRelationItem.getBitmap());
        builder.setWidth(this.iconSize);
        builder.setHeight(this.iconSize);
        builder.setRetain(true);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCropped(true);
        builder.setTransformation(imageDisplayOptions);
        builder.setTarget(baseViewHolder.getView(IdRes.iv_avatar));
        imageLoader.display(builder.build());
        baseViewHolder.setText(IdRes.tv_name, faceRelationItem.getName());
        refreshState(baseViewHolder, faceRelationItem);
        // Registers the avatar as a child click target, so taps reach the owner through the
        // adapter's child-click listener.
        baseViewHolder.addOnClickListener(IdRes.iv_avatar);
    }

    @Override
    protected void convertPayloads(BaseViewHolder baseViewHolder, FaceRelationItem faceRelationItem, List<Object> list) {
        super.convertPayloads(baseViewHolder, faceRelationItem, list);
        // A payload update skips the image load and refreshes only the check mark, the colors and
        // the name visibility.
        if (!CollectionUtils.isEmpty(list)) {
            refreshState(baseViewHolder, faceRelationItem);
        }
    }

    /**
     * Updates the check mark and text color for the selected item; the name is hidden
     * for the two special options.
     */
    private void refreshState(BaseViewHolder baseViewHolder, FaceRelationItem faceRelationItem) {
        // In the selected row the check mark is shown and the option decides the styling: the
        // primary special option gets the highlight icon, the secondary one the normal icon with
        // the selected color, and any other row the normal icon with the highlight color.
        if (this.selectedPosition == baseViewHolder.getAdapterPosition()) {
            if (TextUtils.equals(faceRelationItem.getName(), AppUtils.getString2(StringIds.special_option_primary))) {
                baseViewHolder.setImageResource(IdRes.iv_check, DrawableIds.ic_check_highlight);
                baseViewHolder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_highlight));
            } else if (TextUtils.equals(faceRelationItem.getName(), AppUtils.getString2(StringIds.special_option_secondary))) {
                baseViewHolder.setImageResource(IdRes.iv_check, DrawableIds.ic_check_normal);
                baseViewHolder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_selected));
            } else {
                baseViewHolder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_highlight));
                baseViewHolder.setImageResource(IdRes.iv_check, DrawableIds.ic_check_normal);
            }
            baseViewHolder.setGone(IdRes.iv_check, true);
        } else {
            // Unselected rows use the normal text color and hide the check mark.
            baseViewHolder.setTextColor(IdRes.tv_name, AppUtils.getColor(ColorIds.text_normal));
            baseViewHolder.setGone(IdRes.iv_check, false);
        }
        // Name visibility does not depend on selection; setGone with true shows the view, so only
        // ordinary options keep their name.
        if (TextUtils.equals(faceRelationItem.getName(), AppUtils.getString2(StringIds.special_option_primary)) || TextUtils.equals(faceRelationItem.getName(), AppUtils.getString2(StringIds.special_option_secondary))) {
            baseViewHolder.setGone(IdRes.tv_name, false);
        } else {
            baseViewHolder.setGone(IdRes.tv_name, true);
        }
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Only stores the index; the caller must notify the old and new rows, for example with a
     * payload, before the change shows.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
