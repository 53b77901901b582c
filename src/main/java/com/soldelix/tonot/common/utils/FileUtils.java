package com.soldelix.tonot.common.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * File helpers: md5 of files, deleting, copying and reading files, capture dates of photos and videos, and
 * paths for new cache files.
 */
public final class FileUtils {
    private FileUtils() {
    }

    // ---- md5 ----

    /** Lower-case hex md5 of the file's bytes, or null when the file cannot be read. */
    public static String getFileMd5(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getFileMd5(File file) {
        return file == null ? null : getFileMd5(file.getPath());
    }

    public static String getMd5(String path) {
        return getFileMd5(path);
    }

    // ---- existence, size ----

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static long getFileSize(String path) {
        return TextUtils.isEmpty(path) ? 0 : getFileSize(new File(path));
    }

    public static long getFileSize(File file) {
        return file != null && file.isFile() ? file.length() : 0;
    }

    // ---- deleting ----

    /** Deletes a file, or a folder with everything in it. Returns whether it is gone. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    public static boolean forceDeleteFile(File file) {
        return deleteFile(file);
    }

    /** Deletes the file or folder, throwing when something is left. */
    public static void forceDelete(File file) throws IOException {
        if (!deleteFile(file)) {
            throw new IOException("Unable to delete " + file);
        }
    }

    /** Deletes the file or folder; never throws. */
    public static boolean deleteQuietly(File file) {
        try {
            return deleteFile(file);
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes everything inside {@code dir}, keeping the folder itself. */
    public static void deleteAllFiles(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    // ---- copying, reading ----

    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readStream(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] readFileBytes(String path) {
        if (!fileExists(path)) {
            return null;
        }
        try {
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    // ---- paths ----

    /** The app's files folder, ending with a separator. */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    private static String newCachePath(String suffix) {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, UUID.randomUUID().toString() + suffix).getAbsolutePath();
    }

    /** A new, unused path for an image in the cache folder. */
    public static String createCacheImagePath() {
        return newCachePath(".jpg");
    }

    /** A new, unused path for a temporary file in the cache folder. */
    public static String createTempPath() {
        return newCachePath(".tmp");
    }

    // ---- capture dates ----

    /** When the photo was taken, from its EXIF date; the file's modification time when it has none. */
    public static long getExifDate(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        try {
            ExifInterface exif = new ExifInterface(path);
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (TextUtils.isEmpty(date)) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (!TextUtils.isEmpty(date)) {
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).parse(date).getTime();
            }
        } catch (IOException | ParseException | RuntimeException ignored) {
            // falls back to the modification time
        }
        return file.lastModified();
    }

    /** When the video was recorded, from its metadata; 0 when it has none. */
    public static long getVideoTime(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (TextUtils.isEmpty(date)) {
                return 0;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date.length() > 15 ? date.substring(0, 15) : date).getTime();
        } catch (ParseException | RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }

    /** When the video was recorded; the file's modification time when the metadata has no date. */
    public static long getVideoDate(String path) {
        long time = getVideoTime(path);
        return time != 0 ? time : new File(path).lastModified();
    }

    /** Capture time of a photo or video file. */
    public static long getMediaFileDate(File file) {
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mov") || name.endsWith(".mkv")
                || name.endsWith(".webm")) {
            return getVideoDate(file.getAbsolutePath());
        }
        return getExifDate(file.getAbsolutePath());
    }
}
