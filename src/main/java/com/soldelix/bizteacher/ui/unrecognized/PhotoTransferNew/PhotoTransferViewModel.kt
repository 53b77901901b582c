/*
 * Drives a screen that links photos to the children and class of a selected class. Class choice
 * loads a cached or freshly built name list into batchNameLiveData, while onMediaChanged or
 * loadAllMedia fill photoLiveData. Selection changes then flow through addChildIdsAndSync or
 * removeFromBatch into transIn or transOut, which persist group relations on the io scheduler and
 * repost both lists. The field groupId is the source group for every migration, so media must be
 * loaded before any transfer. Statistics events share one parameter map guarded by its own lock.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew

import android.annotation.SuppressLint
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData

import app.download.EntityBiz as EntityLoader
import app.statistics.StatisticsUploader as StatReporter
import app.fentevia.GroupDao as GroupInfoStorage
import app.fentevia.GroupRelationDao as GroupRelationStorage
import app.fentevia.GroupDataManager
import app.fentevia.GroupMember as TeacherGroupInfo
import app.album.mix.RelationHelper as ClassGroupHelper

import com.soldelix.bizgroup.model.PhotoFeatureItem
import com.soldelix.bizgroup.storage.GroupRelationInfo
import com.soldelix.bizgroup.storage.PhotoDao as PhotoInfoStorage
import com.soldelix.bizgroup.share.GroupFiles
import com.soldelix.bizteacher.model.BatchNameItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.storage.users.entity.EntityInfo
import com.soldelix.tonot.common.storage.users.entity.EntityRelation
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao as EntityRelationStorage
import com.soldelix.tonot.common.storage.users.entity.EntityDao as EntityStorage
import com.soldelix.tonot.common.utils.CollectionUtils
import com.soldelix.tonot.uibase.mvx.data.UiState as Resource
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.winom.olog.Log

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

class PhotoTransferViewModel : BaseViewModel() {

    companion object {

        @Volatile
        private var instance: PhotoTransferViewModel? = null

        /**
         * Double-checked locking: the volatile field plus the second null check inside the lock
         * means concurrent first callers end up sharing one instance.
         */
        fun getInstance(): PhotoTransferViewModel {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = PhotoTransferViewModel()
                    }
                }
            }
            return instance as PhotoTransferViewModel
        }

        /**
         * Later getInstance calls build a fresh view model with empty caches and LiveData.
         */
        fun clearInstance() {
            instance = null
        }
    }

    /**
     * The mode starts as EDIT_SINGLE through editModeLiveData's initial value.
     */
    enum class EditMode {
        EDIT_SINGLE,
        EDIT_MULTI
    }

    var classId = ""
        private set
    var schoolId = ""
        private set
    /**
     * Starts at -1 until onMediaChanged or loadAllMedia sets it, and createGroupAndMigrate
     * branches on that -1.
     */
    private var groupId: Int = -1
    /**
     * Shared by the move, migrate and createGroup reports, which run on different threads, so
     * every write happens under synchronized(eventParams) and a copy is sent.
     */
    private val eventParams = mutableMapOf<String, String>()
    val photoLiveData = MutableLiveData<Resource<List<PhotoFeatureItem>>>()
    val batchNameLiveData: MutableLiveData<Resource<List<BatchNameItem>>> = MutableLiveData()
    val classNameLiveData = MutableLiveData<Resource<String>>()
    val editModeLiveData = MutableLiveData<EditMode>(EditMode.EDIT_SINGLE)
    private val classGroupStorage: EntityRelationStorage
    private val entityStorage: EntityStorage
    private val teacherGroupStorage: GroupRelationStorage
    private val photoStorage: PhotoInfoStorage
    private val userInfoStorage: GroupInfoStorage
    private var disposable: Disposable? = null
    /**
     * Written inside loadAllMedia's background callable.
     */
    private var classGroup: TeacherGroupInfo? = null
    /**
     * Keyed by class id and filled only at the end of loadChildrenOfClass; no code here removes
     * entries, so a class's name list is built once per instance.
     */
    val childrenCache: MutableMap<String, MutableList<BatchNameItem>> = ConcurrentHashMap()

    /**
     * Each storage is taken once from the account store or GroupDataManager and reused by every
     * query below.
     */
    init {
        classGroupStorage = DataCenter.getAccStg().entityStore
        entityStorage = DataCenter.getAccStg().entityDao
        teacherGroupStorage = GroupDataManager.getInstance().taskHelper
        photoStorage = GroupDataManager.getInstance().groupDao
        userInfoStorage = GroupDataManager.getInstance().featureHelper
    }

    /**
     * Adds the class itself as a name entry, using the class group's cover when a group record
     * exists and no cover otherwise.
     */
    private fun loadClassItem(items: MutableList<BatchNameItem>) {
        val classInfo = userInfoStorage.findClassGroup(classId)
        // A class group in state 1 gets no entry
        if (classInfo == null || classInfo.state != 1) {
            val item = BatchNameItem()
            item.childId = classId
            item.firstLetter = "B"
            item.pinyin = "B"
            item.nickName = entityStorage.getNicknameByUid(classId)
            item.avatartUrl = classInfo?.coverPath
            item.setIsClassGroup(true)
            items.add(item)
        }
    }

    /**
     * classId is set before the lookup, because loadClassName and transIn read the field rather
     * than the argument. A cache hit sets the value on the UI thread and reselects the first
     * photo; a miss builds the list asynchronously.
     */
    fun selectClass(classId: String) {
        this.classId = classId
        Log.info(className, "loadChildrenOfClass ----> start classId = $classId")
        if (childrenCache.containsKey(classId)) {
            lanchOnUi {
                batchNameLiveData.value = Resource.Success(childrenCache[classId], 0, null)
                selectFirstMedia()
            }
        } else {
            loadChildrenOfClass(classId)
        }
    }

    @SuppressLint("CheckResult")
    fun loadClassList() {
        Log.info(className, "loadClass ---> start")
        // Runs on io end to end, so selectClass is called off the main thread; its cached branch
        // hops back through lanchOnUi.
        Observable.fromCallable(Callable<List<EntityInfo>> {
            entityStorage.findRelatedOfType(DataCenter.getInstance().currentUid, 4)
        }).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(Consumer { list ->
                if (!CollectionUtils.isEmpty(list)) {
                    // Prefers the stored current class; otherwise the first related entity's uid
                    // is used, e.g. an empty stored id with entries [c1, c2] selects c1.
                    var classId = DataCenter.getAccStg().currentClassId
                    classId = if (TextUtils.isEmpty(classId)) {
                        list[0].uid
                    } else {
                        classId
                    }
                    selectClass(classId)
                } else {
                    classNameLiveData.postValue(Resource.Error(Exception("list empty"), 0, null))
                }
            }, Consumer { classNameLiveData.postValue(Resource.Error(Exception("rx error"), 0, null)) })
    }

    /**
     * Links the photos to the class-level group, creating that group with the first available
     * cover when the class has none, and skipping classes whose existing group is in state 1.
     */
    private fun migrateToGroupIfNeeded(photoInfos: List<PhotoFeatureItem>, selectedItem: BatchNameItem, folderId: String, schoolId: String) {
        if (CollectionUtils.isEmpty(photoInfos) || TextUtils.isEmpty(folderId)) {
            return
        }

        val classInfo = userInfoStorage.findClassGroup(folderId)
        var groupId: Int = 0
        if (classInfo != null) {
            if (classInfo.state == 1) {
                return
            }
            groupId = classInfo.groupId
        } else {
            val coverPath = findFirstCoverPath(photoInfos)
            // A new class group also gives the name entry its avatar right away, so the list shows
            // the cover before any reload.
            groupId = ClassGroupHelper.saveRelation(ClassGroupHelper.createRelation(folderId, schoolId), coverPath)
            selectedItem.avatartUrl = coverPath
        }

        // A zero or negative id from either branch stops the migration instead of writing
        // relations to an invalid group.
        if (groupId <= 0) {
            Log.warn(className, "Weird, can't get class group id.")
            return
        }
        migrateToGroup(groupId, photoInfos, true)
    }

    /**
     * Takes the first non-empty cover in list order; the result stays empty when no photo has one.
     */
    private fun findFirstCoverPath(photos: List<PhotoFeatureItem>): String {
        var coverPath = ""
        for (item in photos) {
            if (item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.coverPath)) {
                coverPath = item.photoInfo.coverPath
                break
            }
        }
        return coverPath
    }

    /**
     * The new group id is stored before anything else, so later migrations use it as the source
     * group. For tabs 1 and 2 the given photos are deduplicated by equals, tagged with their
     * linked child ids and posted.
     */
    fun onMediaChanged(tabIndex: Int, groupId: Int, photos: List<PhotoFeatureItem>?) {
        this.groupId = groupId
        when (tabIndex) {
            1, 2 -> photos?.let {
                scope.launch {
                    val list = photos.distinct().toMutableList()
                    initChildIds(list)
                    photoLiveData.postValue(Resource.Success(list, 0, null))
                }
            }
            2 -> loadAllMedia(groupId)
        }
    }

    /**
     * Disposing the previous load keeps a slow earlier query from posting over a newer group's
     * photos.
     */
    private fun loadAllMedia(groupId: Int) {
        this.groupId = groupId
        disposable?.dispose()
        disposable = Observable.fromCallable(Callable<MutableList<PhotoFeatureItem>> {
            classGroup = userInfoStorage.getByGroupId(this.groupId)
            val photos = mutableListOf<PhotoFeatureItem>()
            // Group 0 is read through the unclassified query; any other id uses the sorted group
            // query.
            val list = if (groupId == 0) {
                teacherGroupStorage.getUnclassifiedByGroup(groupId)
            } else {
                teacherGroupStorage.getByGroupSorted(groupId)
            }
            for (relationInfo in list) {
                val photoInfo = photoStorage.findByMd5(relationInfo.md5)
                // Relations whose md5 has no stored photo are dropped silently.
                if (photoInfo != null) {
                    val item = PhotoFeatureItem()
                    item.photoInfo = photoInfo
                    item.copyFromGroupRelationInfo(relationInfo)
                    photos.add(item)
                }
            }

            // Sorting and child-id tagging happen on io, before the list reaches the UI.
            photos.sortWith(PhotoTimeComparator())
            initChildIds(photos)
            photos
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { photos ->
                photoLiveData.postValue(Resource.Success(photos, 0, null))
            }, Consumer { Log.info(className, "loadAllMedia ----> fail") })
    }

    /**
     * Mutates the item in place and reposts the same list so observers redraw.
     */
    fun toggleItemSelection(item: PhotoFeatureItem) {
        item.selected = !item.selected
        photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, null))
    }

    fun setBatchItemSelected(item: BatchNameItem, selected: Boolean) {
        item.selected = selected
        batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
    }

    /**
     * Nothing happens when no photo list is loaded or items is null. Every given name entry takes
     * the isAdd state, and only photos currently selected are linked to or unlinked from all of
     * them.
     */
    fun selectAllBatchItems(items: List<BatchNameItem>?, isAdd: Boolean) {
        photoLiveData.value?.data?.let { photos ->
            items?.let { list ->
                val selected = mutableListOf<PhotoFeatureItem>()
                list.forEach { batchItem ->
                    batchItem.selected = isAdd
                }
                photos.forEach { photo ->
                    if (photo.selected) {
                        selected.add(photo)
                    }
                }
                if (isAdd) {
                    addChildIdsAndSync(selected, items)
                } else {
                    removeFromBatch(selected, items)
                }
            }
        }
    }

    /**
     * Runs on the UI thread so the LiveData values it reads are the latest set ones.
     */
    fun selectFirstMedia() {
        lanchOnUi {
            photoLiveData.value?.data?.let { photos ->
                if (photos.isEmpty()) {
                    return@lanchOnUi
                }

                val photo = photos[0]
                photo?.let {
                    syncSelectionFromPhoto(it)
                }
            }
        }
    }

    /**
     * Makes the name list mirror one photo: with childIds [a, b] and entries a, b, c, entries a
     * and b become selected and c does not. Only that photo stays selected in the grid.
     */
    fun syncSelectionFromPhoto(item: PhotoFeatureItem) {
        val photos = photoLiveData.value?.data
        val batches = batchNameLiveData.value?.data
        if (photos == null || batches == null) {
            return
        }

        // Update the selection of the name list
        for (batch in batches) {
            batch.selected = item.childIds.contains(batch.childId)
        }

        // Update the grid selection
        for (photo in photos) {
            photo.selected = photo.equals(item)
        }

        photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, null))
        batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
    }

    /**
     * postValue is asynchronous, so editModeLiveData.value still shows the old mode right after
     * this call; selections are cleared in both lists either way.
     */
    fun toggleEditMode() {
        if (editModeLiveData.value == EditMode.EDIT_SINGLE) {
            editModeLiveData.postValue(EditMode.EDIT_MULTI)
        } else {
            editModeLiveData.postValue(EditMode.EDIT_SINGLE)
        }
        photoLiveData.value?.data?.forEach { it.selected = false }
        batchNameLiveData.value?.data?.forEach { it.selected = false }
        photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, null))
        batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
    }

    /**
     * Links every photo to every entry, so 2 photos and 3 entries make 6 addChildId calls, all
     * stamped with the same time, and each entry collects the photo thumbnails. Empty or null
     * input returns before any persistence.
     */
    fun addChildIdsAndSync(photos: List<PhotoFeatureItem>?, batch: List<BatchNameItem>?) {
        if (photos == null || batch == null || photos.size <= 0 || batch.size <= 0) {
            return
        }

        val now = System.currentTimeMillis()
        photos.forEach { photo ->
            batch.forEach { item ->
                photo.addChildId(item.childId, now)
                item.addPhotoUrl(photo.photoInfo.thumbPath)
            }
        }

        transIn(photos, batch)
    }

    /**
     * Unlike adding, empty lists pass the guard; both loops then do nothing and transOut runs with
     * empty work.
     */
    fun removeFromBatch(photos: List<PhotoFeatureItem>?, batch: List<BatchNameItem>?) {
        if (photos == null || batch == null) {
            return
        }

        photos.forEach { photo ->
            batch.forEach { item ->
                photo.removeChildId(item.childId)
                item.removeHistoryUrl(photo.photoInfo.thumbPath)
                item.removePhotoUrl(photo.photoInfo.thumbPath)
            }
        }

        transOut(photos, batch)
    }

    /**
     * Deletes both the relations and the group record, but only when groupId is 0, -2 or above 2;
     * 1, 2, -1 and other negative ids are left untouched.
     */
    @SuppressLint("CheckResult")
    fun deleteEmptyGroup() {
        Log.info(className, "Group is Empty, delete it: $groupId")
        if (groupId == 0 || groupId == -2 || groupId > 2) {
            Observable.fromCallable(Callable<Boolean> {
                teacherGroupStorage.deleteByGroup(groupId)
                userInfoStorage.deleteByGroupId(groupId)
                true
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A success carrying an empty message, unlike the transfer results, which
                    // carry a text.
                    photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, ""))
                })
        }
    }

    @SuppressLint("CheckResult")
    private fun transIn(selectedPhotos: List<PhotoFeatureItem>, selectedChildren: List<BatchNameItem>) {
        Log.debug(className, "transIn: $selectedPhotos, batchNameItems: $selectedChildren")
        Observable.fromCallable(Callable<Unit> {
            // Photos without an md5 get stored first, because every relation below is keyed by
            // md5.
            saveMissingThumbs2(selectedPhotos)
            for (item in selectedChildren) {
                // Class entries migrate to the class group; children with a group migrate with
                // isTransClass false, and children without one get a new type 0 group.
                if (item.isClass) {
                    migrateToGroupIfNeeded(selectedPhotos, item, classId, schoolId)
                } else {
                    val group = userInfoStorage.findByUserId(item.childId)
                    if (group != null) {
                        migrateToGroup(group.groupId, selectedPhotos, false)
                    } else {
                        createGroupAndMigrate(selectedPhotos, item, schoolId, classId, 0)
                    }
                }
            }
        })
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer {
                // The nested migrations subscribe on their own, so these posts do not wait for
                // them to finish.
                photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, "加入成功"))
                batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
            })
    }

    @SuppressLint("CheckResult")
    private fun transOut(photos: List<PhotoFeatureItem>, batches: List<BatchNameItem>) {
        Log.debug(className, "transOut: $photos, batchNameItems: $batches")
        // For each photo and each entry with a child id, the photo's md5 is removed from that
        // entry's group and a move event is reported, with value1 "2" for group 0 and "3"
        // otherwise.
        Observable.fromCallable(Callable<Boolean> {
            photos.forEach { photoItem ->
                batches.forEach { batchItem ->
                    batchItem.childId?.let {
                        val group = findGroupForItem(batchItem)
                        if (group != null) {
                            teacherGroupStorage.removeMd5FromGroup(group.groupId, photoItem.photoInfo.md5)
                            synchronized(eventParams) {
                                eventParams["event"] = "move"
                                eventParams["value0"] = group.groupId.toString()
                                eventParams["value1"] = if (group.groupId == 0) "2" else "3"
                                StatReporter.report(eventParams.toMutableMap())
                            }
                        }
                        // The group is looked up again after removal; when it is gone or holds no
                        // relations the entry loses its avatar.
                        val g = findGroupForItem(batchItem)
                        if (g == null || teacherGroupStorage.countByGroup(g.groupId) == 0) {
                            batchItem.avatartUrl = null
                        }
                    }
                }
            }
            true
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                if (it) {
                    photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, "移出成功"))
                    batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
                }
            })
    }

    @SuppressLint("CheckResult")
    fun migrateToGroup(toGroupId: Int, selectedPhotos: List<PhotoFeatureItem>, isTransClass: Boolean, finishRun: Runnable? = null) {
        Log.info(className, "[migrate]toGroupId: $toGroupId selectedPhotos: $selectedPhotos isTransClass: $isTransClass")
        Observable.fromCallable(Callable<Boolean> {
            saveMissingThumbs2(selectedPhotos)
            selectedPhotos.forEach {
                teacherGroupStorage.saveRelation(it.photoInfo.md5, it.faceIndex, groupId, toGroupId, isTransClass)
                Log.info(className, "migrate groupid: $groupId  --> togroupid -->$toGroupId selectedPhotos: ${it.photoInfo}")
            }
            teacherGroupStorage.refreshGroupRelations(groupId)
            true
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The event reports the source groupId, not toGroupId, with the same "2" or "3"
                // rule as moves.
                synchronized(eventParams) {
                    eventParams["event"] = "migrate"
                    eventParams["value0"] = groupId.toString()
                    eventParams["value1"] = if (groupId == 0) "2" else "3"
                    StatReporter.report(eventParams.toMutableMap())
                }
                finishRun?.run()
            })
    }

    /**
     * Adds a single placeholder only when the list is still empty.
     */
    fun markNoChildren(items: MutableList<BatchNameItem>) {
        if (items.isEmpty()) {
            val item = BatchNameItem()
            item.setNoChildren(true)
            items.add(item)
        }
    }

    /**
     * Appends the other-group entry when at least one regular child lacks a group, which is
     * exactly the set filterValidItems later drops.
     */
    private fun addOtherGroupItem(batches: MutableList<BatchNameItem>) {
        if (hasUnassigned(batches)) {
            val item = BatchNameItem()
            item.setOtherGroup(true)
            batches.add(item)
        }
    }

    /**
     * Regular means not other-group, not the no-children placeholder and not the class entry; any
     * such child without a group record returns true.
     */
    private fun hasUnassigned(batches: List<BatchNameItem>): Boolean {
        for (item in batches) {
            if (!item.isOtherGroup && !item.isNoChildren && !item.isClass) {
                if (userInfoStorage.findByUserId(item.childId) == null) {
                    return true
                }
            }
        }
        return false
    }

    @SuppressLint("CheckResult")
    @Suppress("LongParameterList")
    private fun createGroupAndMigrate(selectedPhotos: List<PhotoFeatureItem>, item: BatchNameItem, schoolId: String, folderId: String, groupType: Int) {
        val userId = item.childId
        val name = item.nickName
        if (selectedPhotos.isEmpty()) {
            return
        }
        Observable.fromCallable(Callable<Boolean> {
            val newGroupId = teacherGroupStorage.allocateGroupId()
            if (newGroupId < 0) {
                Log.error(className, "操作失败")
                photoLiveData.postValue(Resource.Error(Exception("createNewGroupAndMigrate failed"), -1, "操作失败"))
                batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
                return@Callable false
            }

            // Inside the forEach blocks below, item means the photo and shadows the name-entry
            // parameter.
            val items = selectedPhotos.toTypedArray()
            if (groupType == 0) {
                items.forEach { item ->
                    if (groupId == -1) {
                        val info = GroupRelationInfo()
                        info.setMd5(item.photoInfo.md5)
                        info.setGroupId(newGroupId)
                        info.setStGroupId(newGroupId)
                        teacherGroupStorage.saveEntityReplace(info)
                    } else {
                        val info = teacherGroupStorage.getById(item.relationId)
                        info.setGroupId(newGroupId)
                        info.setStGroupId(newGroupId)
                        teacherGroupStorage.updateEntity(info)
                    }
                }
            } else {
                // Non-zero group types copy relations through saveRelation like a class transfer.
                items.forEach { item ->
                    teacherGroupStorage.saveRelation(item.photoInfo.md5, item.faceIndex, groupId, newGroupId, true)
                }
            }

            val info = TeacherGroupInfo()
            info.setGroupId(newGroupId)
            val firstItem = items[0]
            val faceInfo = firstItem.faceInfo
            val faceIndex = firstItem.faceIndex
            // Type 0 passes the first photo's face info and index to saveCover; other types pass
            // neither.
            val coverPath: String? = if (groupType == 0) {
                GroupFiles.saveCover(firstItem.photoInfo, newGroupId, faceInfo, faceIndex)
            } else {
                GroupFiles.saveCover(firstItem.photoInfo, newGroupId, null, 0)
            }
            info.setCoverPath(coverPath)
            info.setClassId(folderId)
            info.setUserId(userId ?: "")
            info.setType(groupType)
            info.setSchoolId(schoolId)
            userInfoStorage.saveEntity(info)
            teacherGroupStorage.refreshGroupRelations(newGroupId)
            // Both the new and the source group are refreshed, since photos left one and joined
            // the other.
            teacherGroupStorage.refreshGroupRelations(groupId)
            // Here item is the name entry again, so its avatar becomes the new cover.
            item.avatartUrl = coverPath
            Log.info(className, "create and migrate classId: $folderId userId $userId schoolId $schoolId oldGroupId: $groupId newGroupId: $newGroupId size: ${selectedPhotos.size}")
            true
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                if (!it) return@Consumer
                photoLiveData.postValue(Resource.Success(photoLiveData.value?.data, 0, "已为${name}创建相册，并转移选中的照片"))
                batchNameLiveData.postValue(Resource.Success(batchNameLiveData.value?.data, 0, null))
                // Remembers the folder as the current class, which loadClassList then prefers on
                // the next start.
                if (!TextUtils.isEmpty(folderId)) {
                    DataCenter.getAccStg().setCurrentClassId(folderId)
                }
                synchronized(eventParams) {
                    // Clearing first keeps leftover value0 and value1 keys from earlier move or
                    // migrate reports out of this event.
                    eventParams.clear()
                    eventParams["event"] = "createGroup"
                    StatReporter.report(eventParams.toMutableMap())
                }
            })
    }

    /**
     * Keeps the entityB id of each relation, in the order of the list.
     */
    private class RelationIdMapper : Function<List<EntityRelation>, List<String>> {
        override fun apply(list: List<EntityRelation>): List<String> {
            val idList = mutableListOf<String>()
            for (relation in list) {
                idList.add(relation.entityB)
            }
            return idList
        }
    }

    /**
     * Turns the id list into the loader's observable so flatMap can continue with the entity
     * records.
     */
    private class EntityQueryMapper : Function<List<String>, ObservableSource<out List<EntityInfo>>> {
        override fun apply(list: List<String>): ObservableSource<out List<EntityInfo>> {
            return EntityLoader.loadEntityInfos(list)
        }
    }

    /**
     * For every group containing the photo's md5, its child is recorded as the group's userId, or
     * its classId when userId is null; these links use -1 where addChildIdsAndSync uses the
     * current time.
     */
    fun initChildIds(photoFeatureItems: List<PhotoFeatureItem>) {
        for (item in photoFeatureItems) {
            val groupIds = teacherGroupStorage.getGroupIdsByMd5(item.photoInfo?.md5)
            for (group in groupIds) {
                val classGroup = userInfoStorage.getByGroupId(group)
                if (classGroup != null) {
                    if (classGroup.userId != null) {
                        Log.info(className, "[initChildIds]$group addChildId: ${classGroup.userId}")
                        item.addChildId(classGroup.userId, -1)
                    } else if (classGroup.classId != null) {
                        Log.info(className, "[initChildIds]$group addChildId: ${classGroup.classId}")
                        item.addChildId(classGroup.classId, -1)
                    }
                }
            }
        }
    }

    // Newest photos first
    private class PhotoTimeComparator : Comparator<PhotoFeatureItem> {
        /**
         * Orders by descending time: times 100, 300, 200 sort as 300, 200, 100, and equal times
         * keep their relative order because sortWith is stable.
         */
        override fun compare(o1: PhotoFeatureItem, o2: PhotoFeatureItem): Int {
            return if (o2.photoInfo.time < o1.photoInfo.time) {
                -1
            } else if (o2.photoInfo.time == o1.photoInfo.time) {
                0
            } else {
                1
            }
        }
    }

    /**
     * Builds the name list: relations of the class, then their entity records, then one entry per
     * entity, followed by placeholders, the class entry, sorting, filtering and history
     * thumbnails. The result is cached and set on the main thread.
     */
    @SuppressLint("CheckResult")
    private fun loadChildrenOfClass(classId: String) {
        Observable.fromCallable(Callable<List<EntityRelation>> {
            // loadClassName schedules its own io task, so the title arrives independently of this
            // pipeline.
            loadClassName()
            classGroupStorage.findAllByEntityA(classId)
        })
            .map(RelationIdMapper())
            .flatMap(EntityQueryMapper())
            .map(Function<List<EntityInfo>, MutableList<BatchNameItem>> {
                val children = mutableListOf<BatchNameItem>()
                for (entityInfo in it) {
                    val item = BatchNameItem()
                    item.childId = entityInfo?.uid
                    item.nickName = entityInfo?.nickname
                    val pinyin = if (entityInfo != null) PinyinUtils.toPinyin(entityInfo.nickname) else ""
                    item.pinyin = pinyin
                    // The index letter is the uppercased first pinyin character, e.g. "li" gives
                    // "L"; an empty pinyin gives "#".
                    val firstChar = if (TextUtils.isEmpty(pinyin)) {
                        "#"
                    } else {
                        pinyin.substring(0, 1).uppercase(Locale.getDefault())
                    }
                    item.firstLetter = firstChar
                    val childInfo = userInfoStorage.findByUserId(entityInfo.uid)
                    // The entity's own avatar wins; otherwise the child's group cover is used.
                    item.avatartUrl = if (entityInfo?.avatarUrl != null) {
                        entityInfo.avatarUrl
                    } else {
                        childInfo?.coverPath
                    }

                    children.add(item)
                }

                // The placeholder check runs before the class entry is added, so it reflects only
                // whether the class has children.
                markNoChildren(children)
                loadClassItem(children)
                children.sort()
                // Appended after sorting, so the other-group entry always stays at the end.
                addOtherGroupItem(children)
                filterValidItems(children).also {
                    fillPhotoHistory(it)
                    childrenCache[classId] = it
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { items ->
                Log.info(className, "loadChildrenOfClass ----> end classId = $classId")
                batchNameLiveData.value = Resource.Success(items, 0, null)
                selectFirstMedia()
            }, Consumer {
                Log.exception(className, "loadChildrenOfClass ----> fail classId = $classId", it)
                batchNameLiveData.postValue(Resource.Error(Exception("loadChildrenOfClass fail"), 0, null))
            })
    }

    /**
     * Drops regular children that have no group record and keeps every special entry.
     */
    private fun filterValidItems(allItems: List<BatchNameItem>): MutableList<BatchNameItem> {
        val items = mutableListOf<BatchNameItem>()
        for (item in allItems) {
            val children = userInfoStorage.findByUserId(item.childId)
            if (children == null && !item.isOtherGroup && !item.isNoChildren && !item.isClass) {
                continue
            }
            items.add(item)
        }
        return items
    }

    /**
     * Only photos with no md5 and a String thumb are inserted from that path, and their photoInfo
     * is replaced by the stored record; other thumb types are skipped.
     */
    private fun saveMissingThumbs2(photos: List<PhotoFeatureItem>) {
        for (item in photos) {
            val photoInfo = item.photoInfo
            val thumb = item.photoInfo.thumb
            if (photoInfo != null && thumb != null) {
                if (photoInfo.md5.isNullOrEmpty() && thumb is String) {
                    item.photoInfo = photoStorage.insertFromPath(thumb.toString())
                    Log.info(className, "insert photo to db: ${item.photoInfo}")
                }
            }
        }
    }

    /**
     * Each entry with a group collects thumbnails of that group's recent photos, then the paths of
     * loaded photos already linked to it.
     */
    private fun fillPhotoHistory(children: List<BatchNameItem>) {
        for (item in children) {
            val group = findGroupForItem(item)
            if (group != null) {
                val photoList = teacherGroupStorage.getRecentPhotos(group.groupId, 2)
                Log.info(className, "get photo list with ${group.groupId}: $photoList")
                for (photo in photoList.filterNotNull()) {
                    photo.thumb?.let { thumb ->
                        if (thumb is String) {
                            item.addHistoryUrl(thumb.toString())
                        }
                    }
                }
            }
            fillHistoryUrls(item)
        }
    }

    /**
     * Reads photoLiveData from the io pipeline, so it sees whatever list was last set; with none
     * loaded it adds nothing.
     */
    private fun fillHistoryUrls(item: BatchNameItem) {
        val photos = photoLiveData.value?.data
        for (p in photos?.filterNotNull() ?: arrayListOf()) {
            if (p.childIds.contains(item.childId)) {
                item.addHistoryUrl(p.photoInfo?.path)
            }
        }
    }

    /**
     * Class entries resolve through the class-group lookup, and every other entry through its
     * child id.
     */
    private fun findGroupForItem(item: BatchNameItem): TeacherGroupInfo? {
        if (item.isClass) {
            return userInfoStorage.findClassGroup(item.childId)
        }

        return userInfoStorage.findByUserId(item.childId)
    }

    /**
     * Reads the classId field when the task runs; with no class or no nickname, the posted title
     * is an empty string.
     */
    fun loadClassName() {
        Schedulers.io().scheduleDirect(Runnable {
            val title = StringBuilder()
            if (!TextUtils.isEmpty(classId)) {
                val classInfo: EntityInfo? = entityStorage.findByUid(classId)
                if (classInfo != null && !TextUtils.isEmpty(classInfo.nickname)) {
                    title.append(classInfo.nickname)
                }
            }
            Log.info(className, "loadClassName, classId: $classId, name: $title")
            classNameLiveData.postValue(Resource.Success(title.toString(), 0, null))
        })
    }
}
