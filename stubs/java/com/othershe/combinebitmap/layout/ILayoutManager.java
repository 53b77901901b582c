// Stand-in for CombineBitmap's ILayoutManager: places up to nine bitmaps on a square canvas.
package com.othershe.combinebitmap.layout;

import android.graphics.Bitmap;

public interface ILayoutManager {
    Bitmap combineBitmap(int size, int subSize, int gap, int gapColor, Bitmap[] bitmaps);
}
