/*
 * Binds each group feature item to a square, rounded image cell in a three-column grid. A
 * placeholder is shown at once, and the real bitmap is loaded on the RxJava io scheduler and set
 * on the main thread. Items of type 1 take a frame from the media file at the item's face index,
 * then scale it and crop it to the face. Other items use PhotoThumbnails' face bitmap. Each holder
 * keeps its pending load as a Disposable, which is disposed when the holder is rebound or
 * recycled.
 */
package com.soldelix.bizteacher.ui.grouperror;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import app.face.group.FaceLicenseManager;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.PhotoThumbnails;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.winom.olog.Logger2;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class GroupErrorAdapter extends BaseQuickAdapter<PhotoFeatureItem, GroupErrorAdapter.SingleHolder> {
    private static final String TAG = "GroupErrorAdapter";
    /**
     * Cell side in pixels, computed once when the adapter is built.
     */
    private int itemSize;

    public class SingleHolder extends BaseViewHolder {
        private BaseImageView imageView;
        private Disposable disposable;

        public SingleHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(IdRes.d);
            this.imageView.setCornerRadius(AppUtils.dpToPx(10.0F));
        }
    }

    public GroupErrorAdapter(List<PhotoFeatureItem> list) {
        super(ResourceIds.B0, list);
        // Screen width minus 56dp, split into three columns. On a 1080px-wide screen at density 3,
        // 56dp is 168px, so each cell is (1080 − 168) / 3 = 304px.
        int width = (AppUtils.getScreenWidth() - AppUtils.dpToPx(56.0F)) / 3;
        itemSize = width;
    }

    @Override
    protected void convert(SingleHolder holder, PhotoFeatureItem featureItem) {
        // Rebinding a holder first cancels its previous load and any ImageLoader request, so an
        // old bitmap cannot land in a reused cell.
        disposeQuietly(holder.disposable);
        ServiceManager.getInstance().getService(ImageLoader.class).cancelFor(holder.imageView);
        // The placeholder stays if the load fails or yields no bitmap.
        holder.imageView.setImageResource(DrawableIds.O);
        // Type 1 items are read with MediaMetadataRetriever, so their path must point to a media
        // file that the retriever can open.
        if (featureItem.getPhotoInfo().getType() == 1) {
            holder.disposable = Observable.fromCallable(() -> loadThumbnailOrTrue(featureItem))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(value -> {
                        if (value instanceof Bitmap) {
                            holder.imageView.setImageBitmap((Bitmap) value);
                        }
                    });
        } else {
            holder.disposable = Observable.fromCallable(() -> {
                        Bitmap bitmap = PhotoThumbnails.getFaceBitmap(featureItem);
                        // RxJava 2 does not allow fromCallable to return null, so Boolean true
                        // stands for "no bitmap". The subscriber ignores anything that is not a
                        // Bitmap.
                        return null != bitmap ? bitmap : Boolean.valueOf(true);
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(value -> {
                        if (value instanceof Bitmap) {
                            holder.imageView.setImageBitmap((Bitmap) value);
                        }
                    });
        }
        // Forces each cell to a square of itemSize by itemSize.
        ViewGroup.MarginLayoutParams params = (GridLayoutManager.LayoutParams) holder.imageView.getLayoutParams();
        params.width = itemSize;
        params.height = itemSize;
    }

    @Override
    public void onViewRecycled(SingleHolder holder) {
        super.onViewRecycled(holder);
        // Disposes the pending load when the view leaves the screen, so it does not keep decoding
        // for a dead cell.
        disposeQuietly(holder.disposable);
    }

    private void disposeQuietly(Disposable disposable) {
        if (null != disposable) {
            disposable.dispose();
        }
    }

    /**
     * A release failure is only logged, so it never masks the result or exception of the caller.
     */
    private void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Logger2.error(TAG, "Release retriever failed: " + e);
        }
    }

    /**
     * Returns the bitmap, or Boolean true when loadThumbnail gives null, to match the non-null
     * contract of fromCallable.
     */
    private Object loadThumbnailOrTrue(PhotoFeatureItem featureItem) throws Exception {
        Bitmap bitmap = loadThumbnail(featureItem);
        if (bitmap != null) {
            return bitmap;
        }
        return Boolean.valueOf(true);
    }

    private Bitmap loadThumbnail(PhotoFeatureItem featureItem) {
        PhotoInfo videoInfo = featureItem.getPhotoInfo();
        Bitmap bitmap;
        // With no local path, the thumbnail bytes stored in the record are decoded instead of the
        // file.
        if (TextUtils.isEmpty(videoInfo.getPath())) {
            return BitmapUtil.decodeFileBytes(videoInfo.getThumbData());
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(featureItem.getPhotoInfo().getPath());
        } catch (Exception e) {
            Logger2.error(TAG, "Invalid Video Path: " + featureItem.getPhotoInfo().getPath());
            releaseQuietly(retriever);
            return null;
        }
        // The face index is multiplied by 1000 to get microseconds, so a face index of 2500
        // requests the sync frame closest to 2,500,000 µs, which is 2.5 s.
        long timeUs = (long) (featureItem.getFaceIndex() * 1000);
        try {
            bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            releaseQuietly(retriever);
        }
        // The frame is scaled by BitmapUtils.scaleBitmap with FaceLicenseManager.trackIntervalMs,
        // then cropped to the item's face rectangle plus a margin.
        return BitmapUtils.cropFaceRegionWithMargin(BitmapUtils.scaleBitmap(bitmap, FaceLicenseManager.trackIntervalMs), featureItem.getFaceInfo().faceRect);
    }
}
