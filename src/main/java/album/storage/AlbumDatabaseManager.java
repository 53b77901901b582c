/*
 * Holds one database helper and the five DAOs built on it in static fields, reached through the
 * single INSTANCE. init must run before any getter or delete: until then the getters return null
 * and the other methods throw. Calling init again replaces the helper and every DAO, which
 * switches to the database for another class id or VIP flag. The multi-table deletes run the DAOs'
 * deletes in one transaction on the shared helper's database.
 */
package album.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppProperties;
import com.soldelix.tonot.common.core.DataCenter;

import java.util.Collection;
import java.util.Objects;

public final class AlbumDatabaseManager {
    public static final AlbumDatabaseManager INSTANCE = new AlbumDatabaseManager();

    private static AlbumDatabaseHelper dataBase;

    private static AlbumDao albumDao;
    private static OrderDao albumOrderDao;
    private static AlbumRelationDao albumRelationDao;
    private static PageRelationDao pageRelationDao;
    private static ElementRelationDao elementRelationDao;

    private AlbumDatabaseManager() {
    }

    public AlbumDao getAlbumDao() {
        return albumDao;
    }

    public OrderDao getAlbumOrderDao() {
        return albumOrderDao;
    }

    public AlbumRelationDao getAlbumRelationDao() {
        return albumRelationDao;
    }

    public PageRelationDao getPageRelationDao() {
        return pageRelationDao;
    }

    public ElementRelationDao getElementRelationDao() {
        return elementRelationDao;
    }

    public void init(String classId, boolean isVip) {
        Context context = AppProperties.getInstance().getContext();
        // Throws NullPointerException when no user is current, before any helper or DAO is
        // created.
        String uid = Objects.requireNonNull(DataCenter.getInstance().getCurrentUid());
        dataBase = new AlbumDatabaseHelper(context, uid, classId, isVip);
        albumDao = new AlbumDao(dataBase);
        albumOrderDao = new OrderDao(dataBase);
        albumRelationDao = new AlbumRelationDao(dataBase);
        pageRelationDao = new PageRelationDao(dataBase);
        elementRelationDao = new ElementRelationDao(dataBase);
    }

    public boolean isAlbumRelationReady() {
        // This is true once init has run at least once. Callers can check it before using the
        // DAOs.
        return albumRelationDao != null;
    }

    public void clearAllTables() {
        albumDao.clear();
        albumOrderDao.clear();
        albumRelationDao.clear();
        pageRelationDao.clear();
        elementRelationDao.clear();
    }

    public void deleteByAlbumIds(Collection<String> albumIds) {
        // Every DAO uses this same helper, so their deletes inside the loop take part in this
        // transaction.
        SQLiteDatabase database = dataBase.getReadableDatabase();
        try {
            database.beginTransactionNonExclusive();
            for (String id : albumIds) {
                albumDao.deleteById(id);
                albumRelationDao.deleteByAlbumId(id);
                pageRelationDao.deleteByAlbum(id);
                elementRelationDao.deleteByAlbumId(id);
            }
            // This line is reached only if every delete returned normally. endTransaction then
            // commits; after an exception it rolls back, so an id is never partly removed.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes an order's row and its page and element relations; album rows and album relations
     * are left as they are.
     */
    public void deleteByOrderId(String id) {
        SQLiteDatabase database = dataBase.getReadableDatabase();
        try {
            database.beginTransactionNonExclusive();
            albumOrderDao.deleteByOrderId(id);
            pageRelationDao.deleteByOrder(id);
            elementRelationDao.deleteByOrderId(id);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
