/*
 * Reads and deletes rows of the album table by album id, on top of a generic base DAO that
 * receives the table name, key column and database helper in the constructor. Each read opens a
 * database from the shared helper, runs a parameterised query through an instrumented wrapper and
 * closes the cursor with try-with-resources. When no row matches, a lookup returns a default
 * instead: an empty name, a scale of 1.0 or an empty list.
 */
package album.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public final class AlbumDao extends BaseDao<String, AlbumInfo> {

    public AlbumDao(AlbumDatabaseHelper helper) {
        // Hands the album table and its id column to the base class so its generic operations work
        // on this table.
        super(AlbumInfo.TABLE_NAME, AlbumInfo.FIELD_ID, helper);
    }

    @Override
    protected AlbumInfo createEntity() {
        // Supplies a new, empty AlbumInfo whenever the base class needs an entity to fill.
        return new AlbumInfo();
    }

    public void deleteById(String albumId) {
        String[] selectionArgs = new String[] { albumId };
        String selection = AlbumInfo.FIELD_ID + " = ?";
        SQLiteDatabase database = getOpenHelper().getWritableDatabase();
        // Binding the id as an argument keeps it out of the SQL text; an id with no row deletes
        // nothing.
        NBSSQLiteInstrumentation.delete(database, getTableName(), selection, selectionArgs);
    }

    public String getAlbumName(String albumId) {
        String[] columns = new String[] { AlbumInfo.FIELD_NAME };
        String selection = String.format(Locale.ENGLISH, "%s = ?", AlbumInfo.FIELD_ID);
        String[] selectionArgs = new String[] { albumId };

        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        // The limit of "1" stops after the first match; id is the primary key, so at most one row
        // can match anyway.
        try (Cursor cursor = NBSSQLiteInstrumentation.query(database, getTableName(), columns, selection, selectionArgs, null, null, null, "1")) {
            String name = "";
            // An empty result and a NULL name column both yield the empty string, so callers never
            // get null.
            if (cursor.moveToFirst()) {
                String string = cursor.getString(cursor.getColumnIndex(AlbumInfo.FIELD_NAME));
                if (string != null) {
                    name = string;
                }
            }
            return name;
        }
    }

    public float getAlbumScale(String albumId) {
        String[] columns = new String[] { AlbumInfo.FIELD_SCALE };
        String selection = String.format(Locale.ENGLISH, "%s = ?", AlbumInfo.FIELD_ID);
        String[] selectionArgs = new String[] { albumId};

        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        try (Cursor cursor = NBSSQLiteInstrumentation.query(database, getTableName(), columns, selection, selectionArgs, null, null, null, "1")) {
            // The missing-row fallback of 1.0f matches the column's schema default of 1.
            return cursor.moveToFirst() ? cursor.getFloat(cursor.getColumnIndex(AlbumInfo.FIELD_SCALE)) : 1.0f;
        }
    }

    public List<AlbumInfo> getAllAlbumInfo() {
        // Only id and version are read, so name and scale in the returned objects keep their
        // defaults "" and 1f.
        String[] columns = new String[]{ AlbumInfo.FIELD_ID, AlbumInfo.FIELD_VERSION };
        List<AlbumInfo> albums = new ArrayList<>();
        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        try (Cursor cursor = NBSSQLiteInstrumentation.query(database, getTableName(), columns, null, null, null, null, null)) {
            // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
            // returned.
            if (cursor.moveToFirst()) {
                do {
                    AlbumInfo album = new AlbumInfo();
                    album.setId(cursor.getString(cursor.getColumnIndex(AlbumInfo.FIELD_ID)));
                    album.setVersion(cursor.getInt(cursor.getColumnIndex(AlbumInfo.FIELD_VERSION)));
                    albums.add(album);
                } while (cursor.moveToNext());
            }
        }
        return albums;
    }
}
