/*
 * Binds PhotoInfo entries to a three-column grid of upload thumbnails and opens a preview when one
 * is tapped. Each bind loads the thumbnail through the ImageLoader service and sets a video badge.
 * Attaching a cell sets its side margins from its grid column. The holder's click handler looks up
 * the tapped item in the adapter's item list and sends it to the image preview activity or the
 * video preview route, judging local files by path and other entries by their type value.
 */
package com.soldelix.bizteacher.ui.upload.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.tonot.common.utils.MediaUtils;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoAdapter extends ItemViewBinder<PhotoInfo, UploadPhotoAdapter.UploadPhotoHolder> {
    /**
     * Base gap of 10dp converted to pixels once per adapter; the edge columns get twice this on
     * their outer side.
     */
    private int itemSpacing = AppUtils.dpToPx(10f);

    @Override
    protected UploadPhotoHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new UploadPhotoHolder(inflater.inflate(ResourceIds.item_upload_photo, parent, false));
    }

    @Override
    protected void onBindViewHolder(UploadPhotoHolder holder, PhotoInfo dataItem) {
        // Fetched from the service registry on every bind rather than kept in a field.
        ImageLoader mImageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The thumb url is the only source value given to the builder, passed as its tag.
        builder.setTag(dataItem.getThumb());
        builder.setPlaceholderResId(DrawableIds.bg_placeholder);
        ImageDisplayOptions option = new ImageDisplayOptions();
        // Thumbnails are drawn with a corner radius of 10 and show the placeholder drawable until
        // loaded.
        option.setCornerRadius(10);
        builder.setTransformation(option);
        builder.setTarget(holder.container);
        mImageLoader.display(builder.build());
        // The badge is set by file type when the item has a local path, otherwise by its type (0 is
        // an image), as onClick decides between the image and the video preview.
        if (!TextUtils.isEmpty(dataItem.getPath())) {
            holder.videoIcon.setVisibility(MediaUtils.isImageFile(dataItem.getPath()) ? View.GONE : View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(dataItem.getType() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onBindViewHolder(UploadPhotoHolder holder, PhotoInfo dataItem, List<Object> payloads) {
        // With a non-empty payload the call does nothing, so a partial update such as
        // notifyItemChanged(position, payload) leaves the thumbnail and badge as they are instead
        // of reloading the image.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, dataItem, payloads);
        }
    }

    @Override
    protected void onViewAttachedToWindow(UploadPhotoHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only grid layout params carry a span index; under any other layout manager the margins
        // are left alone.
        if (holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams params = ((GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams());
            // Worked example with itemSpacing 10dp: column 0 gets 20dp left and 0 right, column 1
            // gets 10dp on both sides, and column 2 gets 0 left and 20dp right. The screen edges
            // therefore get 20dp, and each gap between neighbours is 0+10 or 10+0 = 10dp. Span
            // indexes above 2 keep whatever margins they had.
            switch (params.getSpanIndex()) {
                case 0:
                    params.leftMargin = itemSpacing * 2;
                    params.rightMargin = 0;
                    break;
                case 1:
                    params.leftMargin = params.rightMargin = itemSpacing;
                    break;
                case 2:
                    params.leftMargin = 0;
                    params.rightMargin = itemSpacing * 2;
                    break;
                default:
                    break;
            }
        }
    }

    public class UploadPhotoHolder extends RecyclerView.ViewHolder {
        private View container;
        private ImageView checkIcon;
        private ImageView videoIcon;

        public UploadPhotoHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(IdRes.iv_image);
            checkIcon = itemView.findViewById(IdRes.iv_check);
            videoIcon = itemView.findViewById(IdRes.iv_video);
            container.setOnClickListener(this::onClick);
            // The selection check mark is never shown in this list.
            checkIcon.setVisibility(View.GONE);
        }

        private void onClick(View view) {
            // The item is read from the adapter's current list at the holder's current position
            // rather than captured at bind time, so it follows moves and inserts.
            String path = ((PhotoInfo) UploadPhotoAdapter.this.getAdapter().getItems().get(this.getAdapterPosition())).getPath();
            // A null path marks an item with no local file; its type then decides the preview,
            // with 0 meaning an image.
            if (path == null) {
                if (((PhotoInfo) UploadPhotoAdapter.this.getAdapter().getItems().get(this.getAdapterPosition())).getType() == 0) {
                    // Every item, videos included, is wrapped in list order, so the preview's
                    // start index equals the adapter position.
                    ArrayList<PhotoFeatureItem> list = new ArrayList<>();
                    for (int i = 0; i < UploadPhotoAdapter.this.getAdapter().getItems().size(); i++) {
                        PhotoFeatureItem f = new PhotoFeatureItem();
                        f.setPhotoInfo((PhotoInfo) UploadPhotoAdapter.this.getAdapter().getItems().get(i));
                        list.add(f);
                    }
                    view.getContext().startActivity(ImgPreviewActivity
                            .newIntent(view.getContext(), this.getAdapterPosition(), list, -1, ImgPreviewActivity.FROM_UPLOAD));
                } else {
                    // The route receives the video's cloud url and the screen width in pixels.
                    com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/previewVideo").withString("video_url", ((PhotoInfo) UploadPhotoAdapter.this.getAdapter().getItems().get(this.getAdapterPosition())).getVideoUrl())
                            .withInt("width", AppUtils.getScreenWidth()).navigation(view.getContext());
                }
            } else {
                // Local items are judged by file name through MediaUtils rather than by their type
                // value.
                if (MediaUtils.isImageFile(path)) {
                    ArrayList<PhotoFeatureItem> list = new ArrayList<>();
                    for (int i = 0; i < UploadPhotoAdapter.this.getAdapter().getItems().size(); i++) {
                        PhotoFeatureItem f = new PhotoFeatureItem();
                        f.setPhotoInfo((PhotoInfo) UploadPhotoAdapter.this.getAdapter().getItems().get(i));
                        list.add(f);
                    }
                    view.getContext().startActivity(ImgPreviewActivity
                            .newIntent(view.getContext(), this.getAdapterPosition(), list, -1, ImgPreviewActivity.FROM_UPLOAD));
                } else {
                    // A local file that is not an image is treated as a video and previewed
                    // straight from its path.
                    com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/previewVideo").withString("video_url", path)
                            .withInt("width", AppUtils.getScreenWidth()).navigation(view.getContext());
                }
            }
        }
    }
}
