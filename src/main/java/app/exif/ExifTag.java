package app.exif;

/**
 * One EXIF entry: its tag id, the IFD (0..4) it belongs to and its value.
 */
class ExifTag {
    private final short tagId;
    private final int ifdId;
    private final Object value;

    ExifTag(short tagId, int ifdId, Object value) {
        this.tagId = tagId;
        this.ifdId = ifdId;
        this.value = value;
    }

    static boolean isValidIfd(int ifdId) {
        return ifdId >= 0 && ifdId < 5;
    }

    short getTagId() {
        return tagId;
    }

    int getIfdId() {
        return ifdId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExifTag)) {
            return false;
        }
        ExifTag tag = (ExifTag) other;
        return tag.tagId == tagId && tag.ifdId == ifdId
                && (value == null ? tag.value == null : value.equals(tag.value));
    }

    @Override
    public int hashCode() {
        return tagId * 31 + ifdId;
    }
}
