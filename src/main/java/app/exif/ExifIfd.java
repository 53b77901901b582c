package app.exif;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One image file directory: the entries of one IFD id, keyed by tag id.
 */
class ExifIfd {
    private final int id;
    private final Map<Short, ExifTag> entries = new LinkedHashMap<>();

    ExifIfd(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    ExifTag[] getEntries() {
        return entries.values().toArray(new ExifTag[0]);
    }

    ExifTag getEntry(short tagId) {
        return entries.get(tagId);
    }

    /**
     * Returns the entry this one replaces, or null.
     */
    ExifTag setEntry(ExifTag entry) {
        return entries.put(entry.getTagId(), entry);
    }

    void removeEntry(short tagId) {
        entries.remove(tagId);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExifIfd)) {
            return false;
        }
        ExifIfd ifd = (ExifIfd) other;
        return ifd.id == id && ifd.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
