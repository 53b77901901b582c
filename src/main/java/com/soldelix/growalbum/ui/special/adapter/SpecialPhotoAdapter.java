/*
 * Shows album photos as square thumbnails and marks a start-to-end range on them, using indexes
 * held by SpecialAlbumPresenter. A full bind loads the thumbnail through the ImageLoader service
 * and then applies the range markers. A bind with payload 1 only reapplies the markers, so a range
 * change does not reload images. A tap on a photo hands its adapter position to the
 * PhotoClickListener; this binder never changes the presenter's indexes itself.
 */
package com.soldelix.growalbum.ui.special.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.growalbum.ui.special.SpecialAlbumPresenter;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resource2.DrawableRes;
import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.resource2.ResourceIds;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.Iterator;
import java.util.List;

public final class SpecialPhotoAdapter extends me.drakeet.multitype.ItemViewBinder<PhotoInfo, SpecialPhotoAdapter.PhotoViewHolder> {
    private final SpecialAlbumPresenter presenter;
    private PhotoClickListener listener;
    /**
     * Integer quarter of the screen width, e.g. 1080 px gives 270. It is used as both width and
     * height of each thumbnail request, matching four photos per row.
     */
    private int itemSize;

    public SpecialPhotoAdapter(SpecialAlbumPresenter specialAlbumPresenter, PhotoClickListener listener) {
        this.presenter = specialAlbumPresenter;
        this.listener = listener;
        this.itemSize = AppUtils.getScreenWidth() / 4;
    }

    public final PhotoClickListener getListener() {
        return listener;
    }

    /**
     * Compares this holder's adapter position with the presenter's start, end and excluded
     * indexes. A start of zero or less counts as no range, and all markers hide. With start 2, end
     * 6 and excluded {4}, position 2 shows the start label and 3 and 5 show only the background.
     * Position 4 shows nothing, 6 shows the end label, and all others hide. When end is not
     * greater than start, only the start position is marked.
     */
    private final void updateItemState(PhotoViewHolder photoViewHolder) {
        if (this.presenter.getStartIndex() > 0) {
            if (photoViewHolder.getAdapterPosition() == this.presenter.getStartIndex()) {
                photoViewHolder.getBgView().setVisibility(View.VISIBLE);
                photoViewHolder.getBottomText().setVisibility(View.VISIBLE);
                photoViewHolder.getBottomText().setText(ResourceIds.label_start);
            } else if (this.presenter.getEndIndex() > this.presenter.getStartIndex()) {
                // Both bounds are exclusive here; the start and end positions are handled by their
                // own branches.
                if (photoViewHolder.getAdapterPosition() > this.presenter.getStartIndex() && photoViewHolder.getAdapterPosition() < this.presenter.getEndIndex()) {
                    if (this.presenter.getExcludedIndexes().contains(photoViewHolder.getAdapterPosition())) {
                        photoViewHolder.getBgView().setVisibility(View.GONE);
                    } else {
                        photoViewHolder.getBgView().setVisibility(View.VISIBLE);
                    }
                    photoViewHolder.getBottomText().setVisibility(View.GONE);
                } else if (photoViewHolder.getAdapterPosition() == this.presenter.getEndIndex()) {
                    photoViewHolder.getBgView().setVisibility(View.VISIBLE);
                    photoViewHolder.getBottomText().setVisibility(View.VISIBLE);
                    photoViewHolder.getBottomText().setText(ResourceIds.label_end);
                } else {
                    photoViewHolder.getBgView().setVisibility(View.GONE);
                    photoViewHolder.getBottomText().setVisibility(View.GONE);
                }
            } else {
                photoViewHolder.getBgView().setVisibility(View.GONE);
                photoViewHolder.getBottomText().setVisibility(View.GONE);
            }
        } else {
            photoViewHolder.getBgView().setVisibility(View.GONE);
            photoViewHolder.getBottomText().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item) {
        // The loader is fetched from ServiceManager on each bind. The request carries the thumb as
        // its tag, a placeholder, and the square itemSize.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getThumb());
        builder.setPlaceholderResId(DrawableRes.photo_placeholder);
        builder.setHeight(itemSize);
        builder.setWidth(itemSize);
        builder.setTarget(holder.getImageView());
        imageLoader.display(builder.build());

        // Runs on every full bind because holders are recycled. Each branch sets both views'
        // visibility, which clears markers left over from a previous position.
        updateItemState(holder);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item, List<Object> payloads) {
        // An empty payload list means a full rebind through the base binder, which reloads the
        // image.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        // Payload 1 only refreshes the range markers
        Iterator<?> it = payloads.iterator();
        while (it.hasNext()) {
            // Payloads other than the Integer 1 are skipped, and each entry equal to 1 reruns
            // updateItemState.
            if (!Integer.valueOf(1).equals(it.next())) {
                continue;
            }
            updateItemState(holder);
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(LayoutRes.item_album_photo, viewGroup, false);
        return new PhotoViewHolder(view);
    }

    public final class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final BaseImageView imageView;
        private final TextView bottomText;
        private final ImageView bgView;

        public final BaseImageView getImageView() {
            return imageView;
        }

        public final ImageView getBgView() {
            return this.bgView;
        }

        public final TextView getBottomText() {
            return this.bottomText;
        }

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(IdRes.iv_photo);
            this.bottomText = itemView.findViewById(IdRes.tv_bottom);
            this.bgView = itemView.findViewById(IdRes.iv_bg);
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // A holder whose item was removed, or is not yet laid out, reports
                    // NO_POSITION, and the click is dropped.
                    if (PhotoViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    // The listener is read at click time and receives the current adapter
                    // position, not the one from bind time.
                    SpecialPhotoAdapter.this.getListener().onClickStartAndEnd(PhotoViewHolder.this.getAdapterPosition());
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    /**
     * Callback for photo taps, given the adapter position of the tapped thumbnail.
     */
    public interface PhotoClickListener {
        void onClickStartAndEnd(int position);
    }
}
