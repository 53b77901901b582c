/*
 * Wraps an Android context so that SQLite database files are placed in a directory chosen by user,
 * class id and VIP flag instead of the app's default database folder.
 */
package album.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.StringUtils;

import java.io.File;

public final class AlbumDatabaseContext extends ContextWrapper {
    private final String databaseDirPath;

    public AlbumDatabaseContext(Context ctx, String uid, String classId, boolean isVip) {
        super(ctx);
        String userDir = IoUtils.getUserDir(ctx, uid);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(classId)) {
            builder.append(classId);
        }
        // The folder name is the MD5 of the class id (if non-empty) followed by "true" or "false";
        // for example, class "abc" with VIP gives md5("abctrue"), and a null class id gives
        // md5("true").
        databaseDirPath = userDir + "/" + StringUtils.md5(builder.append(isVip).toString());
        // Creating the directory here means opening a database later does not fail on a missing
        // parent folder.
        IoUtils.mkdirs(databaseDirPath);
    }

    @Override
    public File getDatabasePath(String name) {
        return new File(databaseDirPath, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode argument is ignored; both overloads resolve the name through getDatabasePath.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }

}
