/*
 * Describes an image widget: its background name, a face rectangle and a pixel size, all read once
 * from the native item when the object is built. Before its own fields are read, the widget
 * constructor runs and fills in id, geometry and visibility.
 */
package com.soldelix.tonot.libmediaeffect.widgets;

import android.graphics.RectF;
import android.util.Size;

public class LQImageItem extends LQWidgetItem {
    private String mBackground;
    private RectF mFaceRect;
    private Size mImageSize;

    private native String GetBackground(long item);

    private native float[] GetFaceRect(long item);

    private native int[] GetImageSize(long item);

    LQImageItem(long context) {
        super(context);
        mBackground = GetBackground(context);

        float[] face = GetFaceRect(context);
        if (face != null) {
            // The native array is treated as x, y, width, height and turned into left, top, right,
            // bottom; for example {0.2, 0.1, 0.5, 0.6} becomes RectF(0.2, 0.1, 0.7, 0.7).
            mFaceRect = new RectF(face[0], face[1], face[0] + face[2], face[1] + face[3]);
        } else {
            // With no face data the rectangle covers the unit square from 0 to 1 on both axes.
            mFaceRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        }

        int[] swh = GetImageSize(context);
        if (swh != null) {
            mImageSize = new Size(swh[0], swh[1]);
        } else {
            // A missing size becomes 0 by 0 rather than null, so callers can always read the width
            // and height.
            mImageSize = new Size(0, 0);
        }
    }

    public String getBackground() {
        return mBackground;
    }

    public RectF getFaceRect() {
        return mFaceRect;
    }

    public Size getImageSize() {
        return mImageSize;
    }

    @Override
    public LQImageItem findItem(String id) {
        // A plain image item has no children, so it can only match itself; any other id gives
        // null.
        return (id.compareTo(mId) == 0)? this : null;
    }
}
