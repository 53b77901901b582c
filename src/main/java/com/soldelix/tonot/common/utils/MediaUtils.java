/*
 * Helpers for images and videos on Android: reading pixel or video dimensions, registering files
 * in MediaStore, deleting them from both the store and disk, encoding an image as Base64 JPEG, and
 * moving a file into DCIM/Memory. insertMedia routes by isImageFile to insertImage or insertVideo.
 * moveToMemoryDir ends with scanMediaFile, which broadcasts a scan request and then inserts the
 * record itself. Each MediaMetadataRetriever is freed through release in a finally block. Failures
 * are mostly swallowed and fall back to 0, "" or an untouched output array.
 */
package com.soldelix.tonot.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.winom.olog.Log;
import app.util.AppProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

@NBSInstrumented
public class MediaUtils {

    /**
     * Exceptions from release are ignored, so cleanup in a finally block never replaces the
     * method's own result.
     */
    public static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {

        }
    }

    /**
     * Deletes the MediaStore row whose DATA column equals path from the external files collection,
     * then the file itself through FileUtils.deleteFile. The file is removed even when the store
     * delete throws.
     */
    public static void deleteMedia(String path) {
        Context context = AppProperties.getInstance().getContext();
        final ContentResolver resolver = context.getContentResolver();
        String WHERE = MediaStore.MediaColumns.DATA + "=?";
        String[] WHERE_ARGS = new String[]{path};

        try {
            resolver.delete(MediaStore.Files.getContentUri("external"), WHERE,
                    WHERE_ARGS);
        } catch (Exception ignored) {
        }
        FileUtils.deleteFile(path);
    }

    /**
     * False for a missing file and for any exception, including the NullPointerException that File
     * raises on a null path.
     */
    public static boolean fileExists(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" when the Uri has no resolvable path, the file is missing or decoding fails. The
     * first decode reads only the bounds. inSampleSize is the long side divided by 1080 in integer
     * math, so 4000x3000 gives 3, while anything under 2160 gives 0 or 1 and decodes at full size.
     * RGB_565 stores two bytes per pixel and no alpha.
     */
    public static String encodeImageBase64(Uri uri) {
        Bitmap originalBitmap;
        String fileStr = "";
        String orgPath = UriUtils.getPath(AppProperties.getInstance().getContext(), uri);
        if (!TextUtils.isEmpty(orgPath) && MediaUtils.fileExists(orgPath)) {
            File file = new File(orgPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            NBSBitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 1080;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            originalBitmap = NBSBitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), options);
            if (originalBitmap == null) {
                return fileStr;
            }
            // Turns the pixels by the EXIF rotation, so the JPEG written below, which holds only
            // pixels, keeps the orientation the tag described.
            int degrees = BitmapUtil.readExifRotation(file.getAbsolutePath());
            if (degrees != 0) {
                originalBitmap = BitmapUtil.rotateBitmap(degrees, originalBitmap);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] data = null;
            // Tries quality 90, 70, 50, 30 and 10, and keeps the first Base64 result no larger
            // than 3 MiB (3,145,728 bytes). If even 10 is too large, that last result is used. The
            // loop always runs at least once, so data is set before new String.
            for (int quality = 90; quality > 0; quality -= 20) {
                outputStream.reset();
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                data = Base64.encode(outputStream.toByteArray(), Base64.NO_PADDING);
                if (data != null && data.length > 1024 * 1024 * 3) {
                } else {
                    break;
                }
            }
            fileStr = new String(data);
        }
        return fileStr;
    }

    /**
     * size must have exactly three slots: width, height, then 1 when the decoded MIME type ends in
     * "png" (any case), else 0. Bad arguments or a missing file leave size untouched.
     */
    public static void getImageSize(String filePath, int[] size) {
        if (size == null || size.length != 3 || TextUtils.isEmpty(filePath) || !IoUtils.exists2(filePath)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        NBSBitmapFactoryInstrumentation.decodeFile(filePath, options);
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        size[2] = (TextUtils.isEmpty(options.outMimeType) || !options.outMimeType.toLowerCase().endsWith("png")) ? 0 : 1;
    }

    /**
     * Fills size with width, then height. Images are measured by decoding bounds only; anything
     * else is read as video, where a rotation of 90 or 270 swaps the stored width and height, so a
     * 1920x1080 clip at 90 degrees reports 1080x1920. Missing metadata makes parseInt throw, and
     * that is swallowed.
     */
    public static void getMediaSize(String filePath, int[] size) {
        if (size == null || size.length != 2 ||
                TextUtils.isEmpty(filePath)) {
            return;
        }
        if (isImageFile(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            NBSBitmapFactoryInstrumentation.decodeFile(filePath, options);
            size[0] = options.outWidth;
            size[1] = options.outHeight;
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation == 90 || rotation == 270) {
                size[1] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                size[0] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else {
                size[0] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                size[1] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
        } catch (Exception e) {
        } finally {
            release(retriever);
        }
    }

    /**
     * Same as the video branch of getMediaSize, without the image check.
     */
    public static void getVideoSize(String filePath, int[] size) {
        if (size == null || size.length != 2 || TextUtils.isEmpty(filePath)) {
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (rotation == 90 || rotation == 270) {
                size[1] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                size[0] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else {
                size[0] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                size[1] = Integer.parseInt(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            }
        } catch (Exception e) {
        } finally {
            release(retriever);
        }
    }

    /**
     * The MIME type comes straight from the extension. For example, "a/b.png" gives "image/png",
     * and a file without an extension, or a .jpg, gives "image/jpeg". DATE_TAKEN is in milliseconds.
     */
    public static Uri insertImage(ContentResolver resolver, String filePath) {
        // Title and display name are the file name without folder or extension, e.g. "/x/b.png"
        // gives "b".
        String name = FilePathUtils.getBaseName(filePath);
        String ext = FilePathUtils.getExtension(filePath);
        if (MiscUtils.isEmpty(ext)) {
            ext = "jpg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // jpg files are image/jpeg: the media store refuses "image/jpg", which has no extension
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + ("jpg".equalsIgnoreCase(ext) ? "jpeg" : ext));
        values.put(MediaStore.Images.Media.DATA, filePath);
        long time = System.currentTimeMillis();
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        return resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Anything isImageFile rejects, audio or unknown files included, is registered as a video.
     */
    public static Uri insertMedia(ContentResolver resolver, String filePath) {
        if (isImageFile(filePath)) {
            return insertImage(resolver, filePath);
        } else {
            return insertVideo(resolver, filePath);
        }
    }

    public static Uri insertVideo(ContentResolver resolver, String filePath) {
        int duration = 0;
        long dateTaken = System.currentTimeMillis();
        // A missing extension defaults to mp4, and the MIME type is "video/" plus the raw
        // extension, so "clip.MOV" gives "video/MOV".
        String ext = FilePathUtils.getExtension(filePath);
        if (MiscUtils.isEmpty(ext)) {
            ext = "mp4";
        }

        // DATE_TAKEN stays in milliseconds while DATE_ADDED and DATE_MODIFIED take seconds, e.g.
        // 12345678 ms becomes 12345.
        long dateSeconds = dateTaken / 1000;
        File file = new File(filePath);

        ContentValues values = new ContentValues(13);
        values.put(MediaStore.Video.Media.TITLE,
                FilePathUtils.getBaseName(filePath));
        values.put(MediaStore.Video.Media.DISPLAY_NAME,
                FilePathUtils.getBaseName(filePath));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + ext);
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateSeconds);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateSeconds);
        values.put(MediaStore.Video.Media.DATA, filePath);
        // file.length() is 0 for a missing file, and the duration likewise falls back to 0.
        values.put(MediaStore.Video.Media.SIZE, file.length());
        duration = getVideoDuration(filePath);
        values.put(MediaStore.Video.Media.DURATION, duration);
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values);
        return uri;
    }

    /**
     * Asks the MIME map about the extension first; hasImageExtension checks the name suffix only
     * when the map knows no type.
     */
    public static boolean isImageFile(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null) {
            return hasImageExtension(path);
        }

        return mimeType.contains("image");
    }

    /**
     * Case-insensitive suffix match against jpg, jpeg, png, gif, bmp and webp; null or empty gives
     * false.
     */
    private static boolean hasImageExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        if (path.toLowerCase().endsWith(".jpg")) {
            return true;
        } else if (path.toLowerCase().endsWith(".jpeg")) {
            return true;
        } else if (path.toLowerCase().endsWith(".png")) {
            return true;
        } else if (path.toLowerCase().endsWith(".gif")) {
            return true;
        } else if (path.toLowerCase().endsWith(".bmp")) {
            return true;
        } else if (path.toLowerCase().endsWith(".webp")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A path already under the public DCIM directory is returned untouched; that check runs before
     * the query string is removed. Otherwise the file is renamed into DCIM/Memory with a "Memory_"
     * prefix, e.g. "/sdcard/Download/a.jpg?x=1" becomes ".../DCIM/Memory/Memory_a.jpg", then
     * scanned and registered. A failed rename is only logged, and the new path is still registered
     * and returned.
     */
    public static String moveToMemoryDir(String filePath) {
        File oldDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (filePath.startsWith(oldDir.getAbsolutePath())) {
            return filePath;
        }
        if (!oldDir.exists()) {
            oldDir.mkdirs();
        }
        File memoryDir = new File(String.format(Locale.ENGLISH, "%s%s%s", oldDir.getAbsolutePath(), File.separator, "Memory"));
        if (!memoryDir.exists()) {
            memoryDir.mkdirs();
        }
        if (!TextUtils.isEmpty(filePath) && filePath.contains("?")) {
            // Drops everything from the first '?', so a URL-style suffix does not end up in the
            // file name.
            filePath = filePath.substring(0, filePath.indexOf("?"));
        }
        String memoryFile = FilePathUtils.concat(memoryDir.getAbsolutePath(), String.format(Locale.ENGLISH, "%s%s%s", "Memory", "_", FilePathUtils.getName(filePath)));
        IoUtils.rename(filePath, memoryFile);
        scanMediaFile(AppProperties.getInstance().getContext(), memoryFile);
        Log.info("MediaUtils", " Move File Success: " + memoryFile);
        return memoryFile;
    }

    /**
     * Duration in milliseconds from the retriever. Gives 0 for a missing file, absent metadata or
     * any failure, and a failure is logged with the path.
     */
    public static int getVideoDuration(String path) {
        if (!fileExists(path)) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String dura = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return dura != null ? Integer.parseInt(dura) : 0;
        } catch (Exception ex) {
            Log.error("MediaUtils", path + "");
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * Broadcasts a scan request for the file, then inserts the record itself through insertMedia
     * and returns that Uri.
     */
    public static Uri scanMediaFile(Context context, String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanIntent.setData(contentUri);
        context.sendBroadcast(scanIntent);
        return insertMedia(context.getContentResolver(), path);
    }
}
