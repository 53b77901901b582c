/*
 * Shows a works page's photos in a three-column grid and sends a tap to a single-item editor
 * picked by the page type: matting for type 1, frames for type 2, posters for type 3. Photos
 * arrive through the source's LiveData, are sorted off the main thread by WorkerViewModel, and are
 * copied into the list handed to the adapter. Editor results come back through onActivityResult or
 * through LiveData observers registered just before an editor opens. mCurrentPos carries the
 * tapped index from the click to that result. A long press or the select button enters
 * multi-choice mode, where selected items can be moved out of the source, and group relation
 * changes flag the list so the next data update rebuilds posters in bulk.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.workers.view

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.soldelix.bizgroup.storage.GroupRelationInfo
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.ManualAdjFramesView
import com.soldelix.bizteacher.ui.mix.makepictures.ManualMattingView
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker
import com.soldelix.bizteacher.ui.mix.makepictures.cache.PhotoPageCache
import com.soldelix.bizteacher.ui.mix.makepictures.source.PhotoSource
import com.soldelix.bizteacher.ui.mix.makepictures.save.viewmodel2.WorkerViewModel
import com.soldelix.bizteacher.ui.mix.poster.editposter.SinglePosterEditActivity
import com.soldelix.tonot.uibase.adapter.AbsSelectableAdapter
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.tonot.uibase.tools.StashHolder
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.winom.olog.Logger2
import app.data.base.BaseDao
import app.util.AppUtils
import com.soldelix.memory.R
import app.fentevia.GroupDataManager
import app.album.mix.SchoolCommonInfoManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor takes two inputs: the photo source, whose type picks the editor and whose photos
 * feed the grid, and the page cache, which is re-posted after a move-out. The class also acts as
 * the adapter's child click and long-click listener.
 */
@NBSInstrumented
class WorkerView(
    context: Context,
    private val workerRepo: PhotoSource,
    private val savePageRepo: PhotoPageCache
) :
    AppBaseViewDelegate(context), BaseQuickAdapter.OnItemChildLongClickListener,
    BaseQuickAdapter.OnItemChildClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var workerAdapter: WorkerAdapter
    /**
     * Passed to the adapter with setNewData and refilled on the main thread after each sort,
     * followed by notifyDataSetChanged so the grid follows.
     */
    private val dataList = ArrayList<GalleryPhotoItem>()
    private lateinit var tvSelect: TextView
    /**
     * Kept once created, so toObserveManulMountFrame registers at most one workerResults observer
     * however often the frame editor opens.
     */
    private var observerOfManulMountFrame: Observer<RequestResult<Int, GalleryPhotoItem>>? = null
    /**
     * Kept once created, so toObserveManulMatting registers at most one makerResults observer
     * however often the matting editor opens.
     */
    private var observerOfManulMatting: Observer<RequestResult<Int, GalleryPhotoItem>>? = null

    /**
     * 当前编辑项的位置，所有的单项编辑动作，这个值都必须有效
     */
    var mCurrentPos = -1

    /**
     * 正在批量设置模板的项
     */
    private var chosenToCopyColorItems: List<GalleryPhotoItem>? = null

    /**
     * Mirrors the adapter's last onSelectChanged report. setSelectText and onClickSelect read it
     * to label and invert the select-all button.
     */
    private var selectAll: Boolean = false

    /**
     * 页面类型
     */
    var artType =
        workerRepo.type

    /**
     * Called from the matting result observer with type 1: updateWork for the edited item, and
     * batchUpdateWork for the items queued for batch recolouring when a later result code is not
     * 1.
     */
    interface UpdateWorkListener {
        fun updateWork(type: Int, pos: Int, item: GalleryPhotoItem)
        fun batchUpdateWork(type: Int, datas: List<GalleryPhotoItem>)
    }

    /**
     * selectModeChanged gets 0 or 2 from switchToNormal and switchToMultiChoice; selectCount gets
     * the selected count on each adapter selection change.
     */
    interface SelectModeListener {
        fun selectModeChanged(mode: Int)
        fun selectCount(count: Int)
    }

    /**
     * Runs the sort in initViewModelData on a background dispatcher. finish cancels it, so a sort
     * still in progress is not applied afterwards, since withContext checks for cancellation.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * 框架回调接口
     */
    var updateWorkListener: UpdateWorkListener? = null

    /**
     * 框架回调接口
     */
    var selectModeListener: SelectModeListener? = null

    /**
     * Set by the group relation listener and cleared after every applied data update. On a type 3
     * page, a true value makes the next update start a batch poster rebuild.
     */
    private var groupChanged = false

    /**
     * Created on first use; initViewModelData gives it the photo source and page cache before
     * observing photos.
     */
    private val workerViewModel: WorkerViewModel by lazy { WorkerViewModel() }

    /**
     * Overwrites five extraData fields of item from src. With src null, the strings become empty
     * and order and level become 0, which is how the empty poster template is applied. Other
     * fields, such as enabled, are left as they are.
     */
    private fun copyItem(item: GalleryPhotoItem, src: ExtraData?) {
        item.extraData.apply {
            source = src?.source ?: ""
            tag = src?.tag ?: ""
            name = src?.name ?: ""
            order = src?.order ?: 0
            level = src?.level ?: 0
        }
    }

    private fun refreshFrame(resultCode: Int, data: Intent?) {
    }

    private fun refreshMatting(resultCode: Int, data: Intent?) {
    }

    /**
     * Handles the poster editor result. On RESULT_OK with data, the first stashed object is read
     * as the chosen ExtraData and passed with the md5 extra to updateManual. Any other result only
     * clears mCurrentPos.
     */
    private fun refreshPoster(resultCode: Int, data: Intent?) {
        // 判断是不是海报类型页面
        if (workerRepo.type != 3) return
        when {
            resultCode == Activity.RESULT_OK && data != null -> {
                // The stash is taken only on success; a missing or empty stash yields null, so
                // updateManual then only marks the item enabled unless md5 is empty.
                val items = StashHolder.takeItems<Any>()
                val extraData = if (items != null && items.isNotEmpty()) {
                    items[0] as ExtraData?
                } else {
                    null
                }
                // A missing md5 extra becomes an empty string, which updateManual treats as the
                // empty template.
                val md5 = data.getStringExtra("md5")
                updateManual(extraData, md5 ?: "")
            }
            else -> mCurrentPos = -1
        }
    }

    /**
     * Applies a poster result only if mCurrentPos is inside the adapter. Example: mCurrentPos 4 of
     * 10 items, with a non-empty md5 and null itemData, marks item 4 enabled and refreshes it
     * without touching its template fields. mCurrentPos is reset in every case, so a stale index
     * is never reused.
     */
    private fun updateManual(itemData: ExtraData?, md5: String) {
        if (mCurrentPos in 0 until workerAdapter.itemCount) {
            val item = workerAdapter.data[mCurrentPos] as GalleryPhotoItem
            item.extraData.enabled = true
            if (md5.isEmpty()) { // 空模板
                copyItem(item, null)
            } else if (itemData != null) {
                copyItem(item, itemData)
            }
            // Payload 3 requests a partial rebind of that cell, the same payload the progress
            // observer uses.
            workerAdapter.notifyItemChanged(mCurrentPos, 3)
        }
        mCurrentPos = -1
    }

    /**
     * Registers the makerResults observer and stores the item in PictureMaker.instance before
     * launching ManualMattingView under REQUEST_MATTING.
     */
    private fun goToSingleMattingEditPage(item: GalleryPhotoItem?) {
        toObserveManulMatting()
        PictureMaker.instance.setCurrentItem(item)
        CommonViewDelegateActivity.buildStartIntent(mContext, ManualMattingView::class.java)
            .launchForResult(mContext, REQUEST_MATTING)
    }

    /**
     * A null item does nothing. Otherwise the display name, path and extraData note (as
     * template_id) go to ManualAdjFramesView, which is launched without a request code. Its result
     * is read from workerResults by the observer registered right after the launch.
     */
    private fun goToSingleFrameEditPage(item: GalleryPhotoItem?) {
        if (item == null) return
        CommonViewDelegateActivity.buildStartIntent(mContext, ManualAdjFramesView::class.java).apply {
            withString("edit_img_showing_path", item.displayName)
            withString("edit_img_src_path", item.path)
            withString("template_id", item.extraData?.note)
        }.launch(mContext)
        toObserveManulMountFrame()
    }

    /**
     * Runs only when the context is an Activity. It gives the item an ExtraData if it has none and
     * marks it hidden. It then starts SinglePosterEditActivity with the tag, source, path, school
     * info, photo md5 (empty if unknown) and group sets. The answer returns to onActivityResult
     * under REQUEST_POSTER.
     */
    private fun gotoSinglePosterEditPage(item: GalleryPhotoItem?) {
        peekContextAsActivity()?.let { activity ->
            item?.let {
                if (it.extraData == null) {
                    it.extraData = ExtraData()
                }
            }
            item?.extraData!!.hidden = true
            val md5 = item?.photoInfo?.md5 ?: ""
            activity.startActivityForResult(
                SinglePosterEditActivity.Companion.createIntent(
                    activity,
                    item?.extraData?.tag,
                    item?.extraData?.source,
                    item?.path,
                    SchoolCommonInfoManager.INSTANCE.schoolInfo,
                    md5,
                    item?.groupSets
                ),
                REQUEST_POSTER
            )
        }
    }

    /**
     * After the base finish, cancels the sort scope and removes the three group relation listeners
     * added in initViews.
     */
    override fun finish() {
        super.finish()
        coroutineScope.cancel()
        removeGroupRelationListener()
    }

    /**
     * Gives each cell 4dp on its left and bottom, converted to pixels once when the decoration is
     * created.
     */
    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        private val itemSpacing: Int = AppUtils.dpToPx(4f)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.set(itemSpacing, 0, 0, itemSpacing)
        }
    }

    /**
     * Links the view model to both data sources and, when a lifecycle owner exists, observes the
     * photo list. Each emission shows the loading dialog and sorts on the background scope. Then,
     * on the main thread, it refills dataList, closes the dialog and rebinds the grid.
     */
    override fun initViewModelData() {
        workerViewModel.repo = workerRepo
        workerViewModel.workerSource = savePageRepo

        mLifecycleOwner?.let { lifeOwner ->
            workerRepo.photos.observe(lifeOwner, object : Observer<List<GalleryPhotoItem>> {
                override fun onChanged(i: List<GalleryPhotoItem>) {
                    Logger2.log(WorkerView.TAG, "[initViewModelData]data observed")
                    showLoadingDialog()
                    coroutineScope.launch {
                        val data = workerViewModel.sortWorkers(i as MutableList<GalleryPhotoItem>)
                        withContext(Dispatchers.Main) {
                            dataList.clear()
                            dataList.addAll(data)
                            Logger2.log(WorkerView.TAG, "[initViewModelData]data sort finish")
                            dismissLoadingDialog()
                            workerAdapter.notifyDataSetChanged()
                            // The rebuild runs only on poster pages whose group relations changed
                            // since the last update, and the progress observer in initLiveData
                            // closes its dialog. groupChanged is cleared either way, so each run
                            // of changes triggers at most one rebuild.
                            if (workerRepo.type == 3 && groupChanged) {
                                Logger2.log(WorkerView.TAG, "[batchPoster]begin")
                                showLoadingDialog()
                                workerViewModel.batchMakePoster(workerAdapter.data)
                            }
                            groupChanged = false
                        }
                    }
                }
            })
        }
    }

    override fun provideVLayoutRes(): Int = R.layout.biz_teacher_view_makepictures_workers

    /**
     * Order matters: the adapter must exist before initSelectView registers its selection listener
     * and before the data observers notify it, since both use the lateinit workerAdapter.
     */
    override fun initViews(isFirstOpen: Boolean, intent: Intent?, savedState: Bundle?) {
        recyclerView = view<RecyclerView>(R.id.rv_common).apply {
            layoutManager = GridLayoutManager(mContext, 3)
            addItemDecoration(ItemSpacingDecoration())
        }
        workerAdapter = WorkerAdapter().apply {
            setNewData(dataList)
            onItemChildLongClickListener = this@WorkerView
            onItemChildClickListener = this@WorkerView
        }
        recyclerView.adapter = workerAdapter
        initSelectView()
        initViewModelData()
        initLiveData()
        initGroupRelationListener()
    }

    /**
     * Any reported change marks the list; the type, key and entity arguments are ignored.
     */
    private val groupInfoChangeListener = object : BaseDao.ChangeListener<Long, GroupRelationInfo> {
        override fun onChanged(type: Int, key: Long?, entity: Int) {
            groupChanged = true
        }
    }
    /**
     * Registers the same listener under keys 0, 1 and 2; removeGroupRelationListener removes those
     * same three.
     */
    private fun initGroupRelationListener() {
        GroupDataManager.getInstance().taskHelper.addChangeListener(0, groupInfoChangeListener)
        GroupDataManager.getInstance().taskHelper.addChangeListener(1, groupInfoChangeListener)
        GroupDataManager.getInstance().taskHelper.addChangeListener(2, groupInfoChangeListener)
    }
    private fun removeGroupRelationListener() {
        GroupDataManager.getInstance().taskHelper.removeChangeListener(0, groupInfoChangeListener)
        GroupDataManager.getInstance().taskHelper.removeChangeListener(1, groupInfoChangeListener)
        GroupDataManager.getInstance().taskHelper.removeChangeListener(2, groupInfoChangeListener)
    }

    /**
     * Submits one item and refreshes only cell c once the view model calls back.
     */
    fun updateFrame(c: Int, galleryPhotoItem: GalleryPhotoItem) {
        workerViewModel.submitBatch(listOf(galleryPhotoItem)) {
            workerAdapter.notifyItemChanged(c)
        }
    }

    /**
     * progress is observed forever, not bound to a lifecycle. Each value closes the loading
     * dialog. A value of 0 or more refreshes that one cell with payload 3; a negative value
     * refreshes every cell with payload 3.
     */
    private fun initLiveData() {

        workerViewModel.progress.observeForever(object : Observer<Int> {
            override fun onChanged(i: Int) {
                Logger2.log(WorkerView.TAG, "[batchPoster]finish")
                dismissLoadingDialog()
                when {
                    i >= 0 -> workerAdapter.notifyItemChanged(i, 3)
                    else -> workerAdapter.notifyItemRangeChanged(
                        0,
                        workerAdapter.itemCount,
                        3
                    )
                }
            }
        })
    }

    /**
     * Routes select button clicks through onClick. It keeps selectAll, the button text and the
     * listener's count in step with each adapter selection change.
     */
    private fun initSelectView() {
        tvSelect = view(R.id.tv_select)
        tvSelect?.setOnClickListener(this)
        workerAdapter.setOnSelectChangeListener(object : AbsSelectableAdapter.OnSelectChangeListener {
            override fun onSelectChanged(adapter: AbsSelectableAdapter<*, *>?, selectItemSize: Int, selectAll: Boolean) {
                this@WorkerView.selectAll = selectAll
                setSelectText()
                selectModeListener?.selectCount(selectItemSize)
            }
        })
    }

    /**
     * The loading dialog stays up until the view model's callback for the whole batch, after which
     * the full grid is rebound.
     */
    fun batchFrame(datas: List<GalleryPhotoItem>) {
        Logger2.log(WorkerView.TAG, "[batchFrame]begin")
        showLoadingDialog()
        workerViewModel.submitBatch(datas) {
            Logger2.log(WorkerView.TAG, "[batchFrame]finish")
            dismissLoadingDialog()
            workerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The dialog opened here is closed by the progress observer, not by this method.
     */
    fun batchPoster(datas: List<GalleryPhotoItem>) {
        Logger2.log(WorkerView.TAG, "[batchPoster]begin")
        showLoadingDialog()
        workerViewModel.batchMakePoster(datas)
    }

    /**
     * Matting results are dispatched only on type 1 pages and poster results only on type 3 pages.
     * Request code 1002 reloads the workers whatever the type.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_MATTING -> {
                if (artType == 1) {
                    refreshMatting(resultCode, data)
                }
            }
            REQUEST_POSTER -> {
                if (artType == 3) {
                    refreshPoster(resultCode, data)
                }
            }
            1002 -> workerViewModel.reloadWorkers()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id ?: 0) {
            R.id.tv_select -> onClickSelect()
        }
    }

    /**
     * Outside mode 2, a tap enters multi-choice; inside it, each tap inverts select-all using the
     * last reported selectAll.
     */
    private fun onClickSelect() {
        if (workerAdapter?.selectMode != 2) {
            switchToMultiChoice()
        } else {
            workerAdapter?.setAllSelected(!selectAll)
        }
    }
    /**
     * With nothing selected, only a toast appears. On confirm, the selected items are removed from
     * the source's current list and that list is set back on photos, which notifies the observer
     * in initViewModelData. allPages is re-set to its own value so its observers run, and the view
     * returns to normal mode.
     */
    fun moveOut() {
        if ((workerAdapter?.pickOutSelectedDatas()?.size ?: 0) > 0) {
            ConfirmDialog.Builder(mContext).apply {
                setTitle(R.string.biz_teacher_works_clear)
                setPositiveButton(R.string.photogallery_move_out) { dialog, _ ->
                    val newData = workerRepo.photos.value as MutableList<GalleryPhotoItem>?
                    newData?.removeAll(workerAdapter.pickOutSelectedDatas())
                    workerRepo.photos.setValue(newData)
                    savePageRepo.allPages.setValue(savePageRepo.allPages.value)
                    dialog?.dismiss()
                    switchToNormal()
                }
                setNegativeButton(R.string.request_cancel, DismissClickListener)
            }.create().show()
        } else {
            toastCenter(R.string.photo_gallery_move_out_tip)
        }
    }

    /**
     * Mode 0 is the normal mode; the button text and listener follow the adapter's new mode.
     */
    fun switchToNormal() {
        workerAdapter?.switchSelectMode(0)
        setSelectText()
        selectModeListener?.selectModeChanged(0)
    }

    private fun switchToMultiChoice() {
        workerAdapter?.switchSelectMode(2)
        setSelectText()
        selectModeListener?.selectModeChanged(2)
    }

    /**
     * In mode 2, the button offers to select none once all items are selected, and to select all
     * otherwise. In any other mode it shows the choose label.
     */
    private fun setSelectText() {
        if ((workerAdapter?.selectMode ?: 0) == 2) {
            tvSelect?.setText(if (selectAll) R.string.biz_teacher_process_none else R.string.biz_teacher_process_all)
        } else {
            tvSelect?.setText(R.string.biz_teacher_action_choose)
        }
    }

    fun getCurSelectMode(): Int {
        return workerAdapter?.selectMode ?: -1
    }

    /**
     * Only taps on iv_photo inside a WorkerAdapter are handled.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        (adapter as? WorkerAdapter)?.let {
            when (view?.id) {
                R.id.iv_photo -> onAvatarClick(it, view, position)
            }
        }
    }

    /**
     * Consumes the event only for a long press on iv_photo; any other view or adapter returns
     * false.
     */
    override fun onItemChildLongClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int): Boolean {
        Logger2.log(WorkerView.TAG, "[onItemChildLongClick]$position")
        return (adapter as? WorkerAdapter)?.let {
            when (view?.id) {
                R.id.iv_photo -> {
                    onLongClickAvatar(it, position)
                    true
                }
                else -> false
            }
        } ?: false
    }

    /**
     * Positions outside the adapter are ignored. In mode 2, a tap toggles selection. Otherwise the
     * position is stored in mCurrentPos for the result handlers, and the editor for the page type
     * opens; a type other than 1, 2 or 3 only sets mCurrentPos.
     */
    private fun onAvatarClick(adapter: WorkerAdapter, view: View?, position: Int) {
        if (position in 0 until adapter.itemCount) {
            val item = adapter.getItem(position) as GalleryPhotoItem?
            if (adapter.selectMode == 2) {
                adapter.toggleSelect(position)
            } else {
                mCurrentPos = position
                when (workerRepo.type) {
                    // 单人编辑抠图
                    1 -> goToSingleMattingEditPage(item)
                    // 比如单人编辑挂框
                    2 -> goToSingleFrameEditPage(item)
                    // 单个生成合一页
                    3 -> gotoSinglePosterEditPage(item)
                }
            }
        }
    }

    /**
     * Outside mode 2, a long press switches to multi-choice and selects the pressed item. In mode
     * 2 it does nothing, leaving toggling to taps.
     */
    private fun onLongClickAvatar(adapter: WorkerAdapter, position: Int) {
        Logger2.log(WorkerView.TAG, "[onLongClickAvatar] $position")
        if (position in 0 until adapter.itemCount) {
            if (adapter.selectMode != 2) {
                // 先切换到多选模式
                switchToMultiChoice()
                workerAdapter?.toggleSelect(position)
            }
        }
    }

    /**
     * Posts null to workerResults before observing, and the observer skips null values. The
     * observer is created only on the first call; later calls only post the null.
     */
    private fun toObserveManulMountFrame() {
        workerViewModel.workerResults?.let { live ->
            live.postValue(null)
            if (observerOfManulMountFrame == null) {
                observerOfManulMountFrame = observeLiveData(live) { response ->

                    val data = response?.response
                    // The result is applied to the item at mCurrentPos: favorite is cleared,
                    // extraData is replaced by the result's, and that cell is refreshed.
                    val workerItem = workerAdapter.getItem(mCurrentPos)
                    if (data == null || workerItem == null) return@observeLiveData
                    (workerItem as GalleryPhotoItem).apply {
                        this.favorite = false
                        this.extraData = data.extraData
                    }
                    workerAdapter.notifyItemChanged(mCurrentPos)
                }
            }
        }
    }

    /**
     * A result whose data is not 1 ends the flow: items queued by toBatchCopyColor are reported,
     * the grid is rebound and the dialog closed. With code 1, the result item is reported as
     * updated at mCurrentPos. Its coordinates and path then go to toBatchCopyColor when the
     * response tag is a Boolean.
     */
    private fun toObserveManulMatting() {
        workerViewModel.makerResults?.let { live ->
            live.postValue(null)
            if (observerOfManulMatting == null) {
                observerOfManulMatting = observeLiveData(live) { response ->
                    response ?: return@observeLiveData
                    val code = response.data
                    if (code != 1) {
                        // 取消抠图时，还有批量设置抠图
                        if (chosenToCopyColorItems != null) {
                            updateWorkListener?.batchUpdateWork(1, chosenToCopyColorItems!!)
                        }
                        workerAdapter.notifyDataSetChanged()
                        dismissLoadingDialog()
                        return@observeLiveData
                    }
                    // Coordinates stay 0.0 unless the result item carries extraData; a result
                    // without an item gives an empty path.
                    var latitude: Double? = 0.0
                    var longitude: Double? = 0.0
                    val path = response.response?.let {
                        val extraData = it.extraData
                        if (extraData != null) {
                            latitude = extraData.latitude
                            longitude = extraData.longitude
                        }
                        val item = workerAdapter.getItem(mCurrentPos)
                        if (item != null) {
                            updateWorkListener?.updateWork(1, mCurrentPos, it)
                            workerAdapter.notifyItemChanged(mCurrentPos)
                        }
                        it.path
                    } ?: ""
                    (response.tag as? Boolean)?.let { isChecked ->
                        toBatchCopyColor(path, isChecked, latitude, longitude)
                    }
                }
            }
        }
    }
    /**
     * Needs at least two items. It collects every item whose path differs from the edited one;
     * when isChecked is false, items whose extraData is already enabled are also skipped. Example:
     * 5 items, edited path A, 2 of the other 4 enabled, isChecked false gives 2 items. Only if
     * submit accepts the list is it stored and the loading dialog shown.
     */
    private fun toBatchCopyColor(path: String, isChecked: Boolean, lat: Double?, lng: Double?) {
        if (workerAdapter.dataCount < 2) return
        workerAdapter.data?.let { datas ->
            val newList = ArrayList<GalleryPhotoItem>()
            datas.forEach { it ->
                val item = it as GalleryPhotoItem
                var addIt = item.path != path
                if (!isChecked) { // 不批量换色, 则仅仅修改抠图模板为空的数据
                    addIt = addIt && !(item.extraData?.enabled == true)
                }
                if (addIt) newList.add(item)
            }
            // 批量换色
            if (workerViewModel.submit(newList, lat, lng)) {
                chosenToCopyColorItems = newList
                Logger2.log(WorkerView.TAG, "[toBatchCopyColor]")
                showLoadingDialog()
            }
        }
    }

    /**
     * Shared cancel handler that only dismisses the dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * REQUEST_MATTING and REQUEST_POSTER hold the same numbers as the page types whose editors
     * launch with them, 1 and 3.
     */
    companion object {
        const val TAG = "WorkerView"
        const val REQUEST_MATTING = 1 // 单人，编辑抠图的请求码
        const val REQUEST_FRAME = 2 // 单个编辑挂框
        const val REQUEST_POSTER = 3 // 单个更新模板
    }

}
