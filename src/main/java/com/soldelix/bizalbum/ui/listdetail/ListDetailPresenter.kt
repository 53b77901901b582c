/*
 * Builds grouped lists of album pages and their elements for a list screen, and turns
 * user-selected pages into publish tasks. Each load and commit runs its database work on the
 * RxJava IO scheduler and delivers the result to the view on the main thread. Both loaders produce
 * one flat list in which a ListDetailTitleItem heads each group of ListDetailItem rows. The commit
 * methods hand their PublishTask list to the PublishUserCallback service and then mark the pages
 * unsynced. onCreate registers DAO change listeners and onDestroy removes them; while registered,
 * the listeners push row updates to the view.
 */
package com.soldelix.bizalbum.ui.listdetail

import android.annotation.SuppressLint

import com.soldelix.bizalbum.model.ListDetailItem
import com.soldelix.bizalbum.model.ListDetailTitleItem
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.tonot.common.storage.users.publish.PublishResource
import com.soldelix.tonot.common.storage.users.publish.PublishTask
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.uibase.BasePresenter
import com.soldelix.tonot.uibase.tools.PinyinUtils

import app.album.check.PublishUserCallback
import app.service.ServiceManager

import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo

import app.data.base.BaseDao

import io.reactivex.Observable

import java.util.Locale
import java.util.concurrent.Callable

class ListDetailPresenter(uiView: ListDetailView) : BasePresenter<ListDetailView>(uiView) {

    /**
     * loadData queries pages with this value, so it must be set before loadData is called.
     */
    var sheetId = ""
    /**
     * Copied into every PublishTask built by commitPages and commitCommon.
     */
    var baseDir = ""
    /**
     * Set to true when a commit starts; in this class only the commit error handlers set it back
     * to false.
     */
    @get:JvmName("isCommitting")
    var committing = false
    var selectedIndex = -1
    /**
     * Chooses which ratio refreshProgress computes: the edited share of one sheet, or the DAO's
     * overall ratio.
     */
    @get:JvmName("isTotalMode")
    var totalMode = false
    var totalCount = 0

    /**
     * On event type 2, the type registered in onCreate, it re-reads the changed page by row id and
     * posts it to the view. The lookup runs on the thread that fires the listener.
     */
    private val pageListener = object : BaseDao.ChangeListener<Long, PageRelationInfo> {
        override fun onChanged(eventType: Int, dirtyId: Long, dirtyCount: Int) {
            if (eventType == 2) {
                val dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
                val info = dao.findByRowId(dirtyId)
                postIfViewAlive(Runnable { view?.updateSuccess(info) })
            }
        }
    }

    /**
     * Kept in a field so that onDestroy removes the same instance that onCreate added.
     */
    private val elementListener = ElementListener<Long, ElementRelationInfo>(this)

    @SuppressLint("CheckResult")
    fun loadData() {
        Observable.fromCallable(Callable<List<Any>> {
            val list = ArrayList<Any>()
            val elementRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
            // Groups pages by orderId. HashMap order does not matter because the entries are
            // sorted below.
            val classList = HashMap<String, ArrayList<ListDetailItem>>()
            val pageList = AlbumDatabaseManager.INSTANCE.getPageRelationDao().findByThemeOrdered(sheetId)
            for (page in pageList) {
                // Pages without elements are skipped, so every group that is created holds at
                // least one item.
                val list1 = ArrayList(elementRelationDao.findOrderedByPage(page.orderId, page.userId, page.albumId, page.sheetId, page.pageId))
                if (list1.isNotEmpty()) {
                    val item = ListDetailItem(page.sheetId, page.name, page.orderId, page.albumId, page.userId, list1, page)
                    if (classList.containsKey(page.orderId)) {
                        classList[page.orderId]!!.add(item)
                    } else {
                        val dic = ArrayList<ListDetailItem>()
                        dic.add(item)
                        classList[page.orderId] = dic
                    }
                }
            }
            // The entries are copied to a list so they can be sorted. The comparator reads user
            // names from the database, which is acceptable here because this runs on the IO
            // thread.
            val mapping = ArrayList(classList.entries)
            mapping.sortWith(PinyinComparator)
            mapping.forEach {
                if (it.value.isNotEmpty()) {
                    // Each group is headed by the user name for its first item's order, and the
                    // heading carries that item's page. A result looks like [Title(A), a1, a2,
                    // Title(B), b1].
                    val title = AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(it.value[0].orderId)
                    list.add(ListDetailTitleItem(title, it.value[0].pageInfo))
                    list.addAll(it.value)
                }
            }
            list
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        view?.loadSuccess(it)
                    },
                    {
                        com.winom.olog.Log.info(TAG, "load data ----> $it")
                        // The failure is logged and loadError is posted only while the view is
                        // still alive.
                        postIfViewAlive(Runnable { view?.loadError() })
                    }
                )
    }

    @SuppressLint("CheckResult")
    fun loadCommon() {
        // Uses the same threading as loadData, but CommonLoader groups tagged pages by theme
        // instead of by order.
        Observable.fromCallable(CommonLoader)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        view?.loadSuccess(it)
                    },
                    {
                        com.winom.olog.Log.info(TAG, "load common ----> $it")
                        postIfViewAlive(Runnable { view?.loadError() })
                    }
                )
    }

    /**
     * The parameter shadows the sheetId field. A null value returns without querying.
     */
    fun refreshProgress(sheetId: String?) {
        if (sheetId == null) {
            return
        }
        Observable.fromCallable(Callable<Float> {
            val dao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
            if (!totalMode) {
                // share of edited elements in this sheet
                val list = dao.findElementsByTheme(sheetId)
                var count = 0f
                list.forEach {
                    if (it.edited == 1) {
                        count++
                    }
                }
                // Example: 4 elements with 3 marked edited gives 0.75. An empty list gives 0
                // instead of the NaN that 0f/0 would produce.
                if (list.isNotEmpty()) count / list.size else 0f
            } else {
                // In total mode the ratio comes directly from the DAO, not from one sheet.
                dao.overallEditedRatio
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe { view?.updateSubTitle(it) }
    }

    @SuppressLint("CheckResult")
    fun commitPages(dataList: List<*>) {
        committing = true
        // Created on the caller's thread but filled inside the callable, then passed to
        // markPagesUnsynced.
        val pages = ArrayList<PageRelationInfo>()
        Observable.fromCallable(Callable<ArrayList<PublishTask>> {
            val tasks = ArrayList<PublishTask>()
            dataList.forEach {
                // Only ListDetailItem entries become tasks; title rows are ignored.
                if (it is ListDetailItem) {
                    // Pages in state 0 get no task and are not marked unsynced.
                    if (it.pageInfo.state == 0) {
                        return@forEach
                    }
                    val resources = ArrayList<PublishResource>()
                    var total = 0.0f
                    var edited = 0.0f
                    // This return@forEach skips only the current element. Unedited elements are
                    // not counted. An edited full-type element with neither path nor md5 still
                    // counts toward edited but adds no resource.
                    it.elementRelationInfos.forEach { info ->
                        if (info.edited == 0) {
                            return@forEach
                        }
                        edited++
                        if (info.isFullType()) {
                            if (info.path.isNullOrEmpty() && info.md5.isNullOrEmpty()) {
                                return@forEach
                            }
                            val resource = PublishResource()
                            resource.path = info.path
                            resource.isEffect = true
                            resource.childElementId = info.childElementId
                            resource.md5 = info.md5
                            resources.add(resource)
                        }
                    }
                    pages.add(it.pageInfo)

                    val task = PublishTask()
                    task.type = 8
                    task.setResources(resources)
                    task.setPubKind(10)
                    task.setStatus(0)
                    task.setBaseDir(baseDir)
                    task.setUserIds(listOf(it.userId))
                    // Example: 4 edited out of 10 elements gives 40.0. With no elements, total
                    // stays 0.
                    if (it.elementRelationInfos.isNotEmpty()) {
                        total = edited / it.elementRelationInfos.size * 100
                    }

                    // The extra JSON carries the page's identifiers, size, diff, version and edit
                    // percentage for the publish step.
                    val item = GsonUtils.getGson().toJson(PublishAlbumItem(it.pageName
                            ?: "", it.pageInfo.albumIndex, it.orderId, it.sheetId, it.albumId, it.pageInfo.pageId, it.pageInfo.width, it.pageInfo.height, it.pageInfo.diff, it.pageInfo.version, total, null, null))
                    task.setExtraJson(item)
                    tasks.add(task)
                }
            }

            // The callback runs before the pages are marked. If it throws, markPagesUnsynced is
            // never reached and the error branch resets committing.
            ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(tasks)
            val dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
            dao.markPagesUnsynced(pages)
            tasks
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { view?.commitSuccess(it) },
                    {
                        committing = false
                        view?.commitError()
                        com.winom.olog.Log.info(TAG, "load commit ----> $it")
                    }
                )
    }

    /**
     * Unlike commitPages, this expands each selected item to every page of its theme, read fresh
     * from the database.
     */
    @SuppressLint("CheckResult")
    fun commitCommon(dataList: List<*>) {
        committing = true
        val pages = ArrayList<PageRelationInfo>()
        Observable.fromCallable(Callable<ArrayList<PublishTask>> {
            val dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
            val tasks = ArrayList<PublishTask>()
            // HashSet.add returns false for a theme already seen, so each theme is expanded only
            // once even if many of its items are in dataList.
            val expandedThemes = HashSet<String>()
            dataList.forEach {
                if (it is ListDetailItem) {
                    val theme = it.pageInfo.theme ?: ""
                    if (!expandedThemes.add(theme)) {
                        return@forEach
                    }
                    // Pages absent from dataList are also published if they share the theme.
                    val fullPages = dao.findByThemeOrdered(theme)
                    if (fullPages.isNullOrEmpty()) {
                        return@forEach
                    }

                    fullPages.forEach { page ->
                        if (page.state == 0) {
                            return@forEach
                        }
                        pages.add(page)

                        // The first value of the pair is a ratio, stored as a percentage below.
                        // The second value lists the elements turned into resources, with no
                        // filter on edited state or path.
                        val info = AlbumDatabaseManager.INSTANCE.getElementRelationDao().getEditProgressWithItems(page.orderId, page.userId, page.albumId, page.sheetId, page.pageId)
                        val resources = ArrayList<PublishResource>()
                        info.second.forEach {
                            val resource = PublishResource()
                            // isEffect follows isImage here, while commitPages always sets it to
                            // true.
                            resource.isEffect = it.isImage()
                            resource.childElementId = it.childElementId
                            resource.md5 = it.md5
                            resource.path = it.path
                            resources.add(resource)
                        }
                        val task = PublishTask()
                        task.type = 8
                        task.setResources(resources)
                        task.setPubKind(10)
                        task.setStatus(0)
                        task.setBaseDir(baseDir)
                        task.setUserIds(listOf(page.userId))

                        val item = GsonUtils.getGson().toJson(PublishAlbumItem(page.name
                                ?: "", page.albumIndex, page.orderId, page.sheetId, page.albumId, page.pageId, page.width, page.height, page.diff, page.version, info.first * 100, null, null))
                        task.setExtraJson(item)
                        tasks.add(task)
                    }
                }
            }

            ServiceManager.getInstance().getService(PublishUserCallback::class.java).onUsersPublished(tasks)
            val dao2 = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
            dao2.markPagesUnsynced(pages)
            tasks
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    { view?.commitSuccess(it) },
                    {
                        committing = false
                        view?.commitError()
                        com.winom.olog.Log.info(TAG, "load commitCommon ----> $it")
                    }
                )
    }

    /**
     * Listeners are attached only when the relation tables are ready. onDestroy checks the same
     * condition before removing them.
     */
    override fun onCreate() {
        super.onCreate()
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            AlbumDatabaseManager.INSTANCE.getElementRelationDao().addChangeListener(2, elementListener)
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().addChangeListener(2, pageListener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            AlbumDatabaseManager.INSTANCE.getElementRelationDao().removeChangeListener(2, elementListener)
            AlbumDatabaseManager.INSTANCE.getPageRelationDao().removeChangeListener(2, pageListener)
        }
    }

    /**
     * Reads no presenter state, so one shared instance can be passed to fromCallable on every
     * loadCommon call.
     */
    object CommonLoader : Callable<List<Any>> {
        override fun call(): List<Any> {
            val list = ArrayList<Any>()
            val elementRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
            // LinkedHashMap keeps themes in the order their first page appears. Unlike loadData,
            // this result is not sorted.
            val classList = LinkedHashMap<String?, ArrayList<ListDetailItem>>()
            val pageList = AlbumDatabaseManager.INSTANCE.getPageRelationDao().taggedPages
            for (page in pageList) {
                val list1 = ArrayList(elementRelationDao.findOrderedByPage(page.orderId, page.userId, page.albumId, page.sheetId, page.pageId))
                if (list1.isNotEmpty()) {
                    val item = ListDetailItem(page.sheetId, page.name, page.orderId, page.albumId, page.userId, list1, page)
                    if (classList.containsKey(page.theme)) {
                        classList[page.theme]!!.add(item)
                    } else {
                        val dic = ArrayList<ListDetailItem>()
                        dic.add(item)
                        // A page with a null theme never gets a map key, so its item is dropped.
                        // For that reason the it.key!! below cannot see null.
                        page.theme?.let { classList[page.theme] = dic }
                    }
                }
            }
            for (it in classList) {
                if (it.value.isNotEmpty()) {
                    list.add(ListDetailTitleItem(it.key!!, it.value[0].pageInfo))
                    list.addAll(it.value)
                }
            }
            return list
        }
    }

    /**
     * Holds the presenter so that change events can reach the current view. A row id that no
     * longer resolves to an element is ignored.
     */
    class ElementListener<K, T>(private val presenter: ListDetailPresenter) : BaseDao.ChangeListener<Long, ElementRelationInfo> {

        override fun onChanged(eventType: Int, dirtyId: Long, dirtyCount: Int) {
            if (eventType == 2) {
                val info = AlbumDatabaseManager.INSTANCE.getElementRelationDao().findByRowId(dirtyId)
                info?.let {
                    presenter.postIfViewAlive(ProgressRunnable(info, this))
                }
            }
        }

        /**
         * Reads the view when the runnable runs, not when it is posted, so a view released in the
         * meantime receives nothing.
         */
        private class ProgressRunnable(
            private val element: ElementRelationInfo,
            private val listener: ElementListener<*, *>
        ) :
                Runnable {

            override fun run() {
                listener.presenter.view?.onProgressChanged(element)
            }
        }
    }

    /**
     * Orders groups by the lowercased toPinyin form of the user name for the first item's order.
     * For example, "li" sorts before "wang". Every group loadData builds holds at least one item,
     * so the empty-list branches are not reached from there.
     */
    object PinyinComparator : Comparator<MutableMap.MutableEntry<String, ArrayList<ListDetailItem>>> {

        override fun compare(self: MutableMap.MutableEntry<String, ArrayList<ListDetailItem>>, other: MutableMap.MutableEntry<String, ArrayList<ListDetailItem>>): Int {
            if (self.value.isEmpty()) {
                return if (other.value.isEmpty()) 1 else -1
            }
            if (other.value.isEmpty()) {
                return 1
            }
            // Two database lookups run on every comparison, so sorting n groups performs on the
            // order of n log n name queries.
            val lhs = PinyinUtils.toPinyin(AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(self.value[0].orderId)).lowercase(Locale.ENGLISH)
            val rsh = PinyinUtils.toPinyin(AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().getUserName(other.value[0].orderId)).lowercase(Locale.ENGLISH)
            return lhs.compareTo(rsh)
        }
    }

}

/**
 * Used as the log tag by all three error handlers that log.
 */
private const val TAG = "ListDetailPresenter"
