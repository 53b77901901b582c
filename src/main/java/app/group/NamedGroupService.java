/*
 * Refreshes named groups. It first syncs child groups, then posts a NamedGroupRefreshEvent on the
 * default EventBus. buildChildNameMap builds a lookup from the account's entity relations.
 * syncChildGroupNames compares that lookup with the feature helper's user class map and passes
 * each changed entry to GroupUtils.transferChildGroup. The event is skipped when the gallery
 * database needs an update or when GroupNamedUtils.fetchMissingFeatures returns false.
 */
package app.group;

import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.winom.olog.Logger2;

import org.greenrobot.eventbus.EventBus;

import app.fentevia.GroupDataManager;
import app.events.GroupNamedUtils;
import app.events.GroupUtils;
import app.model2.NamedGroupRefreshEvent;
import app.service.refresh.Refreshable;
import app.update.DbUpdateChecker;
import app.util.AppProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamedGroupService implements Refreshable {
    private static final String TAG = "NamedGroupServiceImpl";

    public NamedGroupService() {
    }

    @Override
    public void refresh() {
        // Runs before the database and feature checks, so child groups are synced even on
        // refreshes that stop early and post no event.
        syncChildGroupNames();
        if (DbUpdateChecker.needsGalleryDbUpdate(AppProperties.getInstance().getContext())) {
            return;
        }
        if (!GroupNamedUtils.fetchMissingFeatures()) {
            Logger2.log(TAG, "onEntitiesInfoRefreshed item is null");
            return;
        }
        EventBus.getDefault().post(new NamedGroupRefreshEvent());
    }

    private void syncChildGroupNames() {
        Map<String, String> childGroupNameMap = GroupDataManager.getInstance().getFeatureHelper().getUserClassMap();
        // Both maps must be non-null and non-empty; otherwise the sync ends without calling
        // transferChildGroup.
        if (childGroupNameMap != null && childGroupNameMap.size() > 0) {
            Map<String, String> childPersonNameMap = buildChildNameMap();
            if (childPersonNameMap != null && childPersonNameMap.size() > 0) {
                Logger2.log(TAG, "Updating group info for child transfer.");
                for (Map.Entry<String, String> entry : childGroupNameMap.entrySet()) {
                    String key = entry.getKey();
                    String childName = childPersonNameMap.get(key);
                    // Example: entry ("k", "old") with lookup "k"→"new" calls
                    // transferChildGroup("k", "old", "new"); a missing, empty or equal lookup
                    // value leaves the entry untouched.
                    if (!TextUtils.isEmpty(childName) && !TextUtils.equals(childName, entry.getValue())) {
                        GroupUtils.transferChildGroup(key, entry.getValue(), childName);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no current uid or findRelatedOfType(uid, 4) finds nothing.
     * Otherwise it maps each uid from findRelatedType3 to the child uid it was found under. The
     * map is empty when no child has such entries.
     */
    private Map<String, String> buildChildNameMap() {
        String rootNdoeUid = DataCenter.getInstance().getCurrentUid();
        if (TextUtils.isEmpty(rootNdoeUid)) {
            return null;
        }
        EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
        List<EntityInfo> entityInfoList = entityDao.findRelatedOfType(rootNdoeUid, 4);
        if (CollectionUtils.isEmpty(entityInfoList)) {
            return null;
        }
        Map<String, String> relationMap = new HashMap<>();
        for (EntityInfo relationInfo : entityInfoList) {
            String childUid = relationInfo.getUid();
            List<EntityInfo> infoList = entityDao.findRelatedType3(childUid);
            if (CollectionUtils.isEmpty(infoList)) {
                continue;
            }
            for (EntityInfo info : infoList) {
                // If two children share a related uid, the child later in the list overwrites the
                // earlier mapping.
                relationMap.put(info.getUid(), childUid);
            }
        }
        return relationMap;
    }
}
