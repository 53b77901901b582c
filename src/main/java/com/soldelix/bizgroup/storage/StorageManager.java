/*
 * Process-wide holder of the group storage DAOs and of the background thread one of them uses.
 * init builds every DAO on one SQLiteOpenHelper. It must run before the getters return non-null
 * values or before releaseAll is called. Calling init again quits the old thread and replaces all
 * the DAOs.
 */
package com.soldelix.bizgroup.storage;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import com.soldelix.tonot.common.utils.ProcessUtils;

import app.face.group.FaceLicenseManager;

public class StorageManager {

    /**
     * Loading the holder class creates the single instance lazily, and the JVM's class
     * initialization makes this thread-safe without explicit locking.
     */
    private static class Holder {
        private static final StorageManager INSTANCE = new StorageManager();
    }

    private GroupDao groupDao;

    protected GroupRelationDao memberDao;

    protected PhotoDao photoDao;

    protected InvalidPhotoDao faceDao;

    protected GroupConfigDao configDao;

    private HandlerThread handlerThread;

    public StorageManager() {
        // FaceLicenseManager is initialized only in the main process, so creating the singleton
        // from any other process skips it.
        if (ProcessUtils.isMainProcess()) {
            FaceLicenseManager.getInstance();
        }
    }

    public static StorageManager getInstance() {
        return Holder.INSTANCE;
    }

    public void releaseAll() {
        groupDao.release();
        memberDao.release();
        photoDao.release();
        faceDao.release();
        // quitSafely lets messages already queued run before the looper stops.
        handlerThread.quitSafely();
    }

    public GroupConfigDao getConfigDao() {
        return configDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupRelationDao getMemberDao() {
        return memberDao;
    }

    public InvalidPhotoDao getFaceDao() {
        return faceDao;
    }

    public PhotoDao getPhotoDao() {
        return photoDao;
    }

    public void init(SQLiteOpenHelper helper) {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        // The thread is started before configDao is built, because getLooper only yields a looper
        // for a thread that has been started.
        handlerThread = new HandlerThread("operator_thread");
        handlerThread.start();

        groupDao = new GroupDao(helper);

        photoDao = new PhotoDao(helper);

        faceDao = new InvalidPhotoDao(helper);

        memberDao = new GroupRelationDao(helper);

        configDao = new GroupConfigDao(helper, handlerThread.getLooper());
    }
}
