/*
 * Orders album items by firstLetter: items marked "#" go after all others and tie with each other,
 * and the rest use plain string order; null items throw.
 */
package album.theme.dialog

import android.text.TextUtils
import com.soldelix.bizgroup.model.CheckAlbumItem

internal object AlbumFirstLetterComparator : Comparator<CheckAlbumItem> {
    override fun compare(o1: CheckAlbumItem?, o2: CheckAlbumItem?): Int {
        return if (TextUtils.equals(o2!!.firstLetter, "#")) {
            if (TextUtils.equals(o1!!.firstLetter, "#")) 0 else -1
        } else if (TextUtils.equals(o1!!.firstLetter, "#")) {
            1
        } else {
            o1.firstLetter.compareTo(o2.firstLetter)
        }
    }
}
