/*
 * Process-wide holder of the current account's group storage. Each account change opens a
 * GalleryDatabase for the current uid, initializes the shared StorageManager with it and rebuilds
 * both DAO helpers on it. Until the first onAccountChanged call, getRepo, getFeatureHelper and
 * getTaskHelper return null. Suspension flushes the config DAO, and clear releases the
 * StorageManager's resources.
 */
package app.fentevia;

import app.util.AppProperties;

import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.tonot.common.core.AccountListener;
import com.soldelix.tonot.common.core.DataCenter;

public class GroupDataManager implements AccountListener {
    private GalleryDatabase config;

    private com.soldelix.bizgroup.storage.StorageManager storage = com.soldelix.bizgroup.storage.StorageManager.getInstance();

    private GroupDao featureHelper;
    private GroupRelationDao taskHelper;

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates exactly one instance even under concurrent calls.
     */
    private static class SingletonHolder {
        private static final GroupDataManager instance = new GroupDataManager();
    }

    public static GroupDataManager getInstance() {
        return SingletonHolder.instance;
    }

    private GroupDataManager() {
    }

    private void initHelpers() {
        featureHelper = new GroupDao(config);
        taskHelper = new GroupRelationDao(config);
    }

    @Override
    public void onSuspend() {
        // With no config DAO created yet, suspension does nothing.
        if (storage != null && storage.getConfigDao() != null) {
            storage.getConfigDao().flush();
        }
    }

    @Override
    public void onAccountChanged() {
        // The database must be built first, because storage.init and initHelpers both use the new
        // config.
        config = new GalleryDatabase(AppProperties.getInstance().getContext(), DataCenter.getInstance().getCurrentUid());
        storage.init(config);
        initHelpers();
    }

    /**
     * Only the StorageManager is released; config and both helpers keep their references until the
     * next account change.
     */
    public void clear() {
        this.storage.releaseAll();
    }

    public GroupConfigDao getConfigDao() {
        return this.storage.getConfigDao();
    }

    public GalleryDatabase getRepo() {
        return this.config;
    }

    public GroupDao getFeatureHelper() {
        return featureHelper;
    }

    public GroupRelationDao getTaskHelper() {
        return taskHelper;
    }

    public com.soldelix.bizgroup.storage.InvalidPhotoDao getUserDao() {
        return this.storage.getFaceDao();
    }

    public com.soldelix.bizgroup.storage.PhotoDao getGroupDao() {
        return this.storage.getPhotoDao();
    }

}
