/*
 * Keeps a single album database helper and its three DAOs in static fields, together with the user
 * id and class id they were opened for. initialize builds a fresh helper and new DAOs for the
 * current user and the given class. isCurrent compares the stored ids so callers can tell whether
 * another initialize is needed. clearAll and the getters rely on initialize having run, because
 * the fields stay null until then.
 */
package app.album.db;

import android.content.Context;
import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;

import album.storage.ElementRelationDao;
import album.storage.PageRelationDao;
import app.util.AppProperties;

import java.util.Objects;

public final class AlbumDatabaseManager {
    public static final AlbumDatabaseManager INSTANCE = new AlbumDatabaseManager();
    public static String classId;
    public static AlbumOrderDao albumDao;
    public static AlbumDatabaseHelper dataBase;
    public static ElementRelationDao elementDao;
    public static PageRelationDao pageDao;
    public static String uid;

    private AlbumDatabaseManager() {
    }

    /**
     * Readiness is judged by albumDao alone, which initialize assigns just before the other two
     * DAOs.
     */
    public final boolean isInitialized() {
        return albumDao != null;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null classId matches a stored null classId.
     */
    public final boolean isCurrent(String uid, String classId) {
        return albumDao != null && TextUtils.equals(AlbumDatabaseManager.uid, uid) && TextUtils.equals(AlbumDatabaseManager.classId, classId);
    }

    public final void initialize(String classId, boolean flag) {
        AppProperties appProperties = AppProperties.getInstance();
        Context context = appProperties.getContext();
        DataCenter dataCenter = DataCenter.getInstance();
        // This throws NullPointerException when DataCenter has no current uid, before any static
        // field is reassigned.
        String userId = Objects.requireNonNull(dataCenter.getCurrentUid());
        dataBase = new AlbumDatabaseHelper(context, userId, classId, flag);
        uid = Objects.requireNonNull(DataCenter.getInstance().getCurrentUid());
        AlbumDatabaseManager.classId = classId;
        albumDao = new AlbumOrderDao(dataBase);
        elementDao = new ElementRelationDao(dataBase);
        pageDao = new PageRelationDao(dataBase);
    }

    public final void clearAll() {
        albumDao.clear();
        elementDao.clear();
        pageDao.clear();
    }

    public final AlbumOrderDao getAlbumDao() {
        return albumDao;
    }

    public final ElementRelationDao getElementDao() {
        return elementDao;
    }

    public final PageRelationDao getPageDao() {
        return pageDao;
    }
}
