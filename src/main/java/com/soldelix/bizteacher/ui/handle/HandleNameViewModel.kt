/*
 * Backs a screen where face groups are matched to the children of a class: it loads groups and the
 * class roster, binds a child to a group, clears a binding, or merges one group into another under
 * a child. All loading and writing runs on ThreadManager workers, and results reach the UI only
 * through the MutableLiveData fields via postValue. selectedUserIds holds the user ids already in
 * use; worker code, EventBus events and callers all change it, so every access is synchronized on
 * the set. bindChildName, clearName and combineGroup set isUpdating while they write, so that
 * groupListener builds no item for type 2 changes unless changeType is 16. onCreate registers the
 * EventBus subscriber and the group listener, and onDestroy removes them.
 */
package com.soldelix.bizteacher.ui.handle

import android.annotation.SuppressLint

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.soldelix.bizgroup.storage.StorageManager
import com.soldelix.bizteacher.model.GroupItem
import com.soldelix.bizteacher.model.GroupReportMetaData
import com.soldelix.bizteacher.model.HandleNameItem
import com.soldelix.bizteacher.model.HandleSetNameItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.EntityService
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.mvx.presenter.BaseViewModel
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented

import app.model2.NameList
import app.data.base.BaseDao
import app.fentevia.GroupDataManager
import app.fentevia.GroupMember
import app.events.GroupNamedUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.util.Locale

/**
 * The hosting lifecycle owner must add this object as an observer, or the onCreate and onDestroy
 * registration hooks never run.
 */
@NBSInstrumented
class HandleNameViewModel : BaseViewModel(), LifecycleObserver {
    /**
     * These store helpers are taken from singletons once, at construction. groupDao holds group
     * records and change listeners, and groupStatDao provides per-group counts, resets and
     * relation refreshes.
     */
    private val groupDao = GroupDataManager.getInstance().featureHelper
    private val photoDao = StorageManager.getInstance().photoDao
    private val entityDao = DataCenter.getAccountStorage().entityDao
    private val groupStatDao = GroupDataManager.getInstance().taskHelper

    /**
     * Holds the user ids of bound groups and of groups with state 1. It is rebuilt by loadGroups
     * and trimmed by onEvent and clearName.
     */
    val selectedUserIds = HashSet<String>()
    /**
     * When this is empty, loadClassChildren falls back to the current entity id and stores it here
     * for later calls.
     */
    var classId = ""
    var schoolUid = ""
    var className2 = ""
    /**
     * Holds the items whose group already has a userId. It is cleared when loadGroups starts and
     * refilled on the worker, and it is never posted through LiveData.
     */
    val boundItems = ArrayList<HandleNameItem>()
    /**
     * Plain flag written on worker threads and read by groupListener; onError and finally blocks
     * also reset it, so a failed write does not leave it set.
     */
    var isUpdating = false
    /**
     * Keeps its previous value when the related-entity lookup returns an empty list.
     */
    var memberCount = 0
    /**
     * The type picks the reaction: 2 posts a rebuilt item paired with its group, 1 posts the group
     * keyed by id, and 0 reloads every group. Only types 1 and 2 are registered in onCreate.
     */
    private val groupListener = object : BaseDao.ChangeListener<Int, GroupMember> {
        override fun onChanged(type: Int, groupId: Int, changeType: Int) {
            val group = groupDao.getByGroupId(groupId)
            if (type == 2) {
                var item: HandleNameItem? = null
                // If no item is built here, the map is posted with a null key, so observers still
                // receive the changed group.
                if (!isUpdating || changeType == 16) {
                    if (group.state == 0){
                        item = HandleNameItem()
                        val gitem = GroupItem()
                        bindItem(gitem, group)
                        item.groupId = group.groupId
                        // Passing true also recounts newAddCount from reportStartTime.
                        item.fillItem(true)
                        if (!group.userId.isNullOrEmpty()) {
                            item.userId = group.userId
                        }
                        item.nickName = gitem.nickName ?: ""
                        item.coverPath = group.coverPath ?: ""
                    }
                }
                val map = HashMap<HandleNameItem?, GroupMember>()
                map[item] = group
                groupsByItem.postValue(map)
            } else if (type == 1) {
                val map = HashMap<Int, GroupMember>()
                map[groupId] = group
                groupsById.postValue(map)
            } else if (type == 0) {
                if (group == null) {
                    return
                }
                // Reloads the groups with visibility false, so the class roster is not fetched
                // again.
                loadGroups(false)
            }
        }
    }

    /**
     * Stays 0 until loadGroups reads the stored report metadata, so any count taken earlier starts
     * from 0.
     */
    var reportStartTime = 0L
        private set
    /**
     * Holds the child most recently bound by bindChildName or combineGroup.
     */
    var selectedChildId = ""
    /**
     * Group ids in this list are marked with setHasCamera during loadGroups, so it must be filled
     * before loading.
     */
    var cameraGroupIds = arrayListOf<Int>()

    /**
     * Posted on failure: bindChildName errors and combineGroup rejections post true, and clearName
     * errors post false.
     */
    val operateResult = MutableLiveData<Boolean>()
    val childItems = MutableLiveData<ArrayList<HandleSetNameItem>>()
    val groupItems = MutableLiveData<ArrayList<HandleNameItem>>()
    /**
     * Each result LiveData below carries a one-entry map that pairs the input of an operation with
     * its outcome.
     */
    val setNameResult = MutableLiveData<HashMap<HandleNameItem, HandleSetNameItem>>()
    val clearNameResult = MutableLiveData<HashMap<Int, HandleNameItem>>()
    val combineResult = MutableLiveData<HashMap<HandleNameItem, HandleNameItem>>()
    val groupsById = MutableLiveData<HashMap<Int, GroupMember>>()
    val groupsByItem = MutableLiveData<HashMap<HandleNameItem?, GroupMember>>()
    /**
     * The key is the bound group's current coverPath and the value is the new path passed to
     * postCoverPath.
     */
    val coverPaths = MutableLiveData<HashMap<String?, String?>>()

    private fun bindItem(item: GroupItem, group: GroupMember?) {
        item.fillGroupItemInfo(group)
    }

    private fun HandleNameItem.fillItem(withNewAdd: Boolean) {
        fillItemPhotos(withNewAdd)
    }


    /**
     * count becomes the total number of photos, while paths keeps at most the first two
     * thumbnails. For example, 5 photos give count 5 and two paths. With no photos, count keeps
     * its previous value and paths is set to an empty list.
     */
    private fun HandleNameItem.fillItemPhotos(withNewAdd: Boolean){
        val photos = photoDao.getPhotosByGroupByFaceQuality(groupId)
        val paths = arrayListOf<Any?>()
        var total = 0
        if (!photos.isNullOrEmpty()) {
            photos.run {
                total = photos.size
                forEach {
                    paths.add(it.thumb)
                    if (paths.size >= 2) {
                        // Leaving run here also ends the forEach, so later photos are never read.
                        return@run
                    }
                }
            }
            count = total
        }
        if (withNewAdd) {
            // loadGroups passes false, so it keeps the value it took from countMd5PerGroupSince.
            newAddCount = groupStatDao.countMd5SinceCreated(reportStartTime, groupId)
        }
        this.paths = paths
    }

    /**
     * The nickname comes from the entity for userId, className from the class entity, and
     * schoolName from the first entity related to the class. Any lookup that returns null leaves
     * its field unset.
     */
    private fun GroupItem.fillGroupItemInfo(group: GroupMember?) {
        if (group == null) return
        this.run {
            groupId = group.groupId
            coverPath = group.coverPath ?: ""
            userId = group.userId
            val entity = DataCenter.getAccountStorage().entityDao.findByUid(group.userId)
            entity?.run {
                nickName = this.nickname
            }
            val entityClass = DataCenter.getAccountStorage().entityDao.findByUid(group.classId)
            entityClass?.run {
                className = this.nickname
            }
            val entitySchool = DataCenter.getAccountStorage().entityDao.findFirstRelated(group.classId)
            entitySchool?.run {
                schoolName = this.nickname
            }
        }
    }

    /**
     * The lookup runs on a worker, and nothing is posted when no group is found for userId.
     */
    fun postCoverPath(userId: String?, value: String?) {
        ThreadManager.getInstance().execute {
            val group = GroupDataManager.getInstance().featureHelper.findByUserId(userId)
            if (group != null) {
                val map = HashMap<String?, String?>()
                map[group.coverPath] = value
                coverPaths.postValue(map)
            }
        }
    }

    /**
     * Resolves classId, fetches the class info on a worker thread and turns each child into an
     * item with pinyin and an initial letter. If classId stays empty or the fetch throws, an empty
     * list is posted and className2 is reset.
     */
    @SuppressLint("CheckResult")
    fun loadClassChildren() {
        if (classId.isEmpty()) {
            classId = DataCenter.getAccountStorage().currentEntityId
            if (classId.isNullOrEmpty()) {
                com.winom.olog.Log.error(className, "classId isNullOrEmpty")
                className2 = ""
                childItems.postValue(ArrayList())
                return
            }
        }
        ThreadManager.getInstance().execute {
            run {
                val entityInfo = entityDao.findByUid(classId)
                val school = DataCenter.getAccountStorage().entityDao.findFirstRelated(classId)
                school?.run {
                    // When no related entity is found, schoolUid keeps its earlier value, and
                    // later binds write that value.
                    schoolUid = this.uid
                }
                try {
                    // blockingFirst holds this worker until the first response arrives, and any
                    // error it throws is handled by the catch below.
                    val data = RetrofitClient.instance().createApiService(EntityService::class.java).getClassInfo(
                        EntityService.MyClassRequest(
                            classId
                        )
                    )
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .blockingFirst()
                    val childs = ArrayList<HandleSetNameItem>()
                    if (data?.data != null) {
                        if (!data.data.cs.isNullOrEmpty()) {
                            data.data.cs.forEach { child ->
                                val item = HandleSetNameItem()
                                item.childId = child.id
                                item.nickName = child.n
                                val keyName = PinyinUtils.toPinyin(child.n)
                                // The initial falls back to "#" when pinyin conversion yields
                                // nothing. For example, "zhang" gives "Z".
                                var firstLetter = "#"
                                if (!keyName.isNullOrEmpty()) {
                                    firstLetter = keyName.substring(0, 1).uppercase(Locale.getDefault())
                                }
                                item.pinyin = keyName
                                item.firstLetter = firstLetter
                                childs.add(item)
                                // The list ends in HandleSetNameItem's natural order.
                                childs.sort()
                            }
                        }
                    }
                    // className2 is set only after a successful fetch.
                    className2 = entityInfo?.nickname ?: ""

                    childItems.postValue(childs)
                } catch (e: Exception) {
                    com.winom.olog.Log.error(className, "load child error $e")
                    className2 = ""
                    childItems.postValue(ArrayList())
                }
            }
        }
    }

    /**
     * Reads the report start time on the calling thread, resets the selection, fetches the roster
     * when visibility is true, and then builds the group items on a worker.
     */
    fun loadGroups(visibility: Boolean) {
        var gson = GsonUtils.getGson()
        // report metadata stored under meta key 31
        val data = DataCenter.getAccountStorage().metaStore.getString(31).run {
            NBSGsonInstrumentation.fromJson(gson, this, GroupReportMetaData::class.java) as GroupReportMetaData?
        }
        // If parsing yields null, reportStartTime keeps its previous value.
        data?.let {
            reportStartTime = it.startTS
        }
        // Clearing the set here means it reflects only what the worker finds next, plus any
        // changes made while the worker runs.
        synchronized(selectedUserIds) { selectedUserIds.clear() }
        boundItems.clear()
        if (visibility) {
            loadClassChildren()
        }
        // On failure, onError posts whatever items were added before the exception.
        var groupItems = ArrayList<HandleNameItem>()
        ThreadManager.getInstance().executeWithCallback({
            val classes = entityDao.findRelatedOfType(DataCenter.getInstance().currentUid, 4)
            if (!classes.isNullOrEmpty()) {
                memberCount = classes.size
            }

            run {
                val groups = groupDao.findDefaultGroups()
                // Holds new-item counts keyed by groupId; only a positive count is copied to an
                // item.
                val newAddList = groupStatDao.countMd5PerGroupSince(reportStartTime)
                var item: HandleNameItem
                groups.forEach {
                    // Ignored groups add only their userId to the selection and produce no item.
                    if (it.state == 1) { //已忽略
                        if (!it.userId.isNullOrEmpty()) {
                            synchronized(selectedUserIds) { selectedUserIds.add(it.userId) }
                        }
                        return@forEach
                    }
                    // Groups with an id of 2 or below never become items.
                    if (it.groupId > 2) {
                        val gitem = GroupItem()
                        bindItem(gitem, it)
                        item = HandleNameItem()
                        item.run {
                            groupId = it.groupId
                            nickName = gitem.nickName ?: ""
                            coverPath = it.coverPath ?: ""
                            if (cameraGroupIds.contains(it.groupId)) {
                                setHasCamera(true)
                            }
                            val total = newAddList.get(it.groupId)
                            if (total > 0) {
                                newAddCount = total
                            }
                            fillItem(false)
                            // Unbound groups go to the posted list, and bound ones go to
                            // boundItems and the selection.
                            if (it.userId.isNullOrEmpty()) {
                                groupItems.add(item)
                            } else {
                                userId = it.userId
                                synchronized(selectedUserIds) { selectedUserIds.add(userId) }
                                boundItems.add(item)
                            }
                        }
                    }
                }
                // Only the unbound list is sorted and posted.
                groupItems.sort()
                this.groupItems.postValue(groupItems)
                com.winom.olog.Log.error(className, "loadData success ${groupItems.size}")
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                com.winom.olog.Log.error(className, "loadData error $e")
                groupItems?.let { this@HandleNameViewModel.groupItems.postValue(it) }
            }
        })
    }

    /**
     * Writes a GroupMember that links the group to the child, class and school, refreshes the
     * group's relations, updates the item in place and posts the pair. Observers must expect the
     * same item instance back, already changed.
     */
    fun bindChildName(it: HandleNameItem, i: HandleSetNameItem) {
        ThreadManager.getInstance().executeWithCallback({
            run {
                isUpdating = true

                // The old userId must be read before updateEntity so that refreshGroup receives
                // both the old and the new child.
                val oldGroupUserId = groupDao.getByGroupId(it.groupId).userId

                val groupInfo = GroupMember()
                groupInfo.groupId = it.groupId
                groupInfo.classId = classId
                groupInfo.userId = i.childId
                groupInfo.setSchoolId(schoolUid)
                groupDao.updateEntity(groupInfo)
                groupStatDao.refreshGroupRelations(it.groupId)
                it.nickName = i.nickName
                it.userId = i.childId

                isUpdating = false

                selectedChildId = i.childId
                val map = HashMap<HandleNameItem, HandleSetNameItem>()
                map[it] = i
                setNameResult.postValue(map)
                synchronized(selectedUserIds) { selectedUserIds.add(i.childId) }

                // The old user id is passed as it was read above; for an unbound group that may be
                // null.
                GroupNamedUtils.refreshGroup(it.groupId, oldGroupUserId, i.childId)

                com.winom.olog.Log.info(className, "setName groupId: ${it.groupId}  --> userId -->${i.childId}")
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                com.winom.olog.Log.info(className, "setName error groupId: ${it.groupId} ")
                isUpdating = false
                operateResult.postValue(true)
            }
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        EventBus.getDefault().register(this)
        groupDao.addChangeListener(2, groupListener)
        groupDao.addChangeListener(1, groupListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        EventBus.getDefault().unregister(this)
        groupDao.removeChangeListener(2, groupListener)
        groupDao.removeChangeListener(1, groupListener)
    }

    /**
     * Drops from the selection every id listed in the event, so those children can be chosen
     * again. A null or empty list is ignored.
     */
    @Subscribe
    fun onEvent(event: NameList) {
        if (event.names.isNullOrEmpty()) return
        synchronized(selectedUserIds) {
            val iterator = selectedUserIds.iterator()
            // Removing through the iterator avoids a ConcurrentModificationException while the set
            // is being walked.
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (event.names.contains(item)) {
                    iterator.remove()
                }
            }
        }
    }
    /**
     * Frees the child in the selection right away on the calling thread, then writes a GroupMember
     * with null class, user and school, resets and refreshes the group, and posts the item keyed
     * by its list position. The item keeps its userId, which is passed to refreshGroup as the old
     * user.
     */
    fun clearName(position: Int, it: HandleNameItem) {
        synchronized(selectedUserIds) { selectedUserIds.remove(it.userId) }
        ThreadManager.getInstance().executeWithCallback({
            run {
                isUpdating = true

                val groupInfo = GroupMember()
                groupInfo.groupId = it.groupId
                groupInfo.classId = null
                groupInfo.userId = null
                groupInfo.setSchoolId(null)
                groupDao.updateEntity(groupInfo)

                // resetGroup runs before refreshGroupRelations.
                groupStatDao.resetGroup(it.groupId)
                groupStatDao.refreshGroupRelations(it.groupId)

                isUpdating = false

                val map = HashMap<Int, HandleNameItem>()
                map[position] = it
                clearNameResult.postValue(map)

                GroupNamedUtils.refreshGroup(it.groupId, it.userId , "")

                com.winom.olog.Log.info(className, "clearName groupId: ${it.groupId}  --> userId --> null")
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
                com.winom.olog.Log.info(className, "clearName error groupId: ${it.groupId} ")
                isUpdating = false
                operateResult.postValue(false)
            }
        })
    }

    //把没起名的多张图片的新人视为同一个人
    fun combineGroup(oldGroup: HandleNameItem, newGroup: HandleNameItem, childItem: HandleSetNameItem) {
        ThreadManager.getInstance().executeWithCallback({
            try {
                isUpdating = true
                var oldGroupId = 0
                val oldGroupIds = HashSet<Int>()
                if (oldGroup.groupId == 0) {
                    if (childItem.childId.isNullOrEmpty()) {
                        // A return inside try still runs finally, which clears isUpdating.
                        com.winom.olog.Log.info(className, "combineGroup error ${" --> oldGroupId==0 usid==null"}")
                        operateResult.postValue(true)
                        return@executeWithCallback
                    } else {
                        groupDao.findByUserId(childItem.childId).apply {
                            oldGroupId = this.groupId
                        }
                        oldGroupIds.add(oldGroupId)
                    }
                } else if (oldGroup.groupId < 0) {
                    com.winom.olog.Log.info(className, "combineGroup error ${" --> oldGroupId < 0 : " + oldGroup.groupId}")
                    operateResult.postValue(true)
                    return@executeWithCallback
                } else {
                    oldGroupId = oldGroup.groupId
                    oldGroupIds.add(oldGroupId)
                }

                // combineGroups runs while the old group records still exist, and they are deleted
                // only afterwards.
                groupStatDao.combineGroups(oldGroupIds, newGroup.groupId)

                oldGroupIds.forEach { groupId ->
                    groupDao.deleteByGroupId(groupId)
                }

                val groupInfo = GroupMember()
                groupInfo.groupId = newGroup.groupId
                groupInfo.classId = classId
                groupInfo.userId = childItem.childId
                groupInfo.setSchoolId(schoolUid)
                // The merged group is written with state 0, so it is no longer marked as ignored.
                groupInfo.state = 0
                groupDao.updateEntity(groupInfo)
                GroupDataManager.getInstance().taskHelper.run {
                    // The new group's statistics are reset only when the old group was bound to a
                    // different child.
                    if (oldGroup.userId != null && oldGroup.userId != childItem.childId) {
                        this.resetGroup(newGroup.groupId)
                    }
                    this.refreshGroupRelations(newGroup.groupId)
                }
                newGroup.nickName = childItem.nickName
                newGroup.userId = childItem.childId
                // Recomputes photos, count and newAddCount for the merged group.
                newGroup.fillItem(true)
                synchronized(selectedUserIds) { selectedUserIds.add(childItem.childId) }

                isUpdating = false

                selectedChildId = childItem.childId
                val map = HashMap<HandleNameItem, HandleNameItem>()
                map[oldGroup] = newGroup
                combineResult.postValue(map)

                GroupNamedUtils.refreshGroup(newGroup.groupId, oldGroup?.userId, childItem.childId)

                com.winom.olog.Log.info(
                    className, "combineGroup newgroupid: ${newGroup.groupId}  --> oldGroupId -> " +
                            "${oldGroup.groupId}"
                )

            } catch (e: Exception) {
                com.winom.olog.Log.info(
                    className,
                    "combineGroup error newgroupid: ${newGroup.groupId} " +
                            " --> oldGroupId -> ${oldGroup.groupId}"
                )
                operateResult.postValue(true)
            } finally {
                isUpdating = false
            }
        }, object : ThreadManager.ExceptionCallback {
            override fun onError(e: Exception) {
            }
        })
    }

}
