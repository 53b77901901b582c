/*
 * Turns stored group and face data into the album items, photo lists and face rectangles that
 * CheckAlbumService exposes. Member lists come from GroupDataManager's feature helper. Each member
 * becomes a CheckAlbumItem whose name is either a fixed string for group ids -2 and 0, or a
 * nickname or class name looked up through DataCenter's entity DAO, with one entity refresh when a
 * lookup comes back empty. Per-photo queries run raw SQL that joins t_group_relation to t_group on
 * group_id, match rows by md5 and collect them into sets. Face rectangles and scores come from
 * StorageManager's member DAO.
 */
package app.fentevia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageFitter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.resource.StringIds;
import app.album.check.CheckAlbumService;
import app.download.EntityBiz;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@NBSInstrumented
public class AlbumGroupProvider implements CheckAlbumService {

    /**
     * Copies the group id, cover path and user id into the item, then resolves two display names
     * through the same nickname lookup: the nickname from the user id and the class name from the
     * class id. When a lookup is empty, it asks EntityBiz to refresh that single id and reads
     * again; if the name is still empty, it stays unset. A null group or an empty user id returns
     * before anything is copied, so the class name is skipped too.
     */
    private void fillGroupNames(GroupItem ret, GroupMember group) {
        if (group == null ||  TextUtils.isEmpty(group.getUserId())) {
            return;
        }
        ret.setGroupId(group.getGroupId());
        ret.setCoverPath(group.getCoverPath());
        ret.setUserId(group.getUserId());
        String nickname = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(group.getUserId());
        if (!TextUtils.isEmpty(nickname)) {
            ret.setNickName(nickname);
        } else {
            // 刷新后重新读取
            List<String> uidList = new ArrayList<>();
            uidList.add(group.getUserId());
            EntityBiz.refreshEntityInfo(uidList);
            nickname = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(group.getUserId());
            if (!TextUtils.isEmpty(nickname)) {
                ret.setNickName(nickname);
            }
        }
        String className = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(group.getClassId());
        if (!TextUtils.isEmpty(className)) {
            ret.setClassName(className);
        } else {
            // 刷新后重新读取
            List<String> uidList = new ArrayList<>();
            uidList.add(group.getClassId());
            EntityBiz.refreshEntityInfo(uidList);
            className = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(group.getClassId());
            if (!TextUtils.isEmpty(className)) {
                ret.setClassName(className);
            }
        }
    }

    /**
     * Attaches a fresh PhotoInfo carrying only the md5, path, width and height of the group's
     * latest photo. When the group has no photo, the item gets no photo info at all.
     */
    private void fillPhotoInfo(int groupId, CheckAlbumItem ret) {
        PhotoInfo photoInfo = StorageManager.getInstance().getPhotoDao().getLatestPhotoInGroup(groupId);
        if(photoInfo != null) {
            PhotoInfo albumPhotoInfo = new PhotoInfo();
            albumPhotoInfo.setMd5(photoInfo.getMd5());
            albumPhotoInfo.setPath(photoInfo.getPath());
            albumPhotoInfo.setHeight(photoInfo.getHeight());
            albumPhotoInfo.setWidth(photoInfo.getWidth());
            ret.setPhotoInfo(albumPhotoInfo);
        }
    }

    /**
     * Builds the all-photos pseudo album with group id -1, covered by the latest photo overall. It
     * is inserted at index 0 after sorting, so it always heads the list that getCheckAlbums
     * returns for type 0.
     */
    private void addAllPhotoEntry(String defPins, List<CheckAlbumItem> list) {
        CheckAlbumItem item = new CheckAlbumItem();
        item.setGroupId(-1);
        item.setName(defPins);
        PhotoInfo photoInfo = StorageManager.getInstance().getPhotoDao().getLatestPhoto();
        if (photoInfo != null) {
            PhotoInfo albumPhoto = new PhotoInfo();
            albumPhoto.setMd5(photoInfo.getMd5());
            albumPhoto.setPath(photoInfo.getPath());
            albumPhoto.setHeight(photoInfo.getHeight());
            albumPhoto.setWidth(photoInfo.getWidth());
            item.setPhotoInfo(albumPhoto);
        }
        list.add(0, item);
    }

    @Override
    public CheckAlbumItem findCheckAlbum(String userId) {
        // Returns null when no member matches the user id; the item built just below is then
        // discarded.
        GroupMember groupMember = GroupDataManager.getInstance().getFeatureHelper().findByUserId(userId);
        CheckAlbumItem ret = new CheckAlbumItem();
        if (groupMember == null) {
            return null;
        }
        ret.setGroupId(groupMember.getGroupId());
        if (groupMember.getGroupId() == -2) {//无人入镜
            fillPhotoInfo(-2, ret);
            ret.setName(AppUtils.getString2(StringIds.album_group_no_people));
        } else if (groupMember.getGroupId() == 0) {//未标记
            fillPhotoInfo(0, ret);
            ret.setName(AppUtils.getString2(StringIds.album_group_no_tag));
        } else {
            GroupItem groupItem = new GroupItem();
            fillGroupNames(groupItem, groupMember);
            if (groupMember.getType() == 1) {
                ret.setName(groupItem.getClassName());
            } else {//个人
                ret.setName(groupItem.getNickName());
                ret.setUserId(groupItem.getUserId());
            }
        }
        return ret;
    }

    @Override
    public List<PhotoInfo> getPhotos() {
        // Wrapping the DAO's list in a new ArrayList lets callers change the result without
        // touching the DAO's list.
        return new ArrayList<>(GroupDataManager.getInstance().getGroupDao().getPhotoList());
    }

    @Override
    public Set<String> getCheckedIds(String md5) {
        // Collects the user ids of every group linked to this photo md5, skipping groups whose
        // user_id is NULL. The set keeps one entry per user id; no rows gives an empty set.
        Set<String> resultSet = new HashSet<>();
        // 构造获取列表的sql语句
        String rawQuery = String.format(Locale.ENGLISH, "SELECT b.%s FROM %s a INNER JOIN %s b "
                        + "WHERE a.%s = b.%s AND a.%s = ? AND b.%s NOT NULL ORDER BY a.%s",
                "user_id",
                "t_group_relation",
                "t_group",
                "group_id",
                "group_id",
                "md5",
                "user_id",
                "face_area");
        String[] whereArgs = new String[]{md5};
        SQLiteDatabase readableDatabase = GroupDataManager.getInstance().getRepo().getReadableDatabase();
        // Try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = !(readableDatabase instanceof SQLiteDatabase) ? readableDatabase.rawQuery(rawQuery, whereArgs)
                : NBSSQLiteInstrumentation.rawQuery(readableDatabase, rawQuery, whereArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    resultSet.add(userId);
                } while (cursor.moveToNext());
            }
        }
        return resultSet;
    }

    @Override
    public Set<Pair<String, Integer>> getTagCounts(String md5) {
        // Uses the same join as getCheckedIds but returns (user_id, group_id) pairs. Pair compares
        // by value, so a user who is linked twice to the same group for this md5 yields a single
        // entry.
        Set<Pair<String, Integer>> resultSet = new HashSet<>();
        // 构造获取列表的sql语句
        String rawQuery = String.format(Locale.ENGLISH, "SELECT b.%s,b.%s FROM %s a INNER JOIN %s b "
                        + "WHERE a.%s = b.%s AND a.%s = ? AND b.%s NOT NULL ORDER BY a.%s",
                "user_id",
                "group_id",
                "t_group_relation",
                "t_group",
                "group_id",
                "group_id",
                "md5",
                "user_id",
                "face_area");
        String[] whereArgs = new String[]{md5};
        SQLiteDatabase readableDatabase = GroupDataManager.getInstance().getRepo().getReadableDatabase();
        try (Cursor cursor = !(readableDatabase instanceof SQLiteDatabase) ? readableDatabase.rawQuery(rawQuery, whereArgs)
                : NBSSQLiteInstrumentation.rawQuery(readableDatabase, rawQuery, whereArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    Integer groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                    Pair<String, Integer> pair = new Pair<>(userId, groupId);
                    resultSet.add(pair);
                } while (cursor.moveToNext());
            }
        }
        return resultSet;
    }

    @Override
    public int countPhotos(String md5) {
        // 构造获取列表的sql语句
        String rawQuery = String.format(Locale.ENGLISH, "SELECT %s FROM %s  WHERE  %s = ? ",
                "group_id", "t_group", "user_id");
        String[] whereArgs = new String[]{md5};
        SQLiteDatabase readableDatabase = GroupDataManager.getInstance().getRepo().getReadableDatabase();
        int count = 0;
        try (Cursor cursor = !(readableDatabase instanceof SQLiteDatabase) ? readableDatabase.rawQuery(rawQuery, whereArgs)
                : NBSSQLiteInstrumentation.rawQuery(readableDatabase, rawQuery, whereArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(cursor.getColumnIndex("group_id"));
                } while (cursor.moveToNext());
            }
        }
        return count;
    }

    @Override
    public List<CheckAlbumItem> getCheckAlbums(int type) {
        List<GroupMember> members;
        List<CheckAlbumItem> list = new ArrayList<>();
        if (type == 0) {
            members = GroupDataManager.getInstance().getFeatureHelper().findByState(0);
        } else {
            members = GroupDataManager.getInstance().getFeatureHelper().findAll();
        }
        // Group id -2 and 0 get fixed names and the latest photo of that group. Other groups are
        // named by class name when type is 1, otherwise by nickname.
        for (GroupMember groupMember : members) {
            CheckAlbumItem ret = new CheckAlbumItem();
            ret.setGroupId(groupMember.getGroupId());
            ret.setUserId(groupMember.getUserId());
            if (groupMember.getGroupId() == -2) {//无人入镜
                fillPhotoInfo(-2, ret);
                ret.setName(AppUtils.getString2(StringIds.album_group_no_people));
            } else if (groupMember.getGroupId() == 0) {//未标记
                fillPhotoInfo(0, ret);
                ret.setName(AppUtils.getString2(StringIds.album_group_no_tag));
            } else {
                GroupItem groupItem = new GroupItem();
                fillGroupNames(groupItem, groupMember);
                if (groupMember.getType() == 1) {
                    ret.setName(groupItem.getClassName());
                } else {//个人
                    ret.setName(groupItem.getNickName());
                }
            }
            // The class flag mirrors type 1, the same test that chose the class name above.
            ret.setClass(groupMember.getType() == 1);
            // Pinyin and the first letter drive the sorting below. An empty name keeps an empty
            // pinyin and the first letter "#". A name whose pinyin is "zhangsan" gets the first
            // letter "Z".
            String pinyin = "";
            String firstLetter = "#";
            if (!TextUtils.isEmpty(ret.getName())) {
                pinyin = PinyinUtils.toPinyin(ret.getName());
                firstLetter = pinyin.substring(0, 1).toUpperCase();
            }
            ret.setPinyin(pinyin);
            ret.setFirstLetter(firstLetter);
            ret.setPath(groupMember.getCoverPath());
            list.add(ret);
        }
        // Type 0 uses the items' own ordering and then puts the all-photos entry first. Other
        // types use the comparator below, so "li" and "Wang" come before any "#" item and compare
        // ignoring case.
        if (type == 0) {
            Collections.sort(list);
            addAllPhotoEntry(AppUtils.getString2(StringIds.album_all_photos), list);
        } else {
            Collections.sort(list, (o1, o2) -> {
                // 把拼音开头字符是#的放在最后
                if ("#".equals(o1.getFirstLetter()) && !"#".equals(o2.getFirstLetter())) {
                    return 1;
                } else if (!"#".equals(o1.getFirstLetter()) && "#".equals(o2.getFirstLetter())) {
                    return -1;
                } else {
                    // 拼音按字母顺序排列
                    return o1.getPinyin().compareToIgnoreCase(o2.getPinyin());
                }
            });
        }
        return list;
    }

    @Override
    public List<String> getPhotoPaths(String userId) {
        // Passes the user id unchanged to the feature helper's getUserIdsByMd5 and returns that
        // list as it is.
        return GroupDataManager.getInstance().getFeatureHelper().getUserIdsByMd5(userId);
    }

    @Override
    public HashSet<Integer> getPhotoIndexes(String md5) {
        // Returns the distinct group ids linked to the photo md5, keeping only ids greater than 2,
        // so -2, -1, 0, 1 and 2 never appear.
        HashSet<Integer> resultSet = new HashSet<>();
        // 构造获取列表的sql语句
        String rawQuery = String.format(Locale.ENGLISH, "SELECT b.%s FROM %s a INNER JOIN %s b "
                        + "WHERE a.%s = b.%s AND a.%s = ?  AND b.%s > 2 ",
                "group_id",
                "t_group_relation",
                "t_group",
                "group_id",
                "group_id",
                "md5",
                "group_id");
        String[] whereArgs = new String[]{md5};
        SQLiteDatabase readableDatabase = GroupDataManager.getInstance().getRepo().getReadableDatabase();
        try (Cursor cursor = !(readableDatabase instanceof SQLiteDatabase) ? readableDatabase.rawQuery(rawQuery, whereArgs)
                : NBSSQLiteInstrumentation.rawQuery(readableDatabase, rawQuery, whereArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                    resultSet.add(groupId);
                } while (cursor.moveToNext());
            }
        }
        return resultSet;
    }

    @Override
    public RectF getFaceRect(String photoPath, String md5, int groupId, boolean fullScreen) {
        // Starts from the rect (0,0)-(1,1). That rect is returned when md5 or photoPath is empty,
        // when groupId is -2, or when the photo has no stored face rects.
        RectF ret = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        if (!TextUtils.isEmpty(md5) && !TextUtils.isEmpty(photoPath)) {
            if (groupId == -2) {
                return ret;
            }
            List<Pair<Integer, RectF>> list = StorageManager.getInstance().getMemberDao().getFaceRectsByMd5(md5);
            if (list.size() == 0) {
                return ret;
            } else {
                // From here on, the first stored rect is the fallback.
                ret = list.get(0).second;
            }
            if (!TextUtils.isEmpty(photoPath)) {
                // photoPath is looked up as a user id. If it maps to a group that has a rect in
                // this photo, that rect is returned unchanged; if it maps to no group, the first
                // rect is returned.
                GroupInfo group = GroupDataManager.getInstance().getFeatureHelper().findByUserId(photoPath);
                if (group == null) {
                    return ret;
                }
                for (Pair<Integer, RectF> pair : list) {
                    if (pair.first == group.getGroupId()) {
                        return pair.second;
                    }
                }
            }
            // Group id -1, the id given to the all-photos item, also gets the first rect.
            if (groupId == -1) {
                return ret;
            }
            // Otherwise the requested group's rect is enlarged by biggerFace. For example, with
            // rects for groups 7 and 9, a photoPath that maps to group 4, and groupId 9, the
            // result is biggerFace of group 9's rect; when no id matches, the first rect is
            // returned.
            for (Pair<Integer, RectF> pair : list) {
                if (pair.first == groupId) {
                    return LQFaceImageFitter.biggerFace(pair.second);
                }
            }
        }
        return ret;
    }

    @Override
    public float getScore(int groupId, String md5) {
        // The score is the largest face area the member DAO reports for this group in this photo.
        return StorageManager.getInstance().getMemberDao().getMaxFaceArea(groupId, md5);
    }
}
