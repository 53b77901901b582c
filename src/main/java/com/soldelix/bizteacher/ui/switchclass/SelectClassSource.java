/*
 * Builds the tree for the select mode, with the same shape of chains as the normal source. It
 * differs in two ways. Schools directly related to the user with type 5 are added, flagged true,
 * only when the account's first role in sorted order is "101". Otherwise every root comes from the
 * parents of the user's type-4 entities and is flagged false. persistClassId stores nothing.
 */
package com.soldelix.bizteacher.ui.switchclass;

import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.data.local.AccountInfo;
import app.download.EntityBiz;

import io.reactivex.Observable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectClassSource extends ClassSource {

    private EntityDao entityDao;

    public SelectClassSource() {
        entityDao = DataCenter.getAccountStorage().getEntityDao();
    }

    /**
     * Stores nothing. selectClass still returns the id in the result intent, so in this mode the
     * account's current entity id stays as it was.
     */
    @Override
    public void persistClassId(String classId) {

    }

    @Override
    public Observable<List<EntityInfo>> loadChildren(SwitchClassActivity.SchoolItem item) {
        return Observable.fromCallable(new SelectNodeCallable(item))
                .flatMap(this::listChildren);
    }

    /**
     * Same filtering as NormalClassSource: includeAll false keeps only the children also related
     * to the current user with type 4, and true keeps them all.
     */
    private Observable listChildren(SwitchClassActivity.SchoolItem item) throws Exception {
        List<EntityInfo> classes =  entityDao.findRelatedType3(item.id);
        List<String> ids;

        if (!item.includeAll) {
            ids = EntityBiz.extractIds(
                    CollectionUtils.intersect(classes,
                            entityDao.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4),
                            EntityBiz.entityComparator));
        } else {
            ids = EntityBiz.extractIds(classes);
        }

        return EntityBiz.loadEntityInfos(ids);
    }

    @Override
    public Observable<List<me.texy.treeview.TreeNode>> loadRoots() {
        // Created per call, filled by collectRoots on the subscribing thread, and read in the map
        // step to give each node its includeAll flag.
        Map<String, Boolean> schoolsMap = new HashMap<>();
        return Observable.fromCallable(new SelectMapCallable(schoolsMap))
                .flatMap(map -> collectRoots(schoolsMap, map))
                .map(list -> {
                    Collections.sort(list, (t1, t2) ->
                            Collator.getInstance(Locale.CHINA)
                                    .compare(t1.getNickname(), t2.getNickname()));
                    List<me.texy.treeview.TreeNode> nodes = new ArrayList<>();
                    for (EntityInfo info : list) {

                        me.texy.treeview.TreeNode node = new me.texy.treeview.TreeNode(new SwitchClassActivity.SchoolItem(
                                info.getUid(), info.getNickname(), schoolsMap.get(info.getUid())));
                        node.setLevel(SwitchClassActivity.LEVEL_SCHOOL);
                        nodes.add(node);
                    }

                    return nodes;
                });
    }

    private io.reactivex.ObservableSource<List<EntityInfo>> collectRoots(Map<String, Boolean> schoolsMap, Map map) throws Exception {

        AccountInfo info = DataCenter.getInstance().getAccount();
        // A null account or an empty role list skips the direct schools, so every root that
        // follows gets includeAll false.
        if (info != null && !CollectionUtils.isEmpty(info.getRoles())) {
            // Copied before sorting so the account's own list keeps its order. The sort is by
            // string: roles "201" and "101" sort to "101" first and add the direct schools, while
            // "201" and "301" add none.
            List<String> roles = new ArrayList<>(info.getRoles());
            Collections.sort(roles);

            // 排序后的第一个角色为101时，加入直接关联的学校
            String role = roles.get(0);
            if (TextUtils.equals(String.valueOf(101), role)) {
                List<EntityInfo> list = entityDao.findRelatedOfType(DataCenter.getInstance().getCurrentUid(),
                        5);

                for (EntityInfo entityInfo : list) {
                    schoolsMap.put(entityInfo.getUid(), true);
                }
            }
        }

        // collect the parent entity of each related entity
        List<EntityInfo> classes = entityDao.findRelatedOfType(
                DataCenter.getInstance().getCurrentUid(),
                4);

        for (EntityInfo entityInfo : classes) {
            EntityInfo school = entityDao.findFirstRelated(entityInfo.getUid());
            if (school != null) {
                // Keeps a true flag set above when the parent is also a directly related school.
                // New parents get false.
                if (!schoolsMap.containsKey(school.getUid())) { // dedup
                    schoolsMap.put(school.getUid(), false);
                }
            }
        }

        return EntityBiz.loadEntityInfos(new ArrayList<>(schoolsMap.keySet()));
    }
}
