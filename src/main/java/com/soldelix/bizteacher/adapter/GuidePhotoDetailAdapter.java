/*
 * Displays a row of circular face thumbnails, framing the one at the selected position and
 * reporting avatar taps by adapter position through `OnPositionClickListener`. Selection is stored
 * as a position. `setSelectedPosition` only records it, so the caller must notify the affected
 * rows, and a payload rebind then redraws just the frame.
 */
package com.soldelix.bizteacher.adapter;

import android.annotation.SuppressLint;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import com.soldelix.memory.R;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class GuidePhotoDetailAdapter extends BaseQuickAdapter<FaceRelationItem, BaseViewHolder> {

    /**
     * Adapter position of the framed item. Since -1 matches no row, nothing is framed at first.
     */
    private int selectedPosition = -1;
    /**
     * 40 dp converted to pixels, used as the decode width and height for every avatar.
     */
    private int imageSize;

    public interface OnPositionClickListener {
        void onPositionClick(int position);
    }

    private GuidePhotoDetailAdapter.OnPositionClickListener listener;

    public GuidePhotoDetailAdapter(List<FaceRelationItem> data) {
        super(R.layout.item_guide_photo_detail, data);
        this.imageSize = AppUtils.dpToPx(40.0F);
    }

    /**
     * Reads the position at tap time rather than bind time, so it stays correct after rows move.
     * Nothing happens when no listener is set.
     */
    private void onItemClick(BaseViewHolder helper, View view) {
        if (this.listener != null) {
            listener.onPositionClick(helper.getAdapterPosition());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void convert(BaseViewHolder helper, final FaceRelationItem item) {

        DisplayOptions.Builder options = new DisplayOptions.Builder();
        // A bitmap already held by the item is preferred; the path is used only when there is
        // none.
        if(item.getBitmap() == null){
            options.setTag(item.getPath());
        }else{
            options.setTag(item.getBitmap());
        }
        options.setWidth(imageSize);
        options.setHeight(imageSize);
        // The memory cache is skipped, so every bind loads the image again.
        options.setSkipMemoryCache(true);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCircle(true);
        options.setTransformation(imageDisplayOptions);

        options.setTarget(helper.getView(R.id.avatar));
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        imageLoader.display(options.build());

        // `setVisible(false)` makes the name INVISIBLE, so it keeps its space in the layout.
        helper.setVisible(R.id.name, false);
        // A fresh listener replaces the one set by the previous bind of this recycled holder.
        helper.getView(R.id.avatar).setOnClickListener((v -> onItemClick(helper, v)));
        // The frame is shown only when this row's current position equals `selectedPosition`.
        helper.setGone(R.id.selected_frame, selectedPosition == helper.getAdapterPosition());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, FaceRelationItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (!CollectionUtils.isEmpty(payloads)) {
            helper.setGone(R.id.selected_frame, selectedPosition == helper.getAdapterPosition());
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setPositionClickListener (GuidePhotoDetailAdapter.OnPositionClickListener listener)
    {
        this.listener = listener;
    }


}
