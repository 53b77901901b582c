/*
 * Immutable value holder for one image: its file path, thumbnail path, uri, pixel size and a child
 * element id, all set once by the constructor.
 */
package app.album.mix;

import android.util.Size;

import kotlin.jvm.internal.Intrinsics;

public class ImageInfo {
    private final String path;
    private final String thumbPath;
    private final String uri;
    private final Size size;
    private final String childElementId;

    /**
     * The origin argument is kept as the child element id that is snapshotted alone.
     */
    public ImageInfo(String path, String thumbPath, String origin, String uri, Size size) {
        // Size is the only argument checked, and a null size throws here. The paths, uri and id
        // may be null and are stored as given.
        Intrinsics.checkNotNullParameter(size, "size");
        this.path = path;
        this.thumbPath = thumbPath;
        this.uri = uri;
        this.size = size;
        this.childElementId = origin;
    }

    public final String getChildElementId() {
        return this.childElementId;
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getThumbPath() {
        return this.thumbPath;
    }

    public final String getPath() {
        return this.path;
    }

    public final Size getSize() {
        return this.size;
    }
}
