/*
 * Draws a group avatar from up to three photo thumbnails, stacked as rounded, white-bordered cards
 * of decreasing width anchored at the top-left, with a small badge when the first photo's type is
 * 1. setData copies the list, clears the current bitmaps and loads the thumbnails synchronously on
 * a ThreadManager thread. The loaded list is published only if no newer setData call has replaced
 * the list, and then a redraw is posted. onDraw reads the published list and builds a rounded copy
 * of each bitmap on every draw.
 */
package com.soldelix.bizgroup.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.soldelix.bizgroup.BizResources;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 群头像
 */
@NBSInstrumented
public class StackingAvatarView extends View {

    /**
     * The list from the latest setData call; volatile because the loader thread compares against
     * it.
     */
    private volatile List<PhotoInfo> photos;

    /**
     * Replaced as a whole by loadBitmaps and setData; volatile so the UI thread sees the list
     * published by the loader thread.
     */
    private volatile List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Type of the first non-null photo in the last published load; a value of 1 shows the badge.
     */
    private int avatarType;

    private int avatarSize = AppUtils.dpToPx(40);
    /**
     * Used as the width of the widest card.
     */
    private int avatarSpacing = AppUtils.dpToPx(50);

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Decoded and scaled to 10x5dp once per instance.
     */
    private Bitmap badge = BitmapUtil.scaleBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(), BizResources.typeBadge),
            AppUtils.dpToPx(10), AppUtils.dpToPx(5), true);

    public StackingAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StackingAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs off the UI thread and takes at most three photos, skipping null entries. A null bitmap
     * from the loader is still added, and onDraw skips it. An empty or null list publishes an
     * empty list and keeps the previous type.
     */
    private void loadBitmaps(List<PhotoInfo> photoInfos) {
        List<Bitmap> loaded = new ArrayList<>();
        int type = avatarType;
        if (!CollectionUtils.isEmpty(photoInfos)) {
            for (int i = 0; i < photoInfos.size(); i++) {
                // Stops once three bitmaps are loaded.
                if (loaded.size() > 2) {
                    break;
                }
                if (photoInfos.get(i) == null) {
                    continue;
                }
                if (loaded.size() == 0) {
                    type = photoInfos.get(i).getType();
                }
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setWidth(avatarSpacing);
                builder.setHeight(avatarSize);
                builder.setTag(photoInfos.get(i).getThumb());
                loaded.add(imageLoader.loadBitmapSync(builder.build()));
            }
        }
        // Reference check against the latest list: each setData makes a new list, so the results
        // of an older load are dropped.
        if (photoInfos == photos) {
            avatarType = type;
            bitmaps = loaded;
        }
        // postInvalidate because this runs on a worker thread.
        postInvalidate();
    }

    private void loadAvatarsAsync(List<PhotoInfo> photos) {
        ThreadManager.getInstance().execute(() -> loadBitmaps(photos));
    }


    /**
     * Stretches the bitmap to exactly width x height, scaling each axis separately, then draws it
     * as a 5dp-radius rounded rect inset by the 2dp stroke and outlines it in white. Example: a
     * 100x80 bitmap drawn at 140x120 uses scales of 1.4 and 1.5. Null input returns null.
     */
    public Bitmap roundBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float widthScale = 1.0f * width / bitmapWidth;
        float heightScale = 1.0f * height / bitmapHeight;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(widthScale, heightScale);
        Bitmap bitmap2 = BitmapUtil.createBitmapSafe(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(scaleMatrix);
        paint.setShader(bitmapShader);
        float strokeWidth = AppUtils.dpToPx(2);
        float radius = AppUtils.dpToPx(5);
        RectF rect = new RectF(strokeWidth, strokeWidth,
                width - strokeWidth,
                height - strokeWidth);
        canvas.drawRoundRect(rect, radius, radius, paint);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(rect, radius, radius, p);
        return bitmap2;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Local copy, so a list swap by the loader during this draw does not change the list being
        // iterated.
        List<Bitmap> bitmaps = this.bitmaps;
        if (!CollectionUtils.isEmpty(bitmaps)) {
            // Drawn from last to first so index 0, the narrowest, ends on top; each wider card
            // beneath shows a 5dp strip on the right.
            for (int i = bitmaps.size() - 1; i >= 0; i--) {
                Bitmap bitmap = bitmaps.get(i);
                if (bitmap == null) {
                    continue;
                }
                // Only indexes 0 to 2 have a drawing, matching the limit of three in loadBitmaps.
                if (i == 2) {
                    canvas.drawBitmap(roundBitmap(bitmap, avatarSpacing, avatarSize), 0, 0, paint);
                } else if (i == 1) {
                    canvas.drawBitmap(roundBitmap(bitmap, avatarSpacing - AppUtils.dpToPx(5), avatarSize), 0, 0, paint);
                } else if (i == 0) {
                    canvas.drawBitmap(roundBitmap(bitmap, avatarSpacing - AppUtils.dpToPx(10), avatarSize), 0, 0, paint);
                }
            }

            // The badge sits 7dp from the left and 10dp above the bottom of the cards.
            if (avatarType == 1) {
                canvas.drawBitmap(badge, AppUtils.dpToPx(7), avatarSize - AppUtils.dpToPx(10), paint);
            }
        }
    }

    /**
     * photos must not be null, since the ArrayList copy constructor throws on null. Clearing
     * bitmaps here leaves the view blank on its next draw until the new load publishes.
     */
    @SuppressLint("CheckResult")
    public void setData(List<PhotoInfo> photos) {
        this.photos = new ArrayList<>(photos);
        bitmaps = new ArrayList<>();
        loadAvatarsAsync(this.photos);
    }
}
