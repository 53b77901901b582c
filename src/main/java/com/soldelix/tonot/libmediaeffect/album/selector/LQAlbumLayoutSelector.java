/*
 * Indexes layouts by how many image slots they have and picks the layout whose slot shapes best
 * fit a set of photos. addLayoutInfo files each LayoutInfo into a list for its slot count. getBest
 * looks up the list for a requested count, scores each candidate with LQFaceShapeMatcher and keeps
 * the highest score.
 */
package com.soldelix.tonot.libmediaeffect.album.selector;

import android.graphics.RectF;
import android.util.SizeF;
import android.util.SparseArray;

import com.soldelix.tonot.libmediaeffect.matcher.LQFaceShapeMatcher;

import java.util.ArrayList;

public final class LQAlbumLayoutSelector {
    /**
     * Keyed by the length of a layout's slot-size array. Each list keeps insertion order, which
     * getBest relies on for its no-photo fallback and for breaking ties.
     */
    private SparseArray<ArrayList<LayoutInfo>> mLayouts = new SparseArray<>();

    public final boolean addLayoutInfo(LayoutInfo layoutInfo) {
        // A layout needs a non-empty id and at least one slot size; otherwise it is not stored and
        // the caller gets false.
        if (layoutInfo.mId == null || layoutInfo.mId.isEmpty() || layoutInfo.mImageWidgetSize == null || layoutInfo.mImageWidgetSize.length == 0) {
            return false;
        }

        ArrayList<LayoutInfo> infos = mLayouts.get(layoutInfo.mImageWidgetSize.length);
        if (infos == null) {
            infos = new ArrayList<>();
            mLayouts.append(layoutInfo.mImageWidgetSize.length, infos);
        }

        infos.add(layoutInfo);
        return true;
    }

    public final LayoutInfo getBest(SizeF[] sizes, RectF[] rects, int layoutSize) {
        if (sizes.length != rects.length) {
            return null;
        }

        ArrayList<LayoutInfo> infos = mLayouts.get(layoutSize);
        if (infos == null || infos.isEmpty()) {
            return null;
        }

        // With no photos there is nothing to score, so the first layout added for this count is
        // returned.
        if (sizes.length == 0) {
            return infos.get(0);
        }

        // A candidate must score above -0.1 to be chosen, so if every score is -0.1 or lower the
        // result is null. Because the comparison is strict, ties keep the earlier layout, and a
        // score of 1 or more stops the scan at once. Example: scores 0.4, 0.7, 0.7 return the
        // second layout.
        final float nMatch = -0.1f;
        LayoutInfo bestInfo = null;
        float bestMatch = nMatch;

        for (LayoutInfo info : infos) {
            float match = LQFaceShapeMatcher.match(sizes, rects, info.mImageWidgetSize, sizes.length);
            if (match > bestMatch) {
                if (match >= 1f) {
                    return info;
                }
                bestInfo = info;
                bestMatch = match;
            }
        }
        return bestInfo;
    }

    public class LayoutInfo {
        private String mId;
        private SizeF[] mImageWidgetSize;
        private int mVersion;

        public String getId() {
            return mId;
        }

        public SizeF[] getImageWidgetSize() {
            return mImageWidgetSize;
        }

        public int getVersion() {
            return mVersion;
        }

        public LayoutInfo(String id, int version, SizeF[] sizes) {
            mId = id;
            mVersion = version;
            // Later changes to the caller's array do not alter the stored sizes, but
            // getImageWidgetSize hands out this internal array itself.
            mImageWidgetSize = new SizeF[sizes.length];
            System.arraycopy(sizes, 0, mImageWidgetSize, 0, sizes.length);
        }
    }
}
