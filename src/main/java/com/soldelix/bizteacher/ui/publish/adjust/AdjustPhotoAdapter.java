/*
 * Binds each PhotoFeatureItem into a cell of a multitype RecyclerView list. A cell shows a rounded
 * thumbnail, a face count, a state marker, a selection check and, for videos, a duration.
 * Selection lives in the presenter's selected-items collection. The view holder changes that
 * collection when the check icon is tapped and reports the change to the listener, while a tap
 * anywhere else on the cell is reported as an edit request. Partial rebinds use integer payloads
 * to refresh only some of these parts, and an empty payload list falls back to the full bind.
 */
package com.soldelix.bizteacher.ui.publish.adjust;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class AdjustPhotoAdapter extends ItemViewBinder<PhotoFeatureItem, AdjustPhotoAdapter.PhotoViewHolder> {

    private AdjustPhotoPresenter presenter;
    private PhotoActionListener listener;

    public interface PhotoActionListener {
        void onClickSingleSelected(PhotoFeatureItem item);

        void onClickSingleUnSelected(PhotoFeatureItem item);

        void onClickEditDetails(PhotoFeatureItem item);
    }

    public AdjustPhotoAdapter(AdjustPhotoPresenter presenter, PhotoActionListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    protected long getItemId(PhotoFeatureItem featureItem) {
        // The id is the item's hashCode widened to long, so items with equal hash codes get the
        // same id.
        return featureItem.hashCode();
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoFeatureItem item) {
        // Every part is set on each bind, including the hide branches below, because a recycled
        // holder still shows values from its previous item.
        loadThumbnail(holder, item);
        bindSelectState(holder, item);
        bindFaceCount(holder, item);

        PhotoInfo photoInfo = item.getPhotoInfo();
        // Duration is in milliseconds and is divided by 1000 before formatting, so 65000 becomes
        // 65 seconds and shows as "01:05". A video with zero duration is hidden the same way as a
        // photo.
        if (photoInfo != null && photoInfo.getType() == PhotoInfo.TYPE_VIDEO && photoInfo.getDuration() != 0) {
            holder.durationLayout.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(DateUtils.formatElapsedTime(photoInfo.getDuration() / 1000));
        } else {
            holder.durationLayout.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoFeatureItem item, List<Object> payloads) {
        // Payload codes are 1 for thumbnail plus face count, 2 for the selection icon and 3 for
        // face count only. Several payloads run in order, and non-Integer payloads or other codes
        // are ignored.
        if (!payloads.isEmpty()) {
            for (Object o : payloads) {
                if (o instanceof Integer) {
                    switch ((int) o) {
                        case 1: {
                            loadThumbnail(holder, item);
                            bindFaceCount(holder, item);
                            break;
                        }
                        case 2: {
                            bindSelectState(holder, item);
                            break;
                        }
                        case 3: {
                            bindFaceCount(holder, item);
                            break;
                        }
                    }
                }
            }
        } else {
            // With no payloads, the base binder's payload method is used, which leads to the full
            // two-argument bind.
            super.onBindViewHolder(holder, item, payloads);
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return new PhotoViewHolder(layoutInflater.inflate(ResourceIds.itemAdjustPhoto, viewGroup, false));
    }

    @NBSInstrumented
    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View container;
        private TextView faceCountText;
        private View stateView;
        private ImageView checkIcon;

        // video
        private TextView durationText;
        private View durationLayout;

        public PhotoViewHolder(final View itemView) {
            super(itemView);
            // The thumbnail view is the target that loadThumbnail hands to the image loader.
            container = itemView.findViewById(IdRes.thumb);
            faceCountText = itemView.findViewById(IdRes.faceCount);
            durationText = itemView.findViewById(IdRes.duration);
            durationLayout = itemView.findViewById(IdRes.durationLayout);
            stateView = itemView.findViewById(IdRes.state);
            checkIcon = itemView.findViewById(IdRes.check);
            // The check icon and the whole cell share this listener, and onClick tells them apart
            // by view id.
            checkIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            // NO_POSITION is reported when the holder is no longer bound to a position. The exit
            // call keeps instrumentation enter and exit paired on this early
            // return.
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            // The adapter position indexes the shared items list, and the cast assumes the entry
            // at that position is a PhotoFeatureItem.
            PhotoFeatureItem item = (PhotoFeatureItem) getAdapter().getItems().get(position);

            if (v.getId() == IdRes.check) {
                // Membership in the presenter's collection decides the toggle. The icon is changed
                // directly without a rebind, and the listener is called after the collection is
                // updated, so it sees the new state.
                if (presenter.getSelectedItems().contains(item)) {
                    presenter.getSelectedItems().remove(item);
                    checkIcon.setImageResource(DrawableIds.iconUnchecked);
                    listener.onClickSingleUnSelected(item);
                } else {
                    presenter.getSelectedItems().add(item);
                    checkIcon.setImageResource(DrawableIds.iconChecked);
                    listener.onClickSingleSelected(item);
                }
            } else {
                listener.onClickEditDetails(item);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    private void loadThumbnail(PhotoViewHolder holder, PhotoFeatureItem item) {
        // Returning early leaves whatever image the recycled view already shows.
        if (item == null || item.getPhotoInfo() == null) {
            return;
        }

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);

        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The photo's thumb value is passed to the loader as the tag.
        builder.setTag(item.getPhotoInfo().getThumb());
        builder.setTarget(holder.container);
        ImageDisplayOptions options = new ImageDisplayOptions();
        // The transformation rounds the thumbnail corners with radius 10.
        options.setRadius(10.0F);
        builder.setTransformation(options);
        imageLoader.load(builder.build());
    }

    private void bindFaceCount(PhotoViewHolder holder, PhotoFeatureItem item) {
        // Without photo info, the face count text and state marker keep their earlier values.
        if (item.getPhotoInfo() == null) {
            return;
        }
        holder.faceCountText.setText(String.valueOf(item.getPhotoInfo().getFaceCount()));
        // The state marker is hidden only for STATE_ONLY_LOCAL and shown for every other state.
        holder.stateView.setVisibility(item.getPhotoInfo().getState() == PhotoInfo.STATE_ONLY_LOCAL ? View.GONE : View.VISIBLE);
    }

    private void bindSelectState(PhotoViewHolder holder, PhotoFeatureItem item) {
        // The icon is always made visible, and the checked or unchecked image depends on the
        // presenter's current selection.
        holder.checkIcon.setVisibility(View.VISIBLE);
        if (!presenter.getSelectedItems().contains(item)) {
            holder.checkIcon.setImageResource(DrawableIds.iconUnchecked);
        } else {
            holder.checkIcon.setImageResource(DrawableIds.iconChecked);
        }
    }

}
