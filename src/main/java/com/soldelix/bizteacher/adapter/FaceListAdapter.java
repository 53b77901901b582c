/*
 * Shows detected faces in a multi-type list. Types 1 and 4 use a header layout with a title or
 * footer text, and types 2 and 3 share the face layout. One face cell is marked as selected by
 * comparing its adapter position with selectedPosition. Each face cell's frame background and
 * ungrouped mark show whether the face belongs to a group, and the image comes from an in-memory
 * bitmap or a file path.
 */
package com.soldelix.bizteacher.adapter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.FaceRelationItem;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class FaceListAdapter extends BaseMultiItemQuickAdapter<FaceRelationItem, BaseViewHolder> {
    /**
     * Defaults to 0. Setting it changes no views by itself; the frames change only when rows are
     * bound again.
     */
    private int selectedPosition;

    public FaceListAdapter(List<FaceRelationItem> data) {
        super(data);
        addItemType(1, ResourceIds.itemFaceHeader);
        addItemType(2, ResourceIds.itemFace);
        addItemType(3, ResourceIds.itemFace);
        addItemType(4, ResourceIds.itemFaceHeader);
    }

    @Override
    protected void convert(BaseViewHolder helper, FaceRelationItem item) {
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(IdRes.tvTitle, StringIds.faceHeaderTitle);
                break;
            case 2:
            case 3:
                // Adapter positions include the header rows, so selectedPosition must count
                // headers too.
                if (selectedPosition == helper.getAdapterPosition()) {
                    helper.setGone(IdRes.selectedFrame, true);
                } else {
                    helper.setGone(IdRes.selectedFrame, false);
                }

                // A group id above zero counts as grouped and hides the ungrouped mark. Zero or a
                // negative id uses the ungrouped background and shows the mark.
                if (item.getGroupId() > 0 ) {
                    helper.setBackgroundRes(IdRes.selectedFrame, DrawableIds.bgFaceGrouped);
                    helper.setGone(IdRes.ungroupedMark, false);
                } else {
                    helper.setBackgroundRes(IdRes.selectedFrame, DrawableIds.bgFaceUngrouped);
                    helper.setGone(IdRes.ungroupedMark, true);
                }

                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder optionsBuilder = new DisplayOptions.Builder();
                // A bitmap already in memory is used first, and the path is used only when there
                // is none.
                optionsBuilder.setTag(item.getBitmap() == null ? item.getPath() : item.getBitmap());

                ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
                // Face thumbnails use a 14-pixel corner radius, larger than the 10 used for report
                // avatars.
                imageDisplayOptions.setRadius(14f);
                optionsBuilder.setTransformation(imageDisplayOptions);

                optionsBuilder.setTarget(helper.getView(IdRes.ivFace));
                imageLoader.display(optionsBuilder.build());
                break;
            case 4:
                helper.setText(IdRes.tvTitle, StringIds.faceFooterTitle);
                break;
            // Any other view type binds nothing.
            default:
                break;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
