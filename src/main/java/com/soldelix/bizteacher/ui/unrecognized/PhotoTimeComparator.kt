/*
 * Orders photo items newest first by photoInfo.time: for times 200 and 100, compare returns -1, so
 * 200 sorts ahead.
 */
package com.soldelix.bizteacher.ui.unrecognized

import com.soldelix.bizgroup.model.PhotoFeatureItem

object PhotoTimeComparator : Comparator<PhotoFeatureItem> {
    override fun compare(o1: PhotoFeatureItem, o2: PhotoFeatureItem): Int {
        return when {
            o2.photoInfo.time < o1.photoInfo.time -> -1
            o2.photoInfo.time == o1.photoInfo.time -> 0
            else -> 1
        }
    }
}
