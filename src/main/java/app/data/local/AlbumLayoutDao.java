/*
 * Queries t_album_layout rows as AlbumLayoutInfo, keyed by id. It adds lookups by id and version,
 * by photo count, by photo count with sub tag id and album type, and by presence of a tag, plus a
 * delete by id and version. The single-row lookup fills one entity straight from the cursor. The
 * list queries hand their cursor to convertCursorToList and pass the result through
 * CollectionUtils.nullToEmptyList.
 */
package app.data.local;

import android.database.Cursor;

import com.soldelix.tonot.common.utils.CollectionUtils;

import app.data.base.BaseDao;
import app.data.base.ConvertException;

import java.util.List;

public class AlbumLayoutDao extends BaseDao<String, AlbumLayoutInfo> {

    public AlbumLayoutDao(CommonDatabaseHelper databaseHelper) {
        super("t_album_layout", "id", databaseHelper);
    }

    public AlbumLayoutInfo findByIdAndVersion(String id, int version) {
        AlbumLayoutInfo info = newEntity();
        try (Cursor ct = getDatabaseHelper().getReadableDatabase().query(getTableName(), null, "id= ? AND version= ? ", new String[]{id, String.valueOf(version)}, null, null, null, "1")) {
            if (ct.moveToFirst()) {
                try {
                    info.convertFrom(ct);
                } catch (ConvertException e) {
                    com.winom.olog.Log.exception("AlbumLayoutDao", "Convert Exception", e);
                }
            }
        }
        return info;
    }

    public List<AlbumLayoutInfo> findByPhotoCount(int photoCount) {
        return CollectionUtils.nullToEmptyList(convertCursorToList(getDatabaseHelper().getReadableDatabase().query(getTableName(), null, "photo_count= ? ", new String[]{String.valueOf(photoCount)}, null, null, null, null)));
    }

    public List<AlbumLayoutInfo> findByPhotoCountSubTagAndType(int photoCount, String subTagId, int albumType) {
        return CollectionUtils.nullToEmptyList(convertCursorToList(getDatabaseHelper().getReadableDatabase().query(getTableName(), null, "photo_count= ? AND sub_tag_id = ? AND album_type = ? ", new String[]{String.valueOf(photoCount), subTagId, String.valueOf(albumType)}, null, null, null, null)));
    }

    public List<AlbumLayoutInfo> findTagged() {
        // The tag NOT NULL condition keeps every row whose tag column holds any value, including
        // an empty string.
        return CollectionUtils.nullToEmptyList(convertCursorToList(getDatabaseHelper().getReadableDatabase().query(getTableName(), null, "tag NOT NULL ", null, null, null, null, null)));
    }

    public boolean deleteByIdAndVersion(String id, int version) {
        // Returns true only when exactly one row was deleted; zero or several matching rows give
        // false, and notifyChange runs in every case.
        boolean ret = getDatabaseHelper().getWritableDatabase().delete(getTableName(), "id= ? AND version= ? ", new String[]{id, String.valueOf(version)}) == 1;
        notifyChange(1, id, -1);
        return ret;
    }

    @Override
    protected AlbumLayoutInfo newEntity() {
        return new AlbumLayoutInfo();
    }
}
