/*
 * Resolves a uri to a readable local file path. A file uri gives its own path, and any scheme
 * other than content gives null. A content uri first has its DATA column queried, and that path is
 * used only if the file exists. Otherwise the stream is copied into the cache as picked_<millis>,
 * and the copy's absolute path is returned. A failure at any step gives null and does not throw.
 */
package com.soldelix.libphoto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked uri into a readable file path: file uris give their path, media uris their DATA
 * column, and any other content uri is copied into the cache folder.
 */
public class UriPathUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = queryData(context, uri);
        // DATA may be null or may point to a file that does not exist, so existence decides
        // whether the copy is needed.
        if (path != null && new File(path).exists()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String queryData(Context context, Uri uri) {
        // Any exception from the query, such as a provider without this column, counts as no path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // Each call makes a new copy, and this class never deletes old copies.
        File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and the loop also stops on 0.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            // Removes the partial copy after a read or write failure.
            out.delete();
            return null;
        }
    }
}
