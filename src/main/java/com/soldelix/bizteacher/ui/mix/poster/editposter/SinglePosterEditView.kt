/*
 * Runs a screen for editing one poster. A template list picks the poster, an effect view renders
 * its scene, and a list of editable elements sits below. The view model is the central state: the
 * intent and StashHolder fill it, clicks and dialogs change it through the view model's update
 * calls, and LiveData observers send each result back as list refreshes, toasts and scene reloads.
 * Most edit callbacks pass through getPosterContentItem, which records the selected row that later
 * observers refresh. Saving stashes the result, returns the template md5 to the calling activity
 * and finishes it.
 */
package com.soldelix.bizteacher.ui.mix.poster.editposter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Size
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout
import com.soldelix.bizgroup.model.CheckAlbumItem
import com.soldelix.bizgroup.model.PosterFrameItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.bizteacher.model.PosterContentItem
import com.soldelix.bizteacher.model.PosterTitleItem
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView
import com.soldelix.bizteacher.ui.mix.poster.editposter.adapter.PosterEditAdapter
import com.soldelix.bizteacher.ui.mix.poster.editposter.adapter.PosterTitleAdapter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.network.EntityService
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.libmediaeffect.LQEffectControl
import com.soldelix.tonot.libmediaeffect.LQEffectView
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterSprite
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.data.UiState
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import album.theme.dialog.AlbumSelectDialog
import album.theme.dialog.TimePickerDialog
import album.image.AlbumResourceItem
import album.storage.ElementRelationInfo
import app.resource.IdRes
import app.resource3.ViewIds
import app.shared.teacher.LayoutIds
import app.resource.StringIds
import app.person.dialog.TextInputDialog
import app.album.mix.PosterRenderManager
import app.events.ClassListItem
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.util.AppUtils
import java.util.Date
import java.util.HashMap

/**
 * Implements the adapter's element-click callbacks, the sprite's widget-click callback and the
 * template-selection callback, so all three routes end in this class.
 */
@NBSInstrumented
class SinglePosterEditView(context: Context) :
    AppBaseViewDelegate(context),
    PosterEditAdapter.OnPosterItemListener,
    LQPosterSprite.LQPosterSpriteListener,
    ArtTemplateView.ArtTemplateSelectListener {
    /**
     * Shared editing state (posterId, selectedIndex, scene, timestamp and more); it is obtained in
     * initViews before anything that reads it.
     */
    private lateinit var mPosterViewModel: SinglePosterEditViewModel
    private lateinit var mIvAvatar: LQEffectView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: TypedItemList
    private lateinit var mRvTemplate: ArtTemplateView
    private lateinit var mSelectPhotoView: SingleSelectPhotoLayout
    /**
     * Created lazily on the first album request and reused after that, so the class chosen for it
     * stays set between openings.
     */
    private var checkAlbumDialog: AlbumSelectDialog? = null
    private var mEditTextDialog: TextInputDialog? = null
    /**
     * Size looked up from posterTag in initViews; loadAvatar only resizes and loads the source
     * image when this is not null.
     */
    private var mSize: Size? = null
    private lateinit var mSrcAvatar: BaseImageView

    // 点击海报上的元素时，找到对应的条目并打开相应的编辑方式
    override fun onWidgetClicked(childElementId: String?) {
        // A null or empty id cannot match any element, so nothing opens.
        if (childElementId.isNullOrEmpty()) {
            return
        }
        // 获取当前所有的元素
        val itemCount = mAdapter.items.size
        // 遍历当前元素
        for (i in 0 until itemCount) {
            val item = mAdapter.items[i]
            if (item is PosterContentItem) {
                // 头像相关的元素
                val imageElement = item.imageElement
                // Only the image element with the same id opens the photo picker, and only if its
                // type is not 6. The scan keeps going after a match, so a later row with the same
                // id also gets onClick.
                if (imageElement != null
                    && (imageElement.childElementId == childElementId)
                    && (imageElement.type != 6)
                ) {
                    onClick(i)
                }
                // 标签元素：日期、生肖年龄或文字编辑
                for (relationInfo in item.labelElementList) {
                    // 判断childElementId是不是符合的
                    if (relationInfo.childElementId != childElementId) {
                        continue
                    }
                    // The group checks run in a fixed order (second, third, first), so an element
                    // that matches more than one group goes to the first matching branch only.
                    if (relationInfo.isSecondGroupType) {
                        // 日期相关
                        val dateFormatType: Int = PosterRenderManager.mapDateFormatType(relationInfo)
                        onClickDate(i, childElementId, dateFormatType)
                    } else if (relationInfo.isThirdGroupType) {
                        onClickZodiacAge(i, childElementId, relationInfo.type)
                    } else if (relationInfo.isFirstGroupType) {
                        // 文字编辑
                        onEdit(i, relationInfo)
                    }
                    // 已经找到了对应的childElementId，就停止遍历了
                    break
                }
            }
        }
    }

    /**
     * Only onLoad acts. It closes the loading dialog that was opened before renderScene or
     * loadScene, so each scene load needs this listener passed in.
     */
    private val mEffectListener = object : LQEffectControl.EffectListener {
        override fun onLoad(isBgLoaded: Boolean) {
            dismissLoadingDialog()
        }

        override fun onUnload(isBgUnloaded: Boolean) {
            // Nothing needs to do here
        }

        override fun onExportBegin() {
            // Nothing needs to do here
        }

        override fun onExportEnd(code: Int) {
            // Nothing needs to do here
        }
    }

    override fun provideVLayoutRes(): Int = LayoutIds.R

    override fun initViews(
        savedViewState: Boolean,
        intent: Intent?,
        savedInstanceState: Bundle?
    ) {
        initAppHeaderView()
        setHeaderTitle(AppUtils.getString(StringIds.p2))
        showHeaderRightTextView(getString(StringIds.Ta))
        // This must come before initRvContent, because the content adapter is built with this view
        // model.
        mPosterViewModel = ViewModelProviderHelper[mViewModelStoreOwner!!, SinglePosterEditViewModel::class.java]
        mSrcAvatar = view(IdRes.d2) as BaseImageView

        // 从 Intent 中读取模板和图片参数
        intent?.let {
            // Missing extras become empty strings, so posterId and posterTag are never null here
            // and the posterTag!! below cannot throw.
            mPosterViewModel.posterId = it.getStringExtra("template_md5") ?: ""
            mPosterViewModel.posterTag = it.getStringExtra("path") ?: ""
            mPosterViewModel.imagePath = it.getStringExtra("source_path") ?: ""
            mPosterViewModel.diff = it.getStringExtra("diff")
            mPosterViewModel.schoolInfo = it.getSerializableExtra("model") as EntityService.SchoolInfoDataItem?
            mSize = ClassListItem.INSTANCE.getImageSize(mPosterViewModel.posterTag!!)
            // Takes the items stashed by the screen that opened this one; success() stashes
            // through the same holder when this screen returns.
            mPosterViewModel.indexList = StashHolder.takeItems()
        }

        // The order matters: the adapter and the effect view must exist before the observers and
        // the first renderScene, which initTemplateRecyclerView starts, can use them.
        initRvContent()
        initEffectView()
        initLiveData()
        initSelectPhoto()
        initTemplateRecyclerView()
    }

    private fun initSelectPhoto() {
        mSelectPhotoView = view(IdRes.K4) as SingleSelectPhotoLayout
        mSelectPhotoView.setListener(object : SingleSelectPhotoLayout.SingleSelectionListener {
            override fun onBack() {
                // 展示相册
                if (checkAlbumDialog == null) {
                    // Switching class opens a separate screen for a result; the new classId comes
                    // back in onActivityResult under SWITCH_CLASS.
                    checkAlbumDialog = AlbumSelectDialog(mContext, object : AlbumSelectDialog.OnAlbumSelectListener {
                        override fun onClassChanged(classId: String) {
                            ARouter.getInstance()
                                .build("/biz/switchClass")
                                .withString("classId", classId)
                                .navigation(mContext as Activity, SWITCH_CLASS)
                        }

                        override fun onItemSelected(item: CheckAlbumItem, name: String) {
                            mSelectPhotoView.setAlbum(item, name)
                        }
                    })
                    checkAlbumDialog?.let {
                        it.setClassId("")
                    }
                }
                checkAlbumDialog?.show()
            }

            override fun onPhotoSelected(info: PhotoInfo?, item: CheckAlbumItem?) {
                // The picker is hidden as soon as a choice arrives, even if the choice is dropped
                // below.
                if (mSelectPhotoView.visibility == View.VISIBLE) {
                    mSelectPhotoView.visibility = View.INVISIBLE
                }
                // selectedIndex was set by the row click through getPosterContentItem. A null
                // photo, or an index of -1 after a template switch, ends here.
                if (info == null || !getSelectIndexBounds(mPosterViewModel.selectedIndex)) {
                    return
                }

                // The loading dialog is closed later by the scene load, once the view model posts
                // its result.
                val data =  mAdapter.getItem(mPosterViewModel.selectedIndex) ?: return
                if (data is PosterContentItem) {
                    showLoadingDialog()
                    mPosterViewModel.updatePhotoDiff(data, info)
                }
            }
        })
    }

    private fun initRvContent() {
        mRecyclerView = view(IdRes.O3) as RecyclerView
        mAdapter = TypedItemList()
        mAdapter.register(PosterTitleItem::class.java, PosterTitleAdapter())
        // Title rows and content rows share one list; content rows call this class back through
        // the element listener.
        mAdapter.register(PosterContentItem::class.java, PosterEditAdapter(mPosterViewModel, this))
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(mContext)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEffectView() {
        mIvAvatar = view(IdRes.h1) as LQEffectView
        // While a finger is down or moving, the parent is told not to intercept, so dragging on
        // the poster does not scroll the page. Up and cancel events hand control back to the
        // parent.
        mIvAvatar.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                else -> v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false lets the effect view still get the event for its own handling.
            false
        }
    }

    private fun initLiveData() {
        // Result of savePoster, started from the header button. Example: Success with errCode 1
        // finishes the screen even if data is null; Success with errCode 0 finishes only when data
        // is not null, and otherwise shows the failure toast.
        mPosterViewModel.saveImageResult.observe(mLifecycleOwner!!, Observer {
            dismissLoadingDialog()
            if (it is UiState.Error<*>) {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.q6)
            } else if (it is UiState.Success<*>) {
                val code = it.errCode
                if (code == 1) {
                    success(it.data as ExtraData?)
                } else {
                    if (it.data == null) {
                        ToastHelper.getInstance().showShortToast(mContext, StringIds.q6)
                    } else {
                        success(it.data as ExtraData?)
                    }
                }
            }
        })

        // isTextMode is cleared on every emission, including failures. On failure onLoad will
        // never come, so the loading dialog is closed here instead.
        mPosterViewModel.sceneResult.observe(mLifecycleOwner!!, Observer {
            val data = it
            mPosterViewModel.isTextMode = false
            if (data is UiState.Error<*> || data == null || data.data == null) {
                dismissLoadingDialog()
                return@Observer
            }
            mIvAvatar.loadScene(data.data, mEffectListener)
        })

        // Replaces all title and content rows at once, then redraws the whole list, so row indexes
        // may change.
        mPosterViewModel.itemListResult.observe(mLifecycleOwner!!, Observer {
            mAdapter.removeInstances(PosterTitleItem::class.java)
            mAdapter.removeInstances(PosterContentItem::class.java)
            mAdapter.appendAll(it)
            mAdapter.notifyDataSetChanged()
        })

        // The scene is reloaded whether or not the reset succeeded; failure only adds a toast. The
        // row refresh uses payload 1.
        mPosterViewModel.resetResult.observe(mLifecycleOwner!!, Observer {
            dismissLoadingDialog()
            val data = it
            if (!data) {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.rb)
            }
            mIvAvatar.loadScene(mPosterViewModel.scene, mEffectListener)
            mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, 1)
        })

        // Toggling visibility shows a toast either way, but the scene is reloaded only on success.
        mPosterViewModel.visibleResult.observe(mLifecycleOwner!!, Observer {
            dismissLoadingDialog()
            val data = it
            if (!data) {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.R9)
            } else {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.S9)
                mIvAvatar.loadScene(mPosterViewModel.scene, mEffectListener)
            }

            mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, 1)
        })

        // The toast text on failure depends on isVisible. On success the row gets payload 1 when
        // visible and payload 0 otherwise, and the scene is reloaded.
        mPosterViewModel.saveResult.observe(mLifecycleOwner!!, Observer {
            dismissLoadingDialog()
            val data = it
            if (!data) {
                ToastHelper.getInstance().showShortToast(
                    mContext, if (mPosterViewModel.isVisible) {
                        StringIds.O9
                    } else {
                        StringIds.M9
                    }
                )
                return@Observer
            }
            if (mPosterViewModel.isVisible) {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.P9)
                mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, 1)
            } else {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.N9)
                mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, 0)
            }
            mIvAvatar.loadScene(mPosterViewModel.scene, mEffectListener)
        })

        // The refresh uses the payload that came with the result. Payload 5 also sends a second
        // refresh with payload 1. The scene is reloaded only when the update succeeded.
        mPosterViewModel.labelItem.observe(mLifecycleOwner!!, Observer {
            if (it.success) {
                mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, it.payload)
                if (it.payload == 5) {
                    mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, 1)
                }
                mIvAvatar.loadScene(mPosterViewModel.scene, mEffectListener)
            } else {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.rb)
                mAdapter.notifyItemChanged(mPosterViewModel.selectedIndex, it.payload)
            }
        })
    }

    /**
     * 初始化模板列表
     */
    private fun initTemplateRecyclerView() {
        mRvTemplate = view(IdRes.R3) as ArtTemplateView
        mRvTemplate.templateType = ArtTemplateView.TemplateType.TYPE_POSTER
        mRvTemplate.artTemplateSelectListener = this
        mRvTemplate.loadData()
        mRvTemplate.updateSelectedMd5(mPosterViewModel.posterId ?: "")
        // With no template from the intent, the plain source image is shown; otherwise the scene
        // render starts under a loading dialog.
        if (mPosterViewModel.posterId.isNullOrEmpty()) {
            loadAvatar()
        } else {
            showLoadingDialog()
            mPosterViewModel.renderScene(mIvAvatar, this)
        }
    }

    /**
     * Template list callback. START only checks support and the loading state, SUCCESS switches to
     * the downloaded template, and every other state counts as a failure.
     */
    override fun onSelect(downloadState: ArtTemplateView.DownloadState, posterFrameItem: PosterFrameItem) {
        when (downloadState) {
            ArtTemplateView.DownloadState.STATE_START -> {
                if (posterFrameItem.isVersionSupported) {
                    val itemId = posterFrameItem.id
                    // An item with no id goes back to the source image, but only if a different,
                    // non-empty template is on screen at the moment.
                    if (itemId.isNullOrEmpty()) {
                        if (mPosterViewModel.posterId != posterFrameItem.md5 && !mPosterViewModel.posterId.isNullOrEmpty()) {
                            loadAvatar()
                            mRvTemplate.reloadSelected()
                        }
                    } else {
                        // For items with an id, the loading dialog follows the item's isSucceed
                        // flag.
                        if (posterFrameItem.isSucceed) {
                            dismissLoadingDialog()
                        } else {
                            showLoadingDialog()
                        }
                    }
                } else {
                    ToastHelper.getInstance().showShortToast(mContext, StringIds.Cb)
                }
            }
            ArtTemplateView.DownloadState.STATE_SUCCESS -> {
                // Picking the template already on screen does nothing.
                if (mPosterViewModel.posterId == posterFrameItem.md5) {
                    return
                }
                // Rapid switching is throttled. Example: with the last switch at 10,000 ms, a
                // click at 11,200 is 1,200 ms later, so it only shows a toast; a click at 11,600
                // goes ahead.
                if (mPosterViewModel.timestamp > 0) {
                    val clickTime: Long = System.currentTimeMillis()
                    if (clickTime - mPosterViewModel.timestamp < 1500) {
                        ToastHelper.getInstance().showShortToast(mContext, StringIds.u6)
                        return
                    }
                }

                // The timestamp is only updated on a switch that goes ahead, so throttled clicks
                // do not restart the 1,500 ms window.
                mPosterViewModel.timestamp = System.currentTimeMillis()
                showLoadingDialog()
                mSrcAvatar.visibility = View.GONE
                mIvAvatar.visibility = View.VISIBLE
                mRecyclerView.visibility = View.VISIBLE
                // The old row selection is cleared because the new template gets a new item list.
                mPosterViewModel.selectedIndex = -1
                mPosterViewModel.posterId = posterFrameItem.md5
                mPosterViewModel.isTextMode = true
                mPosterViewModel.renderScene(mIvAvatar, this)
                mRvTemplate.reloadSelected()
            }
            else -> {
                // Any state other than START or SUCCESS closes the loading dialog and shows the
                // failure toast.
                dismissLoadingDialog()
                ToastHelper.getInstance().showShortToast(mContext, StringIds.C1)
            }
        }
    }

    /**
     * Shows the source image instead of the rendered poster and hides the element list.
     */
    private fun loadAvatar() {
        // The width and height come from mSize, so the image view is laid out at the size that was
        // looked up.
        mSize?.let {
            val params = mSrcAvatar.layoutParams as ConstraintLayout.LayoutParams
            params.width = it.width
            params.height = it.height
            mSrcAvatar.layoutParams = params
            val imageLoader = ServiceManager.getInstance().getService(ImageLoader::class.java)
            val builder = DisplayOptions.Builder()
            builder.setTag(mPosterViewModel.posterTag)
            builder.setHeight(it.height)
            builder.setWidth(it.width)
            builder.setTarget(mSrcAvatar)
            imageLoader.load(builder.build())
        }
        mSrcAvatar.visibility = View.VISIBLE
        mIvAvatar.visibility = View.GONE
        mRecyclerView.visibility = View.GONE
        // An empty posterId marks "no template". The check in initTemplateRecyclerView and the
        // STATE_START branch both test it with isNullOrEmpty.
        mPosterViewModel.posterId = ""
    }

    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        super.onClick(v)
        when {
            // The header's right text button starts the save; the outcome arrives through
            // saveImageResult.
            v?.id == ViewIds.headerRightOpt -> {
                showLoadingDialog()
                mPosterViewModel.savePoster()
            }
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    /**
     * Both callbacks find the row's label with the same id and call updateLabelDiff with payload
     * 2.
     */
    override fun onClickDate(selectedIndex: Int, childElementId: String, dateFormatType: Int) {
        TimePickerDialog(mContext, dateFormatType, object : TimePickerDialog.OnDateSelectListener {
            // onRetain sends the label with empty content.
            override fun onRetain() {
                val item = getPosterContentItem(selectedIndex) ?: return
                val map = HashMap<String, AlbumResourceItem>()
                for (relationInfo in item.labelElementList) {
                    if (relationInfo.childElementId == childElementId) {
                        map[relationInfo.childElementId] = AlbumResourceItem(relationInfo.childElementId, relationInfo.isFullType, "", null, 0)
                        break
                    }
                }
                mPosterViewModel.updateLabelDiff(item, map, 2, false)
            }

            // A null date is ignored; otherwise the date is formatted with the label's own format.
            override fun onDateSelected(date: Date?) {
                if (date == null) {
                    return
                }
                val item = getPosterContentItem(selectedIndex) ?: return
                val map = HashMap<String, AlbumResourceItem>()
                for (relationInfo in item.labelElementList) {
                    if (relationInfo.childElementId == childElementId) {
                        map[relationInfo.childElementId] = AlbumResourceItem(relationInfo.childElementId, relationInfo.isFullType, DateUtils2.formatDateOrDefault(date.time, relationInfo.format), null, 0)
                        break
                    }
                }

                mPosterViewModel.updateLabelDiff(item, map, 2, false)
            }
        }).show()
    }

    /**
     * getPosterContentItem stores the index first, so the visibleResult observer refreshes this
     * row.
     */
    override fun onVisible(selectedIndex: Int) {
        val item = getPosterContentItem(selectedIndex) ?: return
        showLoadingDialog()
        mPosterViewModel.toggleElementVisibility(item)
    }

    override fun onReset(index: Int) {
        val item = getPosterContentItem(index) ?: return
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(StringIds.T9)
        builder.setCloseIcon(true)
        // Reset runs only after the user confirms; the outcome arrives through resetResult.
        builder.setPositiveButton(StringIds.Q9, DialogInterface.OnClickListener { dialog,
            which ->
            showLoadingDialog()
            mPosterViewModel.resetPhoto(item)
            dialog.dismiss()
        })
        builder.setNegativeButton(StringIds.w9, DismissClickListener())
        builder.create().show()
    }

    /**
     * Shows the photo picker for this row. getPosterContentItem is called for its side effect of
     * storing selectedIndex, which onPhotoSelected reads later.
     */
    override fun onClick(selectedIndex: Int) {
        if (mSelectPhotoView.visibility == View.INVISIBLE) {
            mSelectPhotoView.visibility = View.VISIBLE
        }
        mAdapter.notifyItemRangeChanged(mPosterViewModel.selectedIndex, 0)
        getPosterContentItem(selectedIndex)
        mAdapter.notifyItemRangeChanged(mPosterViewModel.selectedIndex, 0)
    }

    // 默认不处理生肖、年龄类元素的点击
    open fun onClickZodiacAge(selectedIndex: Int, childElementId: String, type: Int) {}

    /**
     * A new dialog is made for every edit and replaces the old reference.
     */
    override fun onEdit(selectedIndex: Int, elementRelationInfo: ElementRelationInfo) {
        mEditTextDialog =
            TextInputDialog(mContext, object : TextInputDialog.TextConfirmListener {
                override fun onTextConfirmed(content: String) {
                    val item = getPosterContentItem(selectedIndex) ?: return
                    val map = HashMap<String, AlbumResourceItem>()
                    for (labelInfo in item.labelElementList) {
                        if (elementRelationInfo.childElementId == labelInfo.childElementId) {
                            // The label is looked up again by id in the row's current list when
                            // the text is confirmed, rather than using the object passed in.
                            map[labelInfo.childElementId] = AlbumResourceItem(labelInfo.childElementId, labelInfo.isFullType, content, null, 0)
                            break
                        }
                    }
                    mPosterViewModel.updateLabelDiff(item, map, 5, false)
                }
            })
        mEditTextDialog?.show()
        // Set after show(), just before the relation info is handed to the dialog.
        elementRelationInfo.localPath = mPosterViewModel.posterId ?: ""
        mEditTextDialog?.setRelationInfo(elementRelationInfo)
    }

    /**
     * The effect view always resumes. The scene is rebuilt on its event queue only when no render
     * is pending, which brings back the scene freed in onStop.
     */
    override fun onResume() {
        super.onResume()
        mIvAvatar.onResume()
        // 处于编辑处理中，不影响它的操作
        if (mPosterViewModel.isRenderPending) {
            return
        }
        // 在 GL 线程上重新渲染场景
        mIvAvatar.queueEvent {
            mPosterViewModel.renderScene(mIvAvatar, this@SinglePosterEditView)
        }
    }

    override fun onStop() {
        super.onStop()
        val activity = mContext
        // Resources are freed only when the activity is going to the background. When it is
        // finishing, this step is skipped.
        if (activity is Activity && !activity.isFinishing) {
            // 切后台时释放场景资源
            mPosterViewModel.scene?.let {
                mIvAvatar.unLoadScene(it, mEffectListener)
                mPosterViewModel.scene = null
                mPosterViewModel.sprite = null
            }
            mIvAvatar.onPause()
        }
    }

    /**
     * True only for 0 until the item count. Example: with 4 items, indexes 0 to 3 pass, while -1
     * and 4 fail.
     */
    fun getSelectIndexBounds(selectedIndex: Int): Boolean {
        return selectedIndex >= 0 && selectedIndex < mAdapter.items.size
    }

    /**
     * Returns the content row at index, or null for a title row or an index out of range.
     */
    private fun getPosterContentItem(index: Int): PosterContentItem? {
        // The index is stored before the range check, so even an out-of-range index becomes the
        // selected index.
        mPosterViewModel.selectedIndex = index
        if (!getSelectIndexBounds(index)) {
            return null
        }
        val item = mAdapter.getItem(index)
        return if (item is PosterContentItem) item else null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the class-switch request from the album dialog is handled here, and only when it
        // returns data.
        if (requestCode != SWITCH_CLASS || intent == null) {
            return
        }
        val classId = intent.getStringExtra("classId")
        if (classId != null) {
            checkAlbumDialog?.setClassId(classId, true)
        }
    }

    /**
     * Stashes the result item for the calling screen, returns the template md5 with RESULT_OK and
     * closes the activity.
     */
    private fun success(item: ExtraData?) {
        ToastHelper.getInstance().showShortToast(mContext, StringIds.R7)
        val data = Intent()
        if (item != null) {
            StashHolder.stashItems(listOf(item))
        }
        data.putExtra("md5", mPosterViewModel.posterId)
        peekContextAsActivity()?.run {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Clears the template listener so that late download callbacks do not reach this view after it
     * closes.
     */
    override fun finish() {
        super.finish()
        mRvTemplate.artTemplateSelectListener = null
    }

    /**
     * Used for the negative button of the reset dialog; it only closes the dialog.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    companion object {
        const val TAG = "SinglePosterEditView"
        /**
         * Request code used when navigating to the class switch and checked in onActivityResult.
         */
        const val SWITCH_CLASS = 0x65
    }
}
