/*
 * Shows a batch of gallery photos being matted, counts finished results in the header, and lets
 * the user select and remove items, hand-edit one, switch an item between its source image and AI
 * matting, and save the batch. initViews reads the page mode, binds views and adapter listeners,
 * then initViewModelData loads the items, observes pagedList for per-item results and starts batch
 * processing. The view model's readyFlag is the shared "task running" flag: while true, editing,
 * choose mode, saving and back are refused. Hand edits are watched through pagedItems, and a
 * success there can copy colours to the other items. Saving detaches that watcher and opens
 * SavePageActivity, whose result either finishes the host or redraws the list.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity.SavePageActivity
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.activity.CommonViewDelegateActivity
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate

import app.resource.DimenIds
import app.resource.IdRes
import app.resource.ResourceIds
import app.resource.StringIds

/**
 * 批量抠图主界面
 */
class BatchImageMattingView(context: Context) : AppBaseViewDelegate(context), BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Page modes travel in the intent extra; the tags are stored on clickable views and compared
     * in onClick to pick an action.
     */
    companion object Configs {
        const val PAGE_MODE_INDEPENDENT = "page_mode_independent" //独立页面
        const val PAGE_MODE_EMBED = "page_mode_embed" //内嵌页面

        /**
         * Key of the intent extra read in initViews; a missing value falls back to embed mode.
         */
        const val INTENT_KEY_PAGE_MODE = "page_mode"

        /**
         * The header right button is only ever tagged TAG_TO_CHOOSE here, so in independent mode a
         * click on it always enters choose mode.
         */
        const val TAG_TO_CHOOSE = "tag_to_choose"
        const val TAG_TO_CANCEL_CHOOSE = "tab_cancel_choose"

        /**
         * tvBtnAction carries one of these two tags, swapped by enterOrExitChooseMode: save
         * outside choose mode, remove inside it.
         */
        const val TAG_TO_SAVE = "tag_to_save"
        const val TAG_TO_REMOVE = "tag_to_remove"

        /**
         * Passed to jumpToActivity in toSaveItems and matched again in onActivityResult.
         */
        const val REQ_CODE_TO_SAVE_PAGE = 100
    }

    /**
     * Created in initViews only when the RecyclerView is found; methods that use !! on it need
     * that to have happened.
     */
    private var adapter4ImageMatting: CommonBatchMakePictureArtsAdapter? = null

    /**
     * Fetched once in initViewModelData; readyFlag being exactly true is treated as a running
     * matting task throughout this view.
     */
    private var imgMattingViewModel: MakePicturesViewModel? = null
    /**
     * Kept so finish can detach it, because it was registered through observeLiveDataForever.
     */
    private var observerImgMattingResult: Observer<RequestResult<Int, GalleryPhotoItem>>? = null
    /**
     * Non-null only while a hand-edit result is being watched; unObserveManulImgMatting nulls it
     * so the next edit registers again.
     */
    private var observerOfManualMatting: Observer<RequestResult<Int, GalleryPhotoItem>>? = null

    private var recyclerView:RecyclerView? = null
    /**
     * The lateinit views and titleStr are assigned in initViews; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvEmptyData: TextView

    private lateinit var titleStr: String
    private lateinit var tvCancelSelectMode: TextView
    private lateinit var tvBtnAction: TextView
    /**
     * Looked up lazily the first time the overlay is shown.
     */
    private var llViewLoading:View? = null //loading视图

    /**
     * Starts as a bare suffix; initViews prepends titleStr, so with 3 of 10 done updateTaskTitle
     * shows "<title> (3/10)".
     */
    private var titleFormat = " (%s/%s)"
    /**
     * Reset whenever a new item list arrives; curMattingedCount rises by one per counted result.
     */
    private var curImgMattingTotalCount = 0 //当前待抠图的总数量
    private var curMattingedCount = 0 //当前抠图的数量
    /**
     * Set once the count reaches the total; nothing here resets it, so after that the progress
     * title is no longer rewritten.
     */
    private var isMattingTaskFinish = false //当前抠图任务是否完成

    /**
     * 当前页面模式：内嵌或独立
     */
    private var curPageMode = PAGE_MODE_EMBED

    private fun isPageIndependentMode(): Boolean {
        return PAGE_MODE_INDEPENDENT == curPageMode
    }

    /**
     * Formats the done/total counts into titleFormat, which must already contain titleStr.
     */
    private fun updateTaskTitle(){
        val formatTitle = String.format(titleFormat, curMattingedCount, curImgMattingTotalCount)
        setHeaderTitle(formatTitle)
    }

    /**
     * Cancels the view model's running task (argument true) and removes the result observer so it
     * no longer pushes results into this view.
     */
    override fun finish() {
        super.finish()
        imgMattingViewModel?.cancelMakingTask(true)
        if (observerImgMattingResult != null) {
            unObserveLiveData(imgMattingViewModel?.pagedList, observerImgMattingResult)
        }
    }

    /**
     * Header right text follows the page mode: "select" when independent, "save" when embedded;
     * onClick branches on the same mode, so text and action match.
     */
    override fun initAppHeaderViews(contentView: View?) {
        super.initAppHeaderViews(contentView)
        setHeaderTitle(titleStr)
        val headerText: String =
                if (isPageIndependentMode()) {
                    getString(StringIds.headerRightSelect)
                } else {
                    getString(StringIds.headerRightSave)
                }
        showHeaderRightTextView(headerText)
        tvHeaderRightOpt?.tag = TAG_TO_CHOOSE //设置header右侧文字按钮的tag
    }

    /**
     * The page mode is read first because the title, the header text and the action button's
     * visibility all depend on it.
     */
    override fun initViews(firstInit: Boolean, intent: Intent?, savedState: Bundle?) {
        intent?.let {
            curPageMode = it.getStringExtra(INTENT_KEY_PAGE_MODE) ?: PAGE_MODE_EMBED
        }

        val isPageIndependentMode = isPageIndependentMode()
        titleStr = getString(if (isPageIndependentMode) StringIds.batchMattingTitleIndependent else StringIds.batchMattingTitleEmbed)

        // titleStr is set before initAppHeaderView because initAppHeaderViews reads it.
        tvCancelSelectMode = bindViewOnClickListener(IdRes.tvCancelSelectMode) as TextView
        initAppHeaderView()

        // Turns the suffix into the full progress format, e.g. "<title> (%s/%s)".
        titleFormat = "$titleStr$titleFormat"

        tvEmptyData = view(IdRes.tvEmptyData) as TextView

        tvBtnAction = bindViewOnClickListener(IdRes.tvBtnAction) as TextView
        tvBtnAction.tag = TAG_TO_SAVE
        tvBtnAction.setText(StringIds.save)

        // Embedded pages hide the action button and save through the header button instead;
        // independent pages show it on a light grey background.
        if (!isPageIndependentMode) {
            tvBtnAction.visibility = View.GONE
        } else{
            view<View>(IdRes.contentRoot).setBackgroundColor(0xfff3f3f3.toInt())
        }

        recyclerView = view(IdRes.recyclerView) as RecyclerView?
        view<View>(IdRes.bottomPanel).visibility = View.GONE
        recyclerView?.let { recyclerView ->
            recyclerView.layoutParams?.let {
                // The cast requires the RecyclerView's parent to be a ConstraintLayout, otherwise
                // it throws ClassCastException.
                val lp = it as ConstraintLayout.LayoutParams
                lp.bottomToBottom = 0 // 0即ConstraintLayout.LayoutParams.PARENT_ID
                recyclerView.setPadding(0, 0, 0, dimenResPxValue(DimenIds.bottomPadding))
                recyclerView.layoutParams = lp
            }

            adapter4ImageMatting = CommonBatchMakePictureArtsAdapter()
            adapter4ImageMatting?.setOnItemChildClickListener(this) //设置item子view的点击事件
            // In select mode 2 a tap toggles the item's selection; otherwise it opens the
            // hand-edit screen for that item.
            adapter4ImageMatting?.setOnItemClickListener { _, _, position ->
                if (adapter4ImageMatting?.currentSelectMode() == 2) {
                    adapter4ImageMatting?.toggleSelected(position)
                } else {
                    enterItemEdit(adapter4ImageMatting!!.getItem(position) as? GalleryPhotoItem)
                }
            }
            // A long press enters choose mode only from mode 0 with no task running, and selects
            // the pressed item; returning true marks the press as handled.
            adapter4ImageMatting?.setOnItemLongClickListener { _, _, position ->
                //有抠图任务进行中时不进入选择模式
                if (isHasImgMattingTaskOn()) {
                    return@setOnItemLongClickListener false
                }

                return@setOnItemLongClickListener if (adapter4ImageMatting?.currentSelectMode() == 0) {
                    enterOrExitChooseMode(true)
                    adapter4ImageMatting?.toggleSelected(position)
                    true
                } else {
                    false
                }
            }

            adapter4ImageMatting?.bindToRecyclerView(recyclerView)
            recyclerView.addOnScrollListener(LoadImgOnScrollListener())
        }


        // Runs after the adapter exists, because the observers registered there feed data into it.
        initViewModelData()
    }

    override fun provideVLayoutRes(): Int {
        return com.soldelix.memory.R.layout.view_batch_image_matting
    }

    /**
     * 是否有进行中的抠图任务
     */
    private fun isHasImgMattingTaskOn(): Boolean {
        // A null or unset flag counts as no task running.
        return imgMattingViewModel?.readyFlag?.value == true
    }

    /**
     * Posts null first so the observer, which skips null, only acts on a newly posted result; it
     * registers only when no watcher is already held.
     */
    private fun observeManulImgMattingAndCopyColor() {
        imgMattingViewModel?.pagedItems?.let { liveData ->
            liveData.postValue(null)
            if (observerOfManualMatting == null) {
                observerOfManualMatting = observeLiveData(liveData) { result ->
                    if (result == null) {
                        return@observeLiveData
                    }

                    // data 1 redraws the edited item's row and, when the tag is a Boolean, copies
                    // colours to the other items; any other data redraws every row and hides the
                    // loading overlay that toBatchCopyColor may have shown.
                    if (result.data == 1) {
                        var srcImgPath = ""
                        // Items without extraData pass these 0.0 defaults to the colour copy.
                        var latitude: Double? = 0.0
                        var longitude: Double? = 0.0

                        result.response?.run {
                            srcImgPath = path
                            extraData?.run {
                                latitude = this.latitude
                                longitude = this.longitude
                            }
                            (adapter4ImageMatting?.data)?.indexOf(this)?.let {
                                adapter4ImageMatting?.notifyItemChanged(it)
                            }
                        }

                        // The Boolean tag is passed on as the persist-colour-preview flag.
                        if (result.tag is Boolean) {
                            //抠图成功执行批量复制配色
                            val isPersisitColorpreview = result.tag as Boolean
                            toBatchCopyColor(srcImgPath, isPersisitColorpreview, latitude, longitude)
                        }
                    } else {
                        adapter4ImageMatting?.notifyDataSetChanged()
                        showOrDismissLoadingView(false)
                    }
                }
            }
        }
    }

    /**
     * 执行批量复制配色
     */
    private fun toBatchCopyColor(modelImgPath: String, isPersistColorPreview: Boolean, latitude: Double?, longitude: Double?) {

        //小于两张图直接返回
        if (adapter4ImageMatting!!.dataCount < 2) {
            return
        }

        val itemsToCopyColor = mutableListOf<GalleryPhotoItem>() //需要复制配色的图列表
        adapter4ImageMatting?.run {
            val items = this.data ?: return
            items.forEach {
                //跳过源图；不保留配色时也跳过人工抠过的图
                val doColorReview = it.path != modelImgPath && (isPersistColorPreview || !(it.extraData?.enabled ?: false))
                if (doColorReview) {
                    itemsToCopyColor.add(it)
                }
            }
            // The overlay is shown only when checkItemsBounds returns true; a later non-1 result
            // on pagedItems hides it again.
            if(imgMattingViewModel?.checkItemsBounds(itemsToCopyColor, latitude, longitude) == true) {
                showOrDismissLoadingView(true)
            }
        }
    }

    /**
     * 进入或者退出选择模式
     */
    private fun enterOrExitChooseMode(isChooseMode: Boolean) {
        // Choose mode hides back, the title and the header button, shows the cancel label,
        // switches the adapter to mode 2 and turns the action button into Remove.
        if (isChooseMode) {
            visibleHeaderGoBack(false)
            setHeaderTitle("")

            tvHeaderRightOpt?.visibility = View.INVISIBLE
            tvCancelSelectMode.visibility = View.VISIBLE
            adapter4ImageMatting?.switchSelectMode(2)

            tvBtnAction.setText(StringIds.remove)
            tvBtnAction.tag = TAG_TO_REMOVE
        } else {
            visibleHeaderGoBack(true)
            // Uses the current item count, so after removing 3 of 10 the title reads "<title>
            // (7)".
            setHeaderTitle(String.format("%s (%s)", titleStr, adapter4ImageMatting!!.dataCount))

            tvHeaderRightOpt?.visibility = View.VISIBLE
            tvCancelSelectMode.visibility = View.INVISIBLE
            adapter4ImageMatting?.switchSelectMode(0)

            tvBtnAction.setText(StringIds.save)
            tvBtnAction.tag = TAG_TO_SAVE
        }
    }

    /**
     * 是否显示遮罩
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showOrDismissLoadingView(isShow: Boolean) {
        // The overlay is looked up once; its touch listener returns true so taps never reach the
        // list underneath, and back is refused while it is visible.
        if (isShow && llViewLoading == null) {
            llViewLoading = view(IdRes.llLoading)

            val tvLoadingDesc = view(IdRes.tvLoadingDesc) as TextView
            tvLoadingDesc.setText(StringIds.loading)

            llViewLoading?.setOnTouchListener { _, _ -> true } //拦截遮罩点击事件
        }
        llViewLoading?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * A null selection does nothing. Selected items are removed from the adapter's data, then
     * every row is redrawn; an emptied list shows the empty text, disables the action button,
     * hides the header button and leaves select mode.
     */
    private fun removeSelectedItems() {
        adapter4ImageMatting?.run {
            val removedItems = this.selectedItems()
            if (removedItems != null) {
                data?.removeAll(removedItems)
                notifyDataSetChanged()
                if (isDataEmpty) {
                    tvEmptyData.visibility = View.VISIBLE
                    tvBtnAction.isEnabled = false
                    tvHeaderRightOpt?.visibility = View.INVISIBLE
                    switchSelectMode(0)
                }
            }
        }
    }

    /**
     * Clears the value, detaches the observer, then nulls the field so the next hand edit starts a
     * fresh watch.
     */
    private fun unObserveManulImgMatting() {
        if (observerOfManualMatting != null) {
            imgMattingViewModel?.pagedItems?.let { liveData ->
                liveData.postValue(null)
                unObserveLiveData(liveData, observerOfManualMatting)
            }
            observerOfManualMatting = null
        }
    }

    /**
     * Each list from loadItemsForType(1) resets the counts, e.g. 10 items give "<title> (0/10)",
     * and replaces the adapter data.
     */
    override fun initViewModelData() {
        super.initViewModelData()
        if (imgMattingViewModel == null) {
            imgMattingViewModel = getViewModel(MakePicturesViewModel::class.java)
        }

        observeLiveData(imgMattingViewModel?.loadItemsForType(1)) { items ->
            curImgMattingTotalCount = items?.size ?: 0
            curMattingedCount = 0
            updateTaskTitle()
            adapter4ImageMatting?.setNewData(items)
        }

        //监听抠图结果
        imgMattingViewModel?.pagedList?.let { liveData ->
            observerImgMattingResult = observeLiveDataForever(liveData) { result ->
                if (result == null) {
                    return@observeLiveDataForever
                }

                var needRefresh = false

                // The row is found by originPath; when no row matches, every row is redrawn
                // instead.
                result.response?.let { respItem ->
                    //抠图成功或失败，都更新item
                    val targetPos = adapter4ImageMatting?.data?.indexOfFirst { item ->
                        item.originPath == respItem.originPath
                    } ?: -1

                    if (targetPos >= 0) {
                        adapter4ImageMatting?.notifyItemChanged(targetPos)
                    } else {
                        adapter4ImageMatting?.notifyDataSetChanged()
                    }

                    //人工抠过的图，通知ViewModel
                    if (respItem.extraData?.enabled == true) {
                        needRefresh = true
                        imgMattingViewModel?.notifyMattingChanged(respItem)
                    }
                }


                // A non-null tag ends the task: readyFlag drops to false and the response, which
                // must then be non-null, is reported to the view model.
                if (result.tag != null) {
                    imgMattingViewModel?.readyFlag?.postValue(false)
                    imgMattingViewModel?.notifyMattingChanged(result.response!!)
                    if (isPageIndependentMode()) {
                        imgMattingViewModel?.readyFlag?.postValue(false)
                    }
                    needRefresh = true
                }

                // Reset results post null instead of counting. Example with total 3: results one
                // and two show "(1/3)" and "(2/3)"; the third shows "<title> (3)", marks the task
                // finished and clears readyFlag.
                if (needRefresh) {
                    //重置结果
                    liveData.postValue(null)
                } else{
                    //刷新界面标题栏抠图计数
                    curMattingedCount += 1
                    if (curMattingedCount >= curImgMattingTotalCount && !isMattingTaskFinish) {
                        //当前抠图任务已完成
                        val formatTitle = String.format("%s (%s)", titleStr, curImgMattingTotalCount)
                        setHeaderTitle(formatTitle)
                        isMattingTaskFinish = true
                        imgMattingViewModel?.readyFlag?.postValue(false)
                    } else{
                        if (!isMattingTaskFinish) {
                            updateTaskTitle()
                        }
                    }
                }
            }
        }

        // Called last, once both observers are in place.
        imgMattingViewModel?.startBatchProcessing()
    }

    /**
     * Back is always consumed: refused with a toast while loading or matting, leaves choose mode
     * when active, and otherwise asks whether to give up the results.
     */
    override fun onConsumeBackPressed(): Boolean {
        if ((llViewLoading != null && llViewLoading?.visibility == View.VISIBLE) || isHasImgMattingTaskOn()) {
            toastCenter(StringIds.mattingTaskRunning)
            return true
        }

        if (adapter4ImageMatting?.currentSelectMode() == 2) {
            //选择模式下，消费物理返回键事件
            enterOrExitChooseMode(false)
            return true
        }

        showGiveupResultHint()
        return true
    }

    /**
     * Only the confirm button finishes the host; cancel and the close icon just dismiss the
     * dialog.
     */
    private fun showGiveupResultHint() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.giveUpResultTitle)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            reqHostFinish()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel, DismissGiveupListener)
        builder.setCloseIcon(true)
        builder.create().show()
    }


    override fun onClick(view: View?) {
        super.onClick(view)

        val viewID = view?.id
        // Cancel on an empty list finishes the host, since nothing is left to choose; otherwise it
        // leaves choose mode.
        if (viewID != null && viewID == IdRes.tvCancelSelectMode) {
            if (adapter4ImageMatting?.isDataEmpty == true) {
                reqHostFinish()
            } else {
                enterOrExitChooseMode(false)
            }
        } else {
            if (viewID != null && viewID == IdRes.tvBtnAction) {
                // A running task blocks the action button whichever tag it carries.
                if (imgMattingViewModel?.readyFlag?.value == true) {
                    toastCenter(StringIds.mattingTaskRunning)
                    return
                }

                // Removing needs at least one selected item, checked before the confirm dialog
                // appears.
                if (TAG_TO_REMOVE == view?.tag) {
                    //进行删除/移除操作
                    if (adapter4ImageMatting?.selectedItems().isNullOrEmpty()) {
                        //没有选择任何作品
                        toastCenter(StringIds.noItemSelected)
                        return
                    }

                    showHintWhetherRemoveItems()
                } else if (TAG_TO_SAVE == view?.tag) {
                    //保存前先检查并给出提示
                    imgMattingViewModel?.run {
                        // hasSelectedItems picks which save prompt appears; both prompts confirm
                        // into toSaveItems.
                        if(hasSelectedItems()) {
                            hintWhetherSaveNoFailArts()
                        } else {
                            hintWhetherSaveAllArts()
                        }
                    }
                }
            } else if (viewID != null && viewID == app.resource3.ViewIds.headerRightOpt) {
                if(imgMattingViewModel?.readyFlag?.value == true){
                    toastCenter(StringIds.mattingTaskRunning)
                    return
                }

                // Independent pages toggle choose mode from the button's tag; embedded pages treat
                // this button as save, just like the action button.
                if (isPageIndependentMode()) {
                    val bEnterCheckMode = TAG_TO_CHOOSE == view?.tag
                    enterOrExitChooseMode(bEnterCheckMode)
                } else {
                    imgMattingViewModel?.run {
                        if(hasSelectedItems()) {
                            hintWhetherSaveNoFailArts()
                        } else {
                            hintWhetherSaveAllArts()
                        }
                    }
                }
            }
        }
    }

    private fun showHintWhetherRemoveItems() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.removeItemsTitle)
        builder.setMessage(StringIds.removeItemsMessage)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            removeSelectedItems()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel, DismissRemoveItemsListener)
        builder.setCloseIcon(true)
        builder.create().show()
    }

    /**
     * Confirm saves; the negative button only dismisses the dialog.
     */
    private fun hintWhetherSaveNoFailArts() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.saveNoFailArtsTitle)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            toSaveItems()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.saveNoFailArtsCancel, DismissSaveNoFailListener)
        builder.setCloseIcon(true)
        builder.create().show()
    }

    private fun hintWhetherSaveAllArts() {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.saveAllArtsTitle)
        builder.setPositiveButton(StringIds.confirm) { dialog, _ ->
            toSaveItems()
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel, DismissSaveAllListener)
        builder.setCloseIcon(true)
        builder.create().show()
    }

    /**
     * 保存作品
     */
    private fun toSaveItems() {
        //保存前需要删除观察者
        unObserveManulImgMatting()
        // The hand-edit watcher is removed before leaving; the full adapter list goes to the save
        // page under REQ_CODE_TO_SAVE_PAGE.
        jumpToActivity(SavePageActivity.Companion.createIntent(mContext, adapter4ImageMatting!!.data, 1), REQ_CODE_TO_SAVE_PAGE, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK finishes the host, RESULT_CANCELED redraws every row, and other result codes
        // are ignored.
        if (requestCode == REQ_CODE_TO_SAVE_PAGE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    reqHostFinish()
                }
                Activity.RESULT_CANCELED -> {
                    adapter4ImageMatting?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * 进入作品编辑界面
     */
    private fun enterItemEdit(currentItem: GalleryPhotoItem?) {
        // A null item does nothing; a running task blocks the edit. Otherwise the item goes to the
        // view model, ManualMattingView is launched and pagedItems is watched for its result.
        currentItem?.let {
            if (isHasImgMattingTaskOn()) {
                toastCenter(StringIds.mattingTaskRunning)
                return
            }

            imgMattingViewModel?.startManualAdjust(it)

            val startIntent = CommonViewDelegateActivity.buildStartIntent(mContext, ManualMattingView::class.java)
            startIntent.launch(mContext)

            observeManulImgMattingAndCopyColor()
        }
    }

    /**
     * Negative-button listeners that only dismiss their dialog; each is a stateless singleton
     * shared across dialogs.
     */
    private object DismissCoverEditListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object DismissSaveAllListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object DismissSaveNoFailListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object DismissGiveupListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object DismissRemoveItemsListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * ivEdit opens the hand-edit screen. tvMattingTool acts on its tag: "UseSrcImg" or
     * "AiMatting". Other ids and non-photo items are ignored.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        adapter4ImageMatting?.let { atr ->
            val currentItem = atr.getItem(position) as? GalleryPhotoItem
            if (currentItem != null) {
                val viewID = view?.id
                if (viewID == null || viewID != IdRes.ivEdit) {
                    if (viewID != null && viewID == IdRes.tvMattingTool) {
                        if ("UseSrcImg" == view?.tag) {
                            //得检查有没有人工抠图
                            if (currentItem.extraData != null && currentItem.extraData!!.enabled)
                            //显示确认框
                                hintWhetherCoverManualEditImg(currentItem, position)
                            else {
                                //更新抠图状态
                                currentItem.setCustomName(true)
                                atr.notifyItemChanged(position)
                                imgMattingViewModel?.notifyMattingChanged(currentItem)
                            }
                        } else if ("AiMatting" == view?.tag) {
                            // "AiMatting" updates the row and asks the view model to matte this
                            // item again.
                            currentItem.setCustomName(false)
                            atr.notifyItemChanged(position)
                            imgMattingViewModel?.startImageMatting(currentItem)
                        }
                    }
                } else {
                    enterItemEdit(currentItem)
                }
            }
        }
    }

    /**
     * 是否覆盖人工抠图提示框
     */
    private fun hintWhetherCoverManualEditImg(currentItem: GalleryPhotoItem, position: Int) {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.coverManualMattingTitle)
        builder.setPositiveButton(StringIds.cover) { dialog, _ ->
            currentItem.setCustomName(true)
            adapter4ImageMatting?.notifyItemChanged(position)
            imgMattingViewModel?.notifyMattingChanged(currentItem)
            dialog.dismiss()
        }
        builder.setNegativeButton(StringIds.cancel, DismissCoverEditListener)
        builder.setCloseIcon(true)
        builder.create().show()
    }

}
