/*
 * Drives a screen that lists a group's photos and lets the user move, remove or reassign them, and
 * that offers the current class's children as targets. Each operation runs its storage work on the
 * RxJava io scheduler and reports back through the view, either on the main thread via observeOn
 * or through postIfViewAlive. The groupId stored by loadPhotosOfGroup is the source group for
 * later remove, migrate, create and delete calls, so it has to be loaded first. currentClassId,
 * set by loadChildrenOfClass, is read by loadClassName and addClassGroupItem.
 */
package com.soldelix.bizteacher.ui.unrecognized

import android.annotation.SuppressLint
import android.text.TextUtils
import com.soldelix.bizgroup.model.PhotoFeatureItem
import com.soldelix.bizgroup.storage.GroupRelationInfo
import com.soldelix.bizgroup.share.GroupFiles
import com.soldelix.bizteacher.model.BatchNameItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.CollectionUtils
import com.soldelix.tonot.uibase.BasePresenter
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.winom.olog.Log
import app.resource.StringIds
import app.album.mix.RelationHelper
import app.fentevia.GroupMember
import app.fentevia.GroupDataManager
import app.util.AppUtils
import app.statistics.StatisticsUploader
import app.download.EntityBiz
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "UnrecognizedPresenter"

class UnrecognizedPresenter(view: UnrecognizedMediaView) : BasePresenter<UnrecognizedMediaView>(view) {
    private val classEntityStorage = DataCenter.getAccStg().entityStore
    private val entityStorage = DataCenter.getAccStg().entityDao
    private val relationStorage = GroupDataManager.getInstance().taskHelper
    private val photoStorage = GroupDataManager.getInstance().groupDao
    private val classStorage = GroupDataManager.getInstance().featureHelper
    /**
     * Source group of the shown photos; stays -1 until loadPhotosOfGroup runs, and
     * createGroupAndMigrate treats -1 as "no existing relation rows", so it inserts new rows
     * instead of updating.
     */
    private var groupId = -1
    private var groupInfo: GroupMember? = null
    private var loadDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Reused for every statistics upload; only createGroupAndMigrate clears it, so other calls
     * overwrite just the keys they set.
     */
    private val eventParams = mutableMapOf<String, String>()
    private val migrating = AtomicBoolean(false)

    /**
     * Set at the start of loadChildrenOfClass, before loadClassName and addClassGroupItem read it.
     */
    var currentClassId = ""
        private set
    /**
     * Filled by loadClassName from the class's first related entity, and only when the class has a
     * non-empty nickname.
     */
    var currentUid = ""
        private set

    /**
     * Finds the type-4 entities related to the current user and loads the children of one of them;
     * an empty result or an error reports getClassFail, called on the io thread because observeOn
     * is io here.
     */
    @SuppressLint("CheckResult")
    fun loadClasses() {
        Log.info(TAG, "loadClass ---> start")
        Observable.fromCallable {
            entityStorage.findRelatedOfType(DataCenter.getInstance().currentUid, 4)
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(Consumer {
            if (!CollectionUtils.isEmpty(it)) {
                // Prefers the stored current entity id, falling back to the first result's uid
                // when none is stored.
                var classId = DataCenter.getAccStg().currentEntityId
                if (TextUtils.isEmpty(classId)) {
                    classId = it[0].uid
                }
                loadChildrenOfClass(classId)
            } else {
                view?.getClassFail()
            }
        }, Consumer {
            view?.getClassFail()
        })
    }

    /**
     * Builds the sorted name list for a class: relations whose entityA is classId give entityB
     * ids, EntityBiz resolves them to entities, each becomes a BatchNameItem, a class-group entry
     * may be added, and the list is sorted before reaching the view.
     */
    @SuppressLint("CheckResult")
    fun loadChildrenOfClass(classId: String) {
        currentClassId = classId
        Log.info(TAG, "loadChildrenOfClass ----> start classId = $classId")
        Observable.fromCallable {
            // Returns at once because loadClassName schedules its own io task; the name arrives
            // separately through loadClassNameSuccess.
            loadClassName()
            classEntityStorage.findAllByEntityA(classId)
        }.map {
            it.map { tmp ->
                tmp.entityB
            }
        }.flatMap {
            EntityBiz.loadEntityInfos(it)
        }.map { entityList ->
            val result = ArrayList<BatchNameItem>()
            entityList.forEach {
                val tmp = BatchNameItem()
                // Defaults used when the entity is null or its pinyin is empty; for pinyin "zhang"
                // the first letter becomes "Z".
                var firstLetter = "#"
                var pinyinStr = ""
                it?.apply {
                    tmp.childId = uid
                    tmp.nickName = nickname
                    pinyinStr = PinyinUtils.toPinyin(nickname)
                    if (!TextUtils.isEmpty(pinyinStr)) {
                        firstLetter = pinyinStr.substring(0, 1).uppercase()
                    }
                }
                tmp.pinyin = pinyinStr
                tmp.firstLetter = firstLetter
                it?.let { entity -> tmp.avatartUrl = entity.avatarUrl }
                result.add(tmp)
            }

            addClassGroupItem(result)

            // Uses BatchNameItem's own compareTo, so the class-group entry's "B" values decide
            // where it lands.
            result.sort()
            return@map result
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(Consumer {
            Log.info(TAG, "loadChildrenOfClass ----> end classId = $classId")
            postIfViewAlive(Runnable {
                view.getPersonSuccess(it)
            })
        }, Consumer {
            Log.exception(TAG, "loadChildrenOfClass ----> fail classId = $classId", it)
            postIfViewAlive(Runnable {
                view.getPersonFail()
            })
        })
    }

    /**
     * Adds a pseudo entry for the class itself, with childId set to the class id, unless a stored
     * class group has state 1; a missing class group also adds the entry.
     */
    private fun addClassGroupItem(result: ArrayList<BatchNameItem>) {
        val classGroup = classStorage.findClassGroup(currentClassId)
        if (classGroup?.state != 1) {
            val tmp = BatchNameItem()
            tmp.childId = currentClassId
            tmp.firstLetter = "B"
            tmp.pinyin = "B"
            tmp.nickName = AppUtils.getString(StringIds.classGroupName)
            tmp.setIsClassGroup(true)
            result.add(tmp)
        }
    }

    /**
     * Records the source group and disposes any earlier load, so only the latest request reaches
     * the view. Group 0 reads unclassified relations, other groups read sorted relations.
     * Relations whose md5 has no photo record are skipped, and the result is sorted newest first.
     */
    fun loadPhotosOfGroup(groupId: Int) {
        this.groupId = groupId
        loadDisposable?.dispose()
        loadDisposable = Observable.fromCallable {
            groupInfo = classStorage.getByGroupId(this.groupId)
            val photos = ArrayList<PhotoFeatureItem>()
            val relationList: List<GroupRelationInfo> = if (groupId == 0) {
                relationStorage.getUnclassifiedByGroup(groupId)
            } else {
                relationStorage.getByGroupSorted(groupId)
            }
            relationList.forEach { relationInfo ->
                photoStorage.findByMd5(relationInfo.md5)?.let {
                    val photoItem = PhotoFeatureItem()
                    photoItem.photoInfo = it
                    photoItem.copyFromGroupRelationInfo(relationInfo)
                    photos.add(photoItem)
                }
            }
            photos.sortWith(PhotoTimeComparator)
            photos
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            view?.apply {
                getPhotoListSuccess(it)
            }
        }, Consumer { postIfViewAlive(LoadAllMediaFailLogger) })
    }

    /**
     * Deletes each selected photo's relation row by relationId from the current group. The
     * statistic's value1 is "2" for group 0 and "3" otherwise.
     */
    @SuppressLint("CheckResult")
    fun removeSelectedFromGroup(selectedPhotos: List<PhotoFeatureItem>) {
        Observable.fromCallable {
            migrating.set(true)
            selectedPhotos.forEach { photo ->
                relationStorage.deleteById(photo.relationId)
                Log.info(TAG, "yichu groupid: $groupId selectedPhotos: ${photo.photoInfo}")
            }
            true
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            view?.apply {
                onActionSuccess("移出成功")
                eventParams["event"] = "move"
                eventParams["value0"] = groupId.toString()
                eventParams["value1"] = if (groupId == 0) "2" else "3"
                StatisticsUploader.logParams(eventParams)
            }
        })
    }

    /**
     * The groupId parameter is the target and this.groupId the source. saveRelation passes retain
     * through for each photo, and afterwards only the source group's relations are refreshed.
     * Statistics report the source group.
     */
    @SuppressLint("CheckResult")
    fun migrateToGroup(groupId: Int, selectedPhotos: List<PhotoFeatureItem>, retain: Boolean) {
        Observable.fromCallable {
            migrating.set(true)
            selectedPhotos.forEach { photo ->
                relationStorage.saveRelation(photo.photoInfo.md5, photo.faceIndex, this.groupId, groupId, retain)
                Log.info(TAG, "migrate groupid: ${this.groupId}  --> togroupid -->$groupId selectedPhotos: ${photo.photoInfo}")
            }
            relationStorage.refreshGroupRelations(this.groupId)
            true
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            view?.apply {
                onActionSuccess("转移成功")
                eventParams["event"] = "migrate"
                eventParams["value0"] = this@UnrecognizedPresenter.groupId.toString()
                eventParams["value1"] = if (this@UnrecognizedPresenter.groupId == 0) "2" else "3"
                StatisticsUploader.logParams(eventParams)
            }
        })
    }

    /**
     * Allocates a new group, moves the selected photos into it and saves a GroupMember record for
     * it; an empty list does nothing. The local groupId is the new group and shadows the field,
     * which stays the source group.
     */
    @SuppressLint("CheckResult")
    fun createGroupAndMigrate(selectedPhotos: List<PhotoFeatureItem>, schoolId: String, classId: String, userId: String?, type: Int, personName: String) {
        if (selectedPhotos.isEmpty()) {
            return
        }
        Observable.fromCallable {
            migrating.set(true)
            val groupId = relationStorage.allocateGroupId()
            // A negative id aborts the operation: the failure text goes through onActionSuccess
            // and false tells the subscriber to skip its success handling.
            if (groupId < 0) {
                Log.error(TAG, "操作失败")
                postIfViewAlive(Runnable { view.onActionSuccess("操作失败") })
                return@fromCallable false
            }
            // 先移动照片
            selectedPhotos.toTypedArray().forEach { photo ->
                if (type != 0) {
                    // Non-zero types keep the photos in the source group by passing retain as
                    // true.
                    relationStorage.saveRelation(photo.photoInfo.md5, photo.faceIndex, this.groupId, groupId, true)
                } else {
                    if (this.groupId == -1) {
                        // Inside these apply blocks, this.groupId is the relation's field, not the
                        // presenter's.
                        relationStorage.saveEntityReplace(GroupRelationInfo().apply {
                            md5 = photo.photoInfo.md5
                            this.groupId = groupId
                            stGroupId = groupId
                        })
                    } else {
                        // Rewrites the existing relation to point at the new group, clearing
                        // publishType, retain and classGroupId.
                        relationStorage.getById(photo.relationId).apply {
                            publishType = 0
                            this.groupId = groupId
                            retain = 0
                            stGroupId = groupId
                            classGroupId = 0
                            relationStorage.updateEntity(this)
                        }
                    }
                }
            }
            // 创建相册
            GroupMember().apply {
                setGroupId(groupId)
                val photo = selectedPhotos[0]
                // The cover comes from the first selected photo; only type 0 passes its face info
                // and index, other types pass null and 0.
                coverPath = GroupFiles.saveCover(photo.photoInfo, groupId, if (type == 0) photo.faceInfo else null, if (type == 0) photo.faceIndex else 0)
                setClassId(classId)
                setUserId(userId ?: "")
                this.type = type
                setSchoolId(schoolId)
                classStorage.saveEntity(this)
            }
            // Both the new and the source group are refreshed, because photos either left the
            // source group or stayed in it.
            relationStorage.refreshGroupRelations(groupId)
            relationStorage.refreshGroupRelations(this.groupId)
            Log.info(TAG, "create and migrate classId: $classId userId $userId schoolId $schoolId oldGroupId: ${this.groupId} newGroupId: $groupId size: ${selectedPhotos.size}")
            true
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
            if (!it) return@Consumer
            view?.apply {
                onActionSuccess("已为${personName}创建相册，并转移选中的照片")
                // Makes the class the current entity so that a later loadClasses selects it.
                if (!TextUtils.isEmpty(classId)) {
                    DataCenter.getAccStg().currentEntityId = classId
                }
                eventParams.clear()
                eventParams["event"] = "createGroup"
                StatisticsUploader.logParams(eventParams)
            }
        })
    }

    /**
     * Moves photos into the class's group, retaining them in the source. An existing class group
     * with state 1 stops the move. With no class group, RelationHelper creates one using the first
     * usable photo path, which may be "". Ids of zero or below abort.
     */
    private fun resolveGroupAndMigrate(selectedPhotos: List<PhotoFeatureItem>, classId: String, schoolId: String) {
        if (CollectionUtils.isEmpty(selectedPhotos)) return
        if (TextUtils.isEmpty(classId)) return
        var groupId = -1
        classStorage.findClassGroup(classId)?.let {
            if (it.state == 1) return
            groupId = it.groupId
        } ?: run {
            val relation = RelationHelper.createRelation(classId, schoolId)
            groupId = RelationHelper.saveRelation(relation, getFirstPhotoPath(selectedPhotos))
        }
        if (groupId <= 0) {
            Log.warn(TAG, "Weird, can't get class group id.")
            return
        }
        migrateToGroup(groupId, selectedPhotos, true)
    }

    /**
     * Returns the first non-empty path, or "" when no photo has one.
     */
    private fun getFirstPhotoPath(selectedPhotos: List<PhotoFeatureItem>): String {
        selectedPhotos.forEach {
            if (it.photoInfo != null && !TextUtils.isEmpty(it.photoInfo.path)) {
                return it.photoInfo.path
            }
        }
        return ""
    }

    /**
     * Only group ids 0, -2 or above 2 have their relations and group record deleted; for example
     * groupId 5 is deleted, while 1, 2 or -1 just get the success callback, synchronously on the
     * caller's thread.
     */
    @SuppressLint("CheckResult")
    fun deleteEmptyGroup() {
        Log.info(TAG, "Group is Empty, delete it: $groupId")
        if (groupId == 0 || groupId == -2 || groupId > 2) {
            Observable.fromCallable {
                migrating.set(true)
                relationStorage.deleteByGroup(groupId)
                classStorage.deleteByGroupId(groupId)
                true
            }.subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Consumer {
                view?.onDeleteGroupSuccess()
            })
        } else {
            view.onDeleteGroupSuccess()
        }
    }

    /**
     * Sends "class nickname | related nickname" to the view. An empty class id or nickname yields
     * "", and an empty related nickname leaves a trailing " | ".
     */
    fun loadClassName() {
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(Runnable {
            val builder = StringBuilder()
            if (!TextUtils.isEmpty(currentClassId)) {
                entityStorage.findByUid(currentClassId)?.let {
                    if (!TextUtils.isEmpty(it.nickname)) {
                        builder.append(it.nickname)
                        builder.append(" | ")
                        entityStorage.findFirstRelated(currentClassId)?.let {relation->
                            currentUid = relation.uid
                            if (!TextUtils.isEmpty(relation.nickname)) {
                                builder.append(relation.nickname)
                            }
                        }
                    }
                }
            }
            postIfViewAlive(Runnable {
                view?.loadClassNameSuccess(builder.toString())
            })
        })
    }

    /**
     * Dispatches on the chosen target: a class item goes to resolveGroupAndMigrate, while a person
     * is moved into their existing group without retaining, or gets a new type-0 group named after
     * them. A null insertItem does nothing. The nested calls start their own Rx chains, so this
     * chain completes before the moves do.
     */
    @SuppressLint("CheckResult")
    fun assignPhotosToPerson(list: List<PhotoFeatureItem>, insertItem: BatchNameItem?, classId: String, schoolId: String) {
        Observable.fromCallable<Unit> {
            insertItem?.let {
                if (it.isClass) {
                    resolveGroupAndMigrate(list, classId, schoolId)
                } else {
                    val classGroup = classStorage.findByUserId(insertItem.childId)
                    classGroup?.let { group ->
                        migrateToGroup(group.groupId, list, false)
                    } ?: run {
                        //创建相册
                        createGroupAndMigrate(list, schoolId, classId, insertItem.childId, 0, insertItem.nickName)
                    }
                }
            }
        }.observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer())
    }
}
