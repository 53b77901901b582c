/*
 * Reads EXIF data from a byte array into an ExifData2 and gets or sets its orientation tag. A
 * failed read is logged as a warning and returns the object anyway, and a missing orientation tag
 * gives -1.
 */
package app.exif2;

import app.exif.ExifData2;

import java.io.IOException;

public class ExifHelper {

    public static ExifData2 readExif(byte[] data) {
        ExifData2 exif = new ExifData2();
        try {
            exif.readExif(data);
        } catch (IOException e) {
            com.winom.olog.Log.warnFormat("ExifUtils", "Failed to read EXIF data", e);
        }
        return exif;
    }

    public static int getOrientation(ExifData2 exif) {

        Integer value = exif.getTagIntValue(ExifData2.TAG_ORIENTATION);
        if (value == null) {
            return -1;  // We don't know the orientation. Return -1.
        }

        short v = value.shortValue();
        return ExifData2.convertOrientation(v);
    }

    public static void setOrientation(ExifData2 exif, int value) {
        exif.setTagValue(ExifData2.TAG_ORIENTATION, value);
    }

}
