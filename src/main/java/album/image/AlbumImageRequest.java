/*
 * Describes one image load for an album page element and derives the key that identifies its
 * rendered bitmap. The constructor stores the identifiers, the target size, the display options
 * and a weak link to the target view. buildCacheKey then reads the page's diff value from the page
 * relation DAO when it has not been read yet, hashes it together with every identifier and the
 * size, and keeps the result in cacheKey for later calls. The diff, the loaded flag and the key
 * are reachable through accessors, so a subclass can build its own key. The callback is assigned
 * after construction and read back through getCallback.
 */
package album.image;

import com.soldelix.tonot.common.utils.StringUtils;
import android.graphics.Bitmap;
import android.widget.ImageView;

import album.storage.AlbumDatabaseManager;
import app.service.image.options.ImageDisplayOptions;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public class AlbumImageRequest  {
    public interface Listener {
        void loadSuccess();
        void loadFail();
    }

    private final String orderId;
    private final String albumId;
    private final String sheetId;
    private final String pageId;
    private final String childId;
    private final String elementId;
    private final String childElementId;
    private final Listener listener;
    private final int reqWidth;
    private final int reqHeight;
    private final ImageDisplayOptions resourceItem;
    /**
     * Held weakly so a pending request does not keep the ImageView from being garbage collected.
     */
    private final WeakReference<ImageView> view;

    /**
     * Null until buildCacheKey first runs or setCacheKey is called; once set, it is returned
     * without hashing again.
     */
    private String cacheKey;
    private String diff;
    /**
     * True once diff has been fetched or set, so the DAO is queried at most once per request.
     */
    private boolean loaded;
    private Function1<? super Bitmap, Unit> callback;

    public final String getAlbumId() {
        return this.albumId;
    }

    /**
     * Concatenates, with no separators, diff, the order, album, sheet, page and child ids, both
     * element ids, width and height, then stores the MD5 of that text; null fields are appended as
     * the text null.
     */
    public String buildCacheKey() {
        if (cacheKey == null) {
            StringBuilder sb = new StringBuilder();
            if (!loaded) {
                setDiff(AlbumDatabaseManager.INSTANCE.getPageRelationDao().getDiffByPage(orderId, childId, albumId, sheetId, pageId));
                setLoaded(true);
            }
            sb.append(diff);
            sb.append(orderId);
            sb.append(albumId);
            sb.append(sheetId);
            sb.append(pageId);
            sb.append(childId);
            sb.append(elementId);
            sb.append(childElementId);
            // Size is part of the key, so 200x200 and 400x400 loads of the same element get
            // separate cache entries.
            sb.append(reqWidth);
            sb.append(reqHeight);
            cacheKey = StringUtils.md5(sb.toString());
        }
        String key = cacheKey;
        // Throws NullPointerException if the hash came back null, so the method never returns
        // null.
        Intrinsics.checkNotNull(key);
        return key;
    }

    public final String getChildElementId() {
        return this.childElementId;
    }

    public final String getDiff() {
        return this.diff;
    }

    public final String getElementId() {
        return this.elementId;
    }

    public final String getCacheKey() {
        return this.cacheKey;
    }

    public final Listener getListener() {
        return this.listener;
    }

    public final String getPageId() {
        return this.pageId;
    }

    public final int getReqHeight() {
        return this.reqHeight;
    }

    public final int getReqWidth() {
        return this.reqWidth;
    }

    public final ImageDisplayOptions getResourceItem() {
        return this.resourceItem;
    }

    /**
     * Unchecked cast from the wildcard type stored by setCallback; returns null when no callback
     * was set.
     */
    public final Function1<Bitmap, Unit> getCallback() {
        return (Function1<Bitmap, Unit>) this.callback;
    }

    public final String getSheetId() {
        return this.sheetId;
    }

    public final ImageView getView() {
        WeakReference<ImageView> viewRef = this.view;
        // Returns null once the ImageView has been collected, so callers must check before drawing
        // into it.
        return viewRef != null ? viewRef.get() : null;
    }

    protected final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Setting null makes the next buildCacheKey call rebuild the key, reusing the current diff if
     * it is already loaded.
     */
    public final void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Also marks the diff as loaded, so buildCacheKey uses this value instead of querying the DAO.
     */
    public final void setDiff(String diff) {
        this.diff = diff;
        this.loaded = true;
    }

    protected final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }


    public final void setCallback(Function1<? super Bitmap, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public String toString() {
        return "AlbumImageRequest(orderId='" + this.orderId + "', albumId='" + this.albumId + "', sheetId='" + this.sheetId + "', pageId='" + this.pageId + "', childId='" + this.childId + "', elementId=" + this.elementId + ", childElementId=" + this.childElementId + ", listener=" + this.listener + ", reqWidth=" + this.reqWidth + ", reqHeight=" + this.reqHeight + ", view=" + this.view + ", cacheKey=" + this.cacheKey + ", diff=" + this.diff + ")";
    }


    public AlbumImageRequest(ImageView view, String orderId, String albumId, String sheetId, String pageId,
                      String childId, String elementId, String childElementId, Listener listener,
                      int reqWidth, int reqHeight, ImageDisplayOptions resourceItem) {
        this.orderId = orderId;
        this.albumId = albumId;
        this.sheetId = sheetId;
        this.pageId = pageId;
        this.childId = childId;
        this.elementId = elementId;
        this.childElementId = childElementId;
        this.listener = listener;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.resourceItem = resourceItem;
        this.view = new WeakReference<>(view);
    }

    // Each set bit in mask replaces the matching trailing argument with its default
    public AlbumImageRequest(ImageView view, String orderId, String albumId, String sheetId, String pageId,
                             String childId, String elementId, String childElementId, Listener listener,
                             int reqWidth, int reqHeight, ImageDisplayOptions resourceItem, int mask, DefaultConstructorMarker constructorMarker) {
        // For example, a mask of 0x600 sets bits 0x200 and 0x400, so reqWidth and reqHeight both
        // become 0; bits below 0x40 change nothing, and the first six arguments always pass
        // through.
        this(view, orderId,albumId,sheetId,pageId,childId,
                (mask & 0x40) != 0 ? null : elementId,
                (mask & 0x80) != 0 ? null : childElementId,
                (mask & 0x100) != 0 ? null : listener,
                (mask & 0x200) != 0 ? 0 : reqWidth,
                (mask & 0x400) != 0 ? 0 : reqHeight,
                (mask & 0x800) != 0 ? null : resourceItem);
    }
}
