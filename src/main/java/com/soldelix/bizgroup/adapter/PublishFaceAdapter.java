/*
 * Shows face images cropped to circles, in grouped and ungrouped sections. A mark appears on faces
 * whose group id is positive. A section title appears on the first row and wherever an item's type
 * rises above the previous item's type.
 */
package com.soldelix.bizgroup.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.ViewIdRes;
import com.soldelix.bizgroup.model.FaceRelationItem;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class PublishFaceAdapter extends BaseQuickAdapter<FaceRelationItem, BaseViewHolder> {

    /**
     * The same list given to the base adapter, kept so convert can read the previous row's item.
     */
    private List<FaceRelationItem> faceItems;

    public PublishFaceAdapter(List<FaceRelationItem> items) {
        super(LayoutRes.item_publish_face, items);
        faceItems = items;
    }

    @Override
    protected void convert(BaseViewHolder holder, FaceRelationItem item) {

        // Positive group ids count as grouped; zero or negative hide the mark.
        if (item.getGroupId() > 0) {
            holder.setGone(ViewIdRes.view_grouped_mark, false);
        } else {
            holder.setGone(ViewIdRes.view_grouped_mark, true);
        }

        // Taps on view_face_action are reported through the base adapter's item-child click
        // callback, not the row click.
        holder.addOnClickListener(ViewIdRes.view_face_action);
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // An in-memory bitmap wins over the file path when both exist.
        builder.setTag(item.getBitmap() == null ? item.getPath() : item.getBitmap());

        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCircleCrop(true);
        builder.setTransformation(options);
        builder.setTarget(holder.getView(ViewIdRes.iv_publish_face));
        loader.display(builder.build());

        // The first row's title follows its group id. Later rows show the ungrouped title only
        // where the type increases and an empty string otherwise, which clears any title left on a
        // recycled holder. For example, types 0, 0, 1 give a title on row 0, none on row 1, and
        // the ungrouped title on row 2.
        if (holder.getAdapterPosition() == 0) {
            if (item.getGroupId() > 0) {
                holder.setText(ViewIdRes.tv_section_title, StringRes.section_grouped);
            } else {
                holder.setText(ViewIdRes.tv_section_title, StringRes.section_ungrouped);
            }
        } else {
            FaceRelationItem lastItem = faceItems.get(holder.getAdapterPosition()-1);
            if (item.getType() > lastItem.getType()) {
                holder.setText(ViewIdRes.tv_section_title, StringRes.section_ungrouped);
            } else {
                holder.setText(ViewIdRes.tv_section_title, "");
            }
        }
    }
}
