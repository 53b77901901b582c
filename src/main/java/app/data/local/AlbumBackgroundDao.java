/*
 * Reads and writes AlbumBackgroundInfo rows in t_album_background, keyed by id, and adds a lookup
 * that matches both id and version.
 */
package app.data.local;

import android.database.Cursor;

import app.data.base.BaseDao;
import app.data.base.ConvertException;

public class AlbumBackgroundDao extends BaseDao<String, AlbumBackgroundInfo> {
    public AlbumBackgroundDao(CommonDatabaseHelper databaseHelper) {
        super("t_album_background", "id", databaseHelper);
    }

    public AlbumBackgroundInfo findByIdAndVersion(String id, int version) {
        AlbumBackgroundInfo info = newEntity();
        // The version is bound as a string argument and at most one row is read. With no match or
        // a failed conversion, the caller gets an unfilled or partly filled entity, never null.
        try (Cursor ct = getDatabaseHelper().getReadableDatabase().query(getTableName(), null, "id= ? AND version= ? ", new String[]{id, String.valueOf(version)}, null, null, null, "1")) {
            if (ct.moveToFirst()) {
                try {
                    info.convertFrom(ct);
                } catch (ConvertException e) {
                    com.winom.olog.Log.exception("AlbumBackgroundDao", "Convert Exception", e);
                }
            }
        }
        return info;
    }

    @Override
    protected AlbumBackgroundInfo newEntity() {
        return new AlbumBackgroundInfo();
    }
}
