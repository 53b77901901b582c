/*
 * Relocates SQLite files into a subdirectory of the user's directory, named by an MD5 of the class
 * id joined with the flag. Each combination of user, class and flag therefore gets its own
 * database files. Both openOrCreateDatabase overrides resolve names through getDatabasePath, so
 * the helper's file lands there.
 */
package app.album.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.StringUtils;

import java.io.File;

public final class DatabaseContextWrapper extends ContextWrapper {
    private final String basePath;

    public DatabaseContextWrapper(Context context, String uid, String classId, boolean flag) {
        super(context);
        String userDir = IoUtils.getUserDir(context, uid);
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(classId)) {
            sb.append(classId);
        }
        // A null or empty classId contributes nothing. For example, classId null with flag true
        // hashes "true", and classId "c1" with flag false hashes "c1false".
        this.basePath = userDir + "/" + StringUtils.md5(sb.toString() + flag);
        // The directory is made in the constructor, before any database is opened inside it.
        IoUtils.mkdirs(this.basePath);
    }

    @Override // android.content.ContextWrapper
    public File getDatabasePath(String name) {
        return new File(this.basePath, name);
    }

    @Override // android.content.ContextWrapper
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory) {
        // The mode argument is ignored, and the file is opened at the path from getDatabasePath.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), cursorFactory);
    }

    @Override // android.content.ContextWrapper
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler databaseErrorHandler) {
        // This overload also ignores mode and passes the caller's error handler on to
        // SQLiteDatabase.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), cursorFactory, databaseErrorHandler);
    }
}
