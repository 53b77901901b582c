/*
 * Builds the tree for the normal switch mode from the account's entity DAO. loadRoots turns each
 * entity found by collectRoots into a school node. It carries that entity's flag from a uid map
 * into SchoolItem.includeAll, and listChildren reads the flag back when the school is expanded.
 * Both chains begin with a callable, so their DAO queries run on subscription, on whatever
 * scheduler the caller picks. persistClassId writes the chosen id as the account's current entity
 * id.
 */
package com.soldelix.bizteacher.ui.switchclass;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.download.EntityBiz;

import io.reactivex.Observable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NormalClassSource extends ClassSource{

    private EntityDao entityDao;

    public NormalClassSource() {
        entityDao = DataCenter.getAccountStorage().getEntityDao();
    }

    @Override
    public void persistClassId(String classId) {
        DataCenter.getAccountStorage().setCurrentEntityId(classId);
    }

    @Override
    public Observable<List<EntityInfo>> loadChildren(SwitchClassActivity.SchoolItem item) {
        return Observable.fromCallable(new NormalNodeCallable(item))
                .flatMap(this::listChildren);
    }

    /**
     * Children come from findRelatedType3 on the school id. Example: a school with children A, B,
     * C, where the user relates to A and C with type 4, gives ids A and C without includeAll, or
     * A, B and C with it. The ids are then reloaded as EntityInfo by EntityBiz.loadEntityInfos.
     */
    private Observable listChildren(SwitchClassActivity.SchoolItem item) throws Exception {
        List<EntityInfo> entityInfos =  entityDao.findRelatedType3(item.id);
        List<String> ids;

        if (!item.includeAll) {
            ids = EntityBiz.extractIds(
                    CollectionUtils.intersect(entityInfos,
                            entityDao.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4),
                            EntityBiz.entityComparator));
        } else {
            ids = EntityBiz.extractIds(entityInfos);
        }

        return EntityBiz.loadEntityInfos(ids);
    }

    @Override
    public Observable<List<me.texy.treeview.TreeNode>> loadRoots() {
        // Created per call and filled inside collectRoots, then read in the map step to set each
        // node's includeAll; one load never sees another load's map.
        Map<String, Boolean> schoolsMap = new HashMap<>();
        return Observable.fromCallable(new TeacherMapCallable(schoolsMap))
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

        List<EntityInfo> entityInfos = entityDao.findRelatedOfType(
                DataCenter.getInstance().getCurrentUid(),
                5);

        for (EntityInfo info : entityInfos) {
            // Entities related to the current user with type 5 are marked true, so their nodes
            // list every child.
            schoolsMap.put(info.getUid(), true);
        }

        // collect the parent entity of each related entity
        List<EntityInfo> classes = entityDao.findRelatedOfType(
                DataCenter.getInstance().getCurrentUid(),
                4);

        for (EntityInfo info : classes) {
            EntityInfo school = entityDao.findFirstRelated(info.getUid());
            if (school != null) {
                // Direct entries were added first, so this check keeps their true flag when such a
                // school is also the parent of a type-4 entity. Only parents not seen yet get
                // false.
                if (!schoolsMap.containsKey(school.getUid())) { // dedup
                    schoolsMap.put(school.getUid(), false);
                }
            }
        }

        return EntityBiz.loadEntityInfos(new ArrayList<>(schoolsMap.keySet()));
    }
}
