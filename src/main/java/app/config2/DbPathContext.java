/*
 * Wraps a Context so that SQLite database files live under a given directory instead of the
 * default location. UserDatabase uses it to place each user's user.db in that user's directory.
 */
package app.config2;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.soldelix.tonot.common.utils.IoUtils;

import java.io.File;

public class DbPathContext extends ContextWrapper {

    private String dir;

    public DbPathContext(Context ctx, String dir) {
        super(ctx);
        this.dir = dir;
    }

    @Override
    public File getDatabasePath(String name) {
        // mkdirs runs on each lookup before the path is returned. Both openOrCreateDatabase
        // overloads ignore mode and resolve the file through this method.
        IoUtils.mkdirs(dir);
        return new File(dir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}
