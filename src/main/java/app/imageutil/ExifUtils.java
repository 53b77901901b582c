/*
 * Copies the capture time and two GPS tags from one image's EXIF data into another's, sets the
 * target's image width and length to the given values, and saves the target file.
 */
package app.imageutil;

public class ExifUtils {

    public static void copyExifInfo(String srcPath, String targetPath, int width, int height) {
        // Null paths do nothing. Any failure opening, reading or saving is logged and swallowed,
        // so the caller gets no signal of it.
        if (srcPath == null || targetPath == null) {
            return;
        }
        try {
            androidx.exifinterface.media.ExifInterface srcExifInfo = new androidx.exifinterface.media.ExifInterface(srcPath);
            androidx.exifinterface.media.ExifInterface targetExifInfo = new androidx.exifinterface.media.ExifInterface(targetPath);
            targetExifInfo.setAttribute("DateTime", srcExifInfo.getAttribute("DateTime"));
            targetExifInfo.setAttribute("GPSAltitude", srcExifInfo.getAttribute("GPSAltitude"));
            targetExifInfo.setAttribute("GPSLongitude", srcExifInfo.getAttribute("GPSLongitude"));
            targetExifInfo.setAttribute("ImageWidth", String.valueOf(width));
            targetExifInfo.setAttribute("ImageLength", String.valueOf(height));
            targetExifInfo.saveAttributes();
        } catch (Exception e) {
            com.winom.olog.Log.error("ExifUtils", "srcPath:" + srcPath + "destPath:" + targetPath + "Exception:" + e);
        }
    }
}
