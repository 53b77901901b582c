/*
 * Holds parsed EXIF contents: up to five IFDs held by id, the byte order, an optional thumbnail
 * and an indexed list of raw byte chunks. Each entry goes to the IFD named by its id, and that IFD
 * is created the first time it is needed. equals compares the byte order, thumbnail and raw
 * chunks, then each IFD slot in turn.
 */
package app.exif;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ExifData {
    /**
     * Each slot's index is the IFD id, from 0 to 4.
     */
    private final ExifIfd[] ifds = new ExifIfd[5];
    private final ByteOrder byteOrder;
    private byte[] thumbnail;
    private ArrayList<byte[]> rawValues = new ArrayList<>();

    ExifData(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    protected void addIfd(ExifIfd ifd) {
        // ifd.getId() is used directly as the index, so it must be 0 to 4 or the array access
        // throws. Any IFD already in that slot is replaced.
        ifds[ifd.getId()] = ifd;
    }

    protected ExifTag addEntry(ExifTag entry) {
        // A null entry gives null. Otherwise the tag's own IFD id picks the target.
        return (entry != null) ? addEntryToIfd(entry, entry.getIfdId()) : null;
    }

    protected ExifTag addEntryToIfd(ExifTag entry, int ifdId) {
        if (entry != null && ExifTag.isValidIfd(ifdId)) {
            return getOrCreateIfd(ifdId).setEntry(entry);
        }
        return null;
    }

    protected List<ExifTag> getAllEntries() {
        final ArrayList<ExifTag> list = new ArrayList<>();
        for (ExifIfd ifd : ifds) {
            // Empty slots are skipped, so the list holds tags from IFD 0 up to IFD 4, in that
            // order.
            if (ifd == null) continue;

            final ExifTag[] entries = ifd.getEntries();
            if (entries != null) {
                for (ExifTag tag : entries) {
                    list.add(tag);
                }
            }
        }

        return list;
    }

    protected ByteOrder getByteOrder() {
        return byteOrder;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        }

        if (other instanceof ExifData) {
            ExifData data = (ExifData) other;
            // Reference comparison is enough for ByteOrder, because it has only the two shared
            // constants.
            if (data.byteOrder != byteOrder ||
                    data.rawValues.size() != rawValues.size() ||
                    !Arrays.equals(data.thumbnail, thumbnail)) {
                return false;
            }

            for (int j = 0; j < rawValues.size(); j++) {
                if (!Arrays.equals(data.rawValues.get(j), rawValues.get(j))) {
                    return false;
                }
            }

            for (int i = 0; i < 5; ++i) {
                ExifIfd ifd = data.getIfd(i);
                ExifIfd ifd1 = getIfd(i);
                // If both slots are null, ifd != ifd1 is false, so they count as equal. If only
                // one is null, the result is false.
                if (ifd != ifd1 && (ifd == null || !ifd.equals(ifd1))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected byte[] getThumbnail() {
        return thumbnail;
    }

    protected ExifIfd getIfd(int ifdId) {
        return ExifTag.isValidIfd(ifdId) ? ifds[ifdId] : null;
    }

    protected ExifIfd getOrCreateIfd(int ifdId) {
        // ifdId is not range-checked here, so callers must pass a valid id such as one already
        // checked by ExifTag.isValidIfd.
        ExifIfd ifd = ifds[ifdId];
        if (ifd == null) {
            ifd = new ExifIfd(ifdId);
            ifds[ifdId] = ifd;
        }

        return ifd;
    }

    protected byte[] getRawValue(int index) {
        return rawValues.get(index);
    }

    protected int getRawValueCount() {
        return rawValues.size();
    }

    protected ExifTag getEntry(short tagId, int ifdId) {
        // ifdId indexes the array unchecked, so 0 to 4 is required.
        final ExifIfd ifd = ifds[ifdId];
        return ifd == null ? null : ifd.getEntry(tagId);
    }

    protected boolean hasThumbnail() {
        return thumbnail != null;
    }

    protected boolean hasRawValues() {
        return rawValues.size() != 0;
    }

    protected void removeEntry(short tagId, int ifdId) {
        final ExifIfd ifd = ifds[ifdId];
        if (ifd == null) {
            return;
        }

        ifd.removeEntry(tagId);
    }

    protected void setThumbnail(byte[] buffer) {
        thumbnail = buffer;
    }

    protected void setRawValue(int index, byte[] buffer) {
        // For example, with two stored chunks, setRawValue(5, b) adds null at indexes 2, 3 and 4
        // and then b at 5. Later getRawValue(3) returns null, and hasRawValues is true even if
        // every chunk is null.
        if (index < rawValues.size()) {
            rawValues.set(index, buffer);
        } else {
            // pad with nulls up to the requested index
            for (int i = rawValues.size(); i < index; i++) {
                rawValues.add(null);
            }
            rawValues.add(buffer);
        }
    }
};
