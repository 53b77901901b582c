/*
 * Reports whether on-disk SQLite databases are older than expected by opening each one read-only
 * and reading its user_version. User and gallery databases sit in per-uid subfolders of the files
 * directory and count as stale below version 18. The thumbnail database sits in the app's database
 * directory and counts as stale below version 2. Each method returns true at the first stale file
 * it finds. A database that fails to open is logged and skipped.
 */
package app.update;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.soldelix.tonot.common.utils.IoUtils;
import com.winom.olog.Log;
import java.io.File;

public class DbUpdateChecker {

    public static boolean needsUserOrGalleryDbUpdate(final Context context) {
        // Presence alone decides here: this gallery.db is never opened, so its existence returns
        // true before any uid folder is examined.
        if (context.getDatabasePath("gallery.db").exists()) {
            return true;
        }

        // Only visible directories count as uid folders. If the files directory cannot be read,
        // listFiles returns null and the result is false.
        File[] uidFolders = context.getFilesDir().listFiles(file -> !file.isHidden() && file.isDirectory());
        if (uidFolders == null) {
            return false;
        }
        SQLiteDatabase db = null;
        for (File uidFolder : uidFolders) {
            // check user DataBase need update
            File userDbFile = new File(uidFolder, "user.db");
            if (userDbFile.exists()) {
                // An open failure throws SQLException, which is logged, and the file is skipped.
                // The finally block runs on every path, including the early return.
                try {
                    db = SQLiteDatabase.openDatabase(userDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    // an up-to-date user db still goes on to the gallery db check
                    if (db != null && db.getVersion() < 18) {
                        Log.info("DBUpdateUtils", "User DataBase need update");
                        return true;
                    }
                } catch (SQLException e) {
                    Log.exception("DBUpdateUtils", "User db Exception", e);
                } finally {
                    IoUtils.closeQuietly(db);
                }
            }
            // check gallery DataBase need update
            File galleryDbFile = new File(uidFolder, "gallery.db");
            if (galleryDbFile.exists()) {
                try {
                    db = SQLiteDatabase.openDatabase(galleryDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    // continue still runs the finally block, so an up-to-date database is closed
                    // before the next uid folder is checked.
                    if (db == null || db.getVersion() >= 18) {
                        continue;
                    }
                    Log.info("DBUpdateUtils", "Group DataBase need update");
                    return true;
                } catch (SQLException e) {
                    Log.exception("DBUpdateUtils", "Group db Exception", e);
                } finally {
                    IoUtils.closeQuietly(db);
                }
            }
        }
        return false;
    }

    /**
     * Same gallery steps as needsUserOrGalleryDbUpdate, without the user.db check.
     */
    public static boolean needsGalleryDbUpdate(final Context context) {
        if (context.getDatabasePath("gallery.db").exists()) {
            return true;
        }

        File[] uidFolders = context.getFilesDir().listFiles(file -> !file.isHidden() && file.isDirectory());
        if (uidFolders == null) {
            return false;
        }
        SQLiteDatabase db = null;
        for (File uidFolder : uidFolders) {
            // check gallery DataBase need update
            File galleryDbFile = new File(uidFolder, "gallery.db");
            if (galleryDbFile.exists()) {
                try {
                    db = SQLiteDatabase.openDatabase(galleryDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    if (db == null || db.getVersion() >= 18) {
                        continue;
                    }
                    Log.info("DBUpdateUtils", "Group DataBase need update");
                    return true;
                } catch (SQLException e) {
                    Log.exception("DBUpdateUtils", "Group db Exception", e);
                } finally {
                    IoUtils.closeQuietly(db);
                }
            }
        }
        return false;
    }

    /**
     * Unlike the gallery checks, nothing outside the uid folders is consulted, so an app without
     * uid folders reports false.
     */
    public static boolean needsUserDbUpdate(final Context context) {
        File[] uidFolders = context.getFilesDir().listFiles(file -> !file.isHidden() && file.isDirectory());
        if (uidFolders == null) {
            return false;
        }
        SQLiteDatabase db = null;
        for (File uidFolder : uidFolders) {
            // check user DataBase need update
            File userDbFile = new File(uidFolder, "user.db");
            if (userDbFile.exists()) {
                try {
                    db = SQLiteDatabase.openDatabase(userDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    if (db == null || db.getVersion() >= 18) {
                        continue;
                    }
                    Log.info("DBUpdateUtils", "User DataBase need update");
                    return true;
                } catch (SQLException e) {
                    Log.exception("DBUpdateUtils", "User db Exception", e);
                } finally {
                    IoUtils.closeQuietly(db);
                }
            }
        }
        return false;
    }

    public static boolean needsThumbDbUpdate(final Context context) {
        SQLiteDatabase db = null;
        // thumb.db is shared by the whole app, not kept per uid, and a missing file reports false.
        // With the threshold of 2, version 1 returns true and version 2 returns false.
        File dbFile = context.getDatabasePath("thumb.db");
        if (dbFile.exists()) {
            try {
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                if (db == null || db.getVersion() >= 2) {
                    return false;
                }
                Log.info("DBUpdateUtils", "Thumb DataBase need update");
                return true;
            } catch (SQLException e) {
                Log.exception("DBUpdateUtils", "Thumb db Exception", e);
            } finally {
                IoUtils.closeQuietly(db);
            }

        }
        return false;
    }

}
