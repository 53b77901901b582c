/*
 * Binds PhotoFeatureItem rows in the edit list: a thumbnail, a status badge, a video duration and,
 * in edit mode, a select icon. Full binds run three bind helpers and then the duration step;
 * partial binds pick helpers by Integer payload. EditListPresenter holds the shared state: the
 * edit-mode flag, the group ID and the selected-items collection. Binding reads that state, and
 * the holder's click handlers change it before notifying the PhotoFeatureListener. A long press
 * enters edit mode and selects the row. In edit mode a tap toggles selection; otherwise a tap asks
 * the listener to open details.
 */
package com.soldelix.bizteacher.ui.editlist.photoadapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.editlist.EditListPresenter;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.uibase.TypedItemList;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class PhotoFeatureAdapter extends ItemViewBinder<PhotoFeatureItem, PhotoFeatureAdapter.PhotoFeatureHolder> {
    private PhotoFeatureListener listener;
    private EditListPresenter presenter;

    public interface PhotoFeatureListener {
        void onClickEditDetails(int position);

        void onClickSingleSelected(PhotoFeatureItem item);

        void onClickSingleUnSelected(PhotoFeatureItem item);

        void onLongClick(int position);
    }

    public PhotoFeatureAdapter(EditListPresenter presenter, PhotoFeatureListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    private void bindThumb(PhotoFeatureHolder holder, PhotoFeatureItem item) {
        // Only this helper tolerates a null item or PhotoInfo. In that case it leaves the
        // thumbnail untouched, so a recycled view keeps its old image.
        if (item == null || item.getPhotoInfo() == null) {
            return;
        }
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        GalleryPhotoItem data = GalleryPhotoManager.getInstance().getPhotoByMd5(item.getPhotoInfo().getMd5());
        // Photos known to the gallery manager by MD5 with a non-zero sortKey are fitted whole
        // instead of cropped. Any other photo, including one the manager doesn't know, is
        // center-cropped.
        if (data != null && data.sortKey != 0) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getPhotoInfo().getThumb());
        builder.setTarget(holder.thumb);
        builder.setScaleType(scaleType);
        loader.display(builder.build());
    }

    private void bindSelectState(PhotoFeatureHolder holder, PhotoFeatureItem item) {
        // The edit-mode value is unboxed, so it must be non-null whenever a row binds. Outside
        // edit mode the icon is GONE, which onClick reads as not selecting.
        if (this.presenter.getEditModeLiveData().getValue()) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            // Selection is a membership test on the presenter's collection, so it depends on
            // PhotoFeatureItem equality.
            if (!this.presenter.getSelectedItems().contains(item)) {
                holder.selectIcon.setImageResource(DrawableIds.unselectedIcon);
                return;
            } else {
                holder.selectIcon.setImageResource(DrawableIds.selectedIcon);
                return;
            }
        }
        holder.selectIcon.setVisibility(View.GONE);
    }

    private void bindBadge(PhotoFeatureHolder holder, PhotoFeatureItem item) {
        // With group ID -1 the badge shows grouping: the ungrouped text when the grouped count is
        // 0, otherwise the count, for example 3 formatted into the grouped-count string.
        if (this.presenter.getGroupId() == -1) {
            if (item.getGroupedCount() == 0) {
                holder.statusText.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.ungroupedIcon), null, null, null);
                holder.statusText.setText(StringIds.ungrouped);
                return;
            }
            holder.statusText.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.groupedIcon), null, null, null);
            holder.statusText.setText(AppUtils.getFormattedString(StringIds.groupedCountFormat, Integer.valueOf(item.getGroupedCount())));
        } else if (item.getPublishType() == 1) {
            holder.statusText.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.pendingIcon), null, null, null);
            // A missing PhotoInfo, or one in the cloud-only state, yields statusReady; any other
            // state yields statusPending.
            holder.statusText.setText(((item.getPhotoInfo() == null || item.getPhotoInfo().getState() == PhotoInfo.STATE_ONLY_CLOUD) ? 0 : 1) != 0 ? StringIds.statusPending : StringIds.statusReady);
        } else if (item.getPublishType() == 2) {
            holder.statusText.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.publishedIcon), null, null, null);
            holder.statusText.setText(StringIds.statusPublished);
        } else if (item.getRetain() == 1) {
            holder.statusText.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.retainedIcon), null, null, null);
            holder.statusText.setText(StringIds.statusRetained);
        } else if (item.getPublishType() == 0) {
            holder.statusText.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.notPublishedIcon), null, null, null);
            holder.statusText.setText(StringIds.statusNotPublished);
        }
    }

    @Override
    protected void onBindViewHolder(PhotoFeatureHolder holder, PhotoFeatureItem item) {
        // The item must be non-null here, since the select and badge helpers read it without a
        // check.
        bindThumb(holder, item);
        bindSelectState(holder, item);
        bindBadge(holder, item);
        PhotoInfo photoInfo = item.getPhotoInfo();
        // The duration badge needs a video with a non-zero duration. Every other row hides both
        // duration views, because a recycled holder may have shown them.
        if (photoInfo != null && photoInfo.getType() == PhotoInfo.TYPE_VIDEO && photoInfo.getDuration() != 0) {
            holder.durationBadge.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            // The duration is divided by 1000 and formatted as elapsed seconds; for example,
            // 83,999 becomes 83 and shows as 01:23.
            holder.durationText.setText(DateUtils.formatElapsedTime(photoInfo.getDuration() / 1000));
            return;
        }
        holder.durationBadge.setVisibility(View.GONE);
        holder.durationText.setVisibility(View.GONE);
    }

    @Override
    protected void onBindViewHolder(PhotoFeatureHolder holder, PhotoFeatureItem item, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        // payload 1: thumb and badge, 2: select state, 3: badge only
        for (Object payload : payloads) {
            // Each payload in the list is applied in turn. Non-Integer payloads and unknown values
            // are ignored, and partial binds never touch the duration views.
            if (payload instanceof Integer) {
                int updateType = ((Integer) payload).intValue();
                if (updateType == 1) {
                    bindThumb(holder, item);
                    bindBadge(holder, item);
                } else if (updateType != 2) {
                    if (updateType == 3) {
                        bindBadge(holder, item);
                    }
                } else {
                    bindSelectState(holder, item);
                }
            }
        }
    }

    @Override
    protected PhotoFeatureHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new PhotoFeatureHolder(inflater.inflate(ResourceIds.layoutPhotoFeature, parent, false));
    }

    @NBSInstrumented
    class PhotoFeatureHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        private View durationBadge;
        private TextView durationText;
        private ImageView selectIcon;
        private TextView statusText;
        private View thumb;

        public PhotoFeatureHolder(View itemView) {
            super(itemView);
            this.thumb = itemView.findViewById(IdRes.avatar);
            this.statusText = (TextView) itemView.findViewById(IdRes.status);
            this.durationText = (TextView) itemView.findViewById(IdRes.duration);
            this.durationBadge = itemView.findViewById(IdRes.duration_badge);
            this.selectIcon = (ImageView) itemView.findViewById(IdRes.count);
            // Taps and long presses are taken on the whole row, not on the select icon alone.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The item is cast without a check, so the row at this position must be a
            // PhotoFeatureItem.
            PhotoFeatureItem item = (PhotoFeatureItem) PhotoFeatureAdapter.this.getAdapter().getItems().get(position);
            if (this.selectIcon.getVisibility() != View.GONE) {
                // In edit mode a tap toggles membership, updates the icon directly rather than
                // through a rebind, and then reports the new state to the listener.
                if (PhotoFeatureAdapter.this.presenter.getSelectedItems().contains(item)) {
                    PhotoFeatureAdapter.this.presenter.getSelectedItems().remove(item);
                    this.selectIcon.setImageResource(DrawableIds.unselectedIcon);
                    PhotoFeatureAdapter.this.listener.onClickSingleUnSelected(item);
                } else {
                    PhotoFeatureAdapter.this.presenter.getSelectedItems().add(item);
                    this.selectIcon.setImageResource(DrawableIds.selectedIcon);
                    PhotoFeatureAdapter.this.listener.onClickSingleSelected(item);
                }
            } else {
                // The adapter must be a TypedItemList. filterInstances keeps only photo rows, so
                // the index skips date headers.
                List<PhotoFeatureItem> photoList = ((TypedItemList) PhotoFeatureAdapter.this.getAdapter()).filterInstances(PhotoFeatureItem.class);
                int listIndex = 0;
                int i = 0;
                // The search compares references, not equals. With rows [date, A, B, date, C],
                // tapping C at adapter position 4 gives index 2. If the item is not found, the
                // index stays 0.
                while (true) {
                    if (i >= photoList.size()) {
                        break;
                    } else if (photoList.get(i) == item) {
                        listIndex = i;
                        break;
                    } else {
                        i++;
                    }
                }
                if (PhotoFeatureAdapter.this.listener != null) {
                    PhotoFeatureAdapter.this.listener.onClickEditDetails(listIndex);
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled;
            NBSActionInstrumentation.onLongClickEventEnter(v, this);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onLongClickEventExit();
                // A long press on a row without a position is still reported as handled.
                return true;
            } else if (PhotoFeatureAdapter.this.presenter.setEditMode(true)) {
                PhotoFeatureItem item = (PhotoFeatureItem) PhotoFeatureAdapter.this.getAdapter().getItems().get(position);
                // The icon is made visible here rather than by a rebind, so the next tap on this
                // row, which reads that visibility, toggles selection.
                PhotoFeatureAdapter.this.presenter.getSelectedItems().add(item);
                this.selectIcon.setVisibility(View.VISIBLE);
                this.selectIcon.setImageResource(DrawableIds.selectedIcon);
                PhotoFeatureAdapter.this.listener.onClickSingleSelected(item);
                // The listener hears about the selection first and then about the long press. The
                // long press carries the adapter position, not the photo-only index.
                PhotoFeatureAdapter.this.listener.onLongClick(position);
                handled = true;
                NBSActionInstrumentation.onLongClickEventExit();
                return handled;
            } else {
                handled = false;
                NBSActionInstrumentation.onLongClickEventExit();
                return handled;
            }
        }
    }
}
