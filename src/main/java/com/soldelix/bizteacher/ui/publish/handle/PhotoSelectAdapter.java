/*
 * Binds each PhotoInfo to a thumbnail and a selection icon. Selection lives in the presenter's
 * selectedPhotos list. Tapping the icon toggles membership and swaps the drawable at once, and
 * tapping the thumbnail goes to the listener. Each bind or payload rebind redraws the icon from
 * that list. Date headers share the adapter's item list, so taps first check that the item is a
 * photo.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class PhotoSelectAdapter extends ItemViewBinder<PhotoInfo, PhotoSelectAdapter.PhotoViewHolder> {

    private final HandlePhotoPresenter mPresenter;
    private final PhotoClickListener mListener;
    public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final BaseImageView avatar;

        private final ImageView countView;


        public final BaseImageView getAvatar() {
            return this.avatar;
        }

        public final ImageView getCountView() {
            return this.countView;
        }


        @Override
        public void onClick(View v) {
            // The holder may currently have no adapter position, so the tap is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            MultiTypeAdapter adapter = PhotoSelectAdapter.this.getAdapter();
            Object item = adapter.getItems().get(position);
            // The item list also holds non-photo entries such as date headers, so only PhotoInfo
            // items go on.
            if (item == null || !(item instanceof PhotoInfo)) {
                return;
            }
            if (v.getId() == IdRes.avatar) {
                PhotoSelectAdapter.this.getListener().onClick((PhotoInfo) item);
            } else {
                // Membership uses equals. After the toggle, onSelect tells the host that the
                // selection changed.
                if (!PhotoSelectAdapter.this.getPresenter().getSelectedPhotos().contains(item)) {
                    countView.setImageResource(DrawableIds.ic_selected);
                    PhotoSelectAdapter.this.getPresenter().getSelectedPhotos().add((PhotoInfo) item);
                } else {
                    PhotoSelectAdapter.this.getPresenter().getSelectedPhotos().remove(item);
                    countView.setImageResource(DrawableIds.ic_unselected);
                }
                PhotoSelectAdapter.this.getListener().onSelect();
            }
        }

        /**
         * The thumbnail and the icon both use this holder's onClick, which tells them apart by
         * view id.
         */
        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.avatar = (BaseImageView) itemView.findViewById(IdRes.avatar);
            this.countView = (ImageView) itemView.findViewById(IdRes.count);
            this.countView.setOnClickListener(this);
            this.avatar.setOnClickListener(this);
        }
    }

    /**
     * onSelect fires after every selection toggle; onClick receives the photo whose thumbnail was
     * tapped.
     */
    public interface PhotoClickListener {
        void onSelect();

        void onClick(PhotoInfo photoInfo);
    }

    public final PhotoClickListener getListener() {
        return this.mListener;
    }

    public final HandlePhotoPresenter getPresenter() {
        return this.mPresenter;
    }

    public PhotoSelectAdapter(HandlePhotoPresenter mPresenter, PhotoClickListener mListener) {
        this.mPresenter = mPresenter;
        this.mListener = mListener;
    }


    /**
     * Ids come from hashCode, so photos with equal hash codes share an id.
     */
    @Override
    protected long getItemId(PhotoInfo item) {
        return (long) item.hashCode();
    }


    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(ResourceIds.photo_select_item, parent, false);
        return new PhotoViewHolder(itemView);
    }


    /**
     * The thumbnail reference is passed as the load tag, with a placeholder colour while it loads.
     * The icon is made visible and set on every bind because holders are recycled and keep the
     * previous photo's state.
     */
    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder displayBuilder = new DisplayOptions.Builder();
        displayBuilder.setTag(item.getThumb());
        displayBuilder.setPlaceholderResId(ColorIds.placeholder);
        displayBuilder.setTarget(holder.getAvatar());
        DisplayOptions options = displayBuilder.build();
        imageLoader.display(options);
        holder.getCountView().setVisibility(View.VISIBLE);
        if (this.mPresenter.getSelectedPhotos().contains(item)) {
            holder.getCountView().setImageResource(DrawableIds.ic_selected);
        } else {
            holder.getCountView().setImageResource(DrawableIds.ic_unselected);
        }
    }


    /**
     * After the superclass call, any payload sets the icon again from the current selection, once
     * per payload. A selection change can therefore be redrawn by notifying with a payload.
     */
    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item, List<Object> payloads) {
        super.onBindViewHolder(holder, item, payloads);
        if (!payloads.isEmpty()) {
            for (Object payload : payloads) {
                if (this.mPresenter.getSelectedPhotos().contains(item)) {
                    holder.getCountView().setImageResource(DrawableIds.ic_selected);
                } else {
                    holder.getCountView().setImageResource(DrawableIds.ic_unselected);
                }
            }
        }
    }
}
