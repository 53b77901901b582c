/*
 * Shows PhotoFeatureItems as selectable thumbnails with a duration, a date and a selection mark.
 * Selection state lives in the selectedItems list passed in by the caller, which the adapter
 * changes in place. Thumbnails come from the ImageLoader when mode is -2. Otherwise they are
 * decoded on an RxJava io thread and set on the main thread; that subscription is kept per holder
 * and disposed on rebind and recycle. Row taps go through a GestureDetector to the listener. The
 * selection icon toggles membership and triggers a payload rebind that only refreshes the mark and
 * highlight.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.PhotoThumbnails;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.face.group.FaceLicenseManager;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 未识别（用于识别）照片
 */
public class UnrecognizedMediaAdapter extends BaseQuickAdapter<PhotoFeatureItem, UnrecognizedMediaAdapter.SingleHolder> {
    /**
     * Log tag used when a video path cannot be read in loadThumbnail.
     */
    private static final String TAG = "UnrecognizedMediaAdapter";
    /**
     * -2 selects the ImageLoader path in convert; any other value uses the background decode.
     */
    private int mode;
    private OnItemActionListener listener;
    /**
     * Adapter position to highlight, with -1 matching no row. It is only read in convertPayloads,
     * since a full bind always hides the highlight.
     */
    private int selectedPosition = -1;
    /**
     * The caller's list, mutated directly by toggleSelection. Membership is checked with contains,
     * so it depends on PhotoFeatureItem equality.
     */
    private List<PhotoFeatureItem> selectedItems;
    /**
     * Milliseconds, compared against getDuration(). 121000 ms is 2:01, so a video of 130000 ms is
     * refused while one of exactly 121000 ms can be selected.
     */
    private long maxVideoDuration = 121000;

    public UnrecognizedMediaAdapter(List<PhotoFeatureItem> data, int mode, OnItemActionListener listener, List<PhotoFeatureItem> selectedItems) {
        super(ResourceIds.itemUnrecognizedMedia, data);
        this.mode = mode;
        this.listener = listener;
        this.selectedItems = selectedItems;
    }

    /**
     * An inner class, so its handlers can reach the adapter's listener and data.
     */
    public class SingleHolder extends BaseViewHolder {

        private BaseImageView thumbView;

        /**
         * The in-flight background thumbnail load for this row, disposed before a rebind so a late
         * bitmap cannot land on a row now showing another item.
         */
        private Disposable loadSubscription;

        private GestureDetector gestureDetector;

        @SuppressLint("ClickableViewAccessibility")
        public SingleHolder(View view) {
            super(view);
            thumbView = (BaseImageView) view.findViewById(IdRes.ivThumb);
            thumbView.setCornerRadius(AppUtils.dpToPx(6.0F));
            // Double tap and confirmed single tap both report onItemClicked with false, meaning a
            // tap rather than a selection toggle.
            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
                // 双击的第二下Touch DOWN时触发
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (listener != null) {
                        // 双击
                        listener.onItemClicked(getAdapterPosition(), false);
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (listener != null) {
                        listener.onItemClicked(getAdapterPosition(), false);
                    }
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on down makes the detector's result true for ACTION_DOWN. The
                    // view then keeps receiving the rest of the gesture, without which taps would
                    // never be recognised.
                    return true;
                }
            };

            gestureDetector = new GestureDetector(view.getContext(), simpleOnGestureListener);
            view.setOnTouchListener((v,event) -> onTouch(v, event));
            // The thumbnail is clickable itself, so touches it consumes open the preview and do
            // not reach the row's gesture detector.
            thumbView.setOnClickListener(v -> onPreviewClick(v));
        }

        private boolean onTouch(View view, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        private void onPreviewClick(View view) {
            if (listener != null) {
                listener.onPreview(getData().get(getAdapterPosition()), getAdapterPosition());
            }
        }
    }

    private void disposeSubscription(Disposable subscription) {
        if (subscription != null) {
            subscription.dispose();
        }
    }

    @Override
    protected void convert(SingleHolder holder, PhotoFeatureItem item) {
        // The old load is cancelled and the placeholder set first, so a reused row does not flash
        // or keep the previous item's thumbnail.
        disposeSubscription(holder.loadSubscription);
        ServiceManager.getInstance().getService(ImageLoader.class).cancelFor(holder.thumbView);
        holder.thumbView.setImageResource(DrawableIds.thumbPlaceholder);
        ImageView indentifyView = (ImageView) holder.getView(IdRes.ivSelect);
        TextView timeView = (TextView) holder.getView(IdRes.tvDuration);
        if (item.getPhotoInfo().getType() == PhotoInfo.TYPE_VIDEO) {
            timeView.setVisibility(View.VISIBLE);
            // For example a duration of 65000 ms becomes 65 seconds, shown as "01:05".
            timeView.setText(android.text.format.DateUtils.formatElapsedTime(item.getPhotoInfo().getDuration() / 1000));
            if (mode == -2) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(item.getPhotoInfo().getThumb());
                ImageDisplayOptions options = new ImageDisplayOptions();
                options.setCornerRadius(6.0F);
                builder.setTransformation(options);
                builder.setPlaceholderResId(DrawableIds.thumbPlaceholder);
                builder.setTarget(holder.thumbView);
                imageLoader.load(builder.build());
            } else {
                // The video frame is decoded off the main thread through loadThumbnailSync, and
                // the bitmap is set on the main thread.
                holder.loadSubscription = io.reactivex.Observable.fromCallable(() -> loadThumbnailSync(item))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(bitmap -> {
                            holder.thumbView.setImageBitmap(bitmap);
                        });
            }
        } else {
            timeView.setVisibility(View.GONE);
            if (mode == -2) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(item.getPhotoInfo().getThumb());
                ImageDisplayOptions options = new ImageDisplayOptions();
                options.setCornerRadius(6.0F);
                builder.setTransformation(options);
                builder.setPlaceholderResId(DrawableIds.thumbPlaceholder);
                builder.setTarget(holder.thumbView);
                imageLoader.load(builder.build());
            } else {
                // Photos take their thumbnail from PhotoThumbnails.getFaceBitmap instead of a
                // video frame.
                holder.loadSubscription = io.reactivex.Observable.fromCallable(() -> PhotoThumbnails.getFaceBitmap(item))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(bitmap -> {
                            holder.thumbView.setImageBitmap(bitmap);
                        });
            }
        }
        holder.setText(IdRes.tvTime, DateUtils2.formatDate(item.getPhotoInfo().getTime()));
        if (selectedItems.contains(item)) {
            indentifyView.setImageResource(DrawableIds.icSelected);
        } else {
            indentifyView.setImageResource(DrawableIds.icUnselected);
        }
        // A full bind always hides the highlight; only the payload rebind in convertPayloads can
        // show it.
        holder.setGone(IdRes.viewHighlight, false);
        holder.setGone(IdRes.viewHighlightMark, false);
        // The listener is set again on every bind so that it captures the item now shown in this
        // row.
        indentifyView.setOnClickListener(v -> toggleSelection(item, holder, v));
    }

    /**
     * Over-long videos get a toast and change nothing. Otherwise membership is flipped in the
     * shared list and the listener gets true. The non-null payload 1 then makes the rebind go
     * through convertPayloads, which refreshes the mark without reloading the thumbnail.
     */
    private void toggleSelection(PhotoFeatureItem item, SingleHolder holder, View v) {
        if (item.getPhotoInfo().getType() == PhotoInfo.TYPE_VIDEO && item.getPhotoInfo().getDuration() > maxVideoDuration) {
            ToastHelper.getInstance().showShortToast(mContext, StringIds.videoTooLong);
            return;
        }
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }
        if (listener != null) {
            listener.onItemClicked(holder.getAdapterPosition(), true);
        }
        notifyItemChanged(holder.getAdapterPosition(), 1);
    }

    /**
     * When the path is empty, the stored thumbnail bytes are decoded instead. Otherwise
     * getFrameAtTime takes microseconds, so getFaceIndex() is multiplied by 1000 and the nearest
     * sync frame is taken. A bitmap is returned only when a frame was decoded and a face rect
     * exists, after cropping to that rect with a margin. Every other case, including a caught
     * exception, returns null. The retriever is released on all paths.
     */
    private Bitmap loadThumbnail(PhotoFeatureItem item) throws java.io.IOException {
        // 加载视频帧
        PhotoInfo photoInfo = item.getPhotoInfo();
        if (TextUtils.isEmpty(photoInfo.getPath())) {
            return BitmapUtil.decodeFileBytes(photoInfo.getThumbData());
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.getPhotoInfo().getPath());
            Bitmap bitmap = retriever.getFrameAtTime(item.getFaceIndex() * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            bitmap = BitmapUtils.scaleBitmap(bitmap, FaceLicenseManager.trackIntervalMs);
            if (bitmap != null && item.getFaceInfo() != null && item.getFaceInfo().faceRect != null) {
                bitmap = BitmapUtils.cropFaceRegionWithMargin(bitmap, item.getFaceInfo().faceRect);
                return bitmap;
            }
        } catch (Exception e) {
            com.winom.olog.Log.error(TAG, "Invalid Video Path: " + item.getPhotoInfo().getPath());
        } finally {
            retriever.release();
        }
        return null;
    }

    /**
     * Called from Observable.fromCallable, whose Callable may throw checked exceptions.
     */
    private Bitmap loadThumbnailSync(PhotoFeatureItem item) throws Exception {
        return loadThumbnail(item);
    }

    /**
     * Handles partial updates such as the one toggleSelection posts. Only the selection mark and
     * highlight are refreshed; the thumbnail and text are left as they are.
     */
    @Override
    protected void convertPayloads(SingleHolder holder, PhotoFeatureItem item, List<Object> payloads) {
        super.convertPayloads(holder, item, payloads);
        ImageView indentifyView = (ImageView) holder.getView(IdRes.ivSelect);
        if (selectedItems.contains(item)) {
            indentifyView.setImageResource(DrawableIds.icSelected);
        } else {
            indentifyView.setImageResource(DrawableIds.icUnselected);
        }
        // The highlight follows selectedPosition, so a call to setSelectedPosition shows only
        // after this row gets a payload rebind.
        if (selectedPosition == holder.getAdapterPosition()) {
            holder.setGone(IdRes.viewHighlight, true);
            holder.setGone(IdRes.viewHighlightMark, true);
        } else {
            holder.setGone(IdRes.viewHighlight, false);
            holder.setGone(IdRes.viewHighlightMark, false);
        }
    }

    /**
     * onItemClicked receives true when the selection icon toggled the item and false for plain
     * taps.
     */
    public interface OnItemActionListener {
        void onItemClicked(int position, boolean isSelected);

        void onPreview(PhotoFeatureItem item, int position);
    }

    /**
     * Disposes the pending thumbnail load so it does not outlive the row's binding.
     */
    @Override
    public void onViewRecycled(SingleHolder holder) {
        super.onViewRecycled(holder);
        disposeSubscription(holder.loadSubscription);
    }

    /**
     * Only stores the value and notifies nothing; the caller must trigger a payload rebind for the
     * highlight to change.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
