/*
 * When called, closes the database writer, then the account entity DAO, then the storage config
 * DAO, skipping any DAO that is null. It returns null because the result type is Void.
 */
package com.soldelix.appcommon.core;

import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;

import app.data.base.BaseDao;

import java.util.concurrent.Callable;

public class ReleaseDataTask implements Callable<Void> {
    @Override
    public Void call() {
        DataCenter.getDbWriter().close();

        BaseDao accountDao = DataCenter.getAccountStorage().getEntityDao();
        if (null != accountDao) {
            accountDao.close();
        }

        BaseDao storageDao = StorageManager.getInstance().getConfigDao();
        if (null != storageDao) {
            storageDao.close();
        }
        return null;
    }
}
