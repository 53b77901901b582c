/*
 * Binds the photo cells of a multitype grid in the guide grouping step. Each PhotoFeatureItem
 * shows a rounded thumbnail loaded through the ImageLoader service, a face count, a video badge
 * with its duration, and a mask over photos outside the presenter's current selection. A full bind
 * draws every part. A rebind carrying an Integer payload refreshes only the parts that payload
 * names. A tap hands the tapped item to an EditDetailsListener.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import base.kit.teacher.id;
import base.kit.teacher.layout;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class GuideGroupPhotoAdapter extends ItemViewBinder<PhotoFeatureItem, GuideGroupPhotoAdapter.PhotoViewHolder> {

    /**
     * Read on every mask bind for the selected group id and the selected md5 set, so it must be
     * non-null before any row binds.
     */
    private GuideGroupPresenter presenter;
    private EditDetailsListener listener;

    public GuideGroupPhotoAdapter(GuideGroupPresenter presenter, EditDetailsListener listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    /**
     * The stable id is the item's hashCode, so it stays stable and unique only as far as
     * PhotoFeatureItem's hashCode does.
     */
    @Override
    protected long getItemId(PhotoFeatureItem featureItem) {
        return featureItem.hashCode();
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoFeatureItem featureItem) {
        bindThumb(holder, featureItem);
        bindSelectedMask(holder, featureItem);
        bindFaceCount(holder, featureItem);
        PhotoInfo info = featureItem.getPhotoInfo();
        // Only type 1 with a nonzero duration counts as video. The duration is divided by 1000
        // before formatting, so it is treated as milliseconds: 83500 becomes 83 seconds and shows
        // as "01:23".
        if (null != info && info.getType() == 1 && info.getDuration() != 0) {
            holder.videoIcon.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(DateUtils.formatElapsedTime(info.getDuration() / 1000));
        } else {
            holder.videoIcon.setVisibility(View.GONE);
            holder.durationText.setVisibility(View.GONE);
        }
    }

    /**
     * Payload rules: an empty payload list means a full bind. Integer 1 refreshes the thumbnail
     * and face count, 2 refreshes the selection mask, and 3 refreshes the face count only. Any
     * other value or non-Integer payload is ignored. Several payloads merged into one notification
     * are each applied in turn.
     */
    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoFeatureItem item, List<Object> payloads) {
        if (payloads.isEmpty()) {
            // Falls back to the library's full-bind path, which ends in the two-argument
            // onBindViewHolder above.
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        for (Object payLoad : payloads) {
            if (payLoad instanceof Integer) {
                int type = (int) payLoad;
                switch (type) {
                    case 1:
                        bindThumb(holder, item);
                        bindFaceCount(holder, item);
                        break;
                    case 2:
                        bindSelectedMask(holder, item);
                        break;
                    case 3:
                        bindFaceCount(holder, item);
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new PhotoViewHolder(inflater.inflate(layout.fragment_guide_group_photo_item, parent, false));
    }

    private void bindThumb(PhotoViewHolder holder, PhotoFeatureItem featureItem) {
        // Without a PhotoInfo there is no thumbnail key, so no image request is made.
        if (featureItem == null || featureItem.getPhotoInfo() == null) {
            return;
        }
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The thumb value from PhotoInfo is the load key, the holder's thumb view is the target,
        // and a 10-pixel corner radius is applied as a transformation.
        builder.setTag(featureItem.getPhotoInfo().getThumb());
        builder.setTarget(holder.thumbView);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setRadius(10.0F);
        builder.setTransformation(imageDisplayOptions);
        imageLoader.display(builder.build());
    }

    private void bindFaceCount(PhotoViewHolder holder, PhotoFeatureItem featureItem) {
        int faceCount = featureItem.getPhotoInfo().getFaceCount();
        // Negative counts are clamped for display, so -1 shows as "0".
        holder.faceCountText.setText(String.valueOf(Math.max(faceCount, 0)));
    }

    private void bindSelectedMask(PhotoViewHolder holder, PhotoFeatureItem featureItem) {
        String md5 = "";
        if (featureItem.getPhotoInfo() != null) {
            md5 = featureItem.getPhotoInfo().getMd5();
        }
        // The mask is hidden when no group is selected (-1) or when this photo's md5 is among the
        // selected ones. For example, with group 5 selected and the md5 absent from the set, the
        // mask shows.
        if (presenter.getSelectedGroupId() == -1 || presenter.getSelectedMd5s().contains(md5)) {
            holder.selectedMask.setVisibility(View.GONE);
        } else {
            holder.selectedMask.setVisibility(View.VISIBLE);
        }
    }

    @NBSInstrumented
    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View thumbView;
        private TextView faceCountText;
        private TextView durationText;
        private View videoIcon;
        private View selectedMask;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(id.thumb_view);
            faceCountText = itemView.findViewById(id.face_text);
            durationText = itemView.findViewById(id.duration_text);
            videoIcon = itemView.findViewById(id.video_icon);
            selectedMask = itemView.findViewById(id.selected_mask);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            // -1 means the holder no longer has an adapter position, for example while its row is
            // being removed. The tap is dropped, but the instrumentation exit hook is still called
            // so enter and exit stay paired.
            if (position == -1) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // Reads the item from the owning adapter's current list by position, so the list must
            // match what is on screen.
            PhotoFeatureItem photoFeatureItem = (PhotoFeatureItem) GuideGroupPhotoAdapter.this.getAdapter().getItems().get(position);
            if (listener != null) {
                listener.onClickEditDetails(photoFeatureItem);
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    /**
     * Receives the tapped item. It is optional: a null listener makes taps do nothing.
     */
    public interface EditDetailsListener {
        void onClickEditDetails(PhotoFeatureItem photoFeatureItem);
    }

}
