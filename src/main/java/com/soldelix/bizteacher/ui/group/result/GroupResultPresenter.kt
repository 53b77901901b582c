/*
 * Builds a day-grouped photo timeline and a per-group avatar strip for a result screen, and links
 * or unlinks single photos to groups. Every public action runs as a ThreadManager worker task, and
 * bindPhoto, unbindPhoto and reloadSelectedDates each end by calling loadItems. loadItems rebuilds
 * items, the counters and the avatar list under the items lock, then either posts the whole list
 * or, when needReload is false, hands off to filterItemsByGroup. filterItemsByGroup reads items
 * under the same lock and narrows it to currentGroupId, which loadItems sets from the first sorted
 * avatar while it is still -1. selectedDates chooses between whole-history and per-day queries,
 * and groupMode switches group lookups from unpublished relations to all relations.
 */
package com.soldelix.bizteacher.ui.group.result

import com.soldelix.bizgroup.model.PhotoFeatureItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.bizgroup.storage.GroupRelationInfo
import com.soldelix.memory.R
import com.soldelix.bizteacher.model.GroupItem
import com.soldelix.bizteacher.model.GroupResultDateItem
import com.soldelix.bizteacher.model.QuickPublishAvatarItem
import app.fentevia.GroupMember as GroupInfo
import app.fentevia.GroupDataManager
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.storage.users.entity.EntityInfo
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.BasePresenter
import app.util.AppUtils

class GroupResultPresenter(view: GroupResultView) :
    BasePresenter<GroupResultView>(view) {

    /**
     * taskHelper reads and writes photo-to-group relations, and featureHelper reads group records
     * and photo lists.
     */
    private val groupRelationDao = GroupDataManager.getInstance().taskHelper
    private val groupDao = GroupDataManager.getInstance().featureHelper
    /**
     * Mixed list of GroupResultDateItem headers and GalleryPhotoItem entries, newest first; it is
     * also the lock for loadItems and filterItemsByGroup, so one cannot read it while the other
     * rebuilds it.
     */
    val items: ArrayList<Any> = ArrayList()
    /**
     * Person groups without a userId that loadItems drops from the avatar strip when groupMode is
     * off; the set is cleared at the start of each load.
     */
    val excludedIds: HashSet<Int> = HashSet()
    /**
     * Day timestamps chosen for display; an empty list means the whole history up to now is
     * loaded.
     */
    var selectedDates: ArrayList<Long> = ArrayList()
    /**
     * Group shown by filterItemsByGroup; -1 means none chosen yet, and loadItems then picks the
     * first sorted avatar.
     */
    var currentGroupId = -1
    /**
     * Counters rebuilt by every loadItems: totalCount sums per-group counts, photoCount counts
     * photo rows that have a PhotoInfo, and groupCount counts positive groups kept in the avatar
     * strip.
     */
    var totalCount = 0
    var photoCount = 0
    var groupCount = 0
    /**
     * When true, group ids come from all of a photo's relations and totals are counted per day;
     * when false, only unpublished relations are used.
     */
    var groupMode = false
    var selectable = false
    var loaded = false
        private set
    /**
     * When true, loadItems posts the full list through loadSuccess instead of filtering it to
     * currentGroupId.
     */
    var needReload = false

    /**
     * Concurrent set because worker tasks from bindPhoto, unbindPhoto and loadPhotoItem can change
     * it at the same time; it holds md5s related to currentGroupId.
     */
    val selectedMd5s: MutableSet<String> =
        java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    /**
     * Saves a relation linking a photo md5 to a group, records the md5 as selected and reloads the
     * timeline.
     */
    fun bindPhoto(groupId: Int, md5: String) {
        ThreadManager.getInstance().execute {
            val info = groupDao.getByGroupId(groupId)

            val newRelation = GroupRelationInfo()
            newRelation.md5 = md5
            newRelation.retain = 0
            newRelation.faceIndex = 0
            // A missing group or type 0 is treated as a person group, which fills groupId and
            // stGroupId and zeroes classGroupId; any other type stores the id only in
            // classGroupId.
            if (info == null || info.type == 0) {
                // person group
                newRelation.groupId = groupId
                newRelation.stGroupId = groupId
                newRelation.classGroupId = 0
            } else {
                newRelation.classGroupId = groupId
            }
            groupRelationDao.saveEntityReplace(newRelation)

            selectedMd5s.add(md5)
            loadItems()
        }
    }

    /**
     * Removes one md5 from a group and reloads: type 1 groups clear the md5's assignments, while a
     * missing group or any other type unlinks it.
     */
    fun unbindPhoto(groupId: Int, md5: String) {
        ThreadManager.getInstance().execute {
            val idSet: MutableSet<String> = HashSet()
            idSet.add(md5)

            val info = groupDao.getByGroupId(groupId)
            val isClassType = info?.type == 1
            for (id in idSet) {
                if (isClassType) {
                    groupRelationDao.clearMd5Assignments(groupId, id)
                } else {
                    groupRelationDao.unlinkMd5FromGroup(groupId, id)
                }
            }
            selectedMd5s.remove(md5)
            loadItems()
        }
    }

    /**
     * Copies a group's id, cover and userId into item and resolves display names: the user's
     * nickname, the class name from classId, and the school name from the first entity related to
     * classId. Each name stays unchanged when its lookup returns null, and a null group leaves
     * item untouched.
     */
    private fun fillItem(item: GroupItem, groupInfo: GroupInfo?) {
        if (groupInfo == null) {
            return
        }
        item.groupId = groupInfo.groupId
        item.coverPath = groupInfo.coverPath
        item.userId = groupInfo.userId
        val entity: EntityInfo? =
            DataCenter.getAccStg().entityDao.findByUid(groupInfo.userId)
        if (entity != null) { // person
            item.nickName = entity.nickname
        }
        val cEntity: EntityInfo? =
            DataCenter.getAccStg().entityDao.findByUid(groupInfo.classId)
        if (cEntity != null) { // class
            item.className = cEntity.nickname
        }
        val sEntity: EntityInfo? =
            DataCenter.getAccStg().entityDao.findFirstRelated(groupInfo.classId)
        if (sEntity != null) {
            item.schoolName = sEntity.nickname
        }
    }

    /**
     * Resolves one gallery photo's relation for the current group and posts it to
     * onGalleryPhotoItemReturn as a PhotoFeatureItem, after replacing selectedMd5s with every md5
     * linked to currentGroupId. An item without photoInfo posts nothing.
     */
    fun loadPhotoItem(item: GalleryPhotoItem) {
        ThreadManager.getInstance().execute {
            val photo = item.photoInfo ?: return@execute
            selectedMd5s.clear()
            selectedMd5s.addAll(groupRelationDao.getMd5sByGroup(currentGroupId))
            val faceItem = PhotoFeatureItem()
            val md5 = photo.md5
            // With no current group (-1) the relation is looked up by md5 alone; otherwise the
            // first match in the group is used. Where none exists, an empty relation gives default fields.
            val relation: GroupRelationInfo = if (currentGroupId == -1) {
                groupRelationDao.getOneByMd5(md5) ?: GroupRelationInfo()
            } else {
                val list: MutableList<GroupRelationInfo> =
                    groupRelationDao.getByMd5AndGroup(md5, currentGroupId)
                if (list.isNotEmpty()) {
                    list[0]
                } else {
                    GroupRelationInfo()
                }
            }
            faceItem.photoInfo = item.photoInfo
            faceItem.faceIndex = relation.faceIndex
            faceItem.faceInfo = relation.faceInfo
            faceItem.relationId = relation.id
            faceItem.publishType = relation.publishType
            postIfViewAlive {
                view.onGalleryPhotoItemReturn(faceItem, currentGroupId)
            }
        }
    }

    /**
     * Rebuilds the timeline in two passes. The first pass loads photos and records every group id
     * above 2 in each photo's groupSets and in photoGroupMap; the second adds ungrouped photos
     * under group 0. Photos are then sorted newest first, a date header goes before each new day,
     * and the avatar strip is built from groups in state 0.
     */
    fun loadItems() {
        ThreadManager.getInstance().execute { synchronized(items) {
            // Counters and lists are reset on the worker, under the items lock, before it refills them.
            items.clear()
            totalCount = 0
            photoCount = 0
            groupCount = 0
            excludedIds.clear()
            // Group id to the number of listed photos in that group, which feeds each avatar's
            // count.
            val photoGroupMap: MutableMap<Int, Int> = HashMap()

            val photos: MutableList<GalleryPhotoItem> = ArrayList()
            // A set, so a photo returned by both queries is kept once when its PhotoInfo instances
            // are equal.
            val photoInfos: MutableSet<PhotoInfo> = HashSet()
            if (selectedDates.isEmpty()) {
                // get all
                photoInfos.addAll(groupDao.getPhotosForUpload(0L, System.currentTimeMillis()))
                photoInfos.addAll(groupDao.getPhotosInRange(0L, System.currentTimeMillis()))
            } else {
                for (time in selectedDates) {
                    photoInfos.addAll(groupRelationDao.getPhotosInDay(time))
                }
            }

            for (info in photoInfos) {
                val item = GalleryPhotoItem()
                item.fillFromPhotoInfo(info)
                item.groupSets = HashSet()

                val groupIds: Collection<Int> = if (!groupMode) {
                    groupRelationDao.getUnpublishedGroupIds(info.md5)
                } else {
                    groupRelationDao.getGroupIdsByMd5(info.md5)
                }

                for (groupId in groupIds) {
                    // Ids up to 2 are neither added to groupSets nor counted here; the count for
                    // group 0 comes from the second pass.
                    if (groupId > 2) {
                        if (excludedIds.contains(groupId)) {
                            continue
                        }
                        groupDao.getByGroupId(groupId)
                        item.groupSets.add(groupId)
                        // Counts each photo once per group, so two photos both in group 7 leave
                        // photoGroupMap[7] = 2.
                        if (photoGroupMap.containsKey(groupId)) {
                            val count = photoGroupMap[groupId]
                            if (count != null) {
                                photoGroupMap[groupId] = count + 1
                            }
                        } else {
                            photoGroupMap[groupId] = 1
                        }
                    }
                }
                photos.add(item)
            }

            // 添加没有分组的
            photoInfos.clear()
            if (selectedDates.isEmpty()) {
                photoInfos.addAll(
                    groupRelationDao.getPhotosInRangeUngrouped(
                        0L,
                        System.currentTimeMillis()
                    )
                )
            } else {
                for (time in selectedDates) {
                    photoInfos.addAll(
                        groupRelationDao.getPhotosInRangeUngrouped(
                            DateUtils2.getStartOfDay(time),
                            DateUtils2.getEndOfDay(
                                time
                            )
                        )
                    )
                }
            }
            for (info in photoInfos) {
                val item = GalleryPhotoItem()
                item.groupSets = HashSet()
                item.fillFromPhotoInfo(info)
                // groupId ends as the largest id linked to the photo, floored at 0, so the photo
                // is added only when it has no positive group: ids [] or [-3] give 0 and the photo
                // lands in group 0, while ids [0, 5] give 5 and it is skipped.
                var groupId = 0
                val checkList: Collection<Int> = if (!groupMode) {
                    groupRelationDao.getUnpublishedGroupIds(info.md5)
                } else {
                    groupRelationDao.getGroupIdsByMd5(info.md5)
                }
                for (gp in checkList) {
                    if (gp > groupId) {
                        groupId = gp
                    }
                }
                if (groupId <= 0) {
                    item.groupSets.add(groupId)
                    if (photoGroupMap.containsKey(groupId)) {
                        val count = photoGroupMap[groupId]
                        if (count != null) {
                            photoGroupMap[groupId] = count + 1
                        }
                    } else {
                        photoGroupMap[groupId] = 1
                    }
                    photos.add(item)
                }
            }
            // TimeComparator puts the newest photos first, so the headers below come out in
            // descending day order.
            photos.sortWith(TimeComparator)

            // lastTime starts at 0, so the first photo normally opens a header. After the loop it
            // holds the time of the first photo on the oldest day shown, which the groupMode
            // totals below are counted against.
            var lastTime: Long = 0
            for (item in photos) {
                // Photos without a PhotoInfo are left out of both the list and photoCount.
                if (item.photoInfo != null) {
                    photoCount += 1
                    val time: Long = item.photoInfo!!.time
                    if (!DateUtils2.isSameDay(lastTime, time)) {
                        items.add(GroupResultDateItem(time))
                        lastTime = time
                    }
                    items.add(item)
                }
            }

            // 头像列表
            val groups = groupDao.findByState(0) as ArrayList<GroupInfo>
            val quickPublishAvatarItems: ArrayList<QuickPublishAvatarItem> =
                ArrayList()
            // Negative ids are skipped, and group 0 becomes the ungrouped avatar without adding to
            // groupCount.
            for (info in groups) {
                if (info.groupId < 0) {
                    continue
                }
                val photoGroupItem = QuickPublishAvatarItem()
                if (info.groupId == 0) {
                    photoGroupItem.name = AppUtils.getString(R.string.ungrouped)
                } else {
                    // Outside groupMode, a person group with no userId is recorded as excluded and
                    // gets no avatar.
                    if (!groupMode && info.type == 0) {
                        if (info.userId.isNullOrEmpty()) {
                            // no userId
                            excludedIds.add(info.groupId)
                            continue
                        }
                    }
                    groupCount += 1
                    val item = GroupItem()
                    fillItem(item, info)
                    // Class groups (type 1) show the class name and others the user nickname,
                    // falling back to an empty string.
                    photoGroupItem.name =
                        (if (info.type == 1) item.className else item.nickName) ?: ""
                }
                photoGroupItem.type = info.type
                val count = photoGroupMap[info.groupId]
                photoGroupItem.count = count ?: 0
                photoGroupItem.path = info.coverPath
                photoGroupItem.groupId = info.groupId
                photoGroupItem.from = 1
                // Outside groupMode, totalCount adds the count from photoGroupMap. In groupMode it
                // adds the group's unpublished photos on the lastTime day, for class groups and
                // for person groups with a userId, and only when at least one photo row was
                // listed. Group 0 never adds to the total.
                when {
                    !groupMode && info.groupId > 0 -> {
                        totalCount += photoGroupItem.count
                    }
                    groupMode && info.groupId > 0 && lastTime > 0 -> {
                        if (info.type == 1) {
                            // class
                            totalCount += groupRelationDao.countUnpublishedInDay(
                                info.groupId,
                                lastTime
                            )
                        } else if (info.type == 0) {
                            if (!info.userId.isNullOrEmpty()) {
                                totalCount += groupRelationDao.countUnpublishedInDay(
                                    info.groupId,
                                    lastTime
                                )
                            }
                        }
                    }
                }
                quickPublishAvatarItems.add(photoGroupItem)
            }

            // The order comes from QuickPublishAvatarItem's own comparison, and the first entry
            // becomes the default group.
            quickPublishAvatarItems.sort()
            if (currentGroupId == -1 && quickPublishAvatarItems.isNotEmpty()) {
                currentGroupId = quickPublishAvatarItems[0].groupId
            }

            // Filtering runs as a new worker task that waits for the items lock this block still
            // holds, so it sees the finished list.
            if (!needReload) {
                filterItemsByGroup()
            } else {
                postIfViewAlive {
                    view.loadSuccess(items)
                }
            }

            // In the filtered case, this avatar post is queued before reLoadSuccess, because
            // filtering cannot start until this block ends.
            postIfViewAlive {
                view.loadAvatarSuccess(quickPublishAvatarItems)
            }
        } }
    }

    // Newest photos first
    private object TimeComparator :
        Comparator<GalleryPhotoItem> {
        /**
         * Sorts by timeMillis, newest first: a first item at 2000 and a second at 1000 return -1,
         * so the newer item comes first.
         */
        override fun compare(first: GalleryPhotoItem, second: GalleryPhotoItem): Int {
            return if (second.timeMillis < first.timeMillis) -1 else if (second.timeMillis == first.timeMillis) 0 else 1
        }
    }

    /**
     * Sorts selectedDates newest first in place and reloads, so the per-day queries in loadItems
     * run in that order.
     */
    fun reloadSelectedDates() {
        ThreadManager.getInstance().execute {
            val dateItems: MutableList<Any> = ArrayList()
            selectedDates.sortDescending()
            for (timestamp in selectedDates) {
                val groupPhotos =
                    GalleryPhotoManager.getInstance().getGroupPhotosById(DateUtils2.getStartOfDay(timestamp))
                if (groupPhotos != null) {
                    dateItems.addAll(groupPhotos)
                }
            }

            loadItems()
        }
    }

    /**
     * Narrows items to photos whose groupSets contain currentGroupId, rebuilds day headers for
     * that subset and posts it to reLoadSuccess. The subset keeps the newest-first order of items;
     * for example, currentGroupId 0 shows only photos from the ungrouped pass.
     */
    fun filterItemsByGroup() {
        ThreadManager.getInstance().execute { synchronized(items) {
            val photoItems = ArrayList<GalleryPhotoItem>()
            for (item in items) {
                if (item !is GalleryPhotoItem) {
                    continue
                }
                // Photos whose first-pass groups were all 2 or below have an empty set and never
                // match any group.
                if (item.groupSets.isNullOrEmpty()) {
                    continue
                }
                if (item.groupSets.contains(currentGroupId)) {
                    photoItems.add(item)
                }
            }
            val resultList: ArrayList<Any> = ArrayList()
            var lastTime: Long = 0
            for (item in photoItems) {
                val time: Long = item.photoInfo!!.time
                if (!DateUtils2.isSameDay(lastTime, time)) {
                    resultList.add(GroupResultDateItem(time))
                    lastTime = time
                }
                resultList.add(item)
            }

            postIfViewAlive {
                view.reLoadSuccess(resultList)
            }
        } }
    }
}
