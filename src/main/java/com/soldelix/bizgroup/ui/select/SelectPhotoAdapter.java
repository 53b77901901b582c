/*
 * Binds PhotoFeatureItem rows of a MultiType grid to thumbnails with a check mark and a limit
 * mask, for picking photos. The selection itself lives in the presenter. A tap adds or removes the
 * item there, swaps this row's check icon and reports the photo time to PhotoSelectListener. When
 * the album source is "smart_album", a cap of 10 selections (50 when isExtendedLimit is set)
 * blocks new picks and masks unselected rows. A bind with payloads refreshes only the mask and
 * check, and attaching a row sets its grid margins by column.
 */
package com.soldelix.bizgroup.ui.select;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.base.face.AppDrawables;
import app.base.face.AppIds;
import app.base.face.AppLayouts;
import app.base.face.AppStrings;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.service.ServiceManager;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class SelectPhotoAdapter extends ItemViewBinder<PhotoFeatureItem, SelectPhotoAdapter.PhotoViewHolder> {

    private SelectGroupPhotoPresenter presenter;
    private PhotoSelectListener listener;
    private String albumSource;
    private boolean isExtendedLimit;

    public SelectPhotoAdapter(SelectGroupPhotoPresenter presenter, PhotoSelectListener listener, String source, boolean isExtendedLimit){
        this.presenter = presenter;
        this.listener = listener;
        this.albumSource = source;
        this.isExtendedLimit = isExtendedLimit;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder{
        private ImageView thumbView;
        private ImageView checkView;
        private ImageView limitMask;
        /**
         * Filled from the adapter's listener on each full bind. onItemClick uses this field, which
         * shadows the adapter's own.
         */
        private PhotoSelectListener listener;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(AppIds.iv_thumb);
            TextView title = itemView.findViewById(AppIds.tv_title);
            checkView = itemView.findViewById(AppIds.iv_check);
            limitMask = itemView.findViewById(AppIds.iv_limit_mask);
            itemView.setOnClickListener(this::onItemClick);
        }

        public void onItemClick(View view){
            PhotoFeatureItem photoObservable = (PhotoFeatureItem) SelectPhotoAdapter.this.getAdapter().getItems().get(getAdapterPosition());
            // Deselecting is never capped, so a tap on a selected photo always removes it.
            if (presenter.getSelectedPhotos().contains(photoObservable)){
                presenter.removeSelected(photoObservable);
                checkView.setImageResource(AppDrawables.ic_unchecked);
                listener.onClickSingleUnSelected(photoObservable.getPhotoInfo().getTime());
            } else {
                // The cap applies only to the smart album source; other sources add without a
                // count check.
                if (TextUtils.equals(albumSource, "smart_album")) {
                    if (isExtendedLimit){
                        // size() > 49 means 50 are already picked, so the 51st pick is refused
                        // with a toast and nothing changes.
                        if (presenter.getSelectedPhotos().size() > 49){
                            ToastHelper.getInstance().showShortToast(view.getContext(), AppStrings.select_limit_fifty);
                            return;
                        }
                    } else {
                        // Example: with 10 picked, size() is 10 > 9, so an 11th pick is refused.
                        if (presenter.getSelectedPhotos().size() > 9){
                            ToastHelper.getInstance().showShortToast(view.getContext(), AppStrings.select_limit_ten);
                            return;
                        }
                    }
                }
                // Only this row's icon is updated here; other rows' masks change when they are
                // rebound.
                presenter.addSelected(photoObservable);
                checkView.setImageResource(AppDrawables.ic_checked);
                listener.onClickSingleSelected(photoObservable.getPhotoInfo().getTime());
            }
        }
    }

    private void updateSelectState(@NonNull PhotoViewHolder holder, @NonNull PhotoFeatureItem photoObservable){
        // Selected rows never get the mask. Only unselected smart-album rows do, once the cap is
        // reached, using the same 49 and 9 thresholds as onItemClick.
        if (TextUtils.equals(albumSource, "smart_album") && !presenter.getSelectedPhotos().contains(photoObservable)){
            //当来源为智能选择时，需要处理选择上限的提示
            if (isExtendedLimit){
                if (presenter.getSelectedPhotos().size() > 49){
                    holder.limitMask.setVisibility(View.VISIBLE);
                } else {
                    holder.limitMask.setVisibility(View.GONE);
                }
            } else {
                if (presenter.getSelectedPhotos().size() > 9){
                    holder.limitMask.setVisibility(View.VISIBLE);
                } else {
                    holder.limitMask.setVisibility(View.GONE);
                }
            }
        } else {
            holder.limitMask.setVisibility(View.GONE);
        }

        // The icon always follows presenter membership, so a recycled holder does not keep a stale
        // check.
        if (!presenter.getSelectedPhotos().contains(photoObservable)) {
            holder.checkView.setImageResource(AppDrawables.ic_unchecked);
        } else {
            holder.checkView.setImageResource(AppDrawables.ic_checked);
        }
    }

    @Override
    protected void onBindViewHolder(@NonNull PhotoViewHolder holder, PhotoFeatureItem item) {
        holder.listener = listener;
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getPhotoInfo().getThumb());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setRadius(10F);
        builder.setTransformation(options);
        builder.setTarget(holder.thumbView);
        loader.load(builder.build());
        holder.checkView.setVisibility(View.VISIBLE);
        updateSelectState(holder, item);
    }

    @Override
    protected void onBindViewHolder(@NonNull PhotoViewHolder holder, PhotoFeatureItem item, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, which the base class routes to the
        // two-argument onBindViewHolder. Any payload only refreshes selection state and skips
        // reloading the thumbnail.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        updateSelectState(holder, item);
    }

    @NonNull
    @Override
    protected PhotoViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return new PhotoViewHolder(inflater.inflate(AppLayouts.item_select_photo, parent, false));
    }

    @Override
    protected void onViewAttachedToWindow(@NonNull PhotoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only GridLayoutManager rows get margins. With the 10 dp spacing, span 0 gets 20 dp left
        // and 0 right, span 1 gets 10 dp on each side, and span 2 gets 0 left and 20 dp right.
        // That leaves 10 dp gaps between columns and 20 dp at both outer edges. Any other span
        // index keeps its margins.
        if (holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams){
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            switch (layoutParams.getSpanIndex()){
                case 0:
                    layoutParams.leftMargin = itemSpacing * 2;
                    layoutParams.rightMargin = 0;
                    break;
                case 1:
                    layoutParams.leftMargin = itemSpacing;
                    layoutParams.rightMargin = itemSpacing;
                    break;
                case 2:
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = itemSpacing * 2;
                    break;
            }
        }
    }

    /**
     * Converted from 10 dp once per adapter. Field initializers run before the constructor body,
     * so it is set before any view attaches.
     */
    private int itemSpacing = AppUtils.dpToPx(10.0F);

    public interface PhotoSelectListener {
        void onClickSingleSelected(long time);
        void onClickSingleUnSelected(long time);
    }
}
