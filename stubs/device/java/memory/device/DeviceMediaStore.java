// Stand-in for the device's media provider (MediaStore, authority "media") under Robolectric: the
// images, video and files collections of the external volume in one in-memory SQLite table, kept
// while the process runs. It takes file paths (_data) as the app's legacy storage writes them and fills
// what the device's scanner would: the media type from the collection, size and modified time from
// the file.
package memory.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

public class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Made on first use: the host loads SQLite after the provider is registered. */
    private synchronized SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, datetaken INTEGER, duration INTEGER)");
        }
        return db;
    }

    /** The media type a collection holds, or null for the files collection. */
    private static Integer mediaType(Uri uri) {
        switch (uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "") {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "file":
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The row's id of an item uri (content://media/external/images/media/7), else null. */
    private static String id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private static String where(Uri uri, String selection) {
        if (mediaType(uri) != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "media_type = ?");
        }
        return id(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (mediaType(uri) != null) {
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(mediaType(uri))});
        }
        return id(uri) == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id(uri)});
    }

    /** As the device does: the changed uri and the files collection that holds every item. */
    private static void notifyChange(Uri uri) {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(uri, null);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
    }

    /** One column of an item uri's row, or null. */
    private String column(Uri uri, String column) {
        try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
            return id(uri) != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db().query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (id(uri) != null) {
            throw new IllegalArgumentException("Invalid URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (mediaType(uri) != null) {
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(uri));
        }
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (path != null && !row.containsKey(MediaStore.MediaColumns.SIZE)) {
            row.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        }
        if (path != null && !row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, new File(path).lastModified() / 1000);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        Uri item = ContentUris.withAppendedId(uri, db().insertOrThrow("files", null, row));
        notifyChange(item);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete("files", where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update("files", values, where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
