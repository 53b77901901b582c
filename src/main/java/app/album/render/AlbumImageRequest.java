/*
 * Describes one request to render an album image into an ImageView, carrying the ids that locate
 * the page and element, the requested size, display options, a listener and a bitmap callback. The
 * view is held weakly, and a mutable state and extra string travel with the request. getCacheKey
 * folds all of this plus the page's diff into one MD5 key, reading the diff from the page table on
 * first use unless setDiff ran first.
 */
package app.album.render;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.album.db.AlbumDatabaseManager;
import com.soldelix.tonot.common.utils.StringUtils;
import app.service.image.options.ImageDisplayOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public class AlbumImageRequest {
    private final String albumId;
    private Function1<? super Bitmap, Unit> callback;
    private String cacheKey;
    private final String childElementId;
    private final String childId;
    /**
     * Set by setDiff even for a null value; while false, the first getCacheKey call loads the diff
     * from the page table.
     */
    private boolean diffFetched;
    private final String elementId;
    private String extra;
    private final ImageLoadListener listener;
    private final String orderId;
    private final String pageId;
    private final int reqHeight;
    private final int reqWidth;
    private final ImageDisplayOptions requestOptions;
    private final String sheetId;
    private int state;
    /**
     * Weak, so a pending request does not keep its view reachable; once the view is collected
     * getView returns null.
     */
    private final WeakReference<ImageView> viewRef;
    private String diff;

    /**
     * The five page-locating ids throw at once when null; element ids, listener and options may be
     * null and the size may be 0.
     */
    public AlbumImageRequest(ImageView view, String orderId, String albumId, String sheetId, String pageId, String childId, String elementId, String childElementId, ImageLoadListener listener, int reqWidth, int reqHeight, ImageDisplayOptions requestOptions) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(albumId, "albumId");
        Intrinsics.checkNotNullParameter(sheetId, "sheetId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");
        Intrinsics.checkNotNullParameter(childId, "childId");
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
        this.requestOptions = requestOptions;
        this.viewRef = new WeakReference<>(view);
        this.state = 1;
    }

    public final String getDiff() {
        return this.diff;
    }

    public final String getElementId() {
        return this.elementId;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final int getState() {
        return this.state;
    }

    public final ImageLoadListener getListener() {
        return this.listener;
    }

    public final String getOrderId() {
        return this.orderId;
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

    public final ImageDisplayOptions getRequestOptions() {
        return this.requestOptions;
    }

    /**
     * Unchecked cast of the stored wildcard type; returns null when no callback was set.
     */
    public final Function1<Bitmap, Unit> getCallback() {
        return (Function1<Bitmap, Unit>) this.callback;
    }

    public final ImageView getView() {
        WeakReference<ImageView> weakReference = this.viewRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    public final void setDiff(String diff) {
        this.diff = diff;
        this.diffFetched = true;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setCallback(Function1<? super Bitmap, Unit> callback) {
        this.callback = callback;
    }

    /**
     * The key is built once and memoized, so later setDiff, setExtra or setState calls leave it
     * unchanged; the first call may run a database query on the calling thread.
     */
    public String getCacheKey() {
        if (this.cacheKey == null) {
            StringBuilder sb = new StringBuilder();
            if (!this.diffFetched) {
                setDiff(AlbumDatabaseManager.INSTANCE.getPageDao().getDiffByPage(this.orderId, this.childId, this.albumId, this.sheetId, this.pageId));
            }
            // Fields join without separators and null values append as the text null: diff d, ids
            // o, a, s, p, c, no element ids, size 100x200 and no extra hash the text
            // doaspcnullnull100200.
            sb.append(this.diff);
            sb.append(this.orderId);
            sb.append(this.albumId);
            sb.append(this.sheetId);
            sb.append(this.pageId);
            sb.append(this.childId);
            sb.append(this.elementId);
            sb.append(this.childElementId);
            sb.append(this.reqWidth);
            sb.append(this.reqHeight);
            String extra = this.extra;
            // State takes part in the key only together with a non-null extra.
            if (extra != null) {
                sb.append(extra);
                sb.append(this.state);
            }
            this.cacheKey = StringUtils.md5(sb.toString());
        }
        String key = this.cacheKey;
        // Throws if the hash helper returned null rather than handing out a null key.
        Intrinsics.checkNotNull(key);
        return key;
    }

    /**
     * Prints the weak reference object, not the view; cacheKey shows null until getCacheKey has
     * run.
     */
    public String toString() {
        return "AlbumImageRequest(orderId='" + this.orderId + "', albumId='" + this.albumId + "', sheetId='" + this.sheetId + "', pageId='" + this.pageId + "', childId='" + this.childId + "', elementId=" + this.elementId + ", childElementId=" + this.childElementId + ", listener=" + this.listener + ", reqWidth=" + this.reqWidth + ", reqHeight=" + this.reqHeight + ", view=" + this.viewRef + ", cacheKey=" + this.cacheKey + ", diff=" + this.diff + ")";
    }

    public interface ImageLoadListener {
        void loadFail();

        void onLoadSuccess();
    }

    /**
     * Each mask bit replaces one trailing argument with null or 0 before delegating: 64 elementId,
     * 128 childElementId, 256 listener, 512 reqWidth, 1024 reqHeight, 2048 requestOptions; mask
     * 576 (64 + 512) nulls elementId and zeroes reqWidth while the rest pass through.
     */
    public AlbumImageRequest(ImageView view, String orderId, String albumId, String sheetId, String pageId, String childId, String elementId, String childElementId, ImageLoadListener listener, int reqWidth, int reqHeight, ImageDisplayOptions requestOptions, int mask, DefaultConstructorMarker marker) {
        this(view, orderId, albumId, sheetId, pageId, childId, (mask & 64) != 0 ? null : elementId, (mask & 128) != 0 ? null : childElementId, (mask & 256) != 0 ? null : listener, (mask & 512) != 0 ? 0 : reqWidth, (mask & 1024) != 0 ? 0 : reqHeight, (mask & 2048) != 0 ? null : requestOptions);
    }
}
