/*
 * Drives a save screen that shows up to three WorkerView pages of generated art, keyed by type 1,
 * 2 and 3, stacked in one FrameLayout with a tab bar and a tool bar. The PhotoPageCache is the
 * shared state: artMapObserver turns its map of per-type lists into the set of active workerViews,
 * and artTypeObserver treats the value of getPageCount as the type on screen. Tab clicks,
 * initShowTab and onActivityResult all pass a type to removePage rather than switching views
 * directly. Saving goes through SavePageViewModel.saveItems, whose result saveResultObserver
 * routes to the group selector or the upload dialog, and the host activity is finished with
 * RESULT_OK or RESULT_CANCELED. initViews must run first, since the observers read lateinit views
 * that it assigns.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.page.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.soldelix.bizteacher.ui.art.ArtMatcherSelectorActivity
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.BatchPhotoFramesVIew
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker
import com.soldelix.bizteacher.ui.mix.makepictures.cache.PhotoPageCache
import com.soldelix.bizteacher.ui.mix.makepictures.save.viewmodel.SavePageViewModel
import com.soldelix.bizteacher.ui.mix.makepictures.group.GroupNameFormatter
import com.soldelix.bizteacher.ui.mix.makepictures.source.PhotoSource
import com.soldelix.bizteacher.ui.mix.makepictures.save.workers.view.WorkerView
import com.soldelix.bizteacher.ui.mix.poster.PosterActivity
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.executeBlockOnUiThread
import com.soldelix.tonot.common.utils.executeBlockOnUiThreadAlways
import com.soldelix.tonot.common.utils.executeBlockOnWorkThread
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import app.resource.IdRes
import com.soldelix.memory.R
import app.resource.StringIds
import java.util.concurrent.ConcurrentHashMap

/**
 * Acts both as the screen's view delegate and as the select-mode and update listener for each of
 * its three WorkerView instances.
 */
@NBSInstrumented
class SavePageView(context: Context, private val repo: PhotoPageCache) :
        AppBaseViewDelegate(context), WorkerView.SelectModeListener, WorkerView.UpdateWorkListener {
    private lateinit var toolLayout: View
    private lateinit var llGroup: View
    private lateinit var llFrame: View
    private lateinit var llPoster: View
    private lateinit var tabLayout: View
    private lateinit var tvMatting: TextView
    private lateinit var vMatting: View
    private lateinit var tvFrame: TextView
    private lateinit var vFrame: View
    private lateinit var tvPoster: TextView
    private lateinit var vPoster: View
    private lateinit var tvMoveOut: TextView
    /**
     * Inflated lazily from a ViewStub by showEmptyViewIfNoWorks, so it stays null until the cache
     * map is first delivered.
     */
    private var llNoDataView: View? = null

    // Current art type: 1 matting, 2 frame, 3 poster
    private var curType = 0
    /**
     * Types whose lists are currently non-empty, mapped to their WorkerView; the values are always
     * one of the three fixed instances below, and membership here, not attachment to flContainer,
     * decides which tabs and pages count as present.
     */
    private val workerViews = ConcurrentHashMap<Int, WorkerView>()
    /**
     * Parent of all three worker roots; they overlap at MATCH_PARENT, so only visibility decides
     * which one is seen.
     */
    private lateinit var flContainer: FrameLayout
    /**
     * Built on first need and reused by later calls of showUploadDialogIfNecessary.
     */
    private var uploadDialog: ConfirmDialog? = null

    /**
     * Resolved on first use, which is initViewModelData during initViews.
     */
    private val savePageViewModel by lazy {
        getViewModel(SavePageViewModel::class.java)
    }

    /**
     * Request codes for the frame, poster and group-selector screens; onActivityResult matches the
     * first two and passes every code on to the worker views.
     */
    companion object {
        const val REQUEST_CODE_FRAME = 1000
        const val REQUEST_CODE_POSTER = 1001
        const val REQUEST_CODE_GROUP = 1002
    }

    /**
     * Rebuilds the set of active pages whenever the cache map changes: a type stays in workerViews
     * only while its list is non-empty, then tabs, tools, title and empty view are refreshed from
     * that set.
     */
    private val artMapObserver = Observer<ConcurrentHashMap<Int, MutableLiveData<List<GalleryPhotoItem>>>> { map ->
        dismissLoadingDialog()

        // Only types present as keys are visited, so a type missing from the map keeps whatever
        // workerViews entry it already had.
        for ((type, list) in map) {

            // 有则加 没有则删
            if (list.value?.isNotEmpty() == true) {
                addWorkerView(type)
            } else {
                removeWorkerView(type)
            }
        }
        // Runs after the add/remove pass so the tab bar matches the new set; with one type or
        // none, showTabs also hides the bar.
        showTabs()

        // With no active type the tool bar is hidden here; showTools can bring it back when a type
        // is shown later.
        if (workerViews.size == 0) {
            hideTools()
        }
        setHeader()

        // When the type held by getPageCount has no worker view left while other views remain,
        // initShowTab passes the first type still present to removePage. This is the same call the
        // tab clicks make with their own type.
        if (repo.getPageCount().value != null && workerViews[repo.getPageCount().value] == null && workerViews.size > 0) {
            initShowTab()
        }
        // Checked last so the empty view and the save-all header text reflect the lists after this
        // change.
        showEmptyViewIfNoWorks()
    }


    /**
     * Receives the value of getPageCount as the current type and shows only that page; for example
     * a value of 2 makes the frame root visible and, through showCurrentTab and showTools, hides
     * the tool bar.
     */
    private val artTypeObserver = Observer<Int> {
        curType = it
        // Loops over active types only; inactive roots are left as they are, but showCurrentTab
        // below hides all three roots before showing the current one.
        for ((type, workerView) in workerViews) {
            workerView.peekRootView()?.visibility = if (type == it) View.VISIBLE else View.GONE
        }
        showCurrentTab(it)
    }

    /**
     * Each source looks up its type's LiveData in the cache map on every call, so the worker reads
     * whatever list repo holds at that moment.
     */
    private val mattingView = WorkerView(getMContext(), object : PhotoSource {
        override fun getType(): Int = 1

        override fun getPhotos(): MutableLiveData<List<GalleryPhotoItem>> {
            val map = repo.getAllPages().value
            return map?.get(getType())!!
        }
    }, repo)

    /**
     * Same lookup as the matting source, for type 2.
     */
    private val frameView = WorkerView(getMContext(), object : PhotoSource {
        override fun getType(): Int = 2

        override fun getPhotos(): MutableLiveData<List<GalleryPhotoItem>> {
            val map = repo.getAllPages().value
            return map?.get(getType())!!
        }
    }, repo)

    /**
     * Same lookup as the matting source, for type 3.
     */
    private val posterView = WorkerView(getMContext(), object : PhotoSource {
        override fun getType(): Int = 3

        override fun getPhotos(): MutableLiveData<List<GalleryPhotoItem>> {
            val map = repo.getAllPages().value
            return map?.get(getType())!!
        }
    }, repo)

    /**
     * Handles the result of saveItems; the codes -1 and 1 tested below are the same first
     * arguments that saveAllArts and onClickGroup pass to saveItems.
     */
    private val saveResultObserver = Observer<RequestResult<Int, List<GalleryPhotoItem>>?> {
        // A LightingColorFilter with multiply 0 and add 0 maps every RGB value to black while
        // keeping alpha, so this darkens the loading dialog's window background before it is
        // dismissed.
        getMLoadingDialog().window?.decorView?.background?.colorFilter = LightingColorFilter(0, 0)
        dismissLoadingDialog()
        // A null result, including the one set at the end of this block, stops here after the
        // dialog is dismissed.
        it ?: return@Observer

        if (it.data == -1) {
            showUploadDialogIfNecessary()
        } else if (it.data == 1) {
            gotoGroupPage(1)
        }
        // Clearing the value stops LiveData from handing this same result again to an observer
        // that registers later; the null assignment itself comes back here and is caught by the
        // check above.
        savePageViewModel.pages?.value = null
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is kept in llNoDataView and later
     * calls only toggle it.
     */
    private fun showEmptyViewIfNoWorks() {
        if (llNoDataView == null) {
            val viewStub = view<View>(IdRes.no_data_stub) as ViewStub
            llNoDataView = viewStub.inflate()
        }
        // The save-all header action is removed while nothing is listed and restored otherwise.
        if (getAllArtList().isEmpty()) {
            llNoDataView?.visibility = View.VISIBLE
            showHeaderRightTextView(null)
        } else {
            llNoDataView?.visibility = View.GONE
            showHeaderRightTextView(StringIds.save_all)
        }

    }

    /**
     * Only drops the type from workerViews; its root view stays in flContainer, hidden by
     * showCurrentTab.
     */
    private fun removeWorkerView(type: Int) {
        workerViews.remove(type)
    }

    /**
     * Duplicate adds are ignored, so repeated map updates keep the same entry.
     */
    private fun addWorkerView(type: Int) {
        if (!workerViews.containsKey(type)) {
            workerViews[type] = createWorkerView(type)
        }
    }

    /**
     * Re-enables saving in the view model before closing the host with RESULT_OK; when the context
     * is not an activity nothing is finished.
     */
    private fun finishWorkAfterSaveAll() {
        savePageViewModel.setSaveEnabled()
        val activity = peekContextAsActivity()
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    private fun hideTools() {
        toolLayout.visibility = View.GONE
    }

    /**
     * The root view exists only after onCreateView, so it is added last.
     */
    private fun initWorkerView(view: WorkerView, isInit: Boolean, intent: Intent?) {
        view.onCreateView(flContainer, null)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        view.attachLifecycleOwner(getMLifecycleOwner())
        view.attachViewModelStoreOwner(getMViewModelStoreOwner())
        view.initViews(isInit, intent, null)
        val rootView = view.peekRootView()
        // A worker whose onCreateView produced no root is still registered for callbacks below but
        // never added to the container.
        if (rootView != null) {
            flContainer.addView(rootView, layoutParams)
        }
        // This delegate receives the worker's select-mode changes and item updates, which it uses
        // to adjust the header and to push matting edits to the frame and poster pages.
        view.selectModeListener = this
        view.updateWorkListener = this
    }

    /**
     * Forwards every result, including REQUEST_CODE_GROUP, to each active worker; inactive workers
     * receive nothing.
     */
    private fun onActivityResultOnWorkerViews(requestCode: Int, resultCode: Int, data: Intent?) {
        for ((_, workerView) in workerViews) {
            workerView.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Called by workers in select mode and by selectModeChanged with 0; for count 3 the header
     * middle shows the selected_count string followed by (3).
     */
    override fun selectCount(count: Int) {
        showHeaderMiddleTextView(getString(StringIds.selected_count) + "($count)")
    }

    /**
     * Sums the list sizes of all types, counting a null list as 0; for example matting 3, frame 2
     * and no poster list give the title with (5), while a total of 0 shows the bare title.
     */
    private fun setHeader() {
        var totalPhotoCount = 0
        repo.getAllPages().value?.let { map ->
            for (entry in map) {
                val photos = entry.value.value
                totalPhotoCount += photos?.size ?: 0
            }
        }

        if (totalPhotoCount == 0) {
            setHeaderTitle(StringIds.save_page_title)
        } else {
            setHeaderTitle("${getString(StringIds.save_page_title)}($totalPhotoCount)")
        }
    }

    /**
     * Only a batch from the matting page (type 1) is copied to the frame and poster pages; batches
     * from types 2 and 3 are ignored.
     */
    override fun batchUpdateWork(type: Int, galleryPhotoItem: List<GalleryPhotoItem>) {
        if (type == 1) {
            batchUpdateOtherWorker(2, galleryPhotoItem)
            batchUpdateOtherWorker(3, galleryPhotoItem)
        }
    }

    /**
     * For each changed item, looks up the pages of the given type linked to that item's path,
     * renames them to the item's extraData name and hands them to the worker as one batch; nothing
     * happens when that type is not active.
     */
    private fun batchUpdateOtherWorker(type: Int, list: List<GalleryPhotoItem>) {
        val view = workerViews[type] ?: return
        val result = mutableListOf<GalleryPhotoItem>()
        for (item in list) {
            // The lookup uses the item's path as it is now; an item with no linked page of this
            // type adds nothing.
            val sourcePages = repo.getPagesByName(item.path)[type]
            sourcePages?.forEach {
                // The returned items are changed in place before being batched; a null extraData
                // sets their path to null.
                it.path = item.extraData?.name
                result.add(it)
            }
        }
        // Any type other than 2 or 3 collects items but makes no batch call.
        when (type) {
            2 -> {
                view.batchFrame(result)
            }
            3 -> {
                view.batchPoster(result)
            }
        }
    }

    /**
     * Gathers matting items whose extraData has no summary on a worker thread; if there are any
     * they are saved first and saveResultObserver opens the group page on result code 1, otherwise
     * the group page opens at once.
     */
    private fun onClickGroup() {
        executeBlockOnWorkThread {
            val artSaveList = getArtSaveList(1)
            executeBlockOnUiThread {
                if (artSaveList?.isNotEmpty() == true) {
                    // The loading dialog is dismissed again by saveResultObserver when the result
                    // arrives.
                    showLoadingDialog()
                    savePageViewModel.saveItems(1, artSaveList)
                } else {
                    gotoGroupPage(1)
                }
            }
        }
    }

    /**
     * Confirming starts saveAllArts; cancelling only closes the dialog and leaves the screen open.
     */
    private fun showSaveDialog() {
        val builder = ConfirmDialog.Builder(getMContext())
        builder.setTitle(StringIds.save_dialog_title)
        builder.setMessage(StringIds.save_dialog_message)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            saveAllArts()
            dialog?.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel) { dialog, _ -> dialog?.dismiss() }
        builder.create().show()
    }

    /**
     * Shown from onConsumeBackPressed when items remain in the save list: saving runs saveAllArts,
     * while discarding closes the activity with RESULT_CANCELED without saving.
     */
    private fun showSaveDialogWhenBackPress() {
        val builder = ConfirmDialog.Builder(getMContext())
        builder.setTitle(StringIds.back_save_dialog_title)
        builder.setPositiveButton(StringIds.back_save_dialog_save) { dialog, _ ->
            saveAllArts()
            dialog?.dismiss()
        }
        builder.setNegativeButton(StringIds.back_save_dialog_discard) { dialog, _ ->
            dialog?.dismiss()
            val context = peekContextAsActivity()
            context?.setResult(Activity.RESULT_CANCELED)
            context?.finish()
        }
        builder.setCloseIcon(true)
        builder.create().show()
    }

    /**
     * saveItems is called with code -1, which saveResultObserver turns into the upload dialog; the
     * loading dialog is shown only when saveItems returns true, and nothing happens when the cache
     * map is null.
     */
    private fun saveAllArts() {
        val saveList = getAllSaveList()
        saveList?.let {
            if (savePageViewModel.saveItems(-1, it)) {
                showLoadingDialog()
            }
        }
    }

    /**
     * With zero or one active type the bar is hidden and initShowTab passes the remaining type, if
     * any, to removePage; with two or more, only tabs for active types are shown, e.g. types 1 and
     * 3 show the matting and poster tabs.
     */
    private fun showTabs() {
        if (workerViews.size <= 1) {
            initShowTab()
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
            tvMatting.visibility = View.GONE
            tvPoster.visibility = View.GONE
            tvFrame.visibility = View.GONE
            for ((type, _) in workerViews) {
                when (type) {
                    1 -> tvMatting.visibility = View.VISIBLE
                    2 -> tvFrame.visibility = View.VISIBLE
                    3 -> tvPoster.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * All three tabs send clicks to this delegate's onClick, which maps their ids to a removePage
     * call.
     */
    private fun initTabLayout() {
        tabLayout = view<View>(IdRes.tab_layout).apply {
            tvMatting = view<TextView>(IdRes.tv_matting)
            vMatting = view<View>(IdRes.v_matting)
            tvFrame = view<TextView>(IdRes.tv_frame)
            vFrame = view<View>(IdRes.v_frame)
            tvPoster = view<TextView>(IdRes.tv_poster)
            vPoster = view<View>(IdRes.v_poster)
            tvFrame.setOnClickListener(this@SavePageView)
            tvMatting.setOnClickListener(this@SavePageView)
            tvPoster.setOnClickListener(this@SavePageView)
        }
    }

    /**
     * Concatenates the lists in matting, frame, poster order, skipping missing ones; an empty
     * result is how showEmptyViewIfNoWorks detects that nothing is listed.
     */
    private fun getAllArtList(): MutableList<GalleryPhotoItem> {
        val mutableListOf = mutableListOf<GalleryPhotoItem>()
        getMattingList()?.let {
            mutableListOf.addAll(it)
        }
        getFrameList()?.let { frameList ->
            mutableListOf.addAll(frameList)
        }
        getPosterList()?.let { posterList ->
            mutableListOf.addAll(posterList)
        }
        return mutableListOf
    }

    /**
     * Collects items of every type that have a non-blank group name; null means the cache map
     * itself is not set, an empty list means no grouped items.
     */
    private fun getAllArtGroupList(): List<GalleryPhotoItem>? {
        val curMap = repo.getAllPages().value
        curMap ?: return null
        val groupList = arrayListOf<GalleryPhotoItem>()
        for (entry in curMap) {
            val list = entry.value.value

            // A null list for a type contributes nothing.
            val curGroupList = list?.filter {
                val groupNames = GroupNameFormatter.INSTANCE.getGroupNames(it)
                groupNames.isNullOrBlank() == false
            } ?: arrayListOf()
            groupList.addAll(curGroupList)
        }

        return groupList
    }

    /**
     * Collects, across all types, items that have extraData with a null summary, the same test
     * getArtSaveList applies to one type; the back-press and save-all paths treat a non-empty
     * result as work still to save.
     */
    private fun getAllSaveList(): List<GalleryPhotoItem>? {
        val curMap = repo.getAllPages().value
        curMap ?: return null
        val groupList = arrayListOf<GalleryPhotoItem>()
        for (entry in curMap) {
            val list = entry.value.value!!

            val curGroupList = list.filter {
                (it.extraData?.let { extraData -> extraData.summary == null } == true)
            }
            groupList.addAll(curGroupList)
        }

        return groupList
    }

    /**
     * Single-type form of getAllSaveList; returns null when the map or that type's list is
     * missing.
     */
    private fun getArtSaveList(type: Int): List<GalleryPhotoItem>? {
        val curMap = repo.getAllPages().value
        curMap ?: return null
        val data = curMap[type]
        return data?.value?.filter {
            it.extraData?.let { extraData -> extraData.summary == null } == true
        }
    }

    /**
     * Keeps items of one type whose group name is null or blank, the reverse of the
     * getAllArtGroupList test; gotoGroupPage sends this list to the selector.
     */
    private fun getArtGroupList(type: Int): List<GalleryPhotoItem>? {
        val curMap = repo.getAllPages().value
        curMap ?: return null
        val data = curMap[type]
        return data?.value?.filter {
            val groupNames = GroupNameFormatter.INSTANCE.getGroupNames(it)
            groupNames.isNullOrBlank()
        }
    }


    /**
     * Unknown types fall back to the matting list, as createWorkerView falls back to the matting
     * view.
     */
    private fun getArtList(type: Int): List<GalleryPhotoItem>? {
        return when (type) {
            1 -> getMattingList()
            2 -> getFrameList()
            3 -> getPosterList()
            else -> getMattingList()
        }
    }

    /**
     * Each of these three getters reads a fixed key of the cache map and returns null when the map
     * or that key is missing.
     */
    private fun getMattingList(): List<GalleryPhotoItem>? {
        val map = repo.getAllPages().value
        if (map != null) {
            val result = map[1]
            return result?.value
        }
        return null
    }

    private fun getFrameList(): List<GalleryPhotoItem>? {
        val map = repo.getAllPages().value
        if (map != null) {
            val result = map[2]
            return result?.value
        }
        return null
    }

    private fun getPosterList(): List<GalleryPhotoItem>? {
        val map = repo.getAllPages().value
        if (map != null) {
            val result = map[3]
            return result?.value
        }
        return null
    }

    /**
     * Runs the filter off the UI thread; on success gotoGroupPage(list) continues on that same
     * worker thread, and only the no-group toast is posted back to the UI thread.
     */
    private fun gotoGroupPage(type: Int) {
        executeBlockOnWorkThread {
            val artGroupList = getArtGroupList(type)
            if (artGroupList?.isNotEmpty() == true) {
                gotoGroupPage(artGroupList)
            } else {
                executeBlockOnUiThread {
                    toastCenter(StringIds.no_group_arts)
                }
            }
        }
    }

    /**
     * No view is built here: one of the three fixed instances is returned, so adding a type back
     * reuses the view already in flContainer.
     */
    private fun createWorkerView(type: Int): WorkerView {
        return when (type) {
            1 -> mattingView
            2 -> frameView
            3 -> posterView
            else -> mattingView
        }
    }

    /**
     * Builds the selector's input from clones, so the originals keep their paths while each clone
     * points at its extraData summary when one exists, else at the old path.
     */
    private fun gotoGroupPage(arts: List<GalleryPhotoItem>?) {
        val artsWithGroup = ArtGalleryData()
        artsWithGroup.arts = arrayListOf()
        arts?.forEach {
            try {
                val newItem = it.clone() as GalleryPhotoItem
                newItem.path = it.extraData?.summary ?: it.path
                newItem.photoInfo?.setPath(newItem.path)
                // The md5 is taken from the file at the clone's new path, so this file work runs
                // on the calling worker thread.
                newItem.photoInfo?.setMd5(FileUtils.getFileMd5(newItem.path))
                // Frame and poster items whose path equals this matting item's display name are
                // redirected to its summary as well.
                updatePathOfOtherWork(it)
                (artsWithGroup.arts as ArrayList<GalleryPhotoItem>).add(newItem)
            } catch (e: Exception) {
                // A failure on one item is logged and that item is left out; the rest still go to
                // the selector.
                com.winom.olog.Log.exception(TAG, e.message, e)
            }
        }
        // Posted to the UI thread; the selector's result comes back through onActivityResult with
        // REQUEST_CODE_GROUP.
        executeBlockOnUiThread {
            peekContextAsActivity()?.startActivityForResult(ArtMatcherSelectorActivity.newIntent(getMContext(), artsWithGroup), REQUEST_CODE_GROUP)
        }
    }

    private fun updatePathOfOtherWork(item: GalleryPhotoItem) {
        getFrameList()?.forEach {
            updatePath(it, item)
        }
        getPosterList()?.forEach {
            updatePath(it, item)
        }
    }

    /**
     * Matches by comparing the item's path with the source's display name; on a match the path
     * becomes the source's summary, and a null summary leaves it unchanged.
     */
    private fun updatePath(item: GalleryPhotoItem, dstItem: GalleryPhotoItem) {
        if (item.path == dstItem.getDisplayName()) {
            item.path = dstItem.extraData?.summary ?: item.path
        }
    }


    /**
     * The group button is not wired here; initViews assigns llGroup and its listener before this
     * runs.
     */
    private fun initToolLayout() {
        llFrame = view(IdRes.ll_frame)
        llPoster = view(IdRes.ll_poster)
        toolLayout = view<View>(IdRes.tool_layout)
        llFrame.setOnClickListener(this)
        llPoster.setOnClickListener(this)
    }

    /**
     * Hands the selected photos to PictureMaker as type 2 work and opens the batch frame screen,
     * whose result returns under REQUEST_CODE_FRAME; with no selection nothing happens.
     */
    private fun onClickFrameTool() {
        val list = repo.getSelectedPhotos()?.value
        if (list != null) {
            PictureMaker.instance.prepareWillMake(2, list)
            val intent = CommonViewDelegateActivity.buildStartIntent(getMContext(), BatchPhotoFramesVIew::class.java)
            intent.withBoolean("intent_key_from_arts_result", true)
            intent.launchForResult(getMContext(), REQUEST_CODE_FRAME)
        }
    }

    /**
     * Type 1 shows the frame, poster and group buttons; types 2 and 3 hide the whole bar; any
     * other type leaves the bar visible with all three buttons hidden.
     */
    private fun showTools(type: Int) {
        toolLayout.visibility = View.VISIBLE
        llFrame.visibility = View.GONE
        llPoster.visibility = View.GONE
        llGroup.visibility = View.GONE
        when (type) {
            1 -> {
                llFrame.visibility = View.VISIBLE
                llPoster.visibility = View.VISIBLE
                llGroup.visibility = View.VISIBLE
            }
            2, 3 -> toolLayout.visibility = View.GONE
        }

    }

    /**
     * Opens the poster screen with an empty list only when the context is an AppCompatActivity;
     * its result returns under REQUEST_CODE_POSTER.
     */
    private fun onClickPosterTool() {
        val context = peekContextAsAppCompatActivity()
        if (context != null) {
            context.startActivityForResult(PosterActivity.newIntent(getMContext(), arrayListOf()), REQUEST_CODE_POSTER)
        }
    }

    /**
     * Picks the first entry in ConcurrentHashMap iteration order, which is not insertion order,
     * and passes its type to removePage; with no active types nothing is called.
     */
    private fun initShowTab() {
        val iterator = workerViews.iterator()

        if (iterator.hasNext()) {
            val firstView = iterator.next()
            repo.removePage(firstView.key)
        }


    }

    /**
     * Each tab passes its fixed type (frame 2, matting 1, poster 3) to removePage, the same call
     * initShowTab and onActivityResult make.
     */
    private fun onClickFrameTab() {
        repo.removePage(2)
    }

    private fun onClickMattingTab() {
        repo.removePage(1)
    }

    private fun onClickPosterTab() {
        repo.removePage(3)
    }

    /**
     * Resets all three tabs, indicators and worker roots before marking the chosen one, so at most
     * one page is visible for types 1 to 3 and none for any other value.
     */
    private fun showCurrentTab(type: Int) {
        tvMatting.setTextColor(Color.parseColor("#333333"))
        tvFrame.setTextColor(Color.parseColor("#333333"))
        tvPoster.setTextColor(Color.parseColor("#333333"))
        vMatting.visibility = View.GONE
        vFrame.visibility = View.GONE
        vPoster.visibility = View.GONE
        mattingView.peekRootView()?.visibility = View.GONE
        frameView.peekRootView()?.visibility = View.GONE
        posterView.peekRootView()?.visibility = View.GONE
        when (type) {
            1 -> {
                tvMatting.setTextColor(Color.parseColor("#1FD3E0"))
                vMatting.visibility = View.VISIBLE
                mattingView.peekRootView()?.visibility = View.VISIBLE
            }
            2 -> {
                tvFrame.setTextColor(Color.parseColor("#1FD3E0"))
                vFrame.visibility = View.VISIBLE
                frameView.peekRootView()?.visibility = View.VISIBLE
            }
            3 -> {
                tvPoster.setTextColor(Color.parseColor("#1FD3E0"))
                vPoster.visibility = View.VISIBLE
                posterView.peekRootView()?.visibility = View.VISIBLE
            }
        }
        // Tools follow the tab, which selectModeChanged relies on to restore the tool bar when
        // select mode ends.
        showTools(type)
    }

    /**
     * Acts on the worker of the current type; when that type is not active the lookup is null and
     * nothing happens.
     */
    private fun onClickCancel() {
        val curWorkerView = workerViews[repo.getPageCount().value]
        curWorkerView?.switchToNormal()
    }

    private fun onClickMoveOut() {
        val curWorkerView = workerViews[repo.getPageCount().value]
        curWorkerView?.moveOut()
    }

    /**
     * Single-item form of batchUpdateOtherWorker that also drops linked pages not found in the
     * current list of that type, using indexOf and so the items' equals.
     */
    private fun updateOtherWorkers(type: Int, item: GalleryPhotoItem) {
        val view = workerViews[type] ?: return
        val result = mutableListOf<GalleryPhotoItem>()
        val sourcePages = repo.getPagesByName(item.path)[type]
        sourcePages?.forEach {
            val index = getArtList(type)?.indexOf(it)
            if (index != null && index != -1) {
                it.path = item.extraData?.name
                result.add(it)
            }
        }
        when (type) {
            2 -> {
                view.batchFrame(result)
            }
            3 -> {
                view.batchPoster(result)
            }
        }
    }

    /**
     * The observers are attached only when a lifecycle owner exists, while setCache runs either
     * way; pages is observed only when the view model exposes it as non-null.
     */
    override fun initViewModelData() {
        getMLifecycleOwner()?.let {
            repo.getAllPages().observe(it, artMapObserver)
            repo.getPageCount().observe(it, artTypeObserver)
            savePageViewModel.pages?.observe(it, saveResultObserver)
        }
        savePageViewModel.setCache(repo)
    }

    /**
     * Setup runs only on the first call; flContainer must be set before the workers are added, and
     * the tab and tool views before initViewModelData, because its observers read those lateinit
     * views and reading one unassigned throws.
     */
    override fun initViews(isInit: Boolean, intent: Intent?, arguments: Bundle?) {
        if (isInit) {
            initAppHeaderView()
            flContainer = view<FrameLayout>(IdRes.fl_container)
            llGroup = view(IdRes.ll_group)
            llGroup.setOnClickListener(this)
            initWorkerView(mattingView, isInit, intent)
            initWorkerView(frameView, isInit, intent)
            initWorkerView(posterView, isInit, intent)
            initTabLayout()
            initToolLayout()
            initViewModelData()
            tvMoveOut = view(IdRes.tv_move_out)
            tvMoveOut.setOnClickListener(this)
        }
    }

    /**
     * Title comes from the current cache contents; showEmptyViewIfNoWorks may later remove the
     * save-all action.
     */
    override fun initAppHeaderViews(headerView: View?) {
        setHeader()
        showHeaderRightTextView(StringIds.save_all)
    }

    override fun provideVLayoutRes(): Int = R.layout.make_picture_art_list_mode_view

    /**
     * Each click is bracketed by the instrumentation enter and exit calls; ids not listed fall
     * through with no action.
     */
    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        when (v?.id) {
            IdRes.tv_matting -> onClickMattingTab()
            IdRes.tv_frame -> onClickFrameTab()
            IdRes.tv_poster -> onClickPosterTab()
            IdRes.ll_frame -> onClickFrameTool()
            IdRes.ll_poster -> onClickPosterTool()
            IdRes.ll_group -> onClickGroup()
            IdRes.tv_move_out -> onClickMoveOut()
            IdRes.tv_cancel -> onClickCancel()
            app.resource3.ViewIds.headerRightOpt -> onClickSaveAll()
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    /**
     * With items left to save, the user confirms first; otherwise grouped items are gathered off
     * the UI thread and the screen either finishes at once or offers the upload dialog.
     */
    private fun onClickSaveAll() {
        val saveList = getAllSaveList()
        val saveListSize = saveList?.size ?: 0
        if (saveListSize > 0) {
            showSaveDialog()
        } else {
            executeBlockOnWorkThread {
                val groupList = getAllArtGroupList()
                executeBlockOnUiThreadAlways {
                    if (groupList.isNullOrEmpty()) {
                        finishWorkAfterSaveAll()
                    } else {
                        showUploadDialogIfNecessary()
                    }
                }
            }
        }
    }

    /**
     * A frame or poster result passes that type to removePage when its list is non-empty; every
     * result is then forwarded to the active workers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_FRAME -> {
                val frameList = repo.getAllPages().value?.get(2)?.value
                if (frameList?.isNotEmpty() == true) {
                    repo.removePage(2)
                }
            }
            REQUEST_CODE_POSTER -> {
                val posterList = repo.getAllPages().value?.get(3)?.value
                if (posterList?.isNotEmpty() == true) {
                    repo.removePage(3)
                }
            }
        }
        onActivityResultOnWorkerViews(requestCode, resultCode, data)
    }

    /**
     * Without photos to save the screen finishes right away; otherwise both dialog buttons also
     * finish it with RESULT_OK, the positive one after opening the grouped gallery route with
     * start set to 0.
     */
    private fun showUploadDialogIfNecessary() {
        if (savePageViewModel.hasPhotosToSave()) {
            if (uploadDialog == null) {
                val builder = ConfirmDialog.Builder(getMContext())
                builder.setTitle(StringIds.upload_dialog_title)
                builder.setPositiveButton(StringIds.upload_dialog_confirm) { dialog, _ ->
                    ARouter.getInstance().build("/biz/newGalleryGrouped").withLong("start", 0).navigation(getMContext())
                    dialog.dismiss()
                    finishWorkAfterSaveAll()
                }
                builder.setNegativeButton(StringIds.upload_dialog_cancel) { dialog, _ ->
                    dialog.dismiss()
                    finishWorkAfterSaveAll()
                }
                uploadDialog = builder.create()
            }

            uploadDialog?.show()
        } else {
            finishWorkAfterSaveAll()
        }

    }

    /**
     * Back first leaves select mode in one worker, then asks about saving if items remain; false
     * lets the host handle back normally.
     */
    override fun onConsumeBackPressed(): Boolean {
        val iterator = workerViews.iterator()
        val workerModes = mutableMapOf<Int, WorkerView>()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Mode 2 is the select mode
            if (entry.value.getCurSelectMode() == 2) {
                workerModes[entry.key] = entry.value
            }
        }

        // The first worker found in select mode, in workerViews iteration order, is switched back;
        // any others stay in select mode.
        val selectModeView = workerModes.values.takeIf { it.size > 0 }?.toList()?.get(0)
        if (selectModeView != null) {
            selectModeView.switchToNormal()
            return true
        }

        val saveList = getAllSaveList()
        return if (saveList?.isNotEmpty() == true) {
            showSaveDialogWhenBackPress()
            true
        } else false
    }

    /**
     * Mode 2 swaps the tab and tool bars for the move-out action and a cancel header; any other
     * mode restores them, with showTabs and showCurrentTab deciding the final visibility from the
     * active types and curType.
     */
    override fun selectModeChanged(type: Int) {
        if (type == 2) {
            tvMoveOut.visibility = View.VISIBLE
            tabLayout.visibility = View.GONE
            llGroup.visibility = View.GONE
            toolLayout.visibility = View.GONE
            showHeaderRightTextView(null)
            showHeaderLeftTextView(StringIds.select_cancel)
            selectCount(0)
        } else {
            tvMoveOut.visibility = View.GONE
            // Setting the tab bar visible here is overridden by showTabs when one type or none is
            // active.
            tabLayout.visibility = View.VISIBLE
            llGroup.visibility = View.VISIBLE
            showTabs()
            showCurrentTab(curType)
            showHeaderRightTextView(StringIds.save_all)
            showHeaderLeftTextView(null)
            setHeader()
            showHeaderMiddleTextView(null)
        }
    }

    /**
     * Only edits on the matting page are pushed to the frame and poster pages; resultType is not
     * read.
     */
    override fun updateWork(type: Int, resultType: Int, galleryPhotoItem: GalleryPhotoItem) {
        if (type == 1) {
            updateOtherWorkers(2, galleryPhotoItem)
            updateOtherWorkers(3, galleryPhotoItem)
        }
    }

    /**
     * The shared cache is cleared and each of the three workers finished, active or not, before
     * the base finish runs.
     */
    override fun finish() {
        repo.clear()
        mattingView.finish()
        frameView.finish()
        posterView.finish()
        super.finish()
    }


}
