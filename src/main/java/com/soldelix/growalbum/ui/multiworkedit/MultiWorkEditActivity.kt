/*
 * Edits album pages one at a time. Launch extras are copied onto the presenter. The screen then
 * loads a single page by row id, or takes a list of pages from StashHolder. For the page at
 * selectIndex, it renders the scene into an effect view and lists the page's elements as rows of a
 * TypedItemList. Taps on rows or widgets turn into maps from child element id to
 * AlbumResourceItem, which go to background tasks or presenter calls; the MultiWorkEditView
 * callbacks then dismiss the loading dialog, toast, and refresh rows. Shared state sits mostly on
 * the presenter: selectIndex picks the page, pendingIndex picks the row, and the commiting and
 * sceneReady flags gate updateSuccess. Page switches are serialized through nextToLast, and
 * leaving the screen encodes the sprite diff and returns it as the activity result.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.EditTitleItem
import com.soldelix.bizalbum.model.ShareAlbumPageItem
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout
import com.soldelix.bizgroup.model.CheckAlbumItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.growalbum.model.BatchEditAddItem
import com.soldelix.growalbum.ui.batchedit.BatchEditActivity
import com.soldelix.growalbum.ui.modifytemplate.ModifyTemplateActivity
import com.soldelix.growalbum.ui.multiworkedit.adapter.BatchEditAddDelegate
import com.soldelix.growalbum.ui.multiworkedit.adapter.EditTextAdapter
import com.soldelix.growalbum.ui.multiworkedit.adapter.EditTitleDelegate
import com.soldelix.growalbum.ui.updaterecord.UpdateRecordActivity
import com.soldelix.tonot.common.model.ShareItem
import com.soldelix.tonot.common.utils.CollectionUtils
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumPageSprite
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.soldelix.tonot.uibase.tools.StashHolder
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import com.soldelix.memory.R
import app.album.db.AlbumDatabaseManager
import app.album.download.AlbumEditDialog
import app.album.render.ElementVisibleManager
import app.album.render.WordScriptCache
import album.batch.AlbumZipUtils
import app.modules.common.base.event.RefreshAlbumEvent
import app.data.local.WordBankInfo
import app.statistics.StatisticsUploader
import app.util.AppProperties
import app.util.AppUtils
import album.theme.dialog.AlbumSelectDialog
import album.theme.dialog.OptionPickerDialog
import album.theme.dialog.TimePickerDialog
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import album.image.AlbumResourceItem
import app.album.label.AlbumViewHelper
import app.album.label.TypeMappersKt
import app.album.label.Zodiac
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Besides the view contract, it implements the listeners of the add-row delegate, the page sprite
 * and the text adapter, so row taps and widget clicks all land in this class's override methods.
 */
@NBSInstrumented
class MultiWorkEditActivity : MvpActivity<MultiWorkEditPresenter>(), MultiWorkEditView,
    BatchEditAddDelegate.OnAddClickListener, LQAlbumPageSprite.LQAlbumPageSpriteListener,
    EditTextAdapter.OnItemActionListener {

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    /**
     * Holds only the rows of the current page. bindPageItems clears and refills it, so a row
     * position kept in pendingIndex is meaningful only until the next bind.
     */
    lateinit var mAdapter: TypedItemList
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    /**
     * Created lazily on the first back action from the photo picker and reused after that;
     * onActivityResult passes a switched class id back into it.
     */
    private var switchClassDialog: AlbumSelectDialog? = null
    private lateinit var mTvLast: TextView
    private lateinit var mTvNext: TextView
    /**
     * Assigned only in onEdit. The word bank result branch of onActivityResult reads isShowing on
     * it, so that branch depends on onEdit having run first, which is where the word bank is
     * opened.
     */
    private lateinit var mEditTextDialog: AlbumEditDialog

    private lateinit var mTvProgress: TextView
    /**
     * The same callback object is given to loadScene and to unLoadScene, so the load and unload of
     * a scene use one listener.
     */
    val sceneListener = EffectCallback(this)
    private lateinit var mTvText: TextView
    /**
     * Raised by showTipsIfNeeded and reset to 0 by the close button; at 3 or more, the tips and
     * close views are shown.
     */
    private var clickNextCount = 0
    private lateinit var mTvUpdate: TextView
    private lateinit var mTvCurrentProgress: TextView
    /**
     * Set once the user picks an album in the selection dialog; after that, onClick stops
     * resetting the picker filter to the tapped element's user id.
     */
    private var mModifyFrom = false
    private lateinit var mTvPhoto: TextView
    private lateinit var mSelectPhotoView: SingleSelectPhotoLayout
    private lateinit var mViewModifyTemplate: View
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Set by nextPage before a page switch task starts, and cleared in onRenderSceneReturn when no
     * scene comes back. While it is true, further nextPage calls return at once; it is public, so
     * the tasks built with this activity can reach it.
     */
    var nextToLast = AtomicBoolean(false)
    private lateinit var mViewBottom: View
    private lateinit var mTvClose: TextView
    private lateinit var mTvTips: TextView
    private lateinit var mGroup: Group
    private lateinit var mTvInviteEdit: TextView
    private lateinit var mTvPreview: TextView
    /**
     * Effect view that renders the page scene; onInitView makes it swallow all touches, and
     * onStart and onStop drive its resume, pause and scene unload.
     */
    lateinit var mIvAvatar: LQEffectView
    /**
     * Lets onStart skip the refresh on the first start and request updateSuccess only on later
     * starts.
     */
    private var firstStart: Boolean = true

    /**
     * Presenter is built with this activity as its view, so every MultiWorkEditView callback below
     * is called on this instance.
     */
    override fun onCreatePresenter(): MultiWorkEditPresenter {
        return MultiWorkEditPresenter(this)
    }

    /**
     * Dismisses the loading dialog that onRightTextAction showed; the commiting flag is left as it
     * is here.
     */
    override fun commitError() {
        ToastHelper.getInstance().showShortToast(this, R.string.str_commit_failed)
        dismissLoadingDialog()
    }

    /**
     * A false result clears commiting, so the save action can be tried again. A true result leaves
     * through onBackPressed, which also encodes the page diff and sets it as the result.
     */
    override fun commitSuccess(success: Boolean) {
        dismissLoadingDialog()
        if (!success) {
            presenter.commiting = false
            ToastHelper.getInstance().showShortToast(this, R.string.str_commit_incomplete)
            return
        }
        ToastHelper.getInstance().showShortToast(this, R.string.str_commit_success)
        onBackPressed()
    }

    /**
     * Uses the views bound in onInitData, so that method must have run first; otherwise the first
     * lateinit view access throws. Listeners are wired before the presenter fields are read from
     * the intent, but none of them run until the user acts.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        // Without an intent, no listener, adapter or presenter field is set up.
        if (intent == null) {
            return
        }
        initToolbar()
        // The photo picker applies a chosen photo to the row at pendingIndex, which onClick
        // records when a photo row or photo widget is tapped.
        mSelectPhotoView.setListener(object : SingleSelectPhotoLayout.SingleSelectionListener {
            override fun onPhotoSelected(photoInfo: PhotoInfo?, checkAlbumItem: CheckAlbumItem?) {
                // A null photo, or a pendingIndex outside the current rows, ends the selection
                // without any change.
                if (photoInfo != null && getSelectIndexBounds()) {
                    val item = mAdapter.getItem(presenter.pendingIndex)
                    if (item is EditTextItem) {
                        // The false argument is passed to the base dialog helper; the dialog is
                        // dismissed by getDiffSuccess or getDiffError.
                        showLoadingDialog(false)
                        presenter.applyPhotoDiff(item, photoInfo, checkAlbumItem)
                    }
                }
            }

            // The picker's back action opens the album selection dialog rather than closing the
            // picker.
            override fun onBack() {
                if (switchClassDialog == null) {
                    switchClassDialog =
                        AlbumSelectDialog(this@MultiWorkEditActivity, object : AlbumSelectDialog.OnAlbumSelectListener {
                            // Switching class opens the /biz/switchClass route for a result under
                            // SWITCH_CLASS; onActivityResult feeds the returned classId back into
                            // this dialog.
                            override fun onClassChanged(classId: String) {
                                ARouter.getInstance().build("/biz/switchClass").withString("classId", classId)
                                    .navigation(this@MultiWorkEditActivity, SWITCH_CLASS)
                            }

                            override fun onItemSelected(
                                checkAlbumItem: CheckAlbumItem,
                                name: String
                            ) {
                                // Once an album is picked, mModifyFrom stays true for the rest of
                                // the activity, so later photo taps keep this album instead of
                                // filtering by user.
                                mModifyFrom = true
                                mSelectPhotoView.setAlbum(checkAlbumItem, name)
                            }
                        })
                    // Seeded with presenter.userId, which comes from the "classId" extra; by the
                    // time the user can press back, onInitView has set it.
                    switchClassDialog?.setClassId(presenter.userId)
                }
                switchClassDialog?.show()
            }
        })
        // Consumes every touch on the effect view, so the view's own touch handling never runs.
        mIvAvatar.setOnTouchListener { _, _ -> true }
        mViewModifyTemplate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                // Each toolbar action checks that selectIndex is inside detailItems before reading
                // the page; an empty list makes all of them no-ops.
                if (presenter.selectIndex < presenter.detailItems.size) {
                    StatisticsUploader.reportUmengEvent("AlbumSinglePageChooseTemplate")
                    val selectDetail = presenter.detailItems[presenter.selectIndex]
                    // ModifyTemplateActivity takes a list, so the single selected page is wrapped
                    // in a one-element list.
                    val singleDetailItems = ArrayList<SingleDetailItem>()
                    singleDetailItems.add(selectDetail)
                    startActivity(
                        ModifyTemplateActivity.newIntent(
                            this@MultiWorkEditActivity,
                            singleDetailItems,
                            presenter.userId,
                            presenter.maxPhotos
                        )
                    )
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // Preview handling lives in PreviewClickListener, which is built with this activity.
        mTvPreview.setOnClickListener(PreviewClickListener(this))
        mTvUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                if (presenter.selectIndex < presenter.detailItems.size) {
                    // The history screen gets the page's ids, a flag that is true when
                    // pageInfo.version is above 0, and photoCount.
                    val selectDetail = presenter.detailItems[presenter.selectIndex]
                    StatisticsUploader.reportUmengEvent("AlbumSinglePageHistory")
                    startActivity(
                        UpdateRecordActivity.newIntent(
                            this@MultiWorkEditActivity,
                            selectDetail.orderId,
                            selectDetail.albumId,
                            selectDetail.childId,
                            selectDetail.sheetId,
                            selectDetail.pageInfo.pageId,
                            selectDetail.pageInfo.version > 0,
                            presenter.photoCount
                        )
                    )
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        mTvTips.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                if (presenter.selectIndex < presenter.detailItems.size) {
                    val selectDetail = presenter.detailItems[presenter.selectIndex]
                    // Opens batch editing at the current page with the literal 1 and the
                    // presenter's userId, bookId and maxPhotos.
                    startActivity(
                        BatchEditActivity.createIntent(
                            this@MultiWorkEditActivity, selectDetail.orderId,
                            selectDetail.albumId, selectDetail.childId, 1,
                            presenter.userId,
                            selectDetail.pageInfo.pageId,
                            presenter.bookId, presenter.maxPhotos
                        )
                    )
                    // Closes this screen through finish, which skips onBackPressed, so no diff is
                    // encoded or returned on this path.
                    finish()
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        mTvClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                // Hiding the tips also restarts the count, so three more showTipsIfNeeded calls
                // are needed before they show again.
                clickNextCount = 0
                mTvClose.visibility = View.GONE
                mTvTips.visibility = View.GONE
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        mTvNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                // Moving forward is allowed only below the last index: with 5 pages, index 4 shows
                // the last-page toast. With no pages, size - 1 is -1, so the toast shows as well.
                if (presenter.selectIndex < presenter.detailItems.size - 1) {
                    nextPage(true)
                } else {
                    ToastHelper.getInstance().showShortToast(
                        this@MultiWorkEditActivity,
                        R.string.str_last_page_reached
                    )
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        mTvLast.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                // Index 0 or below shows the first-page toast; otherwise nextPage(false) moves
                // back.
                if (presenter.selectIndex <= 0) {
                    ToastHelper.getInstance().showShortToast(
                        this@MultiWorkEditActivity,
                        R.string.str_first_page_reached
                    )
                } else {
                    nextPage(false)
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // Registers one delegate per row class. bindPageItems produces only these three classes:
        // one EditTitleItem, one EditTextItem per element id, and at most one BatchEditAddItem.
        mAdapter = TypedItemList()
        mAdapter.register(EditTextItem::class.java, EditTextAdapter(presenter, this))
        mAdapter.register(BatchEditAddItem::class.java, BatchEditAddDelegate(this))
        mAdapter.register(EditTitleItem::class.java, EditTitleDelegate())
        mLinearLayoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = mLinearLayoutManager
        mRecyclerView.adapter = mAdapter
        // Extra keys differ from the presenter field names and match newIntent: "edit_or_save" to
        // photoCount, "classId" to userId, "nickname" to scriptId, "row_id" to pageId, "from" to
        // layoutType, and "album_type" to maxPhotos, which defaults to 4.
        presenter.photoCount = intent.getIntExtra("edit_or_save", 0)
        val classId = intent.getStringExtra("classId")
        presenter.userId = classId ?: ""
        val nickname = intent.getStringExtra("nickname")
        presenter.scriptId = nickname ?: ""
        presenter.pageId = intent.getLongExtra("row_id", 0)
        presenter.selectIndex = intent.getIntExtra("index", 0)
        presenter.layoutType = intent.getIntExtra("from", 0)
        presenter.maxPhotos = intent.getIntExtra("album_type", 4)
        // The modify group starts hidden; bindPageItems shows it only for pages that pass its
        // operation checks.
        mGroup.visibility = View.GONE
        mTvInviteEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                NBSActionInstrumentation.onClickEventEnter(view, this)
                if (presenter.selectIndex < presenter.detailItems.size) {
                    val selectDetail = presenter.detailItems[presenter.selectIndex]
                    val pageInfo = selectDetail.pageInfo
                }
                NBSActionInstrumentation.onClickEventExit()
            }
        })
        // Opened before loading starts; loadSuccess, loadError or onRenderSceneReturn with a null
        // scene dismiss it.
        showLoadingDialog()
        // A positive row id puts the screen in single-page mode: navigation and the page counter
        // are hidden, and updateProgress also leaves the subtitle alone when pageId is not 0.
        if (presenter.pageId > 0) {
            mTvLast.visibility = View.GONE
            mTvNext.visibility = View.GONE
            mViewBottom.visibility = View.GONE
            mTvCurrentProgress.visibility = View.GONE
            presenter.addPageItem()
        } else {
            // The save text appears only when the screen was not opened from
            // FROM_ONE_KEY_CREATE_ALBUM and photoCount is 0; tapping it reaches onRightTextAction.
            if (presenter.layoutType != FROM_ONE_KEY_CREATE_ALBUM && presenter.photoCount == 0) {
                showRightTextSized(true, AppUtils.getString2(R.string.str_save), R.drawable.bg_right_text, 12)
            }
            // In list mode the pages are handed over through StashHolder and appended to
            // detailItems before the page names are reloaded.
            presenter.detailItems.addAll(StashHolder.takeItems<SingleDetailItem>())
            presenter.reloadPageNames()
        }
        // Hides the modify-template entry when presenter.bookId is a special template.
        toggleVisibleOrGone(presenter.bookId)
    }

    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        // Sets the layout and binds every lateinit view. The !! turns a missing view id into an
        // exception at startup, not a later null.
        setContentView(R.layout.activity_multi_work_edit)
        mTvPhoto = findViewById<TextView>(R.id.tv_photo)!!
        mTvText = findViewById<TextView>(R.id.tv_text)!!
        mTvProgress = findViewById<TextView>(R.id.tv_progress)!!
        mTvPreview = findViewById<TextView>(R.id.tv_preview)!!
        mTvUpdate = findViewById<TextView>(R.id.tv_update)!!
        mTvCurrentProgress = findViewById<TextView>(R.id.tv_current_progress)!!
        mSelectPhotoView = findViewById<SingleSelectPhotoLayout>(R.id.select_photo)!!
        mIvAvatar = findViewById<LQEffectView>(R.id.iv_avatar)!!
        mTvInviteEdit = findViewById<TextView>(R.id.tv_invite_edit)!!
        mTvLast = findViewById<TextView>(R.id.tv_last)!!
        mTvNext = findViewById<TextView>(R.id.tv_next)!!
        mTvTips = findViewById<TextView>(R.id.tv_tips)!!
        mTvClose = findViewById<TextView>(R.id.tv_close)!!
        mViewBottom = findViewById<View>(R.id.view_bottom)!!
        mRecyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        mViewModifyTemplate = findViewById<View>(R.id.view_modify_template)!!
        mGroup = findViewById<Group>(R.id.group_modify)!!
    }

    /**
     * Ends the loading state started in the photo picker callback and reports the failure.
     */
    override fun getDiffError() {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, R.string.str_get_diff_failed)
    }

    /**
     * Sends two partial updates with payloads 1 and 2 to the same row. Because each call carries a
     * payload, the row is rebound with that payload, not rebuilt from scratch.
     */
    override fun getDiffSuccess(item: EditTextItem) {
        dismissLoadingDialog()
        mAdapter.notifyItemChanged(presenter.pendingIndex, 1)
        mAdapter.notifyItemChanged(presenter.pendingIndex, 2)
    }

    /**
     * 检查 pendingIndex 是否合法
     *
     * @return true:合法
     */
    /** The modify-template entry is hidden for special templates. */
    private fun toggleVisibleOrGone(sheetId: String) {
        mViewModifyTemplate.visibility = if (AlbumZipUtils.isSpecialTemplate(sheetId)) View.GONE else View.VISIBLE
    }

    /**
     * True only when pendingIndex is a row of the current list: with 4 rows, 0 to 3 pass and -1 or
     * 4 fail. Every edit callback checks this before reading a row, since a page bind can replace
     * the list in between.
     */
    fun getSelectIndexBounds(): Boolean {
        return presenter.pendingIndex in 0 until mAdapter.items.size
    }

    /**
     * Not part of the view override set, so it is reached only by callers that hold this activity
     * directly.
     */
    fun loadError() {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, R.string.str_load_failed)
    }

    /**
     * After a load, the selected page is rendered and the overall progress is recomputed.
     */
    override fun loadSuccess() {
        dismissLoadingDialog()
        loadCurrentItem()
        updateProgress()
    }

    override fun modifyCountError(add: Boolean) {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(
            this,
            if (add) R.string.str_add_widget_failed else R.string.str_delete_widget_failed
        )
    }

    /**
     * When findSafeImage is set, an acknowledgement dialog replaces the toast. In both cases a
     * RefreshAlbumEvent is posted, which this activity also receives in onEvent, and then the
     * current page and progress reload.
     */
    override fun modifyCountSuccess(add: Boolean, findSafeImage: Boolean) {
        dismissLoadingDialog()
        if (findSafeImage) {
            val builder = ConfirmDialog.Builder(this)
            builder.setTitle(R.string.str_safe_image_tips)
            builder.setCloseIcon(true)
            builder.setPositiveButton(R.string.str_got_it, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
            builder.create().show()
        } else {
            ToastHelper.getInstance().showShortToast(
                this,
                if (add) R.string.str_add_widget_success else R.string.str_delete_widget_success
            )
        }
        EventBus.getDefault().post(RefreshAlbumEvent())
        loadCurrentItem()
        updateProgress()
    }

    /**
     * 加载选定的页面
     */
    fun loadCurrentItem() {
        // Does nothing when selectIndex is past the end, for example with an empty stash. The
        // order and album ids are copied to the presenter before the sprite is requested.
        if (presenter.selectIndex < presenter.detailItems.size) {
            val detailItem = presenter.detailItems[presenter.selectIndex]
            presenter.orderId = detailItem.orderId
            presenter.albumId = detailItem.albumId
            // 加载新的场景文件
            presenter.loadPageSprite(detailItem, mIvAvatar, this)
        }
    }

    /**
     * 绑定页面列表信息
     */
    private fun bindPageItems(singleDetailItem: SingleDetailItem) {
        // Builds the full row list for one page and then replaces the adapter contents in one
        // step.
        val detailItems = ArrayList<Any>()
        presenter.orderId = singleDetailItem.orderId
        presenter.albumId = singleDetailItem.albumId
        // 处理文字
        val isBlankPage = singleDetailItem.pageInfo.type == 2 && singleDetailItem.pageInfo.position == 1
        AlbumViewHelper.INSTANCE.updateProgressText(
            mTvProgress,
            mTvPhoto,
            mTvText, singleDetailItem.elementRelationInfos, isBlankPage
        )
        // Shows a 1-based position: selectIndex 2 of 7 pages gives 3 and 7.
        mTvCurrentProgress.text = AppUtils.getFormattedString(
            R.string.str_page_progress, presenter.selectIndex + 1,
            presenter.detailItems.size
        )
        //避开重复元素
        val elementMap = LinkedHashMap<String, ArrayList<ElementRelationInfo>>()
        // Groups relations by elementId in first-seen order, since a LinkedHashMap keeps insertion
        // order, so each elementId becomes a single row holding all its relations.
        var boyOrGirlElement: ElementRelationInfo? = null
        // Counts every relation with isFullType across the whole page, repeated element ids
        // included; the same total is given to every row.
        var adultCount = 0
        for (item in singleDetailItem.elementRelationInfos) {
            if (item.isFullType) {
                adultCount++
            }
            // A repeated elementId is appended to the list made for its first relation; that list
            // is created with one item, so the append takes place.
            if (elementMap.containsKey(item.elementId)) {
                if (!elementMap[item.elementId].isNullOrEmpty()) {
                    elementMap[item.elementId]?.add(item)
                }
                continue
            }
            val elementRelationInfos = ArrayList<ElementRelationInfo>()
            // Only the first relation of each elementId is checked for type 114; if several
            // elements qualify, the last one seen is kept for the title row.
            if (item.type == 114) {
                boyOrGirlElement = item
            }
            elementRelationInfos.add(item)
            elementMap[item.elementId] = elementRelationInfos
        }
        // The title row always comes first, carrying the page name, pageInfo, the 1-based page
        // label and the element found above.
        detailItems.add(
            EditTitleItem(
                singleDetailItem.pageName,
                singleDetailItem.pageInfo,
                AppUtils.getFormattedString(
                    R.string.str_page_index,
                    presenter.selectIndex + 1
                ),
                boyOrGirlElement
            )
        )
        // One EditTextItem per elementId. isAdult is true if any of its relations isFullType.
        // Example: relations A(full), A(full), B(text) give rows A and B with adultCount 2; A has
        // isAdult true and B false.
        for (item in elementMap.values) {
            var isAdult = false
            val elementRelationInfos = ArrayList<ElementRelationInfo>()
            for (elementRelationInfo in item) {
                if (elementRelationInfo.isFullType) {
                    isAdult = true
                }
                elementRelationInfos.add(elementRelationInfo)
            }
            detailItems.add(
                EditTextItem(
                    singleDetailItem.pageName,
                    singleDetailItem.orderId,
                    singleDetailItem.sheetId,
                    singleDetailItem.albumId,
                    singleDetailItem.childId,
                    singleDetailItem.pageInfo,
                    elementRelationInfos,
                    0,
                    adultCount,
                    isAdult,
                    ""
                )
            )
        }

        // 操作区域
        if (presenter.layoutType != FROM_ONE_KEY_CREATE_ALBUM && AlbumZipUtils.isSecondZero(presenter.maxPhotos, presenter.photoCount)) {
            // Reached only when the layout type is not FROM_ONE_KEY_CREATE_ALBUM and isSecondZero
            // holds for maxPhotos and photoCount. The add row also needs a non-special scriptId
            // and a supported maxPhotos.
            if (!AlbumZipUtils.isSpecialTemplate(presenter.scriptId)) {
                if (AlbumZipUtils.isSupportedType(presenter.maxPhotos)) {
                    detailItems.add(
                        BatchEditAddItem(
                            singleDetailItem.pageInfo,
                            adultCount
                        )
                    )
                }
            }
            // Within that branch, the modify group shows for any page type except 2. Outside the
            // branch, the group keeps whatever visibility it already had.
            if (singleDetailItem.pageInfo.type != 2) {
                mGroup.visibility = View.VISIBLE
            } else {
                mGroup.visibility = View.GONE
            }
        }
        // Clear, append and a full notify rebuild every row; a pendingIndex kept from the previous
        // page now points into the new list.
        mAdapter.items.clear()
        mAdapter.appendAll(detailItems)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Handles two request codes: a class switch started from the album dialog, and a word bank
     * pick started from the edit dialog's copy-to-same action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SWITCH_CLASS && data != null) {
            val oldClassId = data.getStringExtra("classId")
            if (oldClassId != null) {
                // The returned class id is passed to the dialog together with the true flag.
                switchClassDialog?.setClassId(oldClassId, true)
            }
        } else if (requestCode == REQUEST_FROM_WORK_BANK && data != null) {
            // The edit dialog is closed first, because the chosen word bank entry replaces what it
            // was editing.
            if (mEditTextDialog.isShowing) {
                mEditTextDialog.dismiss()
            }
            // Word bank entries arrive through StashHolder, not the intent. Only the first is
            // used, and it is cast to WordBankInfo; the "type" extra is -1 when it is absent.
            val selectedList = StashHolder.takeItems<Any>()
            val type = data.getIntExtra("type", -1)
            if (!CollectionUtils.isEmpty(selectedList)) {
                val wordBankInfo = selectedList[0] as WordBankInfo
                if (getSelectIndexBounds()) {
                    val editTextItem = mAdapter.getItem(presenter.pendingIndex)
                    if (editTextItem is EditTextItem) {
                        // Applies the word to the relation saved in onEdit's copy-to-same confirm
                        // and to the pageInfo of the row at pendingIndex.
                        presenter.updateWordBankOnPages(type, presenter.elementRelation, editTextItem.pageInfo, wordBankInfo)
                    }
                }
            }
        }
    }

    /**
     * Positions that do not hold the add row are ignored.
     */
    override fun onAddClick(position: Int) {
        val batchItem = mAdapter.getItem(position)
        if (batchItem !is BatchEditAddItem) {
            return
        }
        // A count of 5 or more blocks adding: a count of 4 still opens the confirm dialog, while 5
        // shows the limit toast.
        if (batchItem.count >= 5) {
            ToastHelper.getInstance()
                .showShortToast(this, R.string.str_widget_count_limit)
            return
        }
        val builder = ConfirmDialog.Builder(this)
        builder.setTitle(R.string.str_add_widget_title)
        builder.setMessage(R.string.str_add_widget_message)
        builder.setCloseIcon(true)
        builder.setPositiveButton(R.string.str_add_widget_confirm, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                showLoadingDialog(false)
                StatisticsUploader.reportUmengEvent("AlbumSinglePageAddWidget")
                // The adapter's live list is passed through an as cast, which does not copy it, so
                // the presenter receives the same list object the adapter displays.
                presenter.modifyPhotoCount(batchItem.pageInfo, mAdapter.items as ArrayList<Any>, true, null)
                dialog.dismiss()
            }
        })
        builder.setNegativeButton(
            R.string.str_cancel,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
        builder.create().show()
    }

    /**
     * The diff is encoded on a worker thread. Closing and setting the result then happen back on
     * the UI thread. A result is set only for a non-empty diff; with no sprite the diff stays
     * empty, and the screen closes without one.
     */
    override fun onBackPressed() {
        showLoadingDialog()
        ThreadManager.getInstance().execute {
            var diff = ""
            presenter.pageSprite?.let {
                diff = encodeSpriteDiff(it)
            }
            runOnUiThread {
                dismissLoadingDialog()
                if (diff.isNotEmpty()) {
                    val int = Intent()
                    int.putExtra("diff", diff)
                    setResult(Activity.RESULT_OK, int)
                }
                super.onBackPressed()
            }

        }
    }

    /**
     * 编码当前页面的 diff，与已保存的不同时在后台保存
     */
    fun encodeSpriteDiff(pageSprite: LQAlbumPageSprite): String {
        var diffString = ""
        var widgetDiff: LQWidgetDiff? = null
        try {
            try {
                runOnUiThread {
                    showLoadingDialog(false)
                }
                // A null diff leaves bytes null, so the method returns an empty string.
                widgetDiff = pageSprite.diff()
                val bytes = widgetDiff?.encode()
                bytes?.let {
                    diffString = String(it, Charsets.UTF_8)
                    if (!TextUtils.isEmpty(diffString) && presenter.selectIndex < presenter.detailItems.size) {
                        val detailItem = presenter.detailItems[presenter.selectIndex]
                        // TextUtils.equals treats two nulls as equal and a null against text as
                        // different, so a page with no stored diff counts as changed.
                        if (!TextUtils.equals(diffString, detailItem.pageInfo.diff)) {
                            detailItem.pageInfo.state = 1
                            detailItem.pageInfo.diff = diffString
                            var boyOrGirl: ElementRelationInfo? = null
                            // The loop does not stop at a match, so the last photo-type element of
                            // the page is the one saved.
                            for (item in detailItem.elementRelationInfos) {
                                if (ElementVisibleManager.instance.isPhotoType(item.type)) {
                                    boyOrGirl = item
                                }
                            }
                            // Copied into a val so the save task captures one fixed reference and
                            // not the mutable local.
                            val boyOrGirlElement = boyOrGirl
                            ThreadManager.getInstance().execute {
                                presenter.saveRelationAndPage(detailItem.pageInfo, boyOrGirlElement)
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    dismissLoadingDialog()
                }
            }
        } finally {
            // Runs on success and on failure alike, so the native-side diff object is released
            // once whatever encode did.
            widgetDiff?.release()
        }

        return diffString
    }

    /**
     * Shows the photo picker if it was invisible and records the tapped row. Unless an album was
     * already picked, the picker is filtered by the userId of the row's first type 1 relation.
     * Every row is then refreshed with payload 0.
     */
    override fun onClick(position: Int) {
        if (mSelectPhotoView.visibility == View.INVISIBLE) {
            mSelectPhotoView.visibility = View.VISIBLE
        }
        presenter.pendingIndex = position
        if (getSelectIndexBounds() && !mModifyFrom) {
            val item = mAdapter.items[presenter.pendingIndex]
            if (item is EditTextItem) {
                for (info in item.elementRelationInfos) {
                    if (info.type == 1) {
                        mSelectPhotoView.setFilter(info.userId)
                        break
                    }
                }
            }
        }
        mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount, 0)
    }

    /**
     * The picker's retain action sends an empty value for the chosen child element; a picked date
     * is formatted with that element's own format. Both go through submitEdit with retain code 2.
     */
    override fun onClickDate(position: Int, childElementId: String, type: Int) {
        val timePickerDialog =
            TimePickerDialog(this, type, object : TimePickerDialog.OnDateSelectListener {
                override fun onRetain() {
                    presenter.pendingIndex = position
                    if (!getSelectIndexBounds()) {
                        return
                    }
                    val textItem = mAdapter.getItem(position)
                    if (textItem is EditTextItem) {
                        val editMap = HashMap<String, AlbumResourceItem>()
                        for (item in textItem.elementRelationInfos) {
                            // Only the first relation with that child element id is edited; the
                            // break skips any others.
                            if (item.childElementId == childElementId) {
                                editMap[item.childElementId] = AlbumResourceItem(
                                    item.childElementId,
                                    item.isFullType,
                                    "", null, 0
                                )
                                break
                            }
                        }
                        submitEdit(textItem, editMap, position, 2, false)
                    }
                }

                override fun onDateSelected(selectedDate: Date?) {
                    if (selectedDate != null) {
                        presenter.pendingIndex = position
                        if (!getSelectIndexBounds()) {
                            return
                        }
                        val textItem = mAdapter.getItem(position)
                        if (textItem is EditTextItem) {
                            val editMap = HashMap<String, AlbumResourceItem>()
                            var isBabyBirthday = false
                            for (item in textItem.elementRelationInfos) {
                                if (item.childElementId == childElementId) {
                                    // Choosing a date for a type 107 element also fills related
                                    // elements whose md5 is empty: type 106 from Zodiac getAge,
                                    // 108 from getZodiac and 109 from getChineseZodiac. Empty
                                    // results are left out, and 107 itself is skipped in that loop
                                    // because it is already set.
                                    isBabyBirthday = item.type == 107
                                    editMap[item.childElementId] = AlbumResourceItem(
                                        item.childElementId,
                                        item.isFullType,
                                        DateUtils2.formatDateOrDefault(selectedDate.time, item.format), null, 0
                                    )
                                    break
                                }
                            }
                            if (isBabyBirthday) {
                                for (item in textItem.elementRelationInfos) {
                                    when (item.type) {
                                        106 ->
                                            if (item.md5.isNullOrEmpty()) {
                                                val date =
                                                    Zodiac.companion.getAge(selectedDate)
                                                if (date.isNotEmpty()) {
                                                    editMap[item.childElementId] =
                                                        AlbumResourceItem(
                                                            item.childElementId,
                                                            item.isFullType,
                                                            date, null, 0
                                                        )
                                                }
                                            }
                                        107
                                        -> {
                                        }
                                        108
                                        -> if (item.md5.isNullOrEmpty()) {
                                            val date =
                                                Zodiac.companion.getZodiac(
                                                    selectedDate
                                                )
                                            if (date.isNotEmpty()) {
                                                editMap[item.childElementId] =
                                                    AlbumResourceItem(
                                                        item.childElementId,
                                                        item.isFullType,
                                                        date, null, 0
                                                    )
                                            }
                                        }
                                        109
                                        -> if (item.md5.isNullOrEmpty()) {
                                            val date =
                                                Zodiac.companion.getChineseZodiac(
                                                    selectedDate
                                                )
                                            if (date.isNotEmpty()) {
                                                editMap[item.childElementId] =
                                                    AlbumResourceItem(
                                                        item.childElementId,
                                                        item.isFullType,
                                                        date, null, 0
                                                    )
                                            }
                                        }
                                    }
                                }
                            }
                            // The birthday flag reaches TextSaveTask as addBirthday, so it knows
                            // when derived fields were added to the map.
                            submitEdit(textItem, editMap, position, 2, isBabyBirthday)
                        }
                    }
                }
            })
        timePickerDialog.show()
    }

    /**
     * Submits the chosen option for the child element. When that element is type 106, an empty-md5
     * type 107 element also receives a birthday derived from the option text.
     */
    override fun onClickZodiacAge(position: Int, childElementId: String, type: Int) {
        val optionPickerDialog = OptionPickerDialog(this, type,
            object : OptionPickerDialog.OnOptionSelectListener {
                override fun onSelect(select: String) {
                    presenter.pendingIndex = position
                    if (getSelectIndexBounds()) {
                        val textItem = mAdapter.getItem(presenter.pendingIndex)
                        if (textItem is EditTextItem) {
                            val editMap = HashMap<String, AlbumResourceItem>()
                            var isBabyBirthday = false
                            for (item in textItem.elementRelationInfos) {
                                if (item.childElementId == childElementId) {
                                    isBabyBirthday = item.type == 106
                                    editMap[item.childElementId] =
                                        AlbumResourceItem(
                                            item.childElementId,
                                            item.isFullType,
                                            select, null, 0
                                        )
                                    break
                                }
                            }
                            if (isBabyBirthday) {
                                for (item in textItem.elementRelationInfos) {
                                    if (item.type == 107) {
                                        if (item.md5.isNullOrEmpty()) {
                                            // Only options containing the str_replace_age text
                                            // qualify; that text is removed and the rest parsed as
                                            // a whole number of years.
                                            if (select.contains(AppUtils.getString2(R.string.str_replace_age))) {
                                                try {
                                                    val age = Integer.parseInt(
                                                        select.replace(
                                                            AppUtils.getString2(R.string.str_replace_age),
                                                            ""
                                                        )
                                                    )
                                                    val date = Calendar.getInstance()
                                                    // Month 0 is January, so age 3 in year Y gives 1
                                                    // January of Y minus 3, with today's time of day
                                                    // kept. A parse failure is logged, and only the
                                                    // option text is submitted.
                                                    date.set(date.get(Calendar.YEAR) - age, 0, 1)
                                                    val birthday =
                                                        DateUtils2.formatDateOrDefault(
                                                            date.time.time,
                                                            item.format
                                                        )
                                                    editMap[item.childElementId] =
                                                        AlbumResourceItem(
                                                            item.childElementId,
                                                            item.isFullType,
                                                            birthday, null, 0
                                                        )
                                                } catch (e: Exception) {
                                                    com.winom.olog.Log.error(
                                                        "BatchEditActivity",
                                                        "$select toInt error"
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            submitEdit(textItem, editMap, position, 2, false)
                        }
                    }
                }
            })
        optionPickerDialog.show()
    }

    /**
     * Every text, date and option edit funnels here. TextSaveTask runs on the shared pool with the
     * row position and a retain code: 2 for dates and options, 5 for free text from onEdit.
     */
    private fun submitEdit(
        item: EditTextItem, editMap: HashMap<String, AlbumResourceItem>, position: Int,
        retain: Int, addBirthday: Boolean
    ) {
        ThreadManager.getInstance().execute(TextSaveTask(this, editMap, item, position, retain, addBirthday))
    }

    /**
     * When the album database is not initialized, the activity finishes before registering with
     * EventBus, so onEvent is never delivered to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        NBSTraceEngine.startTracing(MultiWorkEditActivity::class.java.name)
        super.onCreate(savedInstanceState)
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish()
            NBSAppInstrumentation.activityCreateEndIns()
            return
        }
        EventBus.getDefault().register(this)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    /**
     * A row whose imgCount is 1 or less cannot be deleted: the keep-one toast shows and no dialog
     * opens.
     */
    override fun onDelete(position: Int) {
        val editTextItem = mAdapter.getItem(position)
        if (editTextItem !is EditTextItem) {
            return
        }
        if (editTextItem.imgCount <= 1) {
            ToastHelper.getInstance().showShortToast(
                this,
                R.string.str_keep_one_widget
            )
            return
        }
        val builder = ConfirmDialog.Builder(this)
        builder.setTitle(R.string.str_delete_widget_title)
        builder.setCloseIcon(true)
        builder.setPositiveButton(R.string.str_delete_widget_confirm, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                showLoadingDialog(false)
                // Only the first relation with isFullType is sent to modifyPhotoCount; the loop
                // breaks right after it.
                val selectItem = editTextItem.elementRelationInfos
                for (item in selectItem) {
                    if (!item.isFullType) {
                        continue
                    }
                    StatisticsUploader.reportUmengEvent("AlbumSinglePageDeleteWidget")
                    presenter.modifyPhotoCount(
                        editTextItem.pageInfo,
                        mAdapter.items as ArrayList<Any>,
                        false,
                        item
                    )
                    dialog.dismiss()
                    break
                }
            }
        })
        builder.setNegativeButton(
            R.string.str_cancel,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
        builder.create().show()
    }

    /**
     * Unregisters from EventBus after the superclass teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * A new dialog is built on each call and stored in mEditTextDialog. Submitting text rewrites
     * the matching child element. Copy-to-same stores the row and relation on the presenter and
     * opens the word bank for REQUEST_FROM_WORK_BANK.
     */
    override fun onEdit(position: Int, elementRelationInfo: ElementRelationInfo) {
        mEditTextDialog = AlbumEditDialog(this,
            object : AlbumEditDialog.OnSelectListener {
                override fun onSelected(content: String) {
                    presenter.pendingIndex = position
                    if (getSelectIndexBounds()) {
                        val textItem = mAdapter.getItem(position)
                        if (textItem is EditTextItem) {
                            val editMap = HashMap<String, AlbumResourceItem>()
                            for (item in textItem.elementRelationInfos) {
                                if (TextUtils.equals(elementRelationInfo.childElementId, item.childElementId)) {
                                    editMap[item.childElementId] = AlbumResourceItem(
                                        item.childElementId,
                                        item.isFullType,
                                        content, null, 0
                                    )
                                    break
                                }
                            }
                            // Removes the WordScriptCache entry for this order, page and child
                            // element before the new text is submitted.
                            WordScriptCache.instance.remove(
                                textItem.orderId,
                                elementRelationInfo.pageId,
                                elementRelationInfo.childElementId
                            )
                            submitEdit(textItem, editMap, position, 5, false)
                        }
                    }
                }
            })
        mEditTextDialog.show()
        mEditTextDialog.bindElement(elementRelationInfo)
        mEditTextDialog.showCopyToSame(object : AlbumEditDialog.OnConfirmListener {
            override fun onConfirm() {
                presenter.pendingIndex = position
                // Refreshes every row with payload 0 before leaving for the word bank.
                mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount, 0)
                presenter.elementRelation = elementRelationInfo
                ARouter.getInstance().build("/biz/wordBank").withInt("type", 1)
                    .navigation(this@MultiWorkEditActivity, REQUEST_FROM_WORK_BANK)
            }
        }, 1)
    }

    /**
     * Delivered on the main thread; posts from modifyCountSuccess and from elsewhere both reload
     * the selected page through the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshAlbumEvent) {
        presenter.loadSelectedPage()
    }

    /**
     * Rows are bound before the scene check, so the list is filled even when no scene comes back.
     * A null scene ends the loading state and clears nextToLast; otherwise the scene is kept on
     * the presenter and loaded with sceneListener.
     */
    override fun onRenderSceneReturn(scene: LQAlbumScene?, item: SingleDetailItem) {
        bindPageItems(item)
        if (scene == null) {
            dismissLoadingDialog()
            nextToLast.set(false)
            return
        }
        presenter.albumScene = scene
        mIvAvatar.loadScene(presenter.albumScene, sceneListener)
    }

    /**
     * Only text rows can be reset; the presenter reports through resetPhotoSuccess or
     * resetPhotoError.
     */
    override fun onReset(position: Int) {
        val editTextItem = mAdapter.getItem(position)
        if (editTextItem !is EditTextItem) {
            return
        }
        val builder = ConfirmDialog.Builder(this)
        builder.setTitle(R.string.str_reset_widget_title)
        builder.setCloseIcon(true)
        builder.setPositiveButton(R.string.str_reset_widget_confirm, object : DialogInterface.OnClickListener {
            override fun onClick(
                dialog: DialogInterface,
                which: Int
            ) {
                showLoadingDialog(false)
                StatisticsUploader.reportUmengEvent("AlbumSinglePageResetWidget")
                presenter.resetPhoto(editTextItem)
                dialog.dismiss()
            }
        })
        builder.setNegativeButton(
            R.string.str_cancel,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
        builder.create().show()
    }


    /**
     * sceneReady is false from here until onStop sets it true, and updateSuccess returns early
     * while it is true. On every start after the first, a refresh is queued through the effect
     * view and then run as updateSuccess(null) on the UI thread.
     */
    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(MultiWorkEditActivity::class.java.name)
        super.onStart()
        presenter.sceneReady = false
        mIvAvatar.onResume()
        if (firstStart) {
            firstStart = false
        } else {
            mIvAvatar.queueEvent {
                runOnUiThread {
                    updateSuccess(null)
                }
            }
        }
        NBSAppInstrumentation.activityStartEndIns()
    }

    /**
     * When finishing, the scene is unloaded with the same listener used to load it, the scene and
     * sprite references are dropped, and the view is paused. Otherwise a SceneUpdateTask runs on
     * the pool and the view is left as it is.
     */
    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(MultiWorkEditActivity::class.java.name)
        super.onStop()
        presenter.sceneReady = true
        if (isFinishing) {
            presenter.albumScene?.let {
                mIvAvatar.unLoadScene(it, sceneListener)
                presenter.albumScene = null
                presenter.pageSprite = null
            }
            mIvAvatar.onPause()
            dismissLoadingDialog()
        } else {
            ThreadManager.getInstance().execute(SceneUpdateTask(this))
        }
    }

    /**
     * Toggles element visibility for the current page; the loading dialog is closed in
     * visibleOrGoneSuccess or visibleOrGoneError.
     */
    override fun onVisible() {
        if (presenter.selectIndex < presenter.detailItems.size) {
            val detailItem = presenter.detailItems[presenter.selectIndex]
            showLoadingDialog(false)
            presenter.toggleVisibleOrGone(detailItem)
        }
    }

    /**
     * Maps a widget id from the scene to its list row and to the matching edit action.
     */
    override fun onWidgetClicked(widgetId: String?) {
        if (widgetId != null) {
            for (count in mAdapter.items.indices) {
                val item = mAdapter.items[count]
                if (item !is EditTextItem) {
                    continue
                }
                for (element in item.elementRelationInfos) {
                    if (element.childElementId != widgetId) {
                        continue
                    }
                    when {
                        element.isSecondGroupType -> {
                            onClickDate(
                                count,
                                widgetId,
                                element.type
                            )
                        }
                        element.isThirdGroupType -> {
                            onClickZodiacAge(count, widgetId, element.type)
                        }
                        element.isFirstGroupType -> {
                            onEdit(count, element)
                        }
                        element.isFullType -> {
                            onClick(count)
                        }
                        else -> {

                        }
                    }
                    // This break leaves only the inner loop, so every row holding that child
                    // element id is dispatched.
                    break
                }
            }
        }

    }

    override fun resetPhotoError() {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(
            this,
            R.string.str_reset_photo_failed
        )
    }

    /**
     * Refreshes only the reset row, with payload 1, and only while pendingIndex is still inside
     * the list.
     */
    override fun resetPhotoSuccess() {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(
            this,
            R.string.str_reset_photo_success
        )
        if (getSelectIndexBounds()) {
            mAdapter.notifyItemChanged(presenter.pendingIndex, 1)
        }
    }

    fun shareError(message: String) {
        dismissLoadingDialog()
        ToastHelper.getInstance().showToastText(this, message)
    }

    /**
     * Builds a ShareItem for a WeChat session webpage and posts it on EventBus; nothing in this
     * class subscribes to ShareItem. Test mode switches both the redirect host and the app id.
     */
    @Throws(UnsupportedEncodingException::class)
    fun shareSuccess(
        code: String,
        page: PageRelationInfo?,
        thumbData: ByteArray?,
        nickname: String?
    ) {
        dismissLoadingDialog()
        if (page != null) {
            val data = ShareItem()
            data.title = AppUtils.getFormattedString(
                R.string.str_share_title,
                presenter.bookId, nickname
            )
            data.desc = AppUtils.getString2(R.string.str_share_desc)
            data.thumbData = thumbData
            data.type = "WXWebpageObject"
            data.to = "session"
            val host = if (AppProperties.getInstance().isTestMode())
                "https://api-test.example/static/friend/index.html"
            else
                "https://www.share-site.example/friend/index.html"
            val appId =
                if (AppProperties.getInstance().isTestMode())
                    "WECHAT_TEST_APP_ID"
                else
                    "WECHAT_APP_ID"
            val url =
                "https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=%s#wechat_redirect"
            // Only the state value is URL-encoded. For page 12, order 34, version 1 and code c, it
            // is "page_id=12&order_id=34&version=1&share_code=c&page=sendword", with each &
            // becoming %26 and each = becoming %3D. The host is inserted as it is.
            val encrypt = URLEncoder.encode(
                "page_id=" + page.pageId + "&order_id=" + page.orderId + "&version=" + page.version + "&share_code=" + code
                        + "&page=sendword", Charsets.UTF_8.name()
            )
            // Fills the OAuth authorize template in order: appid, redirect_uri and state.
            val weChatUrl = String.format(url, appId, host, encrypt)
            com.winom.olog.Log.error(
                TAG,
                weChatUrl
            )
            val gson = GsonUtils.getGson()
            val shareAlbumPageItem = ShareAlbumPageItem(weChatUrl, "", "")
            // When the object from GsonUtils is a Gson, serialization goes through the
            // instrumentation wrapper; otherwise toJson is called on it directly.
            data.params = if (gson !is Gson) gson.toJson(shareAlbumPageItem)
            else NBSGsonInstrumentation.toJson(gson, shareAlbumPageItem)
            EventBus.getDefault().post(data)
        }
    }

    /**
     * Ignored while a commit is running or while the activity is stopped, because sceneReady is
     * true between onStop and the next onStart.
     */
    override fun updateSuccess(pageRelationInfo: PageRelationInfo?) {
        if (presenter.commiting || presenter.sceneReady) {
            return
        }
        updateProgress()
        loadCurrentItem()
    }

    override fun updateWordSuccess(needDismiss: Boolean) {
        dismissLoadingDialog()
        if (needDismiss) {
            ToastHelper.getInstance().showShortToast(
                this,
                R.string.str_update_word_success
            )
        }
        // The second argument is an item count, so rows pendingIndex through pendingIndex + 4 are
        // refreshed; for example, pendingIndex 2 refreshes rows 2 to 6.
        mAdapter.notifyItemRangeChanged(presenter.pendingIndex, 5)
    }

    /**
     * Counts, across all pages, the elements that are not at progress 1 and are marked isHidden,
     * and how many of those have edited set to 1. Example: 4 counted and 3 edited gives 0.75. The
     * subtitle turns the complete colour only at 1 or above.
     */
    private fun updateProgress() {
        ThreadManager.getInstance().execute {
            var count = 0F
            var editedCount = 0F
            for (item in presenter.detailItems) {
                for (element in item.elementRelationInfos) {
                    if (element.progress == 1) {
                        continue
                    }
                    if (element.isHidden) {
                        count++
                        if (element.edited == 1) {
                            editedCount++
                        }
                    }
                }
            }
            runOnUiThread run@{
                // With nothing counted, both totals are 0 and progress falls back to 0, avoiding 0
                // divided by 0.
                val progress = if (editedCount + count > 0) editedCount / count else 0F
                if (toolbar != null) {
                    toolbar.setSubtitleTextColor(if (progress >= 1) AppUtils.getColor(
                        R.color.color_progress_complete) else AppUtils.getColor(R.color.color_progress_incomplete))
                }
                // In single-page mode the colour is still set, but the subtitle text is not.
                if (presenter.pageId != 0L) {
                    return@run
                }
                setToolbarSubtitle(
                    AppUtils.getFormattedString(
                        R.string.str_edit_progress, TypeMappersKt.formatPercent(progress)
                    )
                )
            }
        }
    }

    override fun visibleOrGoneError(show: Boolean) {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(
            this,
            if (show) R.string.str_show_widget_failed else R.string.str_hide_widget_failed
        )
    }

    override fun visibleOrGoneSuccess(show: Boolean) {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(
            this,
            if (show) R.string.str_show_widget_success else R.string.str_hide_widget_success
        )
        if (getSelectIndexBounds()) {
            mAdapter.notifyItemChanged(presenter.pendingIndex, 1)
        }
    }

    /**
     * The first and second calls only count; from the third call on, the tips and close views are
     * shown until the close button resets the count.
     */
    fun showTipsIfNeeded() {
        clickNextCount++
        if (clickNextCount >= 3) {
            mTvTips.visibility = View.VISIBLE
            mTvClose.visibility = View.VISIBLE
        }
    }

    @Synchronized
    fun nextPage(toNext: Boolean) {
        if (nextToLast.get()) {
            return
        }
        showLoadingDialog()
        nextToLast.set(true)
        ThreadManager.getInstance().execute(PageSwitchTask(this, toNext))
    }

    /**
     * Repeated taps while commiting only show a toast. Without a page sprite, the flag and loading
     * dialog are cleared right away; otherwise SpriteApplyTask runs, and commitSuccess or
     * commitError close the dialog.
     */
    override fun onRightTextAction(view: View?) {
        super.onRightTextAction(view)
        if (presenter.commiting) {
            ToastHelper.getInstance().showShortToast(
                this,
                R.string.str_committing
            )
            return
        }
        presenter.commiting = true
        showLoadingDialog()
        presenter.pageSprite?.let {
            ThreadManager.getInstance().execute(SpriteApplyTask(it, this))
        } ?: run {
            presenter.commiting = false
            dismissLoadingDialog()
        }
    }

    /**
     * This and the restart and resume overrides only wrap the superclass call with instrumentation
     * hooks.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, MultiWorkEditActivity::class.java.name)
        return super.onKeyDown(keyCode, event)
    }

    public override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(MultiWorkEditActivity::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(MultiWorkEditActivity::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    companion object {
        const val TAG = "MultiWorkEditActivity"
        /**
         * Request codes for the word bank route and the class switch route, checked in
         * onActivityResult.
         */
        const val REQUEST_FROM_WORK_BANK = 102

        const val SWITCH_CLASS = 101

        /**
         * Compared against the "from" extra stored in layoutType; this value hides the save action
         * and the add row.
         */
        const val FROM_ONE_KEY_CREATE_ALBUM = 100

        @JvmStatic
        fun newIntent(
            context: Context, index: Int,
            classId: String, name: String, editOrSave: Int,
            rowId: Long = 0, from: Int = 0, albumType: Int
        ): Intent {
            val intent = Intent(context, MultiWorkEditActivity::class.java)
            intent.putExtra("index", index)
            intent.putExtra("classId", classId)
            intent.putExtra("row_id", rowId)
            intent.putExtra("nickname", name)
            intent.putExtra("edit_or_save", editOrSave)
            intent.putExtra("from", from)
            intent.putExtra("album_type", albumType)
            return intent
        }
    }
}
