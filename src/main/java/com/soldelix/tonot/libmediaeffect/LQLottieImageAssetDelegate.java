/*
 * Supplies bitmaps for Lottie image assets from an effect package, drawing a brand logo or a user
 * face image over the package's own artwork. fetchBitmap decodes the package bytes for the asset
 * and then routes by file name. A name matching a configured brand goes through fetchBrandImage
 * and layoutAndDrawBrand. Any other name is looked up in the face list, and fetchFaceImage hands
 * the face picture to genFaceBitmap, which asks getSrcRect for a crop around the face. Each path
 * falls back to the plain decoded package image, which may be null, when a lookup, decode or size
 * check fails.
 */
package com.soldelix.tonot.libmediaeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieImageAsset;
import com.soldelix.tonot.libmediaeffect.brand.LQEffectBrand;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger;

import java.io.ByteArrayInputStream;
import java.util.List;

@NBSInstrumented
public final class LQLottieImageAssetDelegate implements ImageAssetDelegate {
    private static final String TAG = "LQLottieImageAssetDelegate";
    /**
     * Source of the face list, brand list, image bytes, brand paths and face provider; set once by
     * the constructor and read on every fetch.
     */
    private LQEffectPackage mPackage = null;

    public LQLottieImageAssetDelegate(LQEffectPackage lqEffectPackage) {
        this.mPackage = lqEffectPackage;
    }

    /**
     * Returns the position of the first face whose name equals the file name ignoring case, or -1
     * when none does. That position is used both as the provider's image index and as the index
     * back into the face list, so both must keep the same order.
     */
    private int assetToIndex(String fileName) {
        List<LQEffectFace> faces = this.mPackage.getParams().getFaces();
        int size = faces.size();
        for (int i = 0; i < size; i++) {
            if (fileName.compareToIgnoreCase(faces.get(i).getName()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new bitmap of the asset's width and height, with the package image at the origin
     * and the brand drawn over it. If any step fails, the input bitmap is returned unchanged.
     */
    private Bitmap fetchBrandImage(LottieImageAsset asset, LQEffectBrand brand, Bitmap bitmap) {
        if (asset.getWidth() <= 0 || asset.getHeight() <= 0) {
            Logger.errorFormat(TAG, "brand asset width %d height %d invalid", Integer.valueOf(asset.getWidth()), Integer.valueOf(asset.getHeight()));
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(asset.getWidth(), asset.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        // Scaled draws are smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Package artwork is drawn unscaled at the origin, so anything beyond the asset size is
        // clipped; a null image just leaves the transparent background.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        }
        // A missing path or a failed decode returns the original bitmap rather than the partly
        // built result, so the caller never gets the canvas without its brand.
        String brandsPath = this.mPackage.getBrandsPath(brand.getType());
        if (brandsPath == null || brandsPath.isEmpty()) {
            Logger.error(TAG, "brand path null or empty " + brand.getType());
            return bitmap;
        }
        Bitmap brandBitmap = NBSBitmapFactoryInstrumentation.decodeFile(brandsPath);
        if (brandBitmap != null) {
            // The canvas is the asset size, so the brand is laid out within the asset's bounds.
            layoutAndDrawBrand(canvas, (float) result.getWidth(), (float) result.getHeight(), brand, brandBitmap);
            return result;
        }
        Logger.error(TAG, "failed to decode brand bitmap " + brandsPath);
        return bitmap;
    }

    private Bitmap fetchFaceImage(LottieImageAsset asset, Bitmap bitmap) {
        // Assets not named after a brand must name a face; an unknown name keeps the package
        // image.
        int faceIndex = assetToIndex(asset.getFileName());
        if (-1 == faceIndex) {
            Logger.error(TAG, "error asset name format " + asset.getFileName());
            return bitmap;
        }
        LQFaceImageResProvider faceImageResProvider = this.mPackage.getFaceImageResProvider();
        if (faceImageResProvider == null) {
            Logger.error(TAG, "failed to get face image provider");
            return bitmap;
        }
        LQFaceImageResProvider.LQFaceImageRes faceImageRes = faceImageResProvider.getFaceImageRes(faceIndex);
        if (faceImageRes == null) {
            Logger.errorFormat(TAG, "failed to get image %d res from packet", Integer.valueOf(faceIndex));
            return bitmap;
        } else if (faceImageRes.mFaceImage == null) {
            Logger.error(TAG, "failed to decode face image " + faceImageRes.mAbsPath);
            return bitmap;
        } else {
            // The same index picks the blend model from the face list. genFaceBitmap gives null
            // only for a non-positive asset size, and the package image is used then.
            LQEffectFace face = this.mPackage.getParams().getFaces().get(faceIndex);
            Bitmap faceBitmap = genFaceBitmap(asset, bitmap, faceImageRes.mFaceImage, faceImageRes.mFaceRect, face.getBlendModel());
            return faceBitmap == null ? bitmap : faceBitmap;
        }
    }

    /**
     * Draws the face over the package image on a transparent bitmap of the asset's width and height.
     * Returns null only when either of those is not positive.
     */
    private Bitmap genFaceBitmap(LottieImageAsset asset, Bitmap bitmap, Bitmap faceImage, RectF faceRect, LQEffectFace.BlendModel blendModel) {
        Paint paint;
        if (asset.getWidth() <= 0 || asset.getHeight() <= 0) {
            Logger.errorFormat(TAG, "face asset width %d height %d invalid", Integer.valueOf(asset.getWidth()), Integer.valueOf(asset.getHeight()));
            return null;
        }
        Bitmap result = Bitmap.createBitmap(asset.getWidth(), asset.getHeight(), Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        }
        // With no face image, only the package artwork ends up on the new bitmap.
        if (faceImage != null) {
            Logger.info(TAG, "face rect " + faceRect);
            float width = (float) faceImage.getWidth();
            float height = (float) faceImage.getHeight();
            float assetWidth = (float) asset.getWidth();
            float assetHeight = (float) asset.getHeight();
            RectF dstRect = new RectF(0.0f, 0.0f, assetWidth, assetHeight);
            Rect srcRect = getSrcRect(width, height, assetWidth, assetHeight, faceRect);
            if (srcRect == null) {
                // No usable face crop: fit the whole image into the asset, centered
                float imageRatio = height / width;
                float assetRatio = assetHeight / assetWidth;
                // Example: a 100x200 face image into a 100x100 asset gives imageRatio 2 above
                // assetRatio 1 and fitWidth 50, so dstRect spans 25..75 across at full height.
                // Equal ratios leave dstRect as the whole asset.
                if (imageRatio > assetRatio) {
                    float fitWidth = (width / height) * assetHeight;
                    if (fitWidth < assetWidth) {
                        dstRect.left = (assetWidth - fitWidth) * 0.5f;
                        dstRect.right = assetWidth - dstRect.left;
                    }
                } else if (imageRatio < assetRatio) {
                    float fitHeight = imageRatio * assetWidth;
                    if (fitHeight < assetHeight) {
                        dstRect.top = (assetHeight - fitHeight) * 0.5f;
                        dstRect.bottom = assetHeight - dstRect.top;
                    }
                }
            }
            // Only SrcAtTop sets a paint. SRC_ATOP keeps the face only where the package artwork
            // already has alpha, so the artwork acts as a mask; other models draw with no paint,
            // plain source-over.
            if (blendModel == LQEffectFace.BlendModel.SrcAtTop) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            } else {
                paint = null;
            }
            canvas.drawBitmap(faceImage, srcRect, dstRect, paint);
        }
        return result;
    }

    // Crops the source image around the face rect so that it covers the destination; null if no crop applies
    private Rect getSrcRect(float srcWidth, float srcHeight, float dstWidth, float dstHeight, RectF faceRect) {
        float scaledWidth;
        float scaledHeight;
        float start;
        float end;
        Rect rect;
        boolean noCrop;
        // The source is taller than the destination's aspect, so it is scaled to the destination
        // width and a vertical band is cut; faceRect is read as fractions of the image. Example: a
        // 100x200 source, a 100x100 destination, face top 0.2 and bottom 0.4 give scaledHeight
        // 200, center 60 and band 10..110, so the crop is Rect(0,10,100,110).
        if (srcHeight / srcWidth > dstHeight / dstWidth) {
            scaledHeight = (srcHeight * dstWidth) / srcWidth;
            float center = ((faceRect.top + faceRect.bottom) * scaledHeight) / 2.0f;
            float rawStart = center - (dstHeight / 2.0f);
            float clampedStart = 0.0f > rawStart ? 0.0f : rawStart;
            end = clampedStart + dstHeight;
            if (end > scaledHeight) {
                end = scaledHeight;
            }
            // A band cut short by the bottom edge is shifted up to end at that edge. In the same
            // example, face top 0.8 and bottom 1.0 give center 180, end clamped to 200 and start
            // 100.
            if (end - clampedStart < dstHeight) {
                if (end >= scaledHeight) {
                    start = end - dstHeight;
                } else if (0.0f <= clampedStart) {
                    start = clampedStart;
                } else {
                    start = -1.0f;
                }
            } else {
                start = clampedStart;
            }
            if (0.0f <= start && end <= scaledHeight) {
                rect = new Rect(0, (int) Math.floor((double) ((start / scaledHeight) * srcHeight)), (int) Math.floor((double) srcWidth), (int) Math.floor((double) ((end / scaledHeight) * srcHeight)));
            } else {
                rect = null;
            }
            scaledWidth = dstWidth;
        } else {
            // Otherwise the source is scaled to the destination height and a horizontal band is
            // cut the same way, centered on the face's left and right midpoint.
            scaledWidth = (srcWidth * dstHeight) / srcHeight;
            float center = ((faceRect.left + faceRect.right) * scaledWidth) / 2.0f;
            float clampedStart = center - (dstWidth / 2.0f);
            if (0.0f > clampedStart) {
                clampedStart = 0.0f;
            }
            end = clampedStart + dstWidth;
            if (end > scaledWidth) {
                end = scaledWidth;
            }
            if (end - clampedStart < dstWidth) {
                if (end >= scaledWidth) {
                    start = end - dstWidth;
                } else if (0.0f <= clampedStart) {
                    start = clampedStart;
                } else {
                    start = -1.0f;
                }
            } else {
                start = clampedStart;
            }
            if (0.0f <= start && end <= scaledWidth) {
                rect = new Rect((int) Math.floor((double) ((start / scaledWidth) * srcWidth)), 0, (int) Math.floor((double) ((end / scaledWidth) * srcWidth)), (int) Math.floor((double) srcHeight));
            } else {
                rect = null;
            }
            scaledHeight = dstHeight;
        }
        // No crop is returned when the scaled face is already at least as wide or tall as the
        // destination, or when faceRect has no area; the caller then fits the whole image instead.
        if (scaledWidth * faceRect.width() >= dstWidth || scaledHeight * faceRect.height() >= dstHeight) {
            noCrop = true;
        } else {
            noCrop = false;
        }
        if (faceRect.width() <= 0.0f || faceRect.height() <= 0.0f) {
            noCrop = true;
        }
        if (noCrop) {
            return null;
        }
        return rect;
    }

    /**
     * Fits the brand bitmap inside the canvas, places it by the brand's X and Y alignment, and
     * draws it scaled into the chosen rectangle.
     */
    private void layoutAndDrawBrand(Canvas canvas, float canvasWidth, float canvasHeight, LQEffectBrand brand, Bitmap bitmap) {
        float brandWidth;
        float brandHeight;
        float left;
        float top;
        float right;
        float bottom;
        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();
        // Shrink the brand to fit inside the canvas, keeping its aspect ratio
        if (canvasWidth >= width && canvasHeight >= height) {
            brandHeight = height;
            brandWidth = width;
        } else if (canvasWidth / canvasHeight > width / height) {
            brandWidth = (canvasHeight * width) / height;
            brandHeight = canvasHeight;
        } else {
            brandHeight = (canvasWidth * height) / width;
            brandWidth = canvasWidth;
        }
        switch (brand.getAlignX()) {
            case Left:
                left = 0.0f;
                right = brandWidth;
                break;
            case Right:
                float offsetX = canvasWidth - brandWidth;
                left = offsetX > 0.0f ? offsetX : 0.0f;
                right = canvasWidth;
                break;
            default:
                left = (canvasWidth - brandWidth) * 0.5f;
                if (0.0f > left) {
                    left = 0.0f;
                }
                right = (brandWidth + canvasWidth) * 0.5f;
                right = right < canvasWidth ? right : canvasWidth;
                break;
        }
        switch (brand.getAlignY()) {
            case Top:
                top = 0.0f;
                bottom = brandHeight;
                break;
            case Bottom:
                float offsetY = canvasHeight - brandHeight;
                top = offsetY > 0.0f ? offsetY : 0.0f;
                bottom = canvasHeight;
                break;
            default:
                // Centered case, with each edge kept inside the canvas: a 50-high brand on a
                // 100-high canvas gives top 25 and bottom 75.
                float centerTop = (canvasHeight - brandHeight) * 0.5f;
                top = 0.0f > centerTop ? 0.0f : centerTop;
                bottom = (brandHeight + canvasHeight) * 0.5f;
                bottom = bottom < canvasHeight ? bottom : canvasHeight;
                break;
        }
        canvas.drawBitmap(bitmap, null, new RectF(left, top, right, bottom), null);
    }

    @Override
    public Bitmap fetchBitmap(LottieImageAsset asset) {
        Bitmap decodeStream;
        // The bytes are decoded once and serve as the base image for both the brand and the face
        // path. Missing or empty bytes give null, and later steps draw over transparency instead.
        byte[] imageRes = this.mPackage.getImageRes(asset.getDirName(), asset.getFileName());
        if (imageRes == null || imageRes.length == 0) {
            decodeStream = null;
        } else {
            decodeStream = NBSBitmapFactoryInstrumentation.decodeStream(new ByteArrayInputStream(imageRes));
        }
        // Brand names are checked first, ignoring case, and the first match wins, so a name shared
        // with a face resolves as a brand.
        for (LQEffectBrand brand : this.mPackage.getParams().getBrands()) {
            if (brand.getName().equalsIgnoreCase(asset.getFileName())) {
                return fetchBrandImage(asset, brand, decodeStream);
            }
        }
        return fetchFaceImage(asset, decodeStream);
    }
}
