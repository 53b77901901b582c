/*
 * Finds the school id for the current account and then starts a school info load. It first takes
 * the first entity related to the current entity id. If there is none, it takes the first entity
 * of type 5 related to the current user uid. The chosen uid, or null when both lookups fail, is
 * stored in SchoolCommonInfoManager, and loadSchoolInfo(false) then fetches without posting the
 * loaded flag.
 */
package app.album.mix;

import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

final class LoadSchoolIdTask implements Runnable {
    /**
     * Shared stateless instance that SchoolCommonInfoManager.loadSchoolId submits to a background
     * thread.
     */
    public static final LoadSchoolIdTask INSTANCE = new LoadSchoolIdTask();

    @Override
    public final void run() {
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        Intrinsics.checkNotNullExpressionValue(accountStorage, "DataCenter.getAccStg()");
        String entityId = accountStorage.getCurrentEntityId();
        AccountStorage accountStorage2 = DataCenter.getAccountStorage();
        Intrinsics.checkNotNullExpressionValue(accountStorage2, "DataCenter.getAccStg()");
        EntityDao entitiesDao = accountStorage2.getEntityDao();
        // The first lookup goes by the current entity id. The fallback below goes by the user uid.
        EntityInfo entityInfo = entitiesDao.findFirstRelated(entityId);
        if (entityInfo == null) {
            DataCenter instance = DataCenter.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "DataCenter.getInstance()");
            List<EntityInfo> list = entitiesDao.findRelatedOfType(instance.getCurrentUid(), 5);
            Intrinsics.checkNotNullExpressionValue(list, "entitiesDao.getOperableE\u2026).uid, EntityType.SCHOOL)");
            if (list != null && !list.isEmpty()) {
                entityInfo = list.get(0);
            }
        }
        SchoolCommonInfoManager schoolCommonInfoManager = SchoolCommonInfoManager.INSTANCE;
        // A null uid leaves the id empty, so loadSchoolInfo clears the stored info and returns
        // without fetching.
        schoolCommonInfoManager.setSchoolId(entityInfo != null ? entityInfo.getUid() : null);
        schoolCommonInfoManager.loadSchoolInfo(false);
    }
}
