/*
 * Binds gallery photo items into a grid cell for the group result page and reports taps back
 * through a listener. onBindViewHolder loads a rounded thumbnail through the shared ImageLoader
 * service. It turns overlay views on or off from the item's video, failed and photo-info flags. It
 * dims the cell with a mask when the item is not in the presenter's current group. PhotoViewHolder
 * handles clicks itself: it maps its adapter position back to the owning MultiTypeAdapter's item
 * list and passes the item to the listener this binder was built with.
 */
package com.soldelix.bizteacher.ui.group.result;

import com.soldelix.memory.R;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.IdRes;
import app.resource.ResourceIds;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class GroupResultPhotoAdapter extends ItemViewBinder<GalleryPhotoItem, GroupResultPhotoAdapter.PhotoViewHolder> {
    /**
     * Read on every bind to get the current group id that decides whether the mask is shown.
     */
    private final GroupResultPresenter presenter;
    /**
     * Receives the tapped GalleryPhotoItem; set once in the constructor and never replaced.
     */
    private final OnPhotoClickListener listener;

    @Override
    protected long getItemId(GalleryPhotoItem galleryPhotoItem) {
        Intrinsics.checkNotNullParameter(galleryPhotoItem, "item");
        // The id is the item's hashCode widened to long, so id stability depends on how
        // GalleryPhotoItem computes its hash.
        return (long) galleryPhotoItem.hashCode();
    }

    public final OnPhotoClickListener getListener() {
        return this.listener;
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View inflate = inflater.inflate(ResourceIds.item_gallery_photo, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…ery_photo, parent, false)");
        return new PhotoViewHolder(inflate);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, GalleryPhotoItem item) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(item, "item");
        // The loader is looked up from the service registry on each bind rather than cached in a
        // field.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The thumbnail is passed as the load tag, which the loader uses as the image source for
        // the avatar view.
        builder.setTag(item.getThumbnail());
        builder.setTarget(holder.getAvatarView());
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        // Corner radius 6.0f is applied as a transformation, giving every thumbnail the same
        // rounded corners.
        imageDisplayOptions.setRadius(6.0f);
        builder.setTransformation(imageDisplayOptions);
        imageLoader.load(builder.build());
        // Cloud, selected, top-mask and publishing indicators are always hidden on this page.
        holder.getCloudView().setVisibility(View.GONE);
        holder.getSelectedView().setVisibility(View.GONE);
        holder.getTopMaskView().setVisibility(View.GONE);
        holder.getPublishingView().setVisibility(View.GONE);
        // Each overlay is set both ways on every bind, because holders are recycled and would
        // otherwise keep the previous item's state.
        holder.getDurationView().setVisibility(item.video ? View.VISIBLE : View.GONE);
        holder.getFaceCountView().setVisibility(item.hasPhotoInfo() ? View.VISIBLE : View.GONE);
        holder.getWaitingView().setVisibility(item.failed ? View.VISIBLE : View.GONE);
        // The bottom mask is visible exactly when at least one of the duration, face count or
        // waiting overlays is visible. For example, a video that has not failed and has no photo
        // info shows only the duration, and still gets the bottom mask.
        holder.getBottomMaskView().setVisibility((item.video || item.failed || item.hasPhotoInfo()) ? View.VISIBLE : View.GONE);
        // Integer division truncates to whole seconds: 65,500 ms becomes 65 s, which
        // formatElapsedTime renders as 01:05. The text is set even when the duration view is
        // hidden.
        holder.getDurationView().setText(DateUtils.formatElapsedTime(item.durationMillis / 1000));
        holder.getFaceCountView().setText(String.valueOf(item.getFaceCount()));
        // The mask covers the cell when the item has no group sets (as CollectionUtils judges
        // emptiness) or when its sets lack the presenter's current group id. The short-circuit
        // stops contains from being called on an empty collection.
        if (CollectionUtils.isEmpty(item.getGroupSets()) || !item.getGroupSets().contains(this.presenter.getCurrentGroupId())) {
            holder.getMaskView().setVisibility(View.VISIBLE);
        } else {
            holder.getMaskView().setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the screen that owns this binder to react to a tapped photo.
     */
    public interface OnPhotoClickListener {
        void onClick(GalleryPhotoItem galleryPhotoItem);
    }

    @NBSInstrumented
    public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final BaseImageView avatarView;
        private final ImageView bottomMaskView;
        private final ImageView cloudView;
        private final ImageView publishingView;
        private final ImageView selectedView;
        private final ImageView topMaskView;
        private final ImageView waitingView;
        private final TextView faceCountView;
        private final TextView durationView;
        private final View maskView;

        public PhotoViewHolder(View view) {
            super(view);
            // Each lookup is checked for null right away, so a layout missing any expected id
            // fails here with a message instead of on the first bind.
            Intrinsics.checkNotNullParameter(view, "itemView");
            View findViewById = view.findViewById(IdRes.iv_avatar);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.iv_avatar)");
            this.avatarView = (BaseImageView) findViewById;
            View findViewById2 = view.findViewById(IdRes.iv_top_mask);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.iv_top_mask)");
            this.topMaskView = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(IdRes.iv_selected);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.iv_selected)");
            this.selectedView = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(IdRes.iv_in_cloud);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.iv_in_cloud)");
            this.cloudView = (ImageView) findViewById4;
            View findViewById5 = view.findViewById(IdRes.iv_publishing);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "itemView.findViewById(R.id.iv_publishing)");
            this.publishingView = (ImageView) findViewById5;
            View findViewById6 = view.findViewById(IdRes.iv_bottom_mask);
            Intrinsics.checkNotNullExpressionValue(findViewById6, "itemView.findViewById(R.id.iv_bottom_mask)");
            this.bottomMaskView = (ImageView) findViewById6;
            View findViewById7 = view.findViewById(IdRes.iv_waiting_recognition);
            Intrinsics.checkNotNullExpressionValue(findViewById7, "itemView.findViewById(R.id.iv_waiting_recognition)");
            this.waitingView = (ImageView) findViewById7;
            View findViewById8 = view.findViewById(IdRes.tv_face_count);
            Intrinsics.checkNotNullExpressionValue(findViewById8, "itemView.findViewById(R.id.tv_face_count)");
            this.faceCountView = (TextView) findViewById8;
            View findViewById9 = view.findViewById(IdRes.tv_video_duration);
            Intrinsics.checkNotNullExpressionValue(findViewById9, "itemView.findViewById(R.id.tv_video_duration)");
            this.durationView = (TextView) findViewById9;
            View findViewById10 = view.findViewById(IdRes.mask);
            Intrinsics.checkNotNullExpressionValue(findViewById10, "itemView.findViewById(R.id.mask)");
            this.maskView = findViewById10;
            // The whole cell is clickable. Individual overlays get no listeners of their own.
            view.setOnClickListener(this);
        }

        public final BaseImageView getAvatarView() {
            return this.avatarView;
        }

        public final ImageView getBottomMaskView() {
            return this.bottomMaskView;
        }

        public final ImageView getCloudView() {
            return this.cloudView;
        }

        public final ImageView getPublishingView() {
            return this.publishingView;
        }

        public final ImageView getSelectedView() {
            return this.selectedView;
        }

        public final ImageView getTopMaskView() {
            return this.topMaskView;
        }

        public final ImageView getWaitingView() {
            return this.waitingView;
        }

        public final View getMaskView() {
            return this.maskView;
        }

        public final TextView getFaceCountView() {
            return this.faceCountView;
        }

        public final TextView getDurationView() {
            return this.durationView;
        }

        @Override
        public void onClick(View view) {
            // The instrumentation enter call is matched by an exit call on each return path below,
            // including the early one.
            NBSActionInstrumentation.onClickEventEnter(view, this);
            Intrinsics.checkNotNullParameter(view, "v");
            int adapterPosition = getAdapterPosition();
            // NO_POSITION is returned while the holder has no current adapter position. Such taps
            // are dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            MultiTypeAdapter adapter = GroupResultPhotoAdapter.this.getAdapter();
            Intrinsics.checkNotNullExpressionValue(adapter, "adapter");
            // The item is taken from the shared adapter list rather than stored in the holder, so
            // a click always sees whatever currently sits at that position.
            Object obj = adapter.getItems().get(adapterPosition);
            // Positions holding other item types, such as date headers in the same list, are
            // ignored silently.
            if (obj != null && (obj instanceof GalleryPhotoItem)) {
                GroupResultPhotoAdapter.this.getListener().onClick((GalleryPhotoItem) obj);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    /**
     * Both arguments are checked for null before they are stored, so the binder never holds a null
     * presenter or listener.
     */
    public GroupResultPhotoAdapter(GroupResultPresenter groupResultPresenter, OnPhotoClickListener onPhotoClickListener) {
        Intrinsics.checkNotNullParameter(groupResultPresenter, "mPresenter");
        Intrinsics.checkNotNullParameter(onPhotoClickListener, "mListener");
        this.presenter = groupResultPresenter;
        this.listener = onPhotoClickListener;
    }
}
