/*
 * Small file-system helpers built on java.io and Android Context: quiet closing, zipping a list of
 * files, creating app and per-user directories, reading an asset into memory, renaming and
 * deleting. Failures in the directory, asset and rename helpers are logged, not thrown. zipFiles
 * alone passes IOException on to its caller.
 */
package com.soldelix.tonot.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.winom.olog.Log;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IoUtils {
    private static final String TAG = "IOUtils";

    /**
     * Null is ignored and an IOException from close is swallowed, so this can sit in finally
     * blocks without masking an earlier exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Each entry is named by the text after the last '/', so "/a/b/x.log" becomes "x.log", and
     * paths that do not exist are skipped. Two sources with the same file name would produce the
     * same entry name, which ZipOutputStream rejects with a ZipException.
     */
    public static void zipFiles(String[] srcFileNames, String zipFileName) throws IOException {
        BufferedInputStream in = null;
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
            byte[] buffer = new byte[2048];
            int count;

            for (int i = 0; i < srcFileNames.length; i++) {
                File f = new File(srcFileNames[i]);
                if (f.exists()) {
                    in = new BufferedInputStream(new FileInputStream(srcFileNames[i]), 2048);
                    out.putNextEntry(new ZipEntry(srcFileNames[i].substring(srcFileNames[i].lastIndexOf("/") + 1)));
                    while ((count = in.read(buffer, 0, 2048)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    // Each file's stream is closed before the next one opens. The finally block
                    // closes a stream left open by a failed read or write, and closing out writes
                    // the end of the zip.
                    closeQuietly(in);
                }
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static String getInternalDir(Context context) {
        String file = context.getFilesDir().getPath();
        // The path is returned even when creation failed, so it may name a directory that does not
        // exist.
        if (!mkdirs(file)) {
            Log.errorFormat(TAG, "create app internal directory failed! dir: %s", file);
        }
        return file;
    }


    public static String getUserDir(Context context, String uid) {
        // Gives one directory per user under the internal dir, named by StringUtils.md5(uid)
        // rather than by uid itself.
        String file = getInternalDir(context) + "/" + StringUtils.md5(uid);
        if (!mkdirs(file)) {
            Log.errorFormat(TAG, "create user directory failed! dir: %s", file);
        }
        return file;
    }

    public static boolean exists2(String path) {
        // Null or empty paths give false without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * True if dir already is a directory or was created with any missing parents; false if a plain
     * file has that name.
     */
    public static boolean mkdirs(String dir) {
        File file = new File(dir);
        if (file.exists()) {
            return file.isDirectory();
        } else {
            return file.mkdirs();
        }
    }

    /**
     * Never returns null. A missing asset or read error is logged, and whatever bytes were read so
     * far, possibly none, are returned.
     */
    public static byte[] readAssetBytes(Context context, String filename) {
        int len;
        byte[] buffer = new byte[1024];

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;

        try {
            inputStream = context.getResources().getAssets().open(filename);

            // Read assets data to ByteArrayOutputStream
            while (true) {
                len = inputStream.read(buffer);
                if (len == -1) {
                    break;
                }
                outputStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Log.errorFormat(TAG, "can't find file[%s] in assets, errMsg: %s", filename, e.getMessage());
        } finally {
            closeQuietly(inputStream);
        }

        return outputStream.toByteArray();
    }

    public static void rename(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        // A failed renameTo is only logged, so callers cannot tell that it failed.
        if (!oldFile.renameTo(newFile)) {
            Log.errorFormat(TAG, "rename file failed, oldname: %s, newName: %s", oldName, newName);
        }
    }

    public static boolean deleteFile(String path) {
        // Null or empty path gives false without calling FileUtils.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return FileUtils.deleteQuietly(new File(path));
    }
}
