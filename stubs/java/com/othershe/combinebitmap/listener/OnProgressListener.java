// Stand-in for CombineBitmap's OnProgressListener: told when combining starts and handed the finished bitmap.
package com.othershe.combinebitmap.listener;

import android.graphics.Bitmap;

public interface OnProgressListener {
    void onStart();

    void onComplete(Bitmap bitmap);
}
