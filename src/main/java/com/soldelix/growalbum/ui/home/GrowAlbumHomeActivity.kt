/*
 * Hosts the album home screen: a three-column grid of album orders, a letter side bar for jumping
 * between sort keys, a pop-up panel of bulk fill actions and a publish progress bar. Views are
 * bound in onInitData and wired in onInitView, which copies the launch extras into the presenter
 * and starts loading. The presenter does the work and reports back through the HomeView callbacks.
 * These callbacks update adapter rows by order id, toggle the loading and no-data views, and open
 * confirm dialogs whose buttons call back into the presenter. Album refresh events from EventBus
 * redraw every row, and a ShareItem is posted to EventBus once no album is left unpublished.
 */
package com.soldelix.growalbum.ui.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizalbum.model.ShareAlbumPageItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.growalbum.model.QueryTemplatItem
import com.soldelix.growalbum.ui.copy.GrowQuickCopyActivity
import com.soldelix.growalbum.ui.special.SpecialAlbumActivity
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.model.ShareItem
import com.soldelix.tonot.common.network.NetworkUtils
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView
import com.soldelix.tonot.uibase.widget.SideBar
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit

import com.soldelix.memory.R as AlbumR
import app.album.label.AlbumViewHelper
import album.storage.AlbumChildInfo
import album.storage.ElementRelationInfo
import app.modules.common.base.event.RefreshAlbumEvent
import app.util.AppUtils
import app.statistics.StatisticsUploader
import app.config.UrlBuilder
import com.soldelix.memory.R
import app.album.download.ImportProgressDialog
import app.album.render.AlbumBuilder
import app.album.render.AlbumOpenHelper
import app.album.render.AlbumRenderManager
import app.album.render.AlbumZipManager
import app.album.render.WordScriptCache
import album.batch.AlbumUtils

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered under this router path, so other screens can open it by path rather than by class.
 */
@Route(path = "/growAlbum/home")
@NBSInstrumented
class GrowAlbumHomeActivity : MvpActivity<GrowAlbumHomePresenter>(), HomeView {
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private val logTag = "GrowAlbumHomeActivity"
    /**
     * Created on the first showPackageLoadingView call and reused after that. onDestroy dismisses
     * it so its window does not outlive the activity.
     */
    private var mDownloadAlbumDialog: ImportProgressDialog? = null

    /**
     * These late-initialised views are bound in onInitData; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: OrderAlbumAdapter
    private lateinit var mLayoutManager: GridLayoutManager
    private lateinit var mRecyclerView: EmptyRecyclerView
    private lateinit var mLlLoading: View
    private lateinit var mNoData: View
    private lateinit var mSideBar: SideBar
    private lateinit var mTvQuickCopy: TextView
    private lateinit var mTvBatchInvite: TextView
    private lateinit var mIvMore: ImageView
    private lateinit var mClSelect: ConstraintLayout
    private lateinit var mTvDefaultText: TextView
    private lateinit var mTvPhotoDate: TextView
    private lateinit var mTvStudentName: TextView
    private lateinit var mTvFillPhoto: TextView
    private lateinit var mViewBg: View

    private lateinit var mPublishProgressLayout: View
    private lateinit var mPublishProgressTv: TextView
    private lateinit var mPublishCheckTv: TextView
    private lateinit var mTvNotOpenCellular: TextView

    /**
     * Keys passed to showSelectTypeDialog to choose which bulk fill its confirm button runs.
     */
    private val typeDefault = 0
    private val typePhotoDate = 1
    private val typeStudentName = 2

    companion object {
        /**
         * Request code for the photo picker started from the fill-photo item; onActivityResult
         * checks for the same value, 1.
         */
        const val SELECT_PHOTO_CODE = 1
    }

    override fun onCreatePresenter(): GrowAlbumHomePresenter = GrowAlbumHomePresenter(this)

    /**
     * Relies on the views bound in onInitData, so that hook must already have run. The EventBus
     * registration made here is balanced by the unregister in onDestroy.
     */
    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        EventBus.getDefault().register(this)

        initToolbar()
        // Missing extras fall back to empty ids and a pageCount of 0. In pageCount 0 mode the
        // upload action is shown and the back press is intercepted.
        presenter.childId = intent?.getStringExtra("classId") ?: ""
        presenter.albumId = intent?.getStringExtra("order_id") ?: ""
        presenter.pageCount = intent?.getIntExtra("edit_or_save", 0) ?: 0

        // Defaults to 4 when the extra is absent; the same value picks the toolbar title and is
        // passed to setColumnCount.
        presenter.queryType = intent?.getIntExtra("type", 4)!!
        presenter.albumOpenHelper = (
            AlbumOpenHelper(
                this,
                DataCenter.getInstance().getCurrentUid(),
                presenter.childId
            )
        )
        // Three spans per row. The side bar scrolls through this manager with
        // scrollToPositionWithOffset.
        mLayoutManager = GridLayoutManager(this, 3)
        mRecyclerView.layoutManager = mLayoutManager
        mAdapter = OrderAlbumAdapter()
        mAdapter.setClassName(presenter.childId)
        mRecyclerView.adapter = mAdapter
        setToolbarTitle(
            AlbumViewHelper.INSTANCE.getTitleForType(
                    presenter.queryType
                )
        )
        mAdapter.setColumnCount(presenter.queryType)

        mTvQuickCopy.setOnClickListener {
            StatisticsUploader.reportUmengEvent("AlbumHomeQuickCopy")
            startActivity(GrowQuickCopyActivity.newIntent(this))
        }
        mIvMore.setOnClickListener {
            toggleSelectPanel()
        }
        // Opens the special album picker for the presenter's default album and closes the panel;
        // the chosen photos come back in onActivityResult.
        mTvFillPhoto.setOnClickListener {
            startActivityForResult(
                SpecialAlbumActivity.newIntent(
                    this,
                    presenter.defaultAlbumId
                ), SELECT_PHOTO_CODE
            )
            toggleSelectPanel()
        }
        mTvDefaultText.setOnClickListener {
            showSelectTypeDialog(typeDefault)
        }
        mTvPhotoDate.setOnClickListener {
            showSelectTypeDialog(typePhotoDate)
        }
        mTvStudentName.setOnClickListener {
            showSelectTypeDialog(typeStudentName)
        }
        // Passes false to refreshPhotoFill, whereas the intercepted back press passes true.
        mTvBatchInvite.setOnClickListener {
            StatisticsUploader.reportUmengEvent("AlbumHomeBatchInvite")
            presenter.refreshPhotoFill(false)
        }
        // Tapping the progress bar opens the upload list screen by router path.
        mPublishProgressLayout.setOnClickListener {
            ARouter.getInstance().build("/biz/uploadList").navigation(this)
        }
        mSideBar.setTextView(findViewById(R.id.sidebar_text))
        // Scrolls so that the first item whose sort key equals the touched letter sits at the top.
        // A letter with no matching item leaves the list where it is.
        mSideBar.setOnTouchingLetterChangedListener(object :
            SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                for ((i, wordsData) in mAdapter.items.withIndex()) {
                    if (s == wordsData.getSortKey()) {
                        mLayoutManager.scrollToPositionWithOffset(i, 0)
                        return
                    }
                }
            }
        })

        // Tapping the backdrop behind the panel closes the panel.
        mViewBg.setOnClickListener {
            toggleSelectPanel()
        }
        // The loading view stays visible until a load callback such as loadDataSuccess,
        // loadDataFail or loadDataFinish hides it.
        mLlLoading.visibility = View.VISIBLE
        presenter.loadOrderData()
    }

    /**
     * Wipes local album state: the zip items, the word script cache and each listed order's cache
     * directory, then asks the presenter to clear word records. A directory path is the cache path
     * with the order id appended directly, so order A12 maps to the cache path followed by A12.
     * Deletion errors are caught per item, so one failure does not stop the loop.
     */
    private fun clearLocalAlbums() {
        AlbumZipManager.getInstance().clearZipItems()
        WordScriptCache.instance.clear()
        val path = AlbumUtils.getAlbumCacheDir()
        for (wordsData in mAdapter.items) {
            if (wordsData != null) {
                try {
                    val file = path + wordsData.getOrderId()
                    val albumCacheDir = File(file)
                    if (albumCacheDir.isDirectory) {
                        FileUtils.forceDeleteFile(albumCacheDir)
                    }
                } catch (ex: Exception) {
                    //无效删除
                }
            }
        }
        presenter.clearWordRecords()
    }

    /**
     * Closes the panel first so it does not stay open behind the dialog. Confirm shows a loading
     * dialog and runs the fill chosen by type; cancel only dismisses.
     */
    private fun showSelectTypeDialog(type: Int) {
        toggleSelectPanel()
        val builder = ConfirmDialog.Builder(this)
        builder.setTitle(R.string.fill_text_confirm_title)
        builder.setCloseIcon(true)
        builder.setPositiveButton(
            R.string.confirm,
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                showLoadingDialog()
                // typeDefault and typePhotoDate both call fillAllDefaultText and differ only in
                // the flag, false and true. Any other value does nothing after the loading dialog
                // is shown.
                when (type) {
                    typeDefault -> {
                        presenter.fillAllDefaultText(false)
                    }
                    typePhotoDate -> {
                        presenter.fillAllDefaultText(true)
                    }
                    typeStudentName -> {
                        presenter.updateStudentNames()
                    }
                }
            })
        builder.setNegativeButton(
            R.string.cancel,
            DismissDialogClickListener
        )
        builder.create().show()
    }

    /**
     * The panel and the backdrop are always shown or hidden together, keyed off the panel's
     * current visibility.
     */
    private fun toggleSelectPanel() {
        if (mClSelect.visibility == View.VISIBLE) {
            mClSelect.visibility = View.GONE
            mViewBg.visibility = View.GONE
        } else {
            mViewBg.visibility = View.VISIBLE
            mClSelect.visibility = View.VISIBLE
        }
    }

    /**
     * The pause check runs on a ThreadManager worker. Both outcomes post their view changes back
     * with runOnUiThread, because views may only be touched on the main thread.
     */
    private fun refreshCellularState() {
        ThreadManager.getInstance().execute {
            if (NetworkUtils.isPauseAllAlbumTaskAndCheckCount()) {
                /**
                 * 如果设置为非wifi情况下停止上传了
                 * 显示未开启移动网络上传的tip*/
                runOnUiThread {
                    mTvNotOpenCellular.visibility = View.VISIBLE
                    mPublishProgressLayout.visibility = View.GONE
                }
            } else {
                /**
                 * 如果当前发布列表中有数据就显示发布进度,没有就不显示
                 */
                runOnUiThread {
                    mTvNotOpenCellular.visibility = View.GONE
                    mPublishProgressLayout.visibility =
                        if (!presenter.publishInfos.isNullOrEmpty())
                            View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Only the inline loading view is hidden; the list and the no-data view are left as they were.
     */
    override fun downloadAlbumZipFail() {
        mLlLoading.visibility = View.GONE
    }

    /**
     * Sets the layout and binds every view field. The !! on each lookup means a missing id in the
     * layout fails here, at startup.
     */
    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        setContentView(R.layout.activity_grow_album_home)
        mRecyclerView = findViewById<EmptyRecyclerView>(R.id.recycler_view)!!
        mNoData = findViewById<View>(R.id.ll_no_data)!!
        mLlLoading = findViewById<View>(R.id.ll_loading)!!

        mPublishProgressLayout = findViewById<View>(R.id.ll_progress)!!
        mPublishProgressTv = findViewById<TextView>(R.id.publish_progress)!!
        mTvNotOpenCellular = findViewById<TextView>(R.id.tv_not_open_cellular)!!
        mPublishCheckTv = findViewById<TextView>(R.id.publish_check)!!

        mSideBar = findViewById<SideBar>(R.id.sidebar)!!
        mTvQuickCopy = findViewById<TextView>(R.id.tv_quick_copy)!!

        mTvBatchInvite = findViewById<TextView>(R.id.tv_batch_invite)!!

        mIvMore = findViewById<ImageView>(R.id.iv_more)!!
        mClSelect = findViewById<ConstraintLayout>(R.id.cl_select)!!
        mTvDefaultText = findViewById<TextView>(R.id.tv_default_text)!!
        mTvPhotoDate = findViewById<TextView>(R.id.tv_photo_date)!!
        mTvStudentName = findViewById<TextView>(R.id.tv_student_name)!!
        mTvFillPhoto = findViewById<TextView>(R.id.tv_fill_photo)!!
        mViewBg = findViewById<View>(R.id.view_bg)!!
    }

    override fun fillPhotoSuccess(result: Boolean) {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, if (result) R.string.fill_photo_success else R.string.fill_photo_fail)
    }

    /**
     * A count of 0 only shows a toast. Otherwise the user is asked before the local pages are
     * published, and confirm calls publishAlbums with false.
     */
    override fun getLocalPageFinish(localPageCount: Int) {
        dismissLoadingDialog()
        if (localPageCount == 0) {
            ToastHelper.getInstance().showShortToast(this, AlbumR.string.no_local_page)
            return
        }
        val data = SpannableStringBuilder(AppUtils.getString(AlbumR.string.publish_local_page_message))
        // Colours the fixed character range 6 to 16 of the localized message (end index 17 is
        // exclusive) in the highlight colour.
        data.setSpan(ForegroundColorSpan(Color.parseColor("#FF5E54")), 6, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val builder = ConfirmDialog.Builder(this)
        builder.setTitle(AlbumR.string.publish_local_page_title)
        builder.setMessage(data)
        builder.setPositiveButton(
            AlbumR.string.publish_local_page_confirm,
            DialogInterface.OnClickListener { dialog, _ ->
                dialog?.dismiss()
                showLoadingDialog()
                presenter.publishAlbums(presenter.childId, false)
            })
        builder.setNegativeButton(
            AlbumR.string.cancel,
            CancelDialogClickListener
        )
        builder.create().show()
    }

    override fun loadDataFail(isTubatu: Boolean) {
        mLlLoading.visibility = View.GONE
        mNoData.visibility = View.VISIBLE
    }

    /**
     * When data exists, only the loading view is hidden. When hasData is false, the toast and the
     * no-data view appear as well.
     */
    override fun loadDataFinish(hasData: Boolean, pageCount: Int) {
        mLlLoading.visibility = View.GONE
        if (!hasData) {
            ToastHelper.getInstance().showShortToast(this, R.string.load_album_fail)
            mNoData.visibility = View.VISIBLE
        }
    }

    /**
     * In pageCount 0 mode the upload text action is added, and tapping it lands in
     * onRightTextAction. An empty list shows the no-data view and returns before the side bar is
     * rebuilt, so the bar keeps its earlier letters.
     */
    override fun loadDataSuccess(list: List<AlbumBuilder>) {
        dismissLoadingDialog()
        if (presenter.pageCount == 0) {
            showRightText(true, AppUtils.getString(R.string.upload), R.drawable.defaultIcon)
        }
        mAdapter.setMode(presenter.pageCount)
        mLlLoading.visibility = View.GONE
        mAdapter.setItems(list)
        mAdapter.notifyDataSetChanged()
        if (list.isEmpty()) {
            mNoData.visibility = View.VISIBLE
            return
        } else {
            mTvQuickCopy.visibility = View.VISIBLE
            mTvBatchInvite.visibility = View.VISIBLE
            mIvMore.visibility = View.VISIBLE
            mNoData.visibility = View.GONE
        }
        // Collects distinct, non-empty sort keys in first-seen order for the side bar; for keys A,
        // A, empty, B the bar gets A and B.
        val values = ArrayList<String>()
        for (wordsData in list) {
            if (!TextUtils.isEmpty(wordsData.getSortKey())
                && !values.contains(wordsData.getSortKey())
            ) {
                values.add(wordsData.getSortKey()!!)
            }
        }
        mSideBar.setPyData(values.toTypedArray())
    }

    override fun needUpdateSdkVersion() {
        mLlLoading.visibility = View.GONE
        mNoData.visibility = View.VISIBLE
        ToastHelper.getInstance().showShortToast(this, R.string.need_update_sdk)
    }

    /**
     * Proceeds only on RESULT_OK with request code 1 (SELECT_PHOTO_CODE) and a data intent. The
     * photo list is taken from StashHolder rather than read from the intent. fillPhotoSuccess
     * dismisses the loading dialog shown here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val albumType = data.getIntExtra("album_type", -1)
                val model = data.getIntExtra("model", -1)
                val photoInfos: ArrayList<PhotoInfo> = StashHolder.takeItems()
                showLoadingDialog()
                presenter.fillPhotos(albumType, model, photoInfos)
            }
        }
    }

    /**
     * Updates only the first row with that order id and rebinds it with payload 2; if no row
     * matches, nothing changes.
     */
    fun onAlbumNameChanged(orderId: String, name: String) {
        for ((i, item) in mAdapter.items.withIndex()) {
            if (item.getOrderId() == orderId) {
                item.setDateText(name)
                mAdapter.notifyItemChanged(i, 2)
                break
            }
        }
    }

    /**
     * Sharing starts only when no albums are unpublished; otherwise a toast reports the unfinished
     * publish.
     */
    override fun onAlbumUnSuccessCount(unSuccessCount: Int) {
        if (unSuccessCount == 0) {
            shareSuccess()
        } else {
            ToastHelper.getInstance().showShortToast(this, R.string.album_publish_unfinished)
        }
    }

    /**
     * With nothing unpublished, the local albums are cleared at once. Otherwise the user can
     * publish first, which calls publishAlbums with true, or go back directly, which clears the
     * local albums without publishing.
     */
    override fun onBack(unSuccessCount: Int) {
        dismissLoadingDialog()
        if (unSuccessCount == 0) {
            clearLocalAlbums()
        } else {
            val builder = ConfirmDialog.Builder(this)
            builder.setTitle(R.string.back_unpublished_title)
            builder.setCloseIcon(true)
            builder.setPositiveButton(
                R.string.publish_and_back,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    showLoadingDialog()
                    presenter.publishAlbums(presenter.childId, true)
                })
            builder.setNegativeButton(
                R.string.back_directly,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    clearLocalAlbums()
                })
            builder.create().show()
        }
    }

    /**
     * In pageCount 0 mode, back does not finish straight away: it hides the loading view, shows
     * the loading dialog and asks the presenter to refresh the photo fill with true. Other modes
     * fall through to the normal back behaviour.
     */
    override fun onBackPressed() {
        StatisticsUploader.reportUmengEvent("AlbumBack")
        if (presenter.pageCount == 0) {
            mLlLoading.visibility = View.GONE
            showLoadingDialog()
            presenter.refreshPhotoFill(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClassNameReturn(name: String) {
        toolbar.subtitle = name
    }

    /**
     * Balances the EventBus registration made in onInitView and empties the shared render bitmap
     * cache.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDownloadAlbumDialog?.dismiss()
        AlbumRenderManager.getBitmapCache().clear()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshAlbumEvent) {
        mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount, 0)
    }

    override fun onFinish() {
        finish()
    }

    /**
     * Mirrors onBack. With zero unpublished it moves on to loadUnSuccessCount; otherwise the user
     * is offered a publish first, which calls publishAlbums with false.
     */
    override fun onInvite(unSuccessCount: Int) {
        dismissLoadingDialog()
        if (unSuccessCount == 0) {
            presenter.loadUnSuccessCount()
        } else {
            val builder = ConfirmDialog.Builder(this)
            builder.setTitle(R.string.invite_unpublished_title)
            builder.setCloseIcon(true)
            builder.setPositiveButton(
                R.string.upload,
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    showLoadingDialog()
                    presenter.publishAlbums(presenter.childId, false)
                })
            builder.setNegativeButton(
                R.string.cancel,
                InviteDialogClickListener
            )
            builder.create().show()
        }
    }

    override fun onNetworkUpdate() {
        refreshCellularState()
    }

    /**
     * Copies the new album id onto every page of the matching order and onto the order's owner id,
     * then fully rebinds that row. onProgressChanged later matches rows against that owner id.
     */
    override fun onOrderStateChanged(it: AlbumChildInfo) {
        for ((i, item) in mAdapter.items.withIndex()) {
            if (item.getOrderId() == it.getOrderId()) {
                for (page in item.getPages()) {
                    page.albumId = it.getAlbumId()
                }
                item.setOwnerId(it.getAlbumId())
                mAdapter.notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Records the state in the adapter's selected map even when no row matches, then rebinds the
     * matching row with payload 1.
     */
    override fun onPageStateChanged(orderId: String, state: Boolean) {
        mAdapter.getSelectedItems()[orderId] = state
        for ((i, item) in mAdapter.items.withIndex()) {
            if (item.getOrderId() == orderId) {
                mAdapter.notifyItemChanged(i, 1)
                break
            }
        }
    }

    /**
     * A decoded result marks the order in the selected map; false leaves any earlier entry alone.
     * A row must match on order id, on owner id against album id and on template id against user
     * id. So an order whose owner id has not yet been set by onOrderStateChanged is skipped. Scale
     * is reset to -1 before the row is rebound with the info as payload.
     */
    override fun onProgressChanged(info: ElementRelationInfo, decode: Boolean) {
        if (decode) {
            mAdapter.getSelectedItems()[info.getOrderId()] = decode
        }
        for ((i, item) in mAdapter.items.withIndex()) {
            if (item.getOrderId() == info.getOrderId()
                && item.getOwnerId() == info.getAlbumId()
                && item.getTemplateId() == info.getUserId()
            ) {
                item.setScale(-1f)
                mAdapter.notifyItemChanged(i, info)
                break
            }
        }
    }

    /**
     * Decides whether the progress bar shows. 5 of 5 with no error and no pause hides it and
     * clears the publish infos through the first check. 0 of 0 hides it through the second check.
     * 5 of 5 while paused on cellular passes both checks and stays visible. 3 of 5 with a network
     * error shows it in the error colour.
     */
    override fun onPublishProgressChanged(
        currentProgress: Int,
        totalProgress: Int,
        hasNetError: Boolean,
        cellularPause: Boolean
    ) {
        if (!hasNetError && !cellularPause && totalProgress > 0 && currentProgress == totalProgress) {
            presenter.clearPublishInfos()
            /**
             * 上传完成，移除进度框
             */
            mPublishProgressLayout.visibility = View.GONE
            return
        }
        if (!cellularPause && (totalProgress == 0 || currentProgress >= totalProgress)) {
            presenter.clearPublishInfos()
            /**
             * 上传完成，移除进度框
             */
            mPublishProgressLayout.visibility = View.GONE
            return
        }
        mPublishProgressLayout.visibility = View.VISIBLE
        // The default colour is replaced by the error colour whenever hasNetError is set; both
        // texts use the same colour.
        var color = Color.parseColor("#1fd3e0")
        if (hasNetError) {
            color = Color.parseColor("#FF827A")
        }
        mPublishProgressTv.setTextColor(color)
        mPublishCheckTv.setTextColor(color)
        mPublishProgressTv.text = AppUtils.getFormattedString(
            R.string.publish_progress, currentProgress, totalProgress
        )
    }

    /**
     * Local albums are cleared only on success; a failed publish keeps them.
     */
    override fun publishAllSuccess(result: Boolean) {
        dismissLoadingDialog()
        if (result) {
            clearLocalAlbums()
        }
    }

    /**
     * Builds the share payload. The title comes from the class name and the type title, and the
     * thumbnail from the presenter's cover image. The params hold the JSON of a ShareAlbumPageItem
     * whose URL carries childId and ownerId. The item is then posted on EventBus for any ShareItem
     * subscriber.
     */
    fun shareSuccess() {
        val item = ShareItem()
        val roleType = AlbumViewHelper.INSTANCE.getTitleForType(
            presenter.queryType
        )
        val title = AppUtils.getFormattedString(
            R.string.share_title,
            presenter.className,
            roleType
        )
        item.title = title
        item.desc = AppUtils.getString(R.string.share_desc)
        item.thumbData = presenter.coverPng
        item.type = "WXWebpageObject"
        item.to = "session"
        val url = UrlBuilder.buildFormattedUrl(
            "/friend/index.html?page=batchshare&cid=%s&sid=%s&source=app",
            presenter.childId, presenter.ownerId
        )
        com.winom.olog.Log.error(logTag, url)
        item.params = GsonUtils.getGson().toJson(ShareAlbumPageItem(url, "", ""))
        EventBus.getDefault().post(item)
    }

    /**
     * Builds a message with one block for each source that is present: a 13sp heading, then the
     * name (empty if null) and the formatted time. A blank line separates the local block from the
     * cloud block. Either pair may be null, which leaves only the other block.
     */
    override fun showCrashDataChoose(
        localData: Pair<String?, Long>?,
        cloudData: Pair<String?, Long>?
    ) {
        val content = SpannableStringBuilder()
        if (localData != null) {
            val localText = content.length
            content.append(AppUtils.getString(R.string.local_data))
                .setSpan(
                    AbsoluteSizeSpan(13, true),
                    localText,
                    content.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            content.append("\n")
            content.append(localData.first ?: "")
                .append(" ")
                .append(DateUtils2.formatChineseDateTime(localData.second))
                .append("\n\n")
        }
        if (cloudData != null) {
            val cloudText = content.length
            content.append(AppUtils.getString(R.string.cloud_data))
                .setSpan(
                    AbsoluteSizeSpan(13, true),
                    cloudText,
                    content.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            content.append("\n")
            content.append(cloudData.first ?: "")
                .append(" ")
                .append(DateUtils2.formatChineseDateTime(cloudData.second))
        }
        val builder = ConfirmDialog.Builder(this)
        builder.setTitle(R.string.choose_data_title)
        builder.setMessage(content)
        builder.setGravity(Gravity.LEFT)
        builder.setPositiveButton(R.string.local_data, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            showLoadingDialog()
            presenter.loadCloudData()
        })
        builder.setNegativeButton(R.string.cloud_data, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            showLoadingDialog()
            presenter.startDownloadTask()
        })
        val dialog = builder.create()
        // Closing the dialog without tapping either button finishes the activity, so the screen
        // does not stay open without a data choice.
        dialog.setOnDismissListener {
            if (!dialog.isClicked()) {
                finish()
            }
        }
        dialog.show()
        mLlLoading.visibility = View.GONE
    }


    /**
     * The dialog is built once, from the items and fonts of the first call; later calls only show
     * it again. Its dismiss listener finishes the activity if the import did not finish, and
     * otherwise starts the async crash data check.
     */
    override fun showPackageLoadingView(
        items: List<QueryTemplatItem.LlOrBlItem>,
        fonts: List<FontItem>
    ) {
        if (mDownloadAlbumDialog == null) {
            mDownloadAlbumDialog = ImportProgressDialog(this, items, fonts)
            mDownloadAlbumDialog?.setOnDismissListener {
                mDownloadAlbumDialog?.let {
                    if (!it.finished) {
                        dismissLoadingDialog()
                        finish()
                    } else {
                        presenter.checkCrashDataAsync()
                    }
                }
            }
        }
        // Skips show while the activity is finishing, so no window is attached to a closing
        // activity.
        if (!isFinishing) {
            mDownloadAlbumDialog?.show()
        }
    }

    override fun updateStudentNameSuccess(result: Boolean) {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, if (result) R.string.update_student_name_success else R.string.update_student_name_fail)
    }

    /**
     * Runs when the upload text action added in loadDataSuccess is tapped; getLocalPageFinish
     * dismisses the loading dialog shown here.
     */
    override fun onRightTextAction(view: View?) {
        super.onRightTextAction(view)
        showLoadingDialog()
        StatisticsUploader.reportUmengEvent("AlbumUpload")
        presenter.loadLocalPageCount()
    }

    /**
     * Tracing starts before super.onCreate so the agent times the whole create phase. The other
     * lifecycle overrides below likewise wrap their super calls in the agent's begin and end
     * hooks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing("com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity")
        super.onCreate(savedInstanceState)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, "com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity")
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns("com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity")
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns("com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity")
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted("com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity")
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped("com.soldelix.growalbum.ui.home.GrowAlbumHomeActivity")
        super.onStop()
    }
}
