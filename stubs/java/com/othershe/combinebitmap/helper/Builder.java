// Stand-in for CombineBitmap's Builder: collects size, gap, colours and bitmaps, and combines them with its layout manager.
package com.othershe.combinebitmap.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.othershe.combinebitmap.layout.ILayoutManager;
import com.othershe.combinebitmap.layout.WechatLayoutManager;
import com.othershe.combinebitmap.listener.OnProgressListener;

public class Builder {
    private final Context context;
    private ILayoutManager layoutManager = new WechatLayoutManager();
    private int size;
    private int gap;
    private int gapColor = Color.WHITE;
    private Bitmap[] bitmaps = new Bitmap[0];
    private OnProgressListener progressListener;

    public Builder(Context context) {
        this.context = context;
    }

    public Builder setLayoutManager(ILayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        return this;
    }

    /** Side of the square result, in pixels. */
    public Builder setSize(int size) {
        this.size = size;
        return this;
    }

    /** Space between the cells and around them, in pixels. */
    public Builder setGap(int gap) {
        this.gap = gap;
        return this;
    }

    public Builder setGapColor(int gapColor) {
        this.gapColor = gapColor;
        return this;
    }

    public Builder setBitmaps(Bitmap... bitmaps) {
        this.bitmaps = bitmaps == null ? new Bitmap[0] : bitmaps;
        return this;
    }

    public Builder setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /** Combines on the calling thread: onStart, then onComplete with the grid bitmap. */
    public void build() {
        if (progressListener != null) {
            progressListener.onStart();
        }
        int count = Math.min(bitmaps.length, 9);
        int columns = count <= 1 ? 1 : count <= 4 ? 2 : 3;
        int side = Math.max(size, 1);
        int subSize = Math.max((side - gap * (columns + 1)) / columns, 1);
        Bitmap result = layoutManager.combineBitmap(side, subSize, gap, gapColor, bitmaps);
        if (progressListener != null) {
            progressListener.onComplete(result);
        }
    }
}
