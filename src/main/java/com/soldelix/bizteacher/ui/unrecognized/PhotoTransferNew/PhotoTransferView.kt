/*
 * Drives a screen that pairs selected media items with selected name entries and hands each
 * pairing to a shared view model. The view model feeds four LiveData streams (media, names, class
 * name, edit mode), and this delegate observes them into two RecyclerView adapters, the header and
 * a letter side bar. initViews finds the views, builds both lists, starts observing and then loads
 * data from the intent and stashed records. The first media emission triggers the class list load,
 * and each name success requests the class name. Taps, long presses and side-bar touches go back
 * to the view model. finish deletes an empty group, clears the shared view-model instance and may
 * post a refresh event.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.soldelix.bizgroup.model.PhotoFeatureItem
import com.soldelix.bizteacher.model.BatchNameItem
import com.soldelix.bizteacher.ui.single.SmartImageActivity
import com.soldelix.tonot.common.utils.CollectionUtils
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.data.UiState
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.widget.SideBar
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.winom.olog.Logger2
import org.greenrobot.eventbus.EventBus
import app.events.EventPoster.RefreshEvent
import app.util.AppUtils
import app.screen.ScreenUtils
import app.resource.IdRes
import app.resource.ResourceIds
import app.resource.StringIds
import java.util.Locale

/**
 * Serves as the child click and long-click listener for both adapters, so each handler checks the
 * adapter type to tell the two lists apart.
 */
@NBSInstrumented
class PhotoTransferView(context: Context) :
    AppBaseViewDelegate(context),
    BaseQuickAdapter.OnItemChildClickListener,
    BaseQuickAdapter.OnItemChildLongClickListener {
    override fun provideVLayoutRes(): Int = ResourceIds.activity_photo_transfer
    private var mRv: RecyclerView? = null
    private var mRvName: RecyclerView? = null
    private var mTransferConfirm: LinearLayout? = null
    private var mTransferConfirmButton: TextView? = null
    private var mSideBarName: SideBar? = null
    private var mTvSelect: TextView? = null
    private var mClassName: TextView? = null
    private var mSwitchClass: TextView? = null
    private var mBatch: TextView? = null
    /**
     * Counts messages shown through onActionSuccess; postEvent posts a refresh only when this is
     * above zero.
     */
    private var count = 0
    private var mPhotoTransferMediaAdapter: PhotoTransferMediaAdapter? = null
    private var mTransNameAdapter: PhotoTransferNameAdapter? = null
    private var mPhotoTransferMediaLayoutManager: LinearLayoutManager? = null
    private var mLinearLayoutManagerName: LinearLayoutManager? = null
    /**
     * Fetched on first use and released with clearInstance in finish; the LiveData properties
     * below all read from this same instance.
     */
    private val photoTransferViewModel by lazy {
        PhotoTransferViewModel.getInstance()
    }
    private val mediaLiveData by lazy { photoTransferViewModel.photoLiveData }
    private val nameLiveData by lazy { photoTransferViewModel.batchNameLiveData }
    private val classLiveData by lazy { photoTransferViewModel.classNameLiveData }
    private val editModeLiveData by lazy { photoTransferViewModel.editModeLiveData }
    //选择分组的类型:1、只迁移, 2、班级之间迁移
    var groupType: Int? = 1
    /**
     * Makes the first media emission, whatever its state, call loadClassList exactly once.
     */
    private var firstLoad = true
    /**
     * On success with data, an unset or empty adapter takes the list through setNewData; otherwise
     * rows 0 until data.size are refreshed with payloads 0 and then 1, updating bound rows in
     * place. The confirm button is re-evaluated on every emission.
     */
    private val mediaObserver =
        Observer { it: UiState<List<PhotoFeatureItem>> ->
            if (firstLoad) {
                firstLoad = false
                photoTransferViewModel.loadClassList()
            }
            if (it is UiState.Success) {
                it.data?.let { data ->
                    dismissLoadingDialog()
                    val photos = mPhotoTransferMediaAdapter?.data
                    if (mPhotoTransferMediaAdapter == null || photos == null || photos.size == 0) {
                        mPhotoTransferMediaAdapter?.setNewData(data)
                    } else {
                        mPhotoTransferMediaAdapter?.notifyItemRangeChanged(
                          0,
                          data.size,
                          0
                        )
                        mPhotoTransferMediaAdapter?.notifyItemRangeChanged(
                          0,
                          data.size,
                          1
                        )
                    }
                }
            }
            // An errMsg is shown whether or not the state is a success, and onActionSuccess also
            // bumps count and hides the loading dialog.
            it.errMsg?.let { err ->
                onActionSuccess(err)
            }
            setTransferConfirmButton()
        }
    /**
     * getPersonSuccess has already passed data to the adapter with setNewData, so the emptiness
     * check below sees the new list: a non-empty list takes the payload refresh for slots 0, 1 and
     * 2, and an empty one is set again.
     */
    private val nameObserver =
        Observer { it: UiState<List<BatchNameItem>> ->
            if (it is UiState.Success) {
                it.data?.let { data ->
                    getPersonSuccess(data)
                    val names = mTransNameAdapter?.data
                    if (mTransNameAdapter == null || names == null || names.isEmpty()) {
                        mTransNameAdapter?.setNewData(data)
                    } else {
                        mTransNameAdapter?.notifyItemRangeChanged(
                          0,
                          data.size,
                          0
                        )
                        mTransNameAdapter?.notifyItemRangeChanged(
                          0,
                          data.size,
                          1
                        )
                        mTransNameAdapter?.notifyItemRangeChanged(
                          0,
                          data.size,
                          2
                        )
                    }
                    setSideBar(data)
                }
                // The header action depends on the photos currently shown, so it is rechecked on
                // each name success.
                showCancelGroupPageButton()
                setTransferConfirmButton()
            } else if (it is UiState.Error) {
                getPersonFail()
            }
        }

    /**
     * Stores readiness in the button's selected flag, which onTransferConfirm reads back. Names
     * are searched only when some media item is selected; for example, one selected photo and no
     * selected name leaves the button unselected.
     */
    private fun setTransferConfirmButton() {
        val selectedPhoto = mediaLiveData.value?.data?.find { it.selected }
        val selectedName = if (selectedPhoto == null) {
            null
        } else {
            nameLiveData.value?.data?.find { it.selected }
        }
        mTransferConfirmButton?.isSelected = selectedPhoto != null && selectedName != null
    }

    /**
     * Shows the cancel-group header action when any shown item's thumbPath appears among the
     * photoUrls of any entry in childrenCache; entries whose value is null contribute no URLs.
     */
    private fun showCancelGroupPageButton() {
        var hit = false
        //判断是否存在
        for ((_, value) in photoTransferViewModel.childrenCache) {
            val urls = value?.run { flatMap { it.photoUrls } }
            if (hit ||
                mPhotoTransferMediaAdapter?.data?.any {
                  urls?.contains(it.photoInfo.thumbPath) == true
                } == true
            ) {
                hit = true
                break
            }
        }
        if (hit) {
            showHeaderRightTextView(StringIds.cancel_group)
        } else {
            showHeaderRightTextView(null)
        }
    }

    /**
     * A success carrying null data is ignored; an error falls back to the default class name and
     * toasts a failure.
     */
    private val classObserver =
        Observer { it: UiState<String> ->
            if (it is UiState.Success) {
                it.data?.let {
                    loadClassNameSuccess(it)
                }
            } else if (it is UiState.Error) {
                getClassFail()
            }
        }

    /**
     * Both adapters get the new mode first. Single mode hides the confirm bar and sets both lists'
     * bottom margin to 0, while multi mode shows the bar and passes 54 through dpToPx for the
     * margin. In single mode the migrate title is used only when groupType equals
     * TYPE_ONLY_MIGRATE.
     */
    private val editModeObserver = Observer { mode: PhotoTransferViewModel.EditMode ->
        mPhotoTransferMediaAdapter?.setMode(mode)
        mTransNameAdapter?.setEditMode(mode)
        if (mode == PhotoTransferViewModel.EditMode.EDIT_SINGLE) {
            setHeaderTitle(if (groupType == null || groupType != TYPE_ONLY_MIGRATE) StringIds.title_single_edit else StringIds.title_migrate)
            mBatch?.setText(StringIds.batch_button_single)
            mTransferConfirm?.setVisibility(View.GONE)
            adjustRecyclerView(mRv, 0F)
            adjustRecyclerView(mRvName, 0F)
        } else {
            setHeaderTitle(StringIds.title_batch_edit)
            mBatch?.setText(StringIds.batch_button_multi)
            mTransferConfirm?.setVisibility(View.VISIBLE)
            adjustRecyclerView(mRv, 54F)
            adjustRecyclerView(mRvName, 54F)
        }
    }

    /**
     * Expects the RecyclerView to sit in a ConstraintLayout, since the cast throws otherwise;
     * reassigning layoutParams makes the view lay out again with the new margin.
     */
    private fun adjustRecyclerView(recyclerView: RecyclerView?, margin: Float) {
        recyclerView?.run {
            val layoutParams = layoutParams as ConstraintLayout.LayoutParams
            layoutParams.bottomMargin = ScreenUtils.dpToPx(margin)
            this.layoutParams = layoutParams
        }
    }

    fun getPersonFail() {
        dismissLoadingDialog()
        toastCenter(StringIds.load_person_fail)
    }

    /**
     * The loading dialog stays up only while the photo adapter exists but has no items. An empty
     * name list still toasts a failure, and every call requests the class name.
     */
    fun getPersonSuccess(batchNameItems: List<BatchNameItem>) {
        if (mPhotoTransferMediaAdapter == null || mPhotoTransferMediaAdapter?.itemCount != 0) {
            dismissLoadingDialog()
        }
        if (CollectionUtils.isEmpty(batchNameItems)) {
            toastCenter(StringIds.load_person_fail)
        }
        photoTransferViewModel.loadClassName()
        mTransNameAdapter?.setNewData(batchNameItems)
    }

    fun loadClassNameSuccess(name: String) {
        mClassName?.text = name
    }

    fun getClassFail() {
        dismissLoadingDialog()
        mClassName?.text = AppUtils.getString2(StringIds.class_name_default)
        toastCenter(StringIds.load_class_fail)
    }

    fun onDeleteGroupSuccess() {
        postEvent()
        finish()
    }

    /**
     * Receives any message from the media stream, not only successes, and each call counts toward
     * the refresh event posted when the screen closes.
     */
    fun onActionSuccess(resId: String) {
        toastCenter(resId)
        count++
        dismissLoadingDialog()
    }

    /**
     * Name rows get only a click listener, so long presses are handled for the photo list alone.
     */
    private fun initNameRecyclerView() {
        mTransNameAdapter = PhotoTransferNameAdapter()
        mTransNameAdapter?.setOnItemChildClickListener(this)
        mLinearLayoutManagerName = LinearLayoutManager(mContext)
        mRvName?.setLayoutManager(mLinearLayoutManagerName)
        mRvName?.setAdapter(mTransNameAdapter)
    }
    /**
     * The request codes here are matched in onActivityResult.
     */
    companion object {
        const val TAG = "PhotoTransferActivity"
        private const val SWITCH_CLASS = 100
        private const val ADD_STUDENT = 103
        private const val CANCEL_GROUP_PAGE = 104
        const val TYPE_ONLY_MIGRATE = 1 //只迁移
        const val TYPE_JOIN = 2 //班级之间迁移
        const val TYPE_GROUP_ERROR = 2 //群像错误
    }

    /**
     * The photo adapter gets both listeners, so a long press on a photo can toggle edit mode.
     */
    private fun initPhotoRecyclerView() {
        mPhotoTransferMediaLayoutManager =
            LinearLayoutManager(mContext)
        mRv?.setLayoutManager(mPhotoTransferMediaLayoutManager)
        mPhotoTransferMediaAdapter = PhotoTransferMediaAdapter()
        mRv?.setAdapter(mPhotoTransferMediaAdapter)
        mPhotoTransferMediaAdapter?.setOnItemChildClickListener(this)
        mPhotoTransferMediaAdapter?.setOnItemChildLongClickListener(this)
    }

    /**
     * Lists and adapters are created before observeViewModel, because LiveData can deliver stored
     * values as soon as the owner is active and the observers write into the adapters; loadData
     * then shows the loading dialog and pushes the intent data.
     */
    override fun initViews(firstInit: Boolean, intent: Intent?, state: Bundle?) {
        initAppHeaderView()
        mRv = view(IdRes.rv_photo) as RecyclerView?
        mRvName = view(IdRes.rv_name) as RecyclerView?
        mSideBarName = view(IdRes.side_bar_name) as SideBar?
        mTvSelect = view(IdRes.tv_select) as TextView?
        mClassName = view(IdRes.tv_class_name) as TextView?
        mBatch = view(IdRes.tv_batch) as TextView?
        mBatch?.setOnClickListener(this::onBatchClick)
        mTransferConfirm = view(IdRes.ll_transfer_confirm) as LinearLayout?
        mTransferConfirmButton = view(IdRes.tv_transfer_confirm) as TextView?
        mTransferConfirmButton?.setOnClickListener(this::onTransferConfirm)
        mSwitchClass = view(IdRes.tv_switch_class) as TextView?
        mSwitchClass?.setOnClickListener(this::onSwitchClassClick)
        initPhotoRecyclerView()
        //班级名字列表
        initNameRecyclerView()
        //快速导航
        mSideBarName?.setOnTouchingLetterChangedListener(listenerName)
        // The side bar shows the touched letter in mTvSelect.
        mSideBarName?.setTextView(mTvSelect)
        observeViewModel()
        loadData(firstInit, intent, state)
    }

    /**
     * Opens the class switcher for a result under SWITCH_CLASS; with a context that is not an
     * Activity nothing is launched.
     */
    private fun onSwitchClassClick(view: View) {
        if (mContext is Activity) {
            ARouter.getInstance().build("/biz/switchClass")
                .withString("classId", photoTransferViewModel.classId)
                .withInt("type", 3)
                .navigation(mContext as Activity, SWITCH_CLASS)
        }
    }

    /**
     * Scrolls the name list to the first row whose nickname's pinyin starts with the touched
     * letter, upper-cased; rows without a nickname match only "#". For example, touching "Z" with
     * rows for an empty nickname and then one whose pinyin starts with "z" scrolls to row 1.
     */
    private val listenerName: SideBar.OnTouchingLetterChangedListener =
        object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                val adapter = mTransNameAdapter ?: return
                val data = adapter.data ?: return
                for (i in data.indices) {
                    val item = data[i]
                    if (TextUtils.isEmpty(item.nickName)) {
                        if ("#" == s) {
                            mLinearLayoutManagerName?.scrollToPositionWithOffset(i, 0)
                            break
                        }
                    } else {
                        val pinyin =
                            PinyinUtils.toPinyin(item.nickName).substring(0, 1).uppercase(Locale.getDefault())
                        if (pinyin == s) {
                            mLinearLayoutManagerName?.scrollToPositionWithOffset(i, 0)
                            break
                        }
                    }
                }
            }
        }

    private fun loadData(firstInit: Boolean, intent: Intent?, state: Bundle?) {
        showLoadingDialog()
        // Both extras fall back to -1 when they are absent or when there is no intent.
        val type = intent?.getIntExtra("type", -1) ?: -1
        val groupId = intent?.getIntExtra("group_id", -1) ?: -1
        // Takes the stashed PhotoFeatureItem records and passes them on as the media source.
        val datas = StashHolder.takeRecords<PhotoFeatureItem>()
        // Stays null when there is no intent, which editModeObserver treats like a non-migrate
        // type.
        groupType = intent?.getIntExtra("type", TYPE_ONLY_MIGRATE)
        photoTransferViewModel.onMediaChanged(type, groupId, datas)
    }

    /**
     * Without a lifecycle owner nothing is observed, and the lists never receive data.
     */
    private fun observeViewModel() {
        mLifecycleOwner?.run {
            mediaLiveData.observe(this, mediaObserver)
            nameLiveData.observe(this, nameObserver)
            classLiveData.observe(this, classObserver)
            editModeLiveData.observe(this, editModeObserver)
        }
    }

    /**
     * Back first leaves multi-select mode; in any other mode it returns false, so the press is not
     * consumed here.
     */
    override fun onConsumeBackPressed(): Boolean {
        return if (editModeLiveData.value == PhotoTransferViewModel.EditMode.EDIT_MULTI) {
            photoTransferViewModel.toggleEditMode()
            true
        } else {
            false
        }
    }

    /**
     * batch
     *
     * @param view
     */
    private fun onBatchClick(view: View) {
        photoTransferViewModel.toggleEditMode()
    }

    /**
     * Transfer confirm
     *
     * @param view
     */
    private fun onTransferConfirm(view: View) {
        // The selected flag set by setTransferConfirmButton marks that both a media item and a
        // name are selected.
        if (!view.isSelected) {
            toastCenter(StringIds.transfer_select_tip)
            return
        }
        val mediaList = mediaLiveData.value?.data
        val nameList = nameLiveData.value?.data
        if (mediaList != null && nameList != null) {
            val selectedMediaList =
                mediaList.filterTo(
                  mutableListOf<PhotoFeatureItem>()
                ) { it.selected }
            val selectedNameItem =
                nameList.filterTo(mutableListOf<BatchNameItem>()) { it.selected }
            // Sends every selected media item and every selected name in one call, then toggles
            // the edit mode.
            if (selectedMediaList.isNotEmpty() && selectedNameItem.isNotEmpty()) {
                photoTransferViewModel.addChildIdsAndSync(
                  selectedMediaList, selectedNameItem
                )
                photoTransferViewModel.toggleEditMode()
            }
        }
    }

    /**
     * Clicks are routed first by adapter type and then by the clicked child id; any other id is
     * ignored.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (adapter is PhotoTransferNameAdapter) {
            when (view?.id) {
                // The ids the name adapter registers its clicks on.
                com.soldelix.memory.R.id.ivSelect, com.soldelix.memory.R.id.v_transfer -> onNameCheck(position)
                com.soldelix.memory.R.id.tvHintOther -> onTextHintClick(position)
            }
        } else if (adapter is PhotoTransferMediaAdapter) {
            when (view?.id) {
                IdRes.iv_photo -> onPhotoClick(position)
                IdRes.iv_preview -> onPreview(position)
            }
        }
    }

    /**
     * on text hint click
     *
     * @param position
     */
    private fun onTextHintClick(position: Int) {
        Logger2.info(tag, "onTextHintClick $position")
        mTransNameAdapter?.run {
            // Positions outside 0 until data.size are ignored.
            if (data == null || position < 0 || position >= data.size) {
                return
            }
            val item = getItem(position) ?: return
            clickTextHint(item)
        }
    }

    /**
     * click text hint
     *
     * @param item
     */
    private fun clickTextHint(item: BatchNameItem) {
        // The no-children hint takes precedence over the other-group hint, and an item that is
        // neither shows no dialog.
        var title: String? = null
        var message: String? = null
        if (item.isNoChildren) {
            title = mContext.getString(StringIds.no_children_hint_title)
            message = mContext.getString(StringIds.no_children_hint_message)
        } else if (item.isOtherGroup) {
            title = mContext.getString(StringIds.other_group_hint_title)
            message = mContext.getString(StringIds.other_group_hint_message)
        }
        if (title == null || message == null) {
            return
        }
        val builder =
            ConfirmDialog.Builder(
              mContext
            )
        builder.setTitle(title)
        builder.setMessage(message)
        // The shared DismissClickListener just closes the dialog on confirm.
        builder.setPositiveButton(StringIds.hint_confirm, DismissClickListener)
        builder.create().show()
    }

    //onPhotoClick
    private fun onPhotoClick(position: Int) {
        Logger2.info(tag, "onPhotoClick $position")
        mPhotoTransferMediaAdapter?.run {
            if (data == null || position < 0 || position >= data.size) {
                return
            }
            val item = getItem(position) ?: return
            // In single mode the tap goes to syncSelectionFromPhoto; in multi mode it flips this
            // item through toggleItemSelection.
            if (editModeLiveData.value == PhotoTransferViewModel.EditMode.EDIT_SINGLE) {
                photoTransferViewModel.syncSelectionFromPhoto(item)
            } else {
                photoTransferViewModel.toggleItemSelection(item)
            }
        }
    }

    /**
     * on name check
     *
     * @param position
     */
    private fun onNameCheck(position: Int) {
        Logger2.info(tag, "onNameCheck")
        mTransNameAdapter?.run {
            if (data == null || position < 0 || position >= data.size) {
                return
            }
            val item = getItem(position) ?: return
            // Single mode applies the flipped check to this one name and then advances to the next
            // photo; multi mode only flips this name's selection.
            if (editModeLiveData.value == PhotoTransferViewModel.EditMode.EDIT_SINGLE) {
                photoTransferViewModel.selectAllBatchItems(listOf(item), !item.selected)
                selectNextPhoto()
            } else {
                photoTransferViewModel.setBatchItemSelected(item, !item.selected)
            }
        }
    }

    /**
     * Uses the first selected photo as the cursor. With none selected, indexOfFirst gives -1, so
     * photo 0 is chosen. For example, a selection at index 2 of 5 moves to 3, while a selection at
     * the last index does nothing.
     */
    private fun selectNextPhoto() {
        val photos = mPhotoTransferMediaAdapter?.data ?: return
        val index = photos.indexOfFirst { it.selected }
        if (index + 1 < photos.size && index + 1 >= 0) {
            photoTransferViewModel.syncSelectionFromPhoto(
              photos[index + 1]
            )
            mPhotoTransferMediaLayoutManager?.scrollToPositionWithOffset(index + 1, 0)
        }
    }

    /**
     * on preview
     *
     * @param position
     */
    fun onPreview(position: Int) {
        Logger2.info(tag, "onPreview $position")
        mPhotoTransferMediaAdapter?.run {
            if (data == null || position < 0 || position >= data.size) {
                return
            }
            val item = getItem(position) ?: return
            val photoInfo = item.photoInfo
            // Type 0 opens the image viewer with this one item; any other type goes to the video
            // preview route with the photo info and screen width.
            if (photoInfo.type == 0) {
                val intent = SmartImageActivity.newIntent(
                  mContext, 0, listOf(item), ""
                )
                jumpToActivity(intent)
            } else {
                ARouter.getInstance().build("/appcommon/previewVideo")
                    .withParcelable("item", item.photoInfo)
                    .withInt("width", AppUtils.getScreenWidth())
                    .withInt("type", 3)
                    .navigation(mContext)
            }
        }
    }

    override fun onItemChildLongClick(
        adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int
    ): Boolean {
        // Only a long press on a photo's image consumes the event, toggling edit mode the same way
        // the batch button does.
        if (adapter is PhotoTransferMediaAdapter) {
            if (view != null && view.id == IdRes.iv_photo) {
                onBatchClick(view)
                return true
            }
        }
        return false
    }

    /**
     * post event
     */
    private fun postEvent() {
        // Posts only when at least one action message was shown and a subscriber exists, so
        // closing after no actions sends nothing.
        if (count > 0 && EventBus.getDefault().hasSubscriberForEvent(RefreshEvent::class.java)) {
            EventBus.getDefault().post(RefreshEvent())
        }
    }

    /**
     * Only the header's right action is handled, and the instrumentation enter and exit calls wrap
     * the dispatch.
     */
    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this as java.lang.Object)
        when (v?.id) {
            app.resource3.ViewIds.headerRightOpt -> onGoToCancelGroupPage()
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    fun onGoToCancelGroupPage() {
        Logger2.info(tag, "onGoToCancelGroupPage")
        // Started for a result, so onActivityResult can scroll to the most recently cancelled item
        // on return.
        jumpToActivity(Intent(mContext, CancelGroupActivity::class.java), CANCEL_GROUP_PAGE, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SWITCH_CLASS -> {
                // A result is applied only when it carries a non-empty class id that differs from
                // the current one; the loading dialog then shows while selectClass runs.
                if (data != null) {
                    val newClassId = data.getStringExtra("classId")
                    if (!TextUtils.isEmpty(newClassId)) {
                        if (!TextUtils.equals(photoTransferViewModel.classId, newClassId)) {
                            showLoadingDialog()
                            photoTransferViewModel.selectClass(newClassId!!)
                        }
                    }
                }
            }
            ADD_STUDENT -> {
                toastCenter(StringIds.add_student_result)
                showLoadingDialog()
                // Reloads the current class and shows the loading dialog until its data arrives.
                photoTransferViewModel.selectClass(photoTransferViewModel.classId)
            }
            CANCEL_GROUP_PAGE -> {
                // Finds the item with the largest cancelTime; items at 0 or below never qualify,
                // and ties keep the earlier index. For example, cancel times 0, 50 and 30 scroll
                // to index 1.
                var latestCancelTime = 0L
                var latestCancelItemIndex = -1
                mPhotoTransferMediaAdapter?.data?.forEachIndexed { index, item ->
                    if (item.cancelTime > latestCancelTime) {
                        latestCancelTime = item.cancelTime
                        latestCancelItemIndex = index
                    }
                }
                if (latestCancelItemIndex != -1) {
                    mPhotoTransferMediaLayoutManager?.scrollToPositionWithOffset(
                      latestCancelItemIndex, 0
                    )
                }
            }
        }
    }

    override fun finish() {
        //没有照片，自动删除该组
        if (mPhotoTransferMediaAdapter?.itemCount == 0) {
            photoTransferViewModel.deleteEmptyGroup()
        }
        PhotoTransferViewModel.clearInstance()
        postEvent()
        super.finish()
    }

    /**
     * The header starts with the migrate title and no right action; editModeObserver and
     * showCancelGroupPageButton change both later.
     */
    override fun initAppHeaderViews(view: View?) {
        super.initAppHeaderViews(view)
        setHeaderTitle(StringIds.title_migrate)
        showHeaderRightTextView(null)
    }

    /**
     * Builds index letters from person rows only. Class, no-children and other-group rows are
     * dropped, as are first letters outside A to Z, and duplicates are removed keeping list order;
     * for example, first letters B, A, B and # give B, A.
     */
    private fun setSideBar(batchNameItems: List<BatchNameItem>) {

        val value = mSideBarName ?: return
        value.setPyData(
          batchNameItems
            .filter {
                !it.isClass && !it.isNoChildren && !it.isOtherGroup && it.firstLetter != null &&
                    it.firstLetter.isNotEmpty() && it.firstLetter[0] in 'A'..'Z'
            }
            .map { it.firstLetter }
            .distinct()
            .toTypedArray()
        )
    }
}
