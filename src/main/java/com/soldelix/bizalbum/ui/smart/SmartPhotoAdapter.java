/*
 * Renders photo cells in a MultiType list. Each cell loads its thumbnail through the image loader
 * service and carries two overlays: a range-selection marker driven by startPosition, endPosition
 * and rangeMode, and a low-resolution badge driven by the presenter's scale thresholds. A full
 * bind draws all three, while a bind with payload 2 or 3 redraws only the badge or only the range
 * state. The range setters just store values, so cells show a new range only after a rebind. Photo
 * taps reach SmartPhotoListener with the adapter position, and look taps with the PhotoInfo found
 * at that position.
 */
package com.soldelix.bizalbum.ui.smart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class SmartPhotoAdapter extends ItemViewBinder<PhotoInfo, SmartPhotoAdapter.PhotoHolder> {
    /**
     * Receives photo and look taps and is never reassigned.
     */
    private final SmartPhotoListener listener;
    /**
     * Supplies getScale, getMinScale and getStartScale, which are read again on every badge
     * update.
     */
    private final SmartPresenter presenter;
    /**
     * Range start as an adapter position. The constructor sets it to -1, and any negative value
     * hides every marker.
     */
    private int startPosition;
    /**
     * Range end as an adapter position. It only takes effect when it is greater than
     * startPosition; otherwise only the start cell is labelled.
     */
    private int endPosition;
    /**
     * Markers are drawn only while this is 0, which is its default; any other value hides them.
     */
    private int rangeMode;

    public interface SmartPhotoListener {
        void onItemClick(int position);

        void onLookClick(PhotoInfo photoInfo);
    }

    public SmartPhotoAdapter(SmartPhotoListener mListener, SmartPresenter mPresenter) {
        this.startPosition = -1;
        this.endPosition = -1;
        this.listener = mListener;
        this.presenter = mPresenter;
    }

    public final int getEndPosition() {
        return this.endPosition;
    }

    public final SmartPhotoListener getListener() {
        return this.listener;
    }

    public final int getStartPosition() {
        return this.startPosition;
    }

    public final int getRangeMode() {
        return this.rangeMode;
    }

    /**
     * The setters only store the value, so visible cells keep their old markers until they are
     * rebound, for example with payload 3.
     */
    public final void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public final void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public final void setRangeMode(int rangeMode) {
        this.rangeMode = rangeMode;
    }

    @Override
    protected void onBindViewHolder(PhotoHolder holder, PhotoInfo photoInfo) {
        // The thumbnail request uses the thumb as tag, fit-centre scaling, a placeholder colour
        // while loading, and the holder's avatar as target.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(photoInfo.getThumb());
        builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        builder.setPlaceholderResId(ColorRes.photoPlaceholder);
        builder.setTarget(holder.getAvatar());
        imageLoader.display(builder.build());
        // Both overlays are recomputed on every full bind, because a recycled holder still shows
        // the previous item's markers.
        updateSelectState(holder);
        updateLowResBadge(photoInfo, holder);
    }

    @Override
    protected void onBindViewHolder(PhotoHolder holder, PhotoInfo photoInfo, List<Object> payloads) {
        super.onBindViewHolder(holder, photoInfo, payloads);
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, photoInfo, payloads);
            return;
        }
        // Payload 2 refreshes the resolution badge, payload 3 the range selection state
        for (Object it : payloads) {
            // areEqual uses equals, so only a boxed Integer 2 or 3 matches and any other payload
            // object is skipped. Several payloads in one bind are applied in order.
            if (Intrinsics.areEqual(it, Integer.valueOf(2))) {
                updateLowResBadge(photoInfo, holder);
            } else if (Intrinsics.areEqual(it, Integer.valueOf(3))) {
                updateSelectState(holder);
            }
        }
    }

    // Labels the range start and end, and highlights the positions in between
    private final void updateSelectState(PhotoHolder holder) {
        // The background is reapplied every time, so a recycled label view always starts from the
        // same look.
        holder.getDescView().setBackgroundResource(ColorRes.descBackground);
        // With no range (a negative start) or a non-zero mode, both the highlight and the label
        // are hidden.
        if (this.startPosition < 0 || this.rangeMode != 0) {
            holder.getBgView().setVisibility(View.GONE);
            holder.getDescView().setVisibility(View.GONE);
            return;
        }
        // Example with start 2 and end 5: cell 2 shows the start label, cells 3 and 4 the
        // highlight, cell 5 the end label, and every other cell nothing. With end at or below
        // start, only cell 2 is marked.
        int adapterPos = holder.getAdapterPosition();
        if (adapterPos == this.startPosition) {
            holder.getBgView().setVisibility(View.GONE);
            holder.getDescView().setVisibility(View.VISIBLE);
            holder.getDescView().setText(ResourceIdsSecondary.rangeStartText);
        } else if (this.endPosition > this.startPosition) {
            int adapterPosition = holder.getAdapterPosition();
            // The bounds are strictly between start and end, so the two labelled endpoints never
            // also get the highlight.
            if (this.startPosition + 1 <= adapterPosition && this.endPosition > adapterPosition) {
                holder.getBgView().setVisibility(View.VISIBLE);
                holder.getDescView().setVisibility(View.GONE);
                return;
            } else if (adapterPosition == this.endPosition) {
                holder.getBgView().setVisibility(View.GONE);
                holder.getDescView().setVisibility(View.VISIBLE);
                holder.getDescView().setText(ResourceIdsSecondary.rangeEndText);
                return;
            } else {
                holder.getBgView().setVisibility(View.GONE);
                holder.getDescView().setVisibility(View.GONE);
                return;
            }
        } else {
            holder.getBgView().setVisibility(View.GONE);
            holder.getDescView().setVisibility(View.GONE);
            return;
        }
    }

    /**
     * The badge appears when the height is below minScale times scale, or the width is below
     * startScale times scale. With minScale 3, startScale 4 and scale 100, a photo with height 250
     * and width 800 shows it, because 250 is below 300.
     */
    private final void updateLowResBadge(PhotoInfo photoInfo, PhotoHolder holder) {
        // A zero height or width is treated as an unknown size, so the badge stays hidden instead
        // of flagging the photo.
        if (photoInfo.getHeight() != 0 && photoInfo.getWidth() != 0) {
            if (photoInfo.getHeight() >= this.presenter.getMinScale() * this.presenter.getScale()) {
                if (photoInfo.getWidth() >= this.presenter.getStartScale() * this.presenter.getScale()) {
                    holder.getDistinctView().setVisibility(View.GONE);
                    return;
                }
            }
            holder.getDistinctView().setVisibility(View.VISIBLE);
        } else {
            holder.getDistinctView().setVisibility(View.GONE);
        }
    }

    @Override
    protected PhotoHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(LayoutRes.smartPhotoItem, parent, false);
        return new PhotoHolder(view);
    }

    /**
     * Looks up its child views once at creation. Both click handlers read the adapter position at
     * tap time, not at bind time.
     */
    public final class PhotoHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatar;
        private TextView descView;
        private ImageView bgView;
        private ImageView lookView;
        private TextView distinctView;

        public PhotoHolder(View view) {
            super(view);
            View findViewById = this.itemView.findViewById(ResourceIdsPrimary.avatar);
            this.avatar = (BaseImageView) findViewById;
            View findViewById2 = this.itemView.findViewById(ResourceIdsPrimary.tv_desc);
            this.descView = (TextView) findViewById2;
            findViewById2 = this.itemView.findViewById(ResourceIdsPrimary.iv_bg);
            this.bgView = (ImageView) findViewById2;
            findViewById2 = this.itemView.findViewById(ResourceIdsPrimary.tv_distinct);
            this.distinctView = (TextView) findViewById2;
            findViewById2 = this.itemView.findViewById(ResourceIdsPrimary.iv_look);
            this.lookView = (ImageView) findViewById2;
            this.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Taps during removal or layout changes are
                    // dropped.
                    if (PhotoHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        SmartPhotoAdapter.this.getListener().onItemClick(PhotoHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.lookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The position is checked again here because the holder may have lost its
                    // position since it was bound.
                    if (PhotoHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MultiTypeAdapter adapter = SmartPhotoAdapter.this.getAdapter();
                        // The shared item list can hold other item types, so the instanceof check
                        // guards the cast before the photo is reported.
                        Object obj = adapter.getItems().get(PhotoHolder.this.getAdapterPosition());
                        if (obj instanceof PhotoInfo) {
                            SmartPhotoAdapter.this.getListener().onLookClick((PhotoInfo) obj);
                        }
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final BaseImageView getAvatar() {
            return this.avatar;
        }

        public final TextView getDescView() {
            return this.descView;
        }

        public final ImageView getBgView() {
            return this.bgView;
        }

        public final TextView getDistinctView() {
            return this.distinctView;
        }
    }
}
