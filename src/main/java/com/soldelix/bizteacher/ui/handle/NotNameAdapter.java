/*
 * Binds HandleNameItem rows to a cover image, a count label, up to two thumbnails and a selected
 * look. Only one row is selected, held as an adapter position. Full binds redraw everything and
 * end with the selection styling. Payload-only binds redo just that styling, so changing the
 * selection only requires notifying the rows involved with a payload.
 */
package com.soldelix.bizteacher.ui.handle;

import com.soldelix.memory.R;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.HandleNameItem;
import com.soldelix.libimage.BaseImageView;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class NotNameAdapter extends BaseQuickAdapter<HandleNameItem, BaseViewHolder> {
    /**
     * -1 matches no adapter position, so no row is selected at first.
     */
    private int selectedPosition = -1;

    public NotNameAdapter(List<? extends HandleNameItem> data) {
        super(ResourceIds.item_not_name, (List<HandleNameItem>) data);
        Intrinsics.checkParameterIsNotNull(data, "data");
    }

    @Override
    protected void convert(BaseViewHolder helper, HandleNameItem item) {
        Intrinsics.checkParameterIsNotNull(helper, "helper");
        Intrinsics.checkParameterIsNotNull(item, "item");
        View findView = helper.getView(IdRes.avatar);
        Intrinsics.checkExpressionValueIsNotNull(findView, "helper.getView(R.id.avatar)");
        String coverPath = item.getCoverPath();
        // A null cover path makes the intrinsic throw here, not inside the image loader.
        Intrinsics.checkExpressionValueIsNotNull(coverPath, "item.coverPath");
        loadImage((BaseImageView) findView, coverPath);
        // The count is put into the count_format string resource.
        helper.setText(IdRes.tv_count, AppUtils.getFormattedString(StringIds.count_format, item.getCount()));
        // A null bitmap clears a slot so that a recycled row does not keep an earlier thumbnail.
        // One path fills the first slot and clears the second.
        if (item.getPaths() == null || item.getPaths().isEmpty()) {
            helper.setImageBitmap(IdRes.iv_one, null);
            helper.setImageBitmap(IdRes.iv_two, null);
        } else if (item.getPaths().size() == 1) {
            View findView2 = helper.getView(IdRes.iv_one);
            Intrinsics.checkExpressionValueIsNotNull(findView2, "helper.getView(R.id.iv_one)");
            BaseImageView baseImageView = (BaseImageView) findView2;
            Object firstPath = item.getPaths().get(0);
            Intrinsics.checkExpressionValueIsNotNull(firstPath, "item.paths[0]");
            loadImage(baseImageView, firstPath);
            helper.setImageBitmap(IdRes.iv_two, null);
        } else if (item.getPaths().size() == 2) {
            View findView3 = helper.getView(IdRes.iv_one);
            Intrinsics.checkExpressionValueIsNotNull(findView3, "helper.getView(R.id.iv_one)");
            BaseImageView baseImageView2 = (BaseImageView) findView3;
            Object firstPath = item.getPaths().get(0);
            Intrinsics.checkExpressionValueIsNotNull(firstPath, "item.paths[0]");
            loadImage(baseImageView2, firstPath);
            View findView4 = helper.getView(IdRes.iv_two);
            Intrinsics.checkExpressionValueIsNotNull(findView4, "helper.getView(R.id.iv_two)");
            BaseImageView baseImageView3 = (BaseImageView) findView4;
            Object secondPath = item.getPaths().get(1);
            Intrinsics.checkExpressionValueIsNotNull(secondPath, "item.paths[1]");
            loadImage(baseImageView3, secondPath);
        }
        updateSelection(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, HandleNameItem item, List<Object> payloads) {
        Intrinsics.checkParameterIsNotNull(helper, "helper");
        Intrinsics.checkParameterIsNotNull(item, "item");
        Intrinsics.checkParameterIsNotNull(payloads, "payloads");
        super.convertPayloads(helper, item, payloads);
        // Empty payloads were already sent to convert by the base call. Any payload restyles only
        // the selection.
        if (!payloads.isEmpty()) {
            updateSelection(helper, item);
        }
    }

    public final int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Only stores the index. Rows change once the caller notifies the old and new positions.
     */
    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Loads the cover with no transformation and no error drawable, unlike the rounded avatars in
     * the other adapters.
     */
    private final void loadImage(BaseImageView imageView, Object cover) {
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(cover);
        builder.setTarget(imageView);
        loader.display(builder.build());
    }

    private final void updateSelection(BaseViewHolder holder, HandleNameItem item) {
        // The match is by position, not by item, so after an insert or removal the highlight stays
        // on the index. With selectedPosition 2, only the row at adapter position 2 shows the tick
        // and the selected background.
        if (this.selectedPosition == holder.getAdapterPosition()) {
            holder.setVisible(IdRes.tv_selected, true);
            holder.setVisible(IdRes.iv_selected, true);
            holder.setGone(IdRes.view_mark, true);
            holder.setBackgroundRes(IdRes.container, DrawableIds.bg_item_selected);
            return;
        }
        // Each piece the selected branch sets is reset here, because holders are reused.
        holder.setVisible(IdRes.tv_selected, false);
        holder.setVisible(IdRes.iv_selected, false);
        holder.setGone(IdRes.view_mark, false);
        holder.setBackgroundRes(IdRes.container, DrawableIds.bg_item_normal);
    }
}
