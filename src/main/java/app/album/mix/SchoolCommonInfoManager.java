/*
 * Process-wide holder for the current school's id and common info, plus a LiveData flag that is
 * posted true after a fetch. loadSchoolId runs LoadSchoolIdTask in the background; that task
 * stores the id and calls loadSchoolInfo. loadSchoolInfo refuses an empty id, clearing the info,
 * and otherwise runs FetchSchoolInfo, which stores the result. All state is static, so INSTANCE is
 * only an access point. The entity service is built lazily on first use.
 */
package app.album.mix;

import androidx.lifecycle.MutableLiveData;

import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class SchoolCommonInfoManager {
    private static EntityService.SchoolInfoDataItem schoolInfo;
    public static final SchoolCommonInfoManager INSTANCE = new SchoolCommonInfoManager();
    /**
     * ServiceFactory runs when getService is first called, not when the class loads.
     */
    private static final Lazy serviceLazy = LazyKt.lazy(ServiceFactory.INSTANCE);
    /**
     * Starts empty, so loadSchoolInfo does nothing but clear the info until an id is set.
     */
    private static String schoolId = "";
    /**
     * Starts false; FetchSchoolInfo posts true after a successful fetch started with the flag set.
     */
    private static MutableLiveData<Boolean> schoolLoaded = new MutableLiveData<>(Boolean.FALSE);

    private SchoolCommonInfoManager() {
    }

    /**
     * Static access to the private getService, used by FetchSchoolInfo.
     */
    public static final EntityService serviceOf(SchoolCommonInfoManager manager) {
        return manager.getService();
    }

    public final MutableLiveData<Boolean> getSchoolLoaded() {
        return schoolLoaded;
    }

    private final EntityService getService() {
        return (EntityService) serviceLazy.getValue();
    }

    public final EntityService.SchoolInfoDataItem getSchoolInfo() {
        return schoolInfo;
    }

    public final String getSchoolId() {
        return schoolId;
    }

    public final void setSchoolInfo(EntityService.SchoolInfoDataItem schoolInfoDataItem) {
        schoolInfo = schoolInfoDataItem;
    }

    public final void setSchoolId(String id) {
        schoolId = id;
    }

    public final void loadSchoolId() {
        ThreadManager.getInstance().execute(LoadSchoolIdTask.INSTANCE);
    }

    public final void loadSchoolInfo(boolean notifyLoaded) {
        boolean emptyId;
        String id = schoolId;
        // Null and "" both count as missing; LoadSchoolIdTask stores null when it finds no entity.
        if (id == null || id.length() == 0) {
            emptyId = true;
        } else {
            emptyId = false;
        }
        if (emptyId) {
            schoolInfo = null;
            Log.error("SchoolCommonInfoManager", "get school common info error mSchoolId is null");
            return;
        }
        ThreadManager.getInstance().execute(new FetchSchoolInfo(notifyLoaded));
    }
}
