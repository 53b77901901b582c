package app.imageutil;

public class ExifUtils {

    /**
     * Width and height are written from the arguments, not copied from the source. Any exception
     * is caught and not rethrown, so callers never learn of failure.
     */
    public static void copyExifInfo(String srcPath, String targetPath, int width, int height) {
        if (srcPath == null || targetPath == null) {
            return;
        }
        try {
            androidx.exifinterface.media.ExifInterface srcExifInfo = new androidx.exifinterface.media.ExifInterface(srcPath);
            androidx.exifinterface.media.ExifInterface targetExifInfo = new androidx.exifinterface.media.ExifInterface(targetPath);
            targetExifInfo.a0("DateTime", srcExifInfo.j("DateTime"));
            targetExifInfo.a0("GPSAltitude", srcExifInfo.j("GPSAltitude"));
            targetExifInfo.a0("GPSLongitude", srcExifInfo.j("GPSLongitude"));
            targetExifInfo.a0("ImageWidth", String.valueOf(width));
            targetExifInfo.a0("ImageLength", String.valueOf(height));
            targetExifInfo.W();
        } catch (Exception e) {
            com.winom.olog.Log.error("ExifUtils", "srcPath:" + srcPath + "destPath:" + targetPath + "Exception:" + e);
        }
    }
}
