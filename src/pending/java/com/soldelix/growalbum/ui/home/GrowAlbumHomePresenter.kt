package com.soldelix.growalbum.ui.home

import app.album.check.CheckAlbumService
import app.album.db.AlbumDatabaseManager
import app.album.db.AlbumOrderDao
import app.album.render.AlbumBuilder
import app.album.render.AlbumOpenHelper
import app.core.biz.storage.AlbumOrderInfo
import album.storage.ElementRelationDao
import album.storage.ElementRelationInfo
import album.storage.PageRelationDao
import album.storage.PageRelationInfo
import app.service.ServiceManager
import app.data.base.BaseDao
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.growalbum.model.FillPhotoItem
import com.soldelix.growalbum.model.QueryOrderItem
import com.soldelix.growalbum.net.IGrowAlbumService
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.winom.olog.Logger2
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore

class GrowAlbumHomePresenter : AuthenticatedPresenterImpl<HomeView>(), IGrowAlbumHomePresenter {

    companion object {
        private const val TAG = "GrowAlbumHomePresenter"
    }

    private val queryOrders: MutableList<QueryOrderItem> = arrayListOf()

    private lateinit var className: String

    private lateinit var schoolName: String

    private val managerUserIds: MutableList<String> = ArrayList()

    private val userPhotos: MutableMap<String, ArrayList<PhotoInfo>> = HashMap()

    private val userCoverPhotos: MutableMap<String, ArrayList<PhotoInfo>> = HashMap()

    private val collectiveCovers: MutableList<CoverInfo> = ArrayList()

    private val checkedCoverIds: MutableSet<String> = HashSet()

    private var dataLoaded = false

    private var albumOpenHelper: AlbumOpenHelper? = null

    private val pathHelper = PathHelper()

    private var backInvite = false

    private val albumChangeListener by lazy {
        AlbumPresenter.AlbumChangeListener(this, pathHelper)
    }

    private val growAlbumService: IGrowAlbumService by lazy {
        RetrofitClient.instance().createApiService(IGrowAlbumService::class.java)
    }

    /**
     * Missing or wrong-typed helper, class or school entries make the casts throw. Every other
     * entry whose value is a list adds its QueryOrderItem elements to queryOrders, and
     * non-QueryOrderItem elements are skipped. queryOrders is never cleared, so repeated calls
     * accumulate items.
     */
    override fun loadProperties(props: Map<String, Any>) {
        albumOpenHelper = props[AlbumPresenter.KEY_HELPER] as AlbumOpenHelper
        className = props[AlbumPresenter.KEY_CLASS_NAME] as String
        schoolName = props[AlbumPresenter.KEY_SCHOOL_NAME] as String
        props.keys.forEach {
            if (it !in arrayOf(AlbumPresenter.KEY_HELPER, AlbumPresenter.KEY_CLASS_NAME, AlbumPresenter.KEY_SCHOOL_NAME)) {
                (props[it] as? MutableList<*>)?.apply {
                    this.forEach { value ->
                        (value as? QueryOrderItem)?.let { item ->
                            queryOrders.add(item)
                        }
                    }
                }
            }
        }
    }

    override fun hasInvitationPermission(): Boolean {
        val master = AuthenticationManager.userInfo()
        // managerUserIds holds no nulls, so this is false when no user is signed in.
        return managerUserIds.contains(master?.userId)
    }

    /**
     * Ids are appended without de-duplication. A null or empty list is logged and leaves the
     * existing ids unchanged.
     */
    override fun setManagerUserIds(manager: List<String>?) {
        if (manager.isNullOrEmpty()) {
            Logger2.e(TAG, "setManagerUserIds managerUserIds.isNullOrEmpty()")
            return
        }
        managerUserIds.addAll(manager)
    }

    override fun getApiService(): IGrowAlbumService {
        return growAlbumService
    }

    override fun loadAlbumPage() {
        dataLoaded = false
        ThreadManager.getInstance().execute(AlbumLoadTask(this))
    }

    inner class AlbumLoadTask(private val presenter: GrowAlbumHomePresenter) : Runnable {
        override fun run() {
            // Item tasks add to this list from several pool threads, hence the synchronized
            // wrapper. Entries follow completion order, not the order of queryOrders.
            val list: MutableList<AlbumBuilder> = Collections.synchronizedList(ArrayList<AlbumBuilder>())
            albumOpenHelper?.let { helper ->
                helper.setExcludedIds(queryOrders)
                // at most five albums are built at the same time
                val semaphore = Semaphore(5)
                for (item in queryOrders) {
                    semaphore.acquireUninterruptibly()
                    ThreadManager.getInstance().execute(AlbumItemTask(helper, item, semaphore, this, list))
                }
                // Waiting for all 5 permits blocks until every item task has released its permit,
                // so it returns only after every album task has finished. Each AlbumItemTask must
                // release exactly once, or this line never returns.
                semaphore.acquireUninterruptibly(5)
            }
            // Set before the view is notified, so loadDataFinished() is already true when
            // loadDataSuccess runs.
            dataLoaded = true
            list.sort()
            postIfViewAlive(AlbumLoadSuccessTask(this, list))
        }

        inner class AlbumItemTask(private val helper: AlbumOpenHelper,
                                  private val item: QueryOrderItem,
                                  private val semaphore: Semaphore,
                                  private val loader: AlbumLoadTask,
                                  private val list: MutableList<AlbumBuilder>)
            : Runnable {

            override fun run() {
                val albumInfo = helper.convertOrder(item)
                // A null from createTask adds nothing to the list, but the permit is still
                // released below so the loader can finish.
                helper.createTask(albumInfo)?.let {
                    fillChildInfoFor(loader.presenter, it, item)
                    list.add(it)
                }
                semaphore.release()
            }
        }

        inner class AlbumLoadSuccessTask(private val loader: AlbumLoadTask,
                                         private val list: List<AlbumBuilder>)
            : Runnable {
            override fun run() {
                registerListenersFor(loader.presenter)
                loader.presenter.view?.loadDataSuccess(list)
            }
        }
    }

    private fun registerListenersFor(presenter: GrowAlbumHomePresenter) {
        // Listeners are attached only while a view exists. cleanup() unregisters them from all
        // three DAOs.
        presenter.view?.let {
            AlbumDatabaseManager.pageDao.registerChangeListener(PageStateListener(presenter, it))
            AlbumDatabaseManager.elementDao.registerChangeListener(ProgressListener(presenter, it))
            AlbumDatabaseManager.albumDao.registerChangeListener(LocalOrderListener(presenter, it))
        }
    }

    override fun getClassName(): String {
        return className
    }

    override fun getSchoolName(): String {
        return schoolName
    }

    override fun getQueryOrders(): List<QueryOrderItem> {
        return queryOrders
    }

    override fun loadDataFinished(): Boolean {
        return dataLoaded
    }

    override fun deleteAlbumCompletely(item: QueryOrderItem) {
        // Throws if loadProperties has not set the helper yet.
        ThreadManager.getInstance().execute(DeleteAlbumTask(PathHelper.getBasePath(), item, albumOpenHelper!!,
                Semaphore(1), this, mutableListOf()))
    }

    class DeleteAlbumTask(private val path: String,
                          private val item: QueryOrderItem,
                          private val helper: AlbumOpenHelper,
                          private val semaphore: Semaphore,
                          private val presenter: GrowAlbumHomePresenter,
                          private val list: MutableList<AlbumBuilder>)
        : Runnable {

        override fun run() {
            try {
                // Plain concatenation with no separator added, so the base path must end with one.
                // For example, "albums/" plus order id "42" gives "albums/42".
                val basePath = path + item.orderId
                val tempDir = File(basePath)
                if (tempDir.isDirectory) {
                    Logger2.e(TAG, "delete album path $basePath")
                    FileUtils.forceDeleteFile(tempDir)
                }
            } catch (e: Exception) {
                Logger2.e(TAG, "delete album $e")
            }
            val albumInfo = helper.convertOrder(item)
            helper.createAndStartTask(item = albumInfo, className = presenter.className,
                    schoolName = presenter.schoolName, diffTagName = item.diff)?.let {
                fillChildInfoFor(presenter, it, item)
                list.add(it)
            }
            semaphore.release()
        }
    }

    override fun loadCoverImages(cover: Int, userId: String) {
        // The first call for a userId passes 1 and records the id. Every later call for the same
        // id passes 0.
        val start = checkedCoverIds.contains(userId)
        // The ArrayList copy gives the background task a snapshot, so later changes to albumPhotos
        // do not affect this run.
        ThreadManager.getInstance().execute(PhotoFillTask(this, ArrayList(PhotoLab.get().albumPhotos), cover, if (start) 0 else 1))
        if (!start) {
            checkedCoverIds.add(userId)
        }
    }

    override fun getCollectiveCovers(): MutableList<CoverInfo> {
        return collectiveCovers
    }

    override fun resetCollectiveCover() {
        collectiveCovers.clear()
    }

    override fun getUserCoverPhotos(): MutableMap<String, ArrayList<PhotoInfo>> = userCoverPhotos

    override fun getUserPhotos(): MutableMap<String, ArrayList<PhotoInfo>> = userPhotos

    inner class PhotoFillTask(private val presenter: GrowAlbumHomePresenter,
                              private val photos: ArrayList<PhotoInfo>,
                              private val first: Int,
                              private val second: Int)
        : Runnable {

        override fun run() {
            // Each run rebuilds these collections from scratch, so results from an earlier run
            // never mix with this one.
            userPhotos.clear()
            userCoverPhotos.clear()
            collectiveCovers.clear()
            val service = ServiceManager.getInstance().getService(CheckAlbumService::class.java)
            photos.forEach photo@{
                if (it.md5.isNullOrEmpty()) {
                    Logger2.e(TAG, "md5.isNullOrEmpty")
                    return@photo
                }
                val userIds: MutableList<String>? = service.getPhotoPaths(it.md5)
                if (userIds.isNullOrEmpty()) {
                    Logger2.e(TAG, "userIds.isNullOrEmpty md5 ${it.md5}")
                    return@photo
                }
                // A photo is added to the list of every user it maps to, so one PhotoInfo can
                // appear under several user ids.
                userIds.forEach user@{ userId ->
                    val userPhoto = userPhotos[userId]
                    if (userPhoto == null) {
                        val list: ArrayList<PhotoInfo> = ArrayList()
                        list.add(it)
                        userPhotos[userId] = list
                    } else {
                        userPhoto.add(it)
                    }
                }
            }
            // Runs only after the loop above has rebuilt userPhotos, so the cover lookup sees this
            // run's photo-to-user mapping.
            val coverItems = getCoverPhotosFor(this.presenter, first)
            val semaphore = Semaphore(5)
            val dao = AlbumDatabaseManager.pageDao
            val elementDao = AlbumDatabaseManager.elementDao
            coverItems.forEach {
                semaphore.acquireUninterruptibly()
                ThreadManager.getInstance().execute(FillPhotoItemTask(this, dao, it, elementDao, semaphore))
            }
            // Same pattern as album loading: this acquire returns only once every
            // FillPhotoItemTask has released, so fillPhotoSuccess is posted after all fills have
            // finished.
            semaphore.acquireUninterruptibly(5)
            postIfViewAlive(FillPhotoSuccessTask(this))
        }

        inner class FillPhotoItemTask(private val task: PhotoFillTask,
                                      private val albumDao: PageRelationDao,
                                      private val item: FillPhotoItem,
                                      private val elementDao: ElementRelationDao,
                                      private val semaphore: Semaphore)
            : Runnable {
            override fun run() {
                val userId = item.userId
                val pages = albumDao.findByUser(userId)
                // Users with no pages skip the fill, but the permit is still released so the
                // waiting task is not stuck.
                if (!pages.isNullOrEmpty()) {
                    // second picks the fill routine. loadCoverImages passes 0 or 1, and only a
                    // value of 10 takes the alternate path.
                    if (second == 10) {
                        fillPhotoPagesForAlt(task.presenter, item, pages, task.first, elementDao)
                    } else {
                        fillPhotoPagesFor(task.presenter, item, pages, task.first, elementDao)
                    }
                }
                semaphore.release()
            }
        }

        inner class FillPhotoSuccessTask(private val task: PhotoFillTask) : Runnable {
            override fun run() {
                task.presenter.view?.fillPhotoSuccess(true)
            }
        }
    }

    override fun cleanup() {
        super.cleanup()
        AlbumDatabaseManager.pageDao.unregisterChangeListeners()
        AlbumDatabaseManager.elementDao.unregisterChangeListeners()
        AlbumDatabaseManager.albumDao.unregisterChangeListeners()
    }

    inner class LocalOrderListener(private val presenter: GrowAlbumHomePresenter,
                                   private val homeView: HomeView)
        : BaseDao.ChangeListener<String, AlbumOrderInfo> {

        /**
         * Database change callbacks do the lookup on the calling thread and hand only the result
         * to the view through postIfViewAlive.
         */
        override fun onChanged(change: Int, localId: String, version: Int) {
            val dao: AlbumOrderDao = AlbumDatabaseManager.albumDao
            val order = dao.findByLocalId(localId)
            order?.let {
                presenter.postIfViewAlive(OrderStateChangedTask(it, this))
            }
        }

        inner class OrderStateChangedTask(private val order: AlbumOrderInfo,
                                          private val listener: LocalOrderListener)
            : Runnable {
            override fun run() {
                listener.homeView.onOrderStateChanged(order)
            }
        }
    }

    inner class PageStateListener(private val presenter: GrowAlbumHomePresenter,
                                  private val homeView: HomeView)
        : BaseDao.ChangeListener<Long, PageRelationInfo> {

        override fun onChanged(change: Int, rowId: Long, version: Int) {
            val dao = AlbumDatabaseManager.pageDao
            val pair = dao.findByRowId(rowId)
            pair?.let {
                presenter.postIfViewAlive(PageStateChangedTask(it, this))
            }
        }

        inner class PageStateChangedTask(private val pair: Pair<String, Boolean>,
                                         private val listener: PageStateListener)
            : Runnable {
            override fun run() {
                listener.homeView.onPageStateChanged(pair.first, pair.second)
            }
        }
    }

    inner class ProgressListener(private val presenter: GrowAlbumHomePresenter,
                                 private val homeView: HomeView)
        : BaseDao.ChangeListener<Long, ElementRelationInfo> {

        override fun onChanged(change: Int, rowId: Long, version: Int) {
            val e = AlbumDatabaseManager.elementDao.findByRowId(rowId)
            // The element's order id is looked up before the null check. When no element is found,
            // the result is unused and nothing is posted.
            val synced = AlbumDatabaseManager.pageDao.isOrderSynced(e?.orderId ?: "")
            e?.let {
                presenter.postIfViewAlive(ProgressChangedTask(it, this, synced))
            }
        }

        inner class ProgressChangedTask(private val info: ElementRelationInfo,
                                        private val listener: ProgressListener,
                                        private val synced: Boolean)
            : Runnable {
            override fun run() {
                listener.homeView.onProgressChanged(info, synced)
            }
        }
    }

    private fun queryOrderBy(orderState: Int) {
        // Only STATE_WAIT_COMPOSE leads to onBack. Every other state leads to onInvite with the
        // same page count.
        ThreadManager.getInstance().execute(BackInviteTask(this, orderState == AlbumConst.STATE_WAIT_COMPOSE))
    }

    inner class BackInviteTask(private val presenter: GrowAlbumHomePresenter,
                               private val back: Boolean)
        : Runnable {
        override fun run() {
            val count = AlbumDatabaseManager.pageDao.countByState()
            presenter.postIfViewAlive(BackInviteCallbackTask(this, count))
        }

        inner class BackInviteCallbackTask(private val task: BackInviteTask,
                                           private val count: Int)
            : Runnable {
            override fun run() {
                if (task.back) {
                    (task.presenter.view as? HomeView)?.onBack(count)
                } else {
                    (task.presenter.view as? HomeView)?.onInvite(count)
                }
            }
        }
    }

    override fun onPause() {
        // Resetting here means a resume after a pause runs the invite query, unless setBackAction
        // is called in between.
        backInvite = false
    }

    override fun onResume() {
        if (backInvite) {
            queryOrderBy(AlbumConst.STATE_WAIT_COMPOSE) // 返回
        } else {
            queryOrderBy(AlbumConst.STATE_WAIT_INVITE) // 加页
        }
    }

    override fun getAlbumOpenHelper(): AlbumOpenHelper? {
        return albumOpenHelper
    }

    override fun getPathHelper(): PathHelper {
        return pathHelper
    }

    override fun setArrivedPageInfoList(head: DownloadInfo?, head2: DownloadInfo?) {
        // Null pages are not held, but both values, including nulls, are still passed to the
        // change listener below.
        head?.let {
            AlbumDatabaseManager.hold(AlbumDatabaseManager.KEY_HEAD, it)
        }
        head2?.let {
            AlbumDatabaseManager.hold(AlbumDatabaseManager.KEY_HEAD_2, it)
        }
        albumChangeListener.onHeadPageArrived(head)
        albumChangeListener.onHeadPage2Arrived(head2)
    }

    override fun getAlbumChangeListener(): AlbumPresenter.AlbumChangeListener {
        return albumChangeListener
    }

    override fun setInviteAction() {
        backInvite = false
    }

    override fun setBackAction() {
        backInvite = true
    }

    /**
     * Orders strings by their pinyin rather than by raw character codes.
     */
    object StringComparator : Comparator<String> {
        override fun compare(i1: String, i2: String): Int {
            return PinyinUtils.compareByPinyin(i1, i2)
        }
    }
}
