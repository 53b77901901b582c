// Stand-in for CombineBitmap's WechatLayoutManager: a WeChat-style group grid (1 centred, 2-4 in two columns, 5-9 in three), short rows centred.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class WechatLayoutManager implements ILayoutManager {

    @Override
    public Bitmap combineBitmap(int size, int subSize, int gap, int gapColor, Bitmap[] bitmaps) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(gapColor);
        int count = Math.min(bitmaps.length, 9);
        if (count == 0) {
            return result;
        }
        int columns = count == 1 ? 1 : count <= 4 ? 2 : 3;
        int rows = (count + columns - 1) / columns;
        // The first row takes the remainder (3 gives one on top and two below).
        int firstRow = count - (rows - 1) * columns;
        float top = (size - rows * subSize - (rows - 1) * gap) / 2f;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        int index = 0;
        for (int row = 0; row < rows; row++) {
            int inRow = row == 0 ? firstRow : columns;
            float left = (size - inRow * subSize - (inRow - 1) * gap) / 2f;
            for (int col = 0; col < inRow; col++, index++) {
                Bitmap bitmap = bitmaps[index];
                if (bitmap == null) {
                    continue;
                }
                float x = left + col * (subSize + gap);
                float y = top + row * (subSize + gap);
                canvas.drawBitmap(bitmap, centreSquare(bitmap), new RectF(x, y, x + subSize, y + subSize), paint);
            }
        }
        return result;
    }

    /** The largest centred square of the bitmap, so photos are cropped rather than squashed. */
    private static Rect centreSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
