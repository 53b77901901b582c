/*
 * Binds photo and video items into list cells, each showing a rounded thumbnail, a face count, a
 * state icon hidden for local-only photos, a select mark and, for videos, an elapsed-time label. A
 * full bind runs the three helper binders plus the duration step, while partial binds driven by
 * integer payloads rerun only the helpers a change needs. The select mark reads group data from
 * the shared presenter, so the presenter must hold current values before cells bind. Taps look up
 * the item in the adapter's list and pass it, with its position, to the listener.
 */
package com.soldelix.bizteacher.ui.editlist.photoadapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.editlist.EditListAddPresenter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import com.soldelix.memory.R;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class PhotoFeatureAdapter2 extends ItemViewBinder<PhotoFeatureItem, PhotoFeatureAdapter2.ViewHolder> {
    private EditListAddPresenter presenter;
    private EditDetailsListener listener;

    public interface EditDetailsListener {
        void onClickEditDetails(PhotoFeatureItem item, int position);
    }

    public PhotoFeatureAdapter2(EditListAddPresenter presenter, EditDetailsListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    /**
     * Does nothing when the item or its photo info is null, so a recycled holder keeps its
     * previous image; otherwise the ImageLoader service loads the thumb with a rounding radius of
     * 10.
     */
    private void bindThumbnail(ViewHolder holder, PhotoFeatureItem item) {
        if (item != null && item.getPhotoInfo() != null) {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(item.getPhotoInfo().getThumb());
            builder.setTarget(holder.thumbnail);
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setRadius(10f);
            builder.setTransformation(transformation);
            imageLoader.display(builder.build());
        }
    }

    /**
     * Expects a non-null item; with no photo info it returns before touching any view, so a
     * recycled cell keeps its old count and icon state.
     */
    private void bindFaceCount(ViewHolder holder, PhotoFeatureItem item) {
        if (item.getPhotoInfo() == null) {
            return;
        }
        holder.faceCountText.setText(String.valueOf(item.getPhotoInfo().getFaceCount()));
        holder.stateIcon.setVisibility(item.getPhotoInfo().getState() == PhotoInfo.STATE_ONLY_LOCAL ? View.GONE : View.VISIBLE);
    }

    private void bindSelectMark(ViewHolder holder, PhotoFeatureItem item) {
        // Missing photo info maps to an empty md5, which is then checked against the group set
        // like any other value.
        String md5 = item.getPhotoInfo() == null ? "" : item.getPhotoInfo().getMd5();
        // The mark shows only when a group is chosen and the photo is absent from it: a groupId of
        // 5 with the md5 missing from getGroupMd5s() gives VISIBLE, while a groupId of -1 always
        // hides it.
        if (presenter.groupId != -1 && !presenter.getGroupMd5s().contains(md5)) {
            holder.selectMark.setVisibility(View.VISIBLE);
        } else {
            holder.selectMark.setVisibility(View.GONE);
        }
    }

    @Override
    protected long getItemId(PhotoFeatureItem object) {
        // The id is the item's int hashCode widened to long, so items with equal hashes share an
        // id.
        return object.hashCode();
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(R.layout.ql_layout_photo_item2, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, PhotoFeatureItem item) {
        bindThumbnail(holder, item);
        bindSelectMark(holder, item);
        bindFaceCount(holder, item);


        PhotoInfo photo = item.getPhotoInfo();
        // Only type 1 with a nonzero duration gets the label; the duration is taken as
        // milliseconds, so 125000 becomes 125 seconds and formats as "02:05".
        if (photo != null && photo.getType() == 1 && photo.getDuration() != 0) {
            holder.durationLayer.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(DateUtils.formatElapsedTime(photo.getDuration() / 1000));
        } else {
            holder.durationLayer.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
        }
    }

    // Payloads: 1 refreshes thumbnail and face count, 2 the select mark, 3 the face count
    @Override
    protected void onBindViewHolder(ViewHolder holder, PhotoFeatureItem item, List<Object> payloads) {
        // With no payloads the superclass call ends in the full two-argument bind above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
        } else {
            for (Object obj : payloads) {
                // Non-Integer payloads are skipped, and integers other than 1, 2 or 3 match no
                // case and change nothing; several payloads apply one after another.
                if (!(obj instanceof Integer)) {
                    continue;
                }
                int state = (int) obj;
                switch (state) {
                    case 1: {
                        bindThumbnail(holder, item);
                        bindFaceCount(holder, item);
                    }
                    break;
                    case 3: {
                        bindFaceCount(holder, item);
                    }
                    break;
                    case 2: {
                        bindSelectMark(holder, item);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Looks up its child views once per inflated cell and acts as the click listener for the whole
     * cell.
     */
    @NBSInstrumented
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View thumbnail;
        private TextView faceCountText;
        private View selectMark;
        private TextView durationText;
        private View stateIcon;
        private View durationLayer;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            faceCountText = itemView.findViewById(R.id.face_count);
            durationText = itemView.findViewById(R.id.video_duration_text);
            durationLayer = itemView.findViewById(R.id.video_duration_layer);
            selectMark = itemView.findViewById(R.id.select_mark);
            stateIcon = itemView.findViewById(R.id.photo_state_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int adapterPosition = getAdapterPosition();
            // A holder being removed or not yet laid out reports NO_POSITION; the exit call before
            // returning keeps the instrumentation enter and exit paired.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The cast assumes the entry at this position is a PhotoFeatureItem; with no listener
            // set, the click is dropped after the lookup.
            PhotoFeatureItem item = (PhotoFeatureItem) PhotoFeatureAdapter2.this.getAdapter().getItems().get(adapterPosition);
            if (listener != null) {
                listener.onClickEditDetails(item, adapterPosition);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
