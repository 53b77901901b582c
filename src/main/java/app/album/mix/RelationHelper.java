/*
 * Builds and saves group membership records for classes. createRelation makes a member carrying
 * the placeholder group id that isUnassigned recognizes, and saveRelation swaps that id for a
 * newly allocated one before writing the member. getEntityMap loads related entities of the
 * current user keyed by uid.
 */
package app.album.mix;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.events.GroupUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationHelper {


    /**
     * 创建关系
     */
    public static GroupMember createRelation(String classId, String schoolId) {
        GroupMember member = new GroupMember();
        // An empty class id returns a blank member with none of the fields below set.
        if (TextUtils.isEmpty(classId)) {
            return member;
        }
        // Placeholder id (Integer.MAX_VALUE - 1) checked by isUnassigned; saveRelation replaces it
        // with a real id.
        member.setGroupId(2147483646);
        member.setClassId(classId);
        if (!TextUtils.isEmpty(schoolId)) {
            member.setSchoolId(schoolId);
        }
        member.setType(1);
        return member;
    }


    /**
     * 获取集合
     *
     * @return java.util.Map<java.lang.String, com.soldelix.tonot.common.storage.users.entity.EntityInfo>
     */
    public static Map<String, EntityInfo> getEntityMap() {
        // Returns null when no user is signed in or no related entities exist; if two entities
        // share a uid, the later one wins.
        String uid = DataCenter.getInstance().getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        List<EntityInfo> list = DataCenter.getAccountStorage().getEntityDao().findRelatedOfType(uid, 4);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        Map<String, EntityInfo> map = new HashMap<>(list.size());
        for (EntityInfo entityInfo : list) {
            map.put(entityInfo.getUid(), entityInfo);
        }
        return map;
    }

    private static String getEntityId(String uid) {
        EntityInfo entity = DataCenter.getAccountStorage().getEntityDao().findFirstRelated(uid);
        if (entity != null) {
            return entity.getUid();
        }
        return null;
    }


    /**
     * Static synchronized, so calls from all threads are serialized on the class. That keeps the
     * allocation of a new group id and its insert together. Empty cover and school fields are
     * filled in from the path and the class's first related entity. The final group id is
     * returned.
     */
    public static synchronized int saveRelation(GroupMember member, String path) {
        SQLiteDatabase db = GroupDataManager.getInstance().getFeatureHelper().getDatabase().getWritableDatabase();
        if (isUnassigned(member.getGroupId())) {
            // 分配新的分组 ID
            member.setGroupId(GroupUtils.nextGroupId(db));
        }
        if (TextUtils.isEmpty(member.getCoverPath())) {
            member.setCoverPath(path);
        }
        if (TextUtils.isEmpty(member.getSchoolId())) {
            member.setSchoolId(getEntityId(member.getClassId()));
        }
        // 插入关系
        GroupDataManager.getInstance().getFeatureHelper().insertOrUpdate(member);
        return member.getGroupId();
    }

    /**
     * Only the exact placeholder set in createRelation counts as unassigned.
     */
    public static boolean isUnassigned(int groupId) {
        return groupId == 2147483646;
    }
}
