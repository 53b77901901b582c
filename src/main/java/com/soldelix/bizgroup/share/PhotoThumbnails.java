/*
 * Turns a PhotoInfo into a bitmap cropped to one face. The source is stored thumbnail data when
 * there is no path, a scaled decode for type 0, and a video frame otherwise. getFaceBitmap unpacks
 * a PhotoFeatureItem into the face rect and index that createThumbnail needs.
 */
package com.soldelix.bizgroup.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import app.face.group.FaceLicenseManager;
import app.imageutil.BitmapUtils;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.winom.olog.Logger2;

import lombok.SneakyThrows;

/**
 * 封装缩略图生成与裁剪逻辑。
 */
public class PhotoThumbnails extends BitmapUtils {

    public static Bitmap getFaceBitmap(PhotoFeatureItem item) {
        if (item == null) {
            return null;
        }
        Rect faceRect = item.getFaceInfo() != null ? item.getFaceInfo().faceRect : null;
        return createThumbnail(item.getPhotoInfo(), faceRect, item.getFaceIndex());
    }

    /**
     * 生成缩略图，并按 faceRect 裁剪；无路径且有缩略图时直接返回解码结果。
     */
    @SneakyThrows
    public static Bitmap createThumbnail(PhotoInfo photoInfo, Rect faceRect, int faceIndex) {
        if (photoInfo == null) {
            return null;
        }
        final String path = photoInfo.getPath();
        final int type = photoInfo.getType();
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(path)) {
            // This early return also skips the validity check and the face crop at the end.
            if (photoInfo.getThumb() != null) {
                return BitmapUtil.decodeFileBytes(photoInfo.getThumbData());
            } else {
                try {
                    byte[] imageData = FileUtils.readFileBytes(photoInfo.getThumbData());
                    if (imageData != null) {
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    }
                } catch (Exception e) {
                    Logger2.warn("GroupBitmapUtils", "createScaleBitmap fail");
                }
            }
        } else if (type == 0) {
            try {
                BitmapFactory.Options options = BitmapUtil.decodeBounds(path);
                int maxLen = Math.max(options.outWidth, options.outHeight);
                // The FaceLicenseManager fields serve as the longest-side target. A photo with at
                // least 10 faces whose longest side exceeds trackIntervalMs switches to
                // detectIntervalMs.
                int desireSize = FaceLicenseManager.trackIntervalMs;
                if (photoInfo.getFaceCount() >= 10 && maxLen > FaceLicenseManager.trackIntervalMs) {
                    desireSize = FaceLicenseManager.detectIntervalMs;
                }
                bitmap = BitmapUtil.decodeScaledFile(path, options.outWidth, options.outHeight, desireSize);
            } catch (Exception e) {
                Logger2.error("GroupBitmapUtils", "createScaleBitmap fail",e);
            }
        } else {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                // For videos faceIndex is a time in milliseconds. getFrameAtTime takes
                // microseconds, so faceIndex 1500 requests 1,500,000 µs (1.5 s), snapped to the
                // closest sync frame.
                int frameIndex = faceIndex;
                Bitmap baseBitmap = mmr.getFrameAtTime(frameIndex * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                bitmap = BitmapUtils.scaleBitmap(baseBitmap, FaceLicenseManager.trackIntervalMs);
            } catch (Exception e) {
                Logger2.error("GroupBitmapUtils", "Get Video Thumb Fail", e);
            } finally {
                // release runs on every path, and its IOException is ignored so it cannot replace
                // the result.
                try { mmr.release(); } catch (java.io.IOException ignored) { }
            }
        }
        // A failed branch leaves bitmap null or invalid, and the method returns null before
        // cropping.
        if (!BitmapUtils.isValidBitmap(bitmap)) {
            return null;
        }
        return BitmapUtils.cropFaceRegion(bitmap, faceRect);
    }
}
