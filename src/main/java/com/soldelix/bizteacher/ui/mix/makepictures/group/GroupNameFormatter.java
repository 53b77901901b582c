/*
 * Builds a comma-separated label of nicknames for a photo's groups. Group ids are filtered, each
 * remaining id is resolved to a group member through GroupDataManager, and the member's id is
 * turned into a nickname through DataCenter. Unresolvable entries become empty strings and are
 * dropped before joining.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.group;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.DataCenter;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.fentevia.GroupMember;
import app.fentevia.GroupDataManager;

public final class GroupNameFormatter {
    public static final GroupNameFormatter INSTANCE = new GroupNameFormatter();

    private GroupNameFormatter() {
    }

    // Joins the names of the item's groups (ids above 2) with commas, skipping empty names.
    public final String getGroupNames(GalleryPhotoItem item) {
        String memberName;
        java.util.Set<Integer> groupSets = item.getGroupSets();
        List list = null;
        // A null group set skips all lookups, leaving list null, so the method returns an empty
        // string.
        if (groupSets != null) {
            ArrayList arrayList = new ArrayList();
            for (Object groupId : groupSets) {
                // Only ids above 2 are looked up; ids 1 and 2 never contribute a name.
                if (((Number) groupId).intValue() > 2) {
                    arrayList.add(groupId);
                }
            }
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            Iterator it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                int intValue = ((Number) it.next()).intValue();
                GroupDataManager groupCore = GroupDataManager.getInstance();
                GroupMember member = groupCore.getFeatureHelper().getByGroupId(intValue);
                // A missing member, or one with neither id, yields "" here so the list keeps one
                // slot per id; empty slots are removed below.
                if (member == null || (member.getClassId() == null && member.getUserId() == null)) {
                    memberName = "";
                } else {
                    String userId = member.getUserId();
                    // The user id wins when both are set; the class id is used only when the user
                    // id is null.
                    if (userId == null) {
                        userId = member.getClassId();
                    }
                    String name = DataCenter.getAccStg().getEntityDao().getNicknameByUid(userId);
                    // A null nickname also becomes "", so ids without a stored nickname vanish
                    // from the label.
                    memberName = name == null ? "" : name;
                }
                arrayList2.add(memberName);
            }
            list = new ArrayList();
            for (Object groupName : arrayList2) {
                if (((String) groupName).length() > 0) {
                    list.add(groupName);
                }
            }
        }
        // A limit of -1 means no truncation, so the "..." marker is never appended. Example:
        // groups {1, 3, 5}, where 3 resolves to "Ann" and 5 has no nickname, gives "Ann"; groups
        // {3, 4} named "Ann" and "Bo" give "Ann,Bo".
        return (list == null || list.isEmpty()) ? "" : CollectionsKt.joinToString(list, ",", "", "", -1, "...", null);
    }
}
