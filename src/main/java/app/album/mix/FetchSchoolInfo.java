/*
 * Fetches the current school's common info from the entity service and stores it in
 * SchoolCommonInfoManager. The request carries the manager's stored school id, and blockingFirst
 * makes run wait for the first response produced on the io scheduler. An exception or a null
 * response clears the stored info. On success the response data is stored and, when markLoaded is
 * set, the manager's loaded flag is posted true.
 */
package app.album.mix;

import com.soldelix.tonot.common.network.EntityService;
import com.winom.olog.Log;
import io.reactivex.schedulers.Schedulers;

final class FetchSchoolInfo implements Runnable {
    final boolean markLoaded;

    @Override
    public final void run() {
        EntityService.SchoolInfoResponse schoolInfoResponse;
        SchoolCommonInfoManager schoolCommonInfoManager;
        try {
            schoolCommonInfoManager = SchoolCommonInfoManager.INSTANCE;
            schoolInfoResponse = SchoolCommonInfoManager.serviceOf(schoolCommonInfoManager).querySchoolCommonInfo(new EntityService.SchoolInfoRequest(schoolCommonInfoManager.getSchoolId())).subscribeOn(Schedulers.io()).blockingFirst();
        } catch (Exception e) {
            e.printStackTrace();
            schoolInfoResponse = null;
            Log.error("SchoolCommonInfoManager", "get school common info error " + e);
        }
        if (schoolInfoResponse == null) {
            SchoolCommonInfoManager.INSTANCE.setSchoolInfo(null);
            Log.error("SchoolCommonInfoManager", "get school common info error response is null");
            return;
        }
        SchoolCommonInfoManager schoolCommonInfoManager2 = SchoolCommonInfoManager.INSTANCE;
        schoolCommonInfoManager2.setSchoolInfo(schoolInfoResponse.data);
        // postValue is the LiveData setter that may be called off the main thread, which is where
        // run executes.
        if (this.markLoaded) {
            schoolCommonInfoManager2.getSchoolLoaded().postValue(true);
        }
    }

    FetchSchoolInfo(boolean markLoaded) {
        this.markLoaded = markLoaded;
    }
}
