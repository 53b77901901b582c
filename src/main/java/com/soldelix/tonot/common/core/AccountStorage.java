/*
 * Holds one account's local storage: a database opened for the account's uid, the DAOs and config
 * built on it, and the current entity id published through LiveData. The constructor hands
 * restoreCurrentEntity to ThreadManager, which reads the saved id or picks a related type-4 entity
 * and applies it on the main looper. setCurrentEntityId saves a changed id and publishes it.
 * getCurrentEntityId reads the LiveData first and falls back to the saved value.
 */
package com.soldelix.tonot.common.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import app.data.local.AccountInfo;
import app.config2.UserConfig;
import app.config2.UserDatabase;
import app.cache.art.ArtCollectRelationDao;
import app.cache.art.ArtDao;
import app.cache.task.DownloadTaskDao;

import java.util.List;

public class AccountStorage {
    private final AccountInfo account;
    /**
     * Every DAO and the config below share this one database, so they all see the same account's
     * data.
     */
    private final UserDatabase userDirectory;
    private final UserConfig metaStore;
    /**
     * Holds no value until the first set. restoreCurrentEntity tests for that null, and
     * setCurrentEntity only ever stores non-null strings.
     */
    private final MutableLiveData<String> currentEntityLiveData = new MutableLiveData<>();
    private final EntityDao entityDao;
    private final EntityRelationDao entityStore;
    private final DownloadTaskDao contactCache;
    private final ArtDao groupCache;
    private final ArtCollectRelationDao tagCache;
    private final PublishDao publishDao;

    public AccountStorage(Context context, AccountInfo account) {
        Log.infoFormat("AccountStorage", "create account storage, uid: %s", account.getUid());
        this.account = account;
        userDirectory = new UserDatabase(context, account.getUid());
        metaStore = new UserConfig(userDirectory);
        entityDao = new EntityDao(userDirectory);
        entityStore = new EntityRelationDao(userDirectory);
        contactCache = new DownloadTaskDao(userDirectory);
        publishDao = new PublishDao(userDirectory);
        groupCache = new ArtDao(userDirectory);
        tagCache = new ArtCollectRelationDao(userDirectory);
        ThreadManager.getInstance().execute(() -> {
            restoreCurrentEntity();
        });
    }

    private void restoreCurrentEntity() {
        String entityId = metaStore.getStringSetting2();
        if (TextUtils.isEmpty(entityId)) {
            // This lookup runs only when no id was saved. It takes the first related entity of
            // type 4 that has a non-empty uid, in the DAO's result order. If no entity qualifies,
            // the id stays empty.
            List<EntityInfo> children = entityDao.findRelatedOfType(account.getUid(), 4);
            for (EntityInfo entity : children) {
                if (!TextUtils.isEmpty(entity.getUid())) {
                    entityId = entity.getUid();
                    break;
                }
            }
        }
        final String restoredId = entityId;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            // A value already on the LiveData, for example one set by setCurrentEntityId during
            // the lookup, wins over the restored one.
            if (currentEntityLiveData.getValue() == null) {
                setCurrentEntity(restoredId);
            }
        });
    }

    private void setCurrentEntity(String entityId) {
        // A null id becomes an empty string, so observers never receive null from here.
        if (entityId == null) {
            entityId = "";
        }
        // The relation sync lands on a worker thread, where LiveData takes only postValue.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            currentEntityLiveData.setValue(entityId);
        } else {
            currentEntityLiveData.postValue(entityId);
        }
    }

    public void clearAccountSession() {
        // Clears the token on the shared AccountInfo object, which getAccount, getAccountInfo and
        // getCurrentUser all return.
        account.setToken(null);
    }

    public final AccountInfo getAccount() {
        return account;
    }

    public String getUserId() {
        return account.getUid();
    }

    public AccountInfo getAccountInfo() {
        return account;
    }

    public AccountInfo getCurrentUser() {
        return account;
    }

    public ArtCollectRelationDao getTagCache() {
        return tagCache;
    }

    public ArtDao getGroupCache() {
        return groupCache;
    }

    public DownloadTaskDao getContactCache() {
        return contactCache;
    }

    public DownloadTaskDao getDownloadTaskDao() {
        return contactCache;
    }

    public LiveData<String> getCurrentEntityLiveData() {
        return currentEntityLiveData;
    }

    public String getCurrentEntityId() {
        String currentEntityId = currentEntityLiveData.getValue();
        // Example: before the restore lands, the LiveData holds null, so this becomes empty and
        // the saved config value is returned instead.
        if (currentEntityId == null) {
            currentEntityId = "";
        }
        if (TextUtils.isEmpty(currentEntityId)) {
            currentEntityId = metaStore.getStringSetting2();
        }
        return currentEntityId;
    }

    /**
     * The current entity is a class (type 4), so the class id is the current entity id.
     */
    public String getCurrentClassId() {
        return getCurrentEntityId();
    }

    /**
     * Goes through setCurrentEntityId, so the id is saved and published only when it changes.
     */
    public void setCurrentClassId(String classId) {
        setCurrentEntityId(classId);
    }

    public EntityRelationDao getEntityStore() {
        return entityStore;
    }

    public EntityDao getEntityDao() {
        return entityDao;
    }

    public PublishDao getPublishDao() {
        return publishDao;
    }

    public UserConfig getMetaStore() {
        return metaStore;
    }

    public UserConfig getUserConfig() {
        return metaStore;
    }

    public EntityRelationDao getEntityRelationDao() {
        return entityStore;
    }

    public EntityRelationDao getRelationDao() {
        return entityStore;
    }

    public void setCurrentEntityId(String entityId) {
        // The check compares with the last delivered LiveData value and does not see a value still
        // pending from postValue. Example: with the LiveData holding "a", passing "a" writes
        // nothing, while passing null writes null to the config and publishes an empty string.
        if (!TextUtils.equals(entityId, currentEntityLiveData.getValue())) {
            metaStore.setStringSetting2(entityId);
            metaStore.commit();
            setCurrentEntity(entityId);
        }
    }
}
