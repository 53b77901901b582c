/*
 * Looks up resource rows by id. findById never returns null: when no row matches or the row cannot
 * be converted, it returns a fresh, empty ResourceInfo, so callers tell a miss by fields such as
 * getId being null.
 */
package app.data.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.winom.olog.Log;
import app.data.base.BaseDao;
import app.data.base.ConvertException;

public class ResourceDao extends BaseDao<String, ResourceInfo> {

	public ResourceDao(CommonDatabaseHelper helper){
		super("resource","id",helper);
	}
	@Override
	protected ResourceInfo newEntity() {
		return new ResourceInfo();
	}
    public ResourceInfo findById(String id) {
        String selection = "id= ?";
        String[] selectionArgs = new String[]{
               id
        };
        ResourceInfo result = newEntity();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // The limit of "1" stops after the first match; id is the primary key, so at most one row
        // can match anyway.
        Cursor cursor = db.query(
                getTableName(),
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1"
        );
        // The cursor is closed in finally whether conversion succeeds or fails.
        try{
            if(cursor.moveToFirst()){

                try {
                    result.convertFrom(cursor);
                }  catch (ConvertException e) {
                    // On a conversion failure an empty entity is returned, as when nothing matches.
                    Log.exception("ResourceDao","Convert Exception",e);
                    result = newEntity();
                }
            }
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return result;
    }

}
