/*
 * Requests a whole album page rather than one element. It fills the order and child ids with empty
 * strings and leaves the element ids, listener and display options null.
 */
package album.image;

import com.soldelix.tonot.common.utils.StringUtils;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DefaultAlbumImageRequest extends AlbumImageRequest {


    // Each set bit in mask replaces the matching trailing argument with its default
    public DefaultAlbumImageRequest(ImageView imageView, String albumId, String sheetId, String pageId, int reqWidth, int reqHeight, int mask, DefaultConstructorMarker constructorMarker) {
        // Bit 16 zeroes reqWidth and bit 32 zeroes reqHeight; other bits change nothing.
        this(imageView, albumId, sheetId, pageId, (mask & 16) != 0 ? 0 : reqWidth, (mask & 32) != 0 ? 0 : reqHeight);
    }

    @Override
    public String buildCacheKey() {
        // Unlike the parent, never queries the DAO, so diff stays null unless setDiff was called.
        // The key covers diff, album, sheet, page, childElementId and size.
        if (this.getCacheKey() == null) {
            StringBuilder sb = new StringBuilder();
            if (!this.isLoaded()) {
                this.setLoaded(true);
            }

            sb.append(this.getDiff());
            sb.append(this.getAlbumId());
            sb.append(this.getSheetId());
            sb.append(this.getPageId());
            sb.append(this.getChildElementId());
            sb.append(this.getReqWidth());
            sb.append(this.getReqHeight());
            this.setCacheKey(StringUtils.md5(sb.toString()));
        }

        String key = this.getCacheKey();
        Intrinsics.checkNotNull(key);
        return key;
    }



    public DefaultAlbumImageRequest(ImageView imageView, String albumId, String sheetId, String pageId, int reqWidth, int reqHeight) {
        // Mask 2496 is 0x800+0x100+0x80+0x40, so resourceItem, listener, childElementId and
        // elementId become null while both sizes pass through.
        super(imageView, "", albumId, sheetId, pageId, "", null, null, null, reqWidth, reqHeight, null,2496,null);
    }
}
