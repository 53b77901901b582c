/*
 * Runs a screen that puts one chosen frame template onto a batch of gallery photos, tracks
 * progress, lets the user pick and remove photos, and passes the results to a save page.
 * initViewModelData subscribes to the view model: the item list fills the adapter, per-item edit
 * results patch single rows, and the working flag restores the header when a batch ends. A forever
 * observer on the batch-mount LiveData updates rows and the "done/total" header counter. Template
 * picks arrive in onSelect, which stages tempData and calls useTheTemplate, sometimes after a
 * dialog asking whether to overwrite manually adjusted photos. The working flag from
 * isMountImgTaskWorking blocks most user actions while a batch runs.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.soldelix.bizgroup.model.PosterFrameItem
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity.SavePageActivity
import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import app.resource.DimenIds
import app.resource.IdRes
import app.resource.ResourceIds
import app.resource.StringIds

/**
 * Besides being the screen's view delegate, it receives the adapter's child clicks and the
 * template strip's selection events, so both kinds of input end up in this class.
 */
class BatchPhotoFramesVIew(context: Context) : AppBaseViewDelegate(context), BaseQuickAdapter.OnItemChildClickListener, ArtTemplateView.ArtTemplateSelectListener {

    private lateinit var tvCancelSelectMode: TextView
    private lateinit var tvEmptyData: TextView
    private lateinit var tvBtnAction: TextView
    /**
     * The adapter's data list is the working set of photos; the filters, removal and the save page
     * all read it directly.
     */
    var adapter4ImageFrames: CommonBatchMakePictureArtsAdapter? = null
    private lateinit var recyclerViewTemplates: ArtTemplateView
    private var imgFramesViewModel: MakePicturesViewModel? = null
    /**
     * Set from the launching intent in initViews.
     */
    private var isStartFromArtsResult = false
    /**
     * The template whose frame is currently applied. Saving is refused while it is null, batch
     * results write its id into each item's extraData.note, and STATE_SUCCESS compares against it
     * so the same template is not applied twice.
     */
    private var curChosenFrameTemplate: PosterFrameItem? = null
    private var llViewLoading: View? = null
    /**
     * curMountedFrameCount and curMountFrameTotalCount feed the progress title, and
     * curAllItemCount feeds the finished title; see showMountedCountInfo and showFinishMountTitle.
     */
    private var curMountFrameTotalCount = 0
    private var curMountedFrameCount = 0
    private var curAllItemCount = 0
    private var headerTitleStr: String = ""

    /**
     * Keeps the forever observer so it can be unregistered. Null means it is not registered, and
     * onResume then registers it again.
     */
    private var batchMountTaskObserve: Observer<RequestResult<Int, GalleryPhotoItem>>? = null

    /**
     * Cleared before opening the save page or manual edit, which makes onResume and onStop skip
     * their view model calls. This class only ever sets it to false.
     */
    private var needPauseAndResumeMountSurface = true

    /**
     * The header-right text and the bottom button carry these tags, and onClick chooses its action
     * by reading them.
     */
    companion object Configs {
        const val TAG_TO_CHOOSE = "tag_to_choose"
        const val TAG_TO_REMOVE = "tag_to_remove"
        const val TAG_TO_SAVE = "tag_to_save"
        const val TAG_TO_CANCEL_CHOOSE = "tab_cancel_choose"

        const val INTENT_KEY_FROM_ARTS_RESULT = "intent_key_from_arts_result"
    }

    /**
     * Built once by initHintCoverManualCaseDialog and reused. It cannot be cancelled, so the user
     * has to pick keep or cover.
     */
    private var hintWillCoverManualCaseDialog: ConfirmDialog? = null
    /**
     * The template waiting to be applied. useTheTemplate reads it, and a blank id means the
     * original photos with no frame.
     */
    private var tempData: PosterFrameItem = PosterFrameItem()

    override fun provideVLayoutRes(): Int = ResourceIds.layout_batch_photo_frames

    /**
     * headerTitleStr must already be set, which initViews does before it calls initAppHeaderView.
     */
    override fun initAppHeaderViews(appHeaderView: View?) {
        super.initAppHeaderViews(appHeaderView)
        setHeaderTitle(headerTitleStr)
        showHeaderRightTextView(getString(StringIds.choose))
        tvHeaderRightOpt?.tag = TAG_TO_CHOOSE
    }

    /**
     * Creates the view model only once. The loading dialog cannot be cancelled and stays up until
     * the first item list arrives.
     */
    override fun initViewModelData() {
        super.initViewModelData()
        if (imgFramesViewModel == null) {
            imgFramesViewModel = getViewModel(MakePicturesViewModel::class.java)
        }
        mLoadingDialog.setCancelable(false)
        showLoadingDialog()
        val allDBPhotoItems = imgFramesViewModel?.loadItemsForType(2)
        observeLiveData(allDBPhotoItems) {
            dismissLoadingDialog()
            // A null list counts as 0 items and leaves the plain title in place. A non-empty list
            // shows e.g. "Title(12)".
            curAllItemCount = it?.size ?: 0
            if (curAllItemCount > 0) {
                showFinishMountTitle()
            }
            adapter4ImageFrames?.setNewData(it)
        }
        observeBatchMountTaskLiveData()

        // A single-item result, e.g. from manual editing: the first row with the same path takes
        // the new extraData and loses its favorite mark. The LiveData is then cleared so the same
        // result is not applied again when it is delivered a second time.
        imgFramesViewModel?.getGalleryPagedItems()?.let { requestResultLiveData ->
            observeLiveData(requestResultLiveData) {
                if (it != null) {
                    val photoItem = it.getResponse()
                    if (photoItem != null) {
                        adapter4ImageFrames?.data?.let { list ->
                            for (index in list.indices) {
                                if (list[index].path == photoItem.path) {
                                    list[index].favorite = false
                                    list[index].extraData = photoItem.extraData
                                    adapter4ImageFrames?.notifyItemChanged(index)
                                    requestResultLiveData.value = null
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a false value counts, meaning the batch has finished: the count title comes back
        // and the adapter leaves its working state with a full refresh. Null and true are ignored.
        observeLiveData(imgFramesViewModel?.getGalleryBooleanState()){
            if(it == false){
                showFinishMountTitle()
                notifyAdapterWorking(false)
            }
        }

    }

    /**
     * Order matters: the title string comes before initAppHeaderView, and the adapter is created
     * before initViewModelData because the observers write into it.
     */
    override fun initViews(fromResume: Boolean, intent: Intent?, savedInstanceState: Bundle?) {
        if (intent != null) {
            isStartFromArtsResult = intent.getBooleanExtra(INTENT_KEY_FROM_ARTS_RESULT, false)
        }
        headerTitleStr = getString(StringIds.batch_photo_frames_title)
        tvCancelSelectMode = bindViewOnClickListener(IdRes.tv_cancel_select_mode) as TextView
        initAppHeaderView()
        val photoRecyclerView = view(IdRes.recycler_view_photos) as RecyclerView

        photoRecyclerView.setPadding(
                0, 0, 0,
                dimenResPxValue(DimenIds.list_bottom_padding)
        )
        photoRecyclerView.setBackgroundColor(0xFFF3F3F3.toInt())
        view<View>(IdRes.layout_content).setBackgroundColor(0xFFFFFFFF.toInt())
        adapter4ImageFrames = CommonBatchMakePictureArtsAdapter()
        adapter4ImageFrames?.run {
            setOnItemChildClickListener(this@BatchPhotoFramesVIew)
            // selectionMode 2 is the choose-mode value set in enterOrExitChooseMode, so clicks
            // toggle selection there and open manual editing otherwise.
            setOnItemClickListener { _, _, position ->
                if (adapter4ImageFrames?.selectionMode == 2) {
                    adapter4ImageFrames?.toggleSelection(position)
                } else enterItemEdit(getItem(position))
            }
            // A long press enters choose mode only from normal mode (0) and while no batch is
            // running. Returning true consumes the event.
            setOnItemLongClickListener { _, _, _ ->
                if (isMountImgTaskWorking()) {
                    return@setOnItemLongClickListener false
                }
                return@setOnItemLongClickListener if (adapter4ImageFrames?.selectionMode
                    == 0) {
                    enterOrExitChooseMode(true)
                    true
                } else false
            }
        }
        photoRecyclerView.adapter = adapter4ImageFrames
        photoRecyclerView.addOnScrollListener(LoadImgOnScrollListener())

        recyclerViewTemplates = view(IdRes.recycler_view_templates) as ArtTemplateView
        recyclerViewTemplates.artTemplateSelectListener = this
        recyclerViewTemplates.templateType = ArtTemplateView.TemplateType.TYPE_FRAME
        // Loads the template list and then restores which entry is highlighted.
        recyclerViewTemplates.loadData()
        recyclerViewTemplates.reloadSelected()
        tvEmptyData = view(IdRes.tv_empty_data) as TextView

        tvBtnAction = bindViewOnClickListener(IdRes.tv_btn_action) as TextView
        // The bottom button starts in save mode, and enterOrExitChooseMode switches it between
        // save and remove.
        tvBtnAction.tag = TAG_TO_SAVE
        initViewModelData()
    }

    /**
     * Handled in priority order: a running batch blocks back, choose mode is left, and otherwise
     * the user is asked whether to discard. It always returns true, so the host never handles back
     * by itself.
     */
    override fun onConsumeBackPressed(): Boolean {
        // 制作中禁止BACK事件消费，待制作完成后才允许
        if (isMountImgTaskWorking()) {
            toastCenter(StringIds.making_in_progress)
            return true
        }
        if (adapter4ImageFrames?.selectionMode == 2) {
            enterOrExitChooseMode(false)
            return true
        }
        //此时此处，未做任何操作，直接提示whether
        showGiveupResultHint()
        return true
    }

    /**
     * enterItemEdit removes the batch observer before opening manual editing, so it is registered
     * again here when the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        if(batchMountTaskObserve == null){
            observeBatchMountTaskLiveData()
        }
        if (needPauseAndResumeMountSurface) {
            imgFramesViewModel?.run {
                stopProcessing()
            }
        }

    }

    override fun onStop() {
        super.onStop()
        if (needPauseAndResumeMountSurface) {
            imgFramesViewModel?.run {
                cancelPendingTasks()
            }
        }
    }

    /**
     * Unregisters the forever observer and clears its value, detaches the template listener, then
     * lets the view model release its resources.
     */
    override fun finish() {
        super.finish()
        removeObserveBatchMountTask()
        recyclerViewTemplates.artTemplateSelectListener = null
        imgFramesViewModel?.releaseResources()
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            app.resource3.ViewIds.headerRightOpt -> {
                if (isMountImgTaskWorking()) {
                    toastCenter(StringIds.making_in_progress)
                    return
                }
                // The tag is set to TAG_TO_CHOOSE in initAppHeaderViews and not changed in this
                // class, and the button is hidden while in choose mode.
                enterOrExitChooseMode(view.tag == TAG_TO_CHOOSE)
            }
            IdRes.tv_btn_action -> {
                if (isMountImgTaskWorking()) {
                    toastCenter(StringIds.making_in_progress)
                    return
                }
                // Removing needs at least one selected item, and the user confirms it in a dialog
                // first.
                if (TAG_TO_REMOVE == view.tag) {
                    val selectedItems = adapter4ImageFrames?.getSelectedItems()
                    if (selectedItems == null || selectedItems.isEmpty()) {
                        toastCenter(StringIds.no_item_selected)
                        return
                    }
                    showHintWhetherRemoveItems()
                } else if (TAG_TO_SAVE == view.tag) {
                    if (curChosenFrameTemplate == null) {
                        toastCenter(StringIds.choose_frame_first)
                        return
                    }
                    imgFramesViewModel?.run {
                        if (hasSelectedItems()) {
                            hintWhetherSaveNoFailArts()
                        } else {
                            hintWhetherSaveAllArts()
                        }
                    }
                }
            }
            IdRes.tv_cancel_select_mode -> {
                // Once every item has been removed, cancel closes the screen instead of going back
                // to an empty list.
                if (adapter4ImageFrames?.isDataEmpty == true) {
                    reqHostFinish()
                    return
                }
                enterOrExitChooseMode(false)
            }
            else -> {
            }
        }
    }

    /**
     * Changes the header, the cancel button, the adapter mode, the bottom button text and tag, and
     * the template strip together. The strip is hidden so no template can be applied while items
     * are being picked.
     */
    private fun enterOrExitChooseMode(enter: Boolean) {
        if (enter) {
            visibleHeaderGoBack(false)
            setHeaderTitle("")

            tvHeaderRightOpt?.run {
                visibility = View.INVISIBLE
            }
            tvCancelSelectMode.visibility = View.VISIBLE
            adapter4ImageFrames?.selectionMode = 2
            tvBtnAction.setText(StringIds.remove)
            tvBtnAction.tag = TAG_TO_REMOVE
            recyclerViewTemplates.visibility = View.GONE
        } else {
            visibleHeaderGoBack(true)
            showFinishMountTitle()

            tvHeaderRightOpt?.run {
                visibility = View.VISIBLE
            }
            tvCancelSelectMode.visibility = View.INVISIBLE
            adapter4ImageFrames?.selectionMode = 0
            tvBtnAction.setText(StringIds.confirm)
            tvBtnAction.tag = TAG_TO_SAVE
            recyclerViewTemplates.visibility = View.VISIBLE
        }
    }

    /**
     * Sets RESULT_OK on the host before leaving. It passes the whole adapter list, not only the
     * selection. Request code 100 is matched in onActivityResult.
     */
    private fun toSaveItems() {
        peekContextAsActivity()?.run {
            setResult(Activity.RESULT_OK)
        }
        needPauseAndResumeMountSurface = false // 界面跳转
        val requestCode = 100

        jumpToActivity(SavePageActivity.Companion.createIntent(mContext,
                adapter4ImageFrames!!.data,
                2),requestCode,true)
    }

    /**
     * Confirming closes the host, and the result produced so far is dropped.
     */
    private fun showGiveupResultHint() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.hint_give_up_result)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            reqHostFinish()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setCloseIcon(true)
        builder.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // OK from the save page closes this screen too. Cancel redraws every row in case the items
        // changed.
        if (requestCode == 100) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    reqHostFinish()
                }
                Activity.RESULT_CANCELED -> {
                    adapter4ImageFrames?.notifyDataSetChanged()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Items whose extraData.enabled is true. Items with null extraData are left out, so this list
     * and filterNotManualMadeImgItems split the data with no overlap.
     */
    private fun filterManualMadeImgItems(): List<GalleryPhotoItem>? {
        return adapter4ImageFrames?.data?.filter {
            it.extraData?.enabled == true
        }
    }

    private fun filterNotManualMadeImgItems(): List<GalleryPhotoItem>? {
        return adapter4ImageFrames?.data?.filter {
            it.extraData?.enabled != true
        }

    }

    /**
     * Leaves the working state without its own refresh, because each cleared row below is already
     * notified one by one.
     */
    private fun resetAllImgToSrcImg() {
        adapter4ImageFrames?.run {
            notifyAdapterWorking(false, false)
            data?.forEachIndexed { index, e ->
                e.extraData = null
                e.favorite = false
                notifyItemChanged(index)
            }

        }

    }

    /**
     * Three branches. A blank-id template (the original) with force clears every item, and without
     * force clears only items that were not made by hand. A real template with force is applied to
     * every item. Without force it is applied only to items not made by hand, e.g. 5 items with 2
     * made by hand gives 3 processed.
     */
    private fun useTheTemplate(force: Boolean) {

        if (tempData.getId().isNullOrBlank()) {
            if (force) {
                resetAllImgToSrcImg()
            } else {
                filterNotManualMadeImgItems()?.run {
                    forEach {
                        it.extraData = null
                        it.favorite = false
                    }
                    if (isNotEmpty()) {
                        notifyAdapterWorking(false)
                    }
                }
            }
            // A blank template is recorded too, so the save check in onClick passes after choosing
            // the original.
            curChosenFrameTemplate = tempData
        } else if (force) {
            adapter4ImageFrames?.run {
                data?.run {
                    // Items are marked as in progress before the request, so they show that state
                    // right away.
                    changeShowOrNotMakingArtImgs(this, true)
                    val artDir = tempData.getUnZipPath()
                    // If the view model does not accept the batch, the marks are taken off and the
                    // previous template stays chosen.
                    if (imgFramesViewModel!!.applyFrameToItems(artDir, this)) {
                        curChosenFrameTemplate = tempData
                        notifyAdapterWorking(true)
                        recyclerViewTemplates.reloadSelected()
                    } else {
                        changeShowOrNotMakingArtImgs(this, false)
                        notifyAdapterWorking(false)
                        toastCenter(StringIds.apply_frame_failed)
                    }
                }
            }
        } else {
            filterNotManualMadeImgItems()?.run {
                // When every item was made by hand there is nothing to process, but the template
                // still counts as chosen.
                if (this.isEmpty()) {
                    toastCenter(StringIds.no_item_to_apply_frame)
                    curChosenFrameTemplate = tempData
                } else {
                    changeShowOrNotMakingArtImgs(this, true)
                    val artDir = tempData.getUnZipPath()
                    if (imgFramesViewModel!!.applyFrameToItems(artDir, this)) {
                        notifyAdapterWorking(true)
                        curChosenFrameTemplate = tempData
                        recyclerViewTemplates.reloadSelected()
                    } else {
                        changeShowOrNotMakingArtImgs(this, false)
                        notifyAdapterWorking(false)
                        toastCenter(StringIds.apply_frame_failed)
                    }
                }
            }
        }
    }


    /**
     * Only the edit icon is handled, and it opens manual editing for that row.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        val allPhotoItem = adapter4ImageFrames?.getItem(position)
        if (allPhotoItem != null) {
            when (view?.id) {
                IdRes.iv_edit -> {
                    enterItemEdit(allPhotoItem)
                }
                else -> {
                }
            }

        }
    }

    private fun hintWhetherSaveNoFailArts() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.hint_save_no_fail_arts)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            toSaveItems()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.save_no_fail_negative) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setCloseIcon(true)
        builder.create().show()
    }

    private fun hintWhetherSaveAllArts() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.hint_save_all_arts)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            toSaveItems()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setCloseIcon(true)
        builder.create().show()
    }

    private fun showHintWhetherRemoveItems() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.hint_remove_items_title)
        builder.setMessage(StringIds.hint_remove_items_message)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            removeSelectedItems()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setCloseIcon(true)
        builder.create().show()
    }

    /**
     * Removes the selected items from the adapter data. When the list ends up empty it sets
     * selectionMode to 0 directly, without enterOrExitChooseMode, so the cancel button stays
     * visible and its empty check then closes the screen.
     */
    private fun removeSelectedItems() {
        adapter4ImageFrames?.run {
            val selectedItems = getSelectedItems()
            if (selectedItems != null) {
                data?.removeAll(selectedItems)
                notifyDataSetChanged()
                if (isDataEmpty) {
                    tvEmptyData.visibility = View.VISIBLE
                    tvBtnAction.isEnabled = false
                    tvHeaderRightOpt?.run {
                        visibility = View.INVISIBLE
                    }
                    selectionMode = 0
                }
                curAllItemCount = getDataCount()
            }

        }

    }

    /**
     * The overlay consumes every touch so the views under it cannot be tapped. It is looked up
     * only once.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showLoadingView() {
        if (llViewLoading == null) {
            llViewLoading = view(IdRes.ll_view_loading)
            llViewLoading!!.run {
                setOnTouchListener { _, _ ->
                    true
                }
            }

        }
        llViewLoading?.visibility = View.VISIBLE
    }

    private fun showFinishMountTitle() {
        setHeaderTitle("$headerTitleStr($curAllItemCount)")
    }

    /**
     * Example: title "Frames", 3 of 10 done gives "Frames(3/10)".
     */
    private fun showMountedCountInfo() {
        val sb = StringBuilder()
        sb.append(headerTitleStr)
        sb.append("(")
        sb.append(curMountedFrameCount)
        sb.append("/")
        sb.append(curMountFrameTotalCount)
        sb.append(")")
        setHeaderTitle(sb.toString())
    }

    /**
     * The value is cleared before registering so a result left from an earlier run is not
     * delivered. A forever observer keeps receiving while the screen is stopped.
     */
    private fun observeBatchMountTaskLiveData(){
        imgFramesViewModel?.getGalleryPagedList()?.let { rs ->
            rs.value = null // init
            batchMountTaskObserve = observeLiveDataForever(rs) {
                if (it != null) {
                    val photoItem = it.getResponse()
                    if (photoItem != null) {
                        // A result with a blank originPath is dropped completely, including its
                        // counter update.
                        if (photoItem.originPath.isNullOrBlank()) {
                            return@observeLiveDataForever
                        }
                        // Records the current template id on the item and removes its in-progress
                        // mark, which changeShowOrNotMakingArtImgs set.
                        val enabled = photoItem.extraData
                        if (enabled != null) {
                            enabled.note = curChosenFrameTemplate?.getId()
                            enabled.starred = false
                        }
                        adapter4ImageFrames?.run {
                            // All rows with a matching path are refreshed, not only the first.
                            data?.forEachIndexed { index, galleryPhotoItem ->
                                if (galleryPhotoItem.path == photoItem.path) {
                                    notifyItemChanged(index)
                                }
                            }
                        }
                    }

                    if (!it.getMessage().isNullOrBlank()) {
                        showFinishMountTitle()
                    }
                    // The tag is a count. A success result starts a run with the total, e.g. 10
                    // gives "(0/10)". Other results report the number done, e.g. 3 gives "(3/10)".
                    // This progress title replaces the count title set just above.
                    val totalCount = it.getTag()
                    if (totalCount is Int) {
                        if (it.isSuccess()) {
                            curMountFrameTotalCount = totalCount
                            curMountedFrameCount = 0
                        } else {
                            curMountedFrameCount = totalCount
                        }
                        showMountedCountInfo()
                    }
                }
            }
        }
    }

    /**
     * Setting the field to null here makes onResume register the observer again.
     */
    private fun removeObserveBatchMountTask(){
        imgFramesViewModel?.getGalleryPagedList()?.let { rs ->
            unObserveLiveData(rs, batchMountTaskObserve)
            rs.value = null
        }
        batchMountTaskObserve = null
    }

    /**
     * Items with null extraData are left unchanged.
     */
    private fun changeShowOrNotMakingArtImgs(photoList: List<GalleryPhotoItem>, showMakingArt: Boolean) {
        photoList.forEach {
            it.extraData?.run {
                starred = showMakingArt // 标记该图片是否显示为制作中
            }
        }
    }

    /**
     * A blank id means the original photos. STATE_START applies the original right away, since
     * nothing has to be downloaded. A real template is only checked here and is applied when
     * STATE_SUCCESS arrives. When any items were made by hand, a dialog decides whether they are
     * overwritten.
     */
    override fun onSelect(dowloadState: ArtTemplateView.DownloadState, posterFrameItem: PosterFrameItem) {
        val isOrigin = posterFrameItem.getId().isNullOrBlank()
        com.winom.olog.Log.debug(TAG, "--> onSelect() dowloadState = $dowloadState, posterFrameItem = $posterFrameItem")
        when (dowloadState) {
            ArtTemplateView.DownloadState.STATE_START -> {
                posterFrameItem == curChosenFrameTemplate
                if (isOrigin) {
                    if (isMountImgTaskWorking()) {
                        toastCenter(StringIds.making_in_progress)
                        return
                    }

                    val allManualMadeImgItems = filterManualMadeImgItems()
                    if (allManualMadeImgItems.isNullOrEmpty()) {
                        tempData = posterFrameItem
                        useTheTemplate(true)
                        recyclerViewTemplates.reloadSelected()
                    } else {
                        initHintCoverManualCaseDialog()
                        hintWillCoverManualCaseDialog?.show()
                        // tempData is staged while the dialog is showing, and the dialog's buttons
                        // read it when clicked.
                        tempData = posterFrameItem
                    }
                } else {
                    if(!posterFrameItem.isVersionSupported()){
                        toastCenter(StringIds.template_version_unsupported)
                        return
                    }
                    if (isMountImgTaskWorking()) {
                        toastCenter(StringIds.making_in_progress)
                    }
                }
            }
            ArtTemplateView.DownloadState.STATE_FAILED -> {
                // On a failed download the strip reselects so its highlight goes back to the
                // template that is really applied.
                dismissLoadingDialog()
                toastCenter(StringIds.template_download_failed)
                recyclerViewTemplates.reloadSelected()
            }
            ArtTemplateView.DownloadState.STATE_SUCCESS -> {
                // A download that finishes while a batch is running is ignored.
                if (isMountImgTaskWorking()) {
                    return
                }

                if (posterFrameItem != curChosenFrameTemplate) {
                    val allManualMadeImgItems = filterManualMadeImgItems()
                    if (allManualMadeImgItems.isNullOrEmpty()) {
                        tempData = posterFrameItem
                        useTheTemplate(true)
                    } else {
                        tempData = posterFrameItem
                        initHintCoverManualCaseDialog()
                        hintWillCoverManualCaseDialog?.show()
                        // Returns before reselecting, so the highlight changes only through
                        // useTheTemplate once the user answers.
                        return
                    }
                }
                recyclerViewTemplates.reloadSelected()
            }
            else -> {
            }
        }

    }

    /**
     * Keep calls useTheTemplate(false), so items made by hand are kept. Cover calls
     * useTheTemplate(true). Because the dialog is reused, whatever tempData holds when the button
     * is clicked is the template applied.
     */
    private fun initHintCoverManualCaseDialog() {
        if (hintWillCoverManualCaseDialog == null) {
            val builder = ConfirmDialog.Builder(mContext)
            builder.setTitle(StringIds.hint_cover_manual_title)
            builder.setMessage(StringIds.hint_cover_manual_message)
            builder.setPositiveButton(StringIds.keep_manual_items) { dialog, _ ->
                useTheTemplate(false)
                dialog.dismiss()
            }
            builder.setNegativeButton(StringIds.cover_manual_items) { dialog, _ ->
                useTheTemplate(true)
                dialog.dismiss()
            }
            builder.setCloseIcon(true)
            hintWillCoverManualCaseDialog = builder.create()
            hintWillCoverManualCaseDialog!!.setCancelable(false)
        }
    }

    /**
     * A missing view model or an unset flag counts as not working.
     */
    private fun isMountImgTaskWorking() = imgFramesViewModel?.getGalleryBooleanState()?.value ?: false

    /**
     * Turns the adapter's frame working state on or off. Pass notifyRefresh false when the caller
     * notifies rows itself.
     */
    private fun notifyAdapterWorking(working: Boolean, notifyRefresh: Boolean = true) {
        adapter4ImageFrames?.setFrameEnabled(working)
        if (notifyRefresh) {
            adapter4ImageFrames?.notifyDataSetChanged()
        }
    }

    /**
     * Blocked while a batch runs. The batch observer is removed before launching, and onResume
     * registers it again. The editor receives the item's display name, its path and the template
     * id stored in extraData.note.
     */
    private fun enterItemEdit(item: GalleryPhotoItem?){
        item?.run {
            if(isMountImgTaskWorking()){
                toastCenter(StringIds.making_in_progress)
                return
            }
            needPauseAndResumeMountSurface = false
            val intent = CommonViewDelegateActivity.buildStartIntent(mContext, ManualAdjFramesView::class.java)
            removeObserveBatchMountTask()
            intent.withString("edit_img_showing_path", getDisplayName())
            intent.withString("edit_img_src_path", this.path)
            intent.withString("template_id", extraData?.note)
            intent.launch(mContext)
        }

    }

}
