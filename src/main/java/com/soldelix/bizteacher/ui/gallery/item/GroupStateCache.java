/*
 * Caches publish and retain states of media entries, keyed by md5, against groups, and derives
 * per-group unpublished counts from them. load must run first: it fills the own and group relation
 * maps from the relation DAO and indexes every group by id. countUnpublished then walks that index
 * and, for each group with a non-empty class id, counts the md5s the DAO lists for it whose
 * published and retain states are both 0. The state getters read only the cached maps. clear
 * empties the three loaded maps, while unpublishedCounts and totalUnpublished keep their last
 * values.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import android.text.TextUtils;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;

import com.soldelix.bizgroup.model.GroupRelationState;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupStateCache {
    private int totalUnpublished = 0;
    private Map<String, Set<GroupRelationState>> ownRelations;
    private Map<String, Set<GroupRelationState>> groupRelations;
    private Map<Integer, Integer> unpublishedCounts;
    private Map<Integer, GroupMember> groupsById;

    /**
     * Returns the group's class id, which the published-state lookup uses as the name states are
     * matched on. Returns null when no groups are loaded or the id is unknown.
     */
    private String getGroupName(int groupId) {
        if (this.groupsById != null && this.groupsById.size() > 0) {
            GroupMember groupInfo = this.groupsById.get(groupId);
            if (groupInfo != null) {
                return groupInfo.getClassId();
            }
        }
        return null;
    }

    /**
     * True only when the group is in the loaded index and its type equals 1. An empty index gives
     * false.
     */
    private boolean isSpecialGroup(int groupId) {
        boolean result = false;
        if (this.groupsById != null && this.groupsById.size() > 0) {
            GroupInfo groupInfo = this.groupsById.get(groupId);
            if (groupInfo != null && groupInfo.getType() == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * States match by the class id of their own group, so states from other groups that share the
     * class also pass.
     */
    private boolean isSameGroupName(GroupRelationState state, String groupName) {
        return TextUtils.equals(getGroupName(state.groupId), groupName);
    }

    /**
     * Both lookups return null, not an empty set, when the map is not loaded, md5 is empty, or md5
     * has no entry.
     */
    public Set<GroupRelationState> getGroupRelations(String md5) {
        Set<GroupRelationState> result = null;
        if (!(this.groupRelations == null || TextUtils.isEmpty(md5))) {
            result = this.groupRelations.get(md5);
        }
        return result;
    }

    public Set<GroupRelationState> getOwnRelations(String md5) {
        Set<GroupRelationState> result = null;
        if (!(this.ownRelations == null || TextUtils.isEmpty(md5))) {
            result = this.ownRelations.get(md5);
        }
        return result;
    }

    /**
     * If the group has a class id, only states whose group shares that class are considered;
     * otherwise every state of md5 is. Example: group 5 in class "c1", group relations hold group
     * 7 (class "c1", isPublished 2), own relations hold group 5 with isPublished 0. Then ans0
     * stays 0 and ans1 becomes 2, so the result is 2. "First" follows the set's iteration order.
     */
    public int getPublishedState(String md5, int groupId) {
        if (TextUtils.isEmpty(md5)) {
            return 0;
        }
        // Each accumulator keeps the first non-zero value it sees. 0 means not found yet, so a
        // state that stores 0 never blocks a later one.
        int ans0 = 0;
        int ans1 = 0;
        int ownPublished4CurrentClass = 0;
        String groupName = getGroupName(groupId);
        if (!(this.groupRelations == null || this.groupRelations.size() <= 0 || CollectionUtils.isEmpty(this.groupRelations.get(md5)))) {
            for (GroupRelationState state : this.groupRelations.get(md5)) {
                if (!(TextUtils.isEmpty(groupName) || isSameGroupName(state, groupName))) {
                    continue;
                }
                // The exact-group check comes before the class-wide one, so one state can fill
                // both.
                if (state.groupId == groupId && ans0 == 0) {
                    ans0 = state.isPublished;
                }
                if (ans1 == 0) {
                    ans1 = state.isPublished;
                }
            }
        }
        // Own relations can fill ans0 only if group relations left it at 0. Their class-wide value
        // is kept apart for the special-group fallback.
        if (!(this.ownRelations == null || this.ownRelations.size() <= 0 || CollectionUtils.isEmpty(this.ownRelations.get(md5)))) {
            for (GroupRelationState state2 : this.ownRelations.get(md5)) {
                if (!(TextUtils.isEmpty(groupName) || isSameGroupName(state2, groupName))) {
                    continue;
                }
                if (state2.groupId == groupId && ans0 == 0) {
                    ans0 = state2.isPublished;
                }
                if (ownPublished4CurrentClass == 0) {
                    ownPublished4CurrentClass = state2.isPublished;
                }
            }
        }
        // The exact group's state wins, then any group state of the class; own states count only for special groups
        if (ans0 != 0) {
            return ans0;
        }
        if (ans1 != 0) {
            return ans1;
        }
        if (isSpecialGroup(groupId)) {
            return ownPublished4CurrentClass;
        }
        return 0;
    }

    /**
     * Special groups read retain from group relations and all others from own relations. Unlike
     * the published lookup, there is no class filter: only a state with exactly this groupId
     * counts, and the first one met wins. Empty md5 or no match gives 0.
     */
    public int getRetainState(String md5, int groupId) {
        Set<GroupRelationState> groupRelationStates;
        if (TextUtils.isEmpty(md5)) {
            return 0;
        }
        if (isSpecialGroup(groupId)) {
            groupRelationStates = this.groupRelations.get(md5);
            if (!CollectionUtils.isEmpty(groupRelationStates)) {
                for (GroupRelationState state : groupRelationStates) {
                    if (state.groupId == groupId) {
                        return state.retain;
                    }
                }
            }
        } else {
            groupRelationStates = this.ownRelations.get(md5);
            if (CollectionUtils.isEmpty(groupRelationStates)) {
                return 0;
            }
            for (GroupRelationState state2 : groupRelationStates) {
                if (state2.groupId == groupId) {
                    return state2.retain;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the value stored by countUnpublished. It is 0 before that has run and for groups it
     * skipped because their class id is empty.
     */
    public int getUnpublishedCount(int groupId) {
        int i = 0;
        if (this.unpublishedCounts != null && this.unpublishedCounts.size() > 0) {
            Integer count = this.unpublishedCounts.get(groupId);
            if (count != null) {
                i = count;
            }
        }
        return i;
    }

    /**
     * True when every own and group state of md5 has a groupId of at most 2, and also when md5 has
     * no states. For example, ids {1, 2} give true and {1, 3} give false.
     */
    public boolean hasOnlyBasicGroups(String md5) {
        Set<GroupRelationState> relations = getOwnRelations(md5);
        if (!CollectionUtils.isEmpty(relations)) {
            for (GroupRelationState groupRelationState : relations) {
                if (groupRelationState.groupId > 2) {
                    return false;
                }
            }
        }
        relations = getGroupRelations(md5);
        if (!CollectionUtils.isEmpty(relations)) {
            for (GroupRelationState groupRelationState2 : relations) {
                if (groupRelationState2.groupId > 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces both relation maps and the group index with fresh reads. Both relation queries get
     * the range 0 to Long.MAX_VALUE and the same clearTag.
     */
    public void load(boolean clearTag) {
        GroupRelationDao taskHelper = GroupDataManager.getInstance().getTaskHelper();
        this.ownRelations = taskHelper.getGroupRelations(0, 9223372036854775807L, clearTag);
        this.groupRelations = taskHelper.getClassRelations(0, 9223372036854775807L, clearTag);
        List<GroupMember> groupInfos = GroupDataManager.getInstance().getFeatureHelper().findAll();
        // If two groups share an id, the later one replaces the earlier in the index.
        this.groupsById = new HashMap<>(groupInfos.size());
        for (GroupMember groupInfo : groupInfos) {
            this.groupsById.put(groupInfo.getGroupId(), groupInfo);
        }
    }

    /**
     * Does nothing until load has filled the group index. Each run rebuilds the counts map and
     * restarts the total at 0.
     */
    public void countUnpublished() {
        if (this.groupsById != null && this.groupsById.size() > 0) {
            this.unpublishedCounts = new HashMap<>(this.groupsById.size());
            this.totalUnpublished = 0;
            GroupRelationDao relationDao = GroupDataManager.getInstance().getTaskHelper();
            for (GroupMember groupInfo : this.groupsById.values()) {
                if (!TextUtils.isEmpty(groupInfo.getClassId())) {
                    int unpublished = 0;
                    // An md5 counts only when both its published and retain states are 0.
                    // Published 0 with retain 1 is not counted.
                    for (String md5 : relationDao.getMd5sByGroup(groupInfo.getGroupId())) {
                        if (getPublishedState(md5, groupInfo.getGroupId()) == 0 && getRetainState(md5, groupInfo.getGroupId()) == 0) {
                            unpublished++;
                        }
                    }
                    this.totalUnpublished += unpublished;
                    this.unpublishedCounts.put(groupInfo.getGroupId(), unpublished);
                }
            }
        }
    }

    public void clear() {
        if (this.ownRelations != null) {
            this.ownRelations.clear();
        }
        if (this.groupRelations != null) {
            this.groupRelations.clear();
        }
        if (this.groupsById != null) {
            this.groupsById.clear();
        }
    }
}
