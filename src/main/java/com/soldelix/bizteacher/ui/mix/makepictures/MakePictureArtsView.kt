/*
 * Hosts three tabbed editing screens (matting, photo frames and poster) inside one content
 * container, building the matting view at once and the other two only when their tab is first
 * chosen. initViews wires the tabs and then calls initViewModelData. Its observers on the shared
 * MakePicturesViewModel unlock the later tabs and send grouped results to ArtGalleryActivity.
 * Clicks go through onClick, which refuses to switch while work runs, and then through visibleTab,
 * which shows one child and hides the rest. Resume, stop, detach and finish reach whichever
 * children exist, and activity results go only to the poster view.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.soldelix.bizteacher.ui.art.ArtGalleryActivity
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.memory.R
import app.events.EventPoster
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MakePictureArtsView(context: Context) : AppBaseViewDelegate(context) {

    //三个打开的画面对应的Index位置
    private val TAB_MATTING_INDEX = 0 //智能抠像
    /**
     * Indices 0 to 2 are shared by effectTabStateCase, visibleTab and onClick, and any other value
     * selects no tab.
     */
    private val TAB_FRAME_INDEX = 1 //相框美化
    private val TAB_POSTER_INDEX = 2 //海报设计

    /**
     * Tab buttons and indicators are bound in initViews and must be set before visibleTab runs,
     * because effectTabStateCase touches all six.
     */
    private lateinit var tab1: View
    private lateinit var tab2: View
    private lateinit var tab3: View

    private lateinit var viewTabIndicator1: View
    private lateinit var viewTabIndicator2: View
    private lateinit var viewTabIndicator3: View

    //当前选中的index
    private var curShowTabIndex: Int = -1
    //当前展示的View
    private var curShowTabView: AppBaseViewDelegate? = null

    /**
     * Every tab view is added to this container once at full size and is then switched by
     * visibility rather than removed.
     */
    private lateinit var flContentContainer: FrameLayout

    /**
     * The matting view is created in initViews, while the other two stay null until their tab is
     * first shown, so every use of them is null-checked.
     */
    private lateinit var batchImageMattingView: BatchImageMattingView
    private var batchPhotoFramesVIew: BatchPhotoFramesVIew? = null
    private var batchImagePosterView: BatchImagePosterView? = null

    /**
     * The lazy value has no locking, so it is meant to be read only on the main thread, where the
     * observers and click handlers run.
     */
    private val makePictureArtsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel(MakePicturesViewModel::class.java)
    }

    private var isRegisterToEventBus = false
    private var llViewLoading: View? = null
    private var dataIntent: Intent? = null
    /**
     * This stays true until readyFlag first reports false, and while it is true the frame and
     * poster tabs refuse to open.
     */
    private var isFirstOnMattingTask = true

    override fun initViewModelData() {
        makePictureArtsViewModel.run {
            observeLiveData(this.readyFlag) { b ->
                if (!b && isFirstOnMattingTask) {
                    isFirstOnMattingTask = false
                }
            }

            //初始化艺术相册
            observeLiveData(this.groupedPagedItems) { pagedItems ->
                if (pagedItems != null) {
                    // A success result raises the loading overlay, and any other result with a
                    // non-null response hides it and opens the gallery.
                    if (pagedItems.isSuccess()) {
                        showLoadingView()
                    } else {
                        val items = pagedItems.getResponse()
                        if (items != null) {
                            llViewLoading?.visibility = View.GONE
                            // Registration happens just before leaving for the gallery so that
                            // ShowEvent can reach onEditArtFinishedEvent, and the flag stops a
                            // repeated result from registering twice.
                            if (!isRegisterToEventBus) {
                                EventBus.getDefault().register(this@MakePictureArtsView)
                                isRegisterToEventBus = true
                            }
                            // The gallery reports back through ShowEvent, which closes
                            // this screen.
                            jumpToActivity(ArtGalleryActivity.newIntent(mContext, items))
                        }
                    }
                }
            }
        }
    }

    override fun initViews(isFirstInit: Boolean, dataIntent: Intent?, savedInstanceState: Bundle?) {
        // The intent is kept so that frame and poster views built later in visibleTab receive the
        // same intent.
        this.dataIntent = dataIntent
        // The container must be bound before addTabContentView adds the matting view to it.
        flContentContainer = view(R.id.fl_content_container)
        batchImageMattingView = BatchImageMattingView(mContext)
        tab1 = bindViewOnClickListener(R.id.tab_matting)
        tab2 = bindViewOnClickListener(R.id.tab_frame)
        tab3 = bindViewOnClickListener(R.id.tab_poster)
        viewTabIndicator1 = view(R.id.view_tab_indicator1)
        viewTabIndicator2 = view(R.id.view_tab_indicator2)
        viewTabIndicator3 = view(R.id.view_tab_indicator3)
        // Only the matting view gets the caller's isFirstInit, and the tabs built later always get
        // true.
        addTabContentView(batchImageMattingView, isFirstInit, dataIntent)
        visibleTab(TAB_MATTING_INDEX)
        curShowTabIndex = TAB_MATTING_INDEX
        // Observers are registered last, after every view they may touch has been bound.
        initViewModelData()
    }

    private fun addTabContentView(tabView: AppBaseViewDelegate, isFirstInit: Boolean, dataIntent: Intent?) {
        // Owners are attached before the child's initViews so they are in place while the child
        // sets itself up.
        tabView.onCreateView(flContentContainer, null)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        tabView.attachLifecycleOwner(mLifecycleOwner)
        tabView.attachViewModelStoreOwner(mViewModelStoreOwner)
        tabView.initViews(isFirstInit, dataIntent, null)
        // If the child has no root view, nothing is added to the container.
        tabView.peekRootView()?.let { flContentContainer.addView(it, params) }
    }

    private fun effectTabStateCase(curTabIndex: Int) {
        // All three tabs are cleared first so that exactly one is marked afterwards. For example,
        // index 1 selects tab2 and shows only indicator2, and INVISIBLE keeps the hidden
        // indicators' space in the layout.
        tab1.isSelected = false
        viewTabIndicator1.visibility = View.INVISIBLE
        tab2.isSelected = false
        viewTabIndicator2.visibility = View.INVISIBLE
        tab3.isSelected = false
        viewTabIndicator3.visibility = View.INVISIBLE
        if (curTabIndex == TAB_MATTING_INDEX) {
            tab1.isSelected = true
            viewTabIndicator1.visibility = View.VISIBLE
        } else if (curTabIndex == TAB_FRAME_INDEX) {
            tab2.isSelected = true
            viewTabIndicator2.visibility = View.VISIBLE
        } else if (curTabIndex == TAB_POSTER_INDEX) {
            tab3.isSelected = true
            viewTabIndicator3.visibility = View.VISIBLE
        }
    }

    private fun visibleTab(index: Int) {
        effectTabStateCase(index)
        curShowTabIndex = index
        if (index == TAB_MATTING_INDEX) {
            batchImageMattingView.visibleView(true)
            batchPhotoFramesVIew?.visibleView(false)
            batchImagePosterView?.visibleView(false)
            curShowTabView = batchImageMattingView
        } else if (index == TAB_FRAME_INDEX) {
            batchImageMattingView.visibleView(false)
            // The view is built on first use with isFirstInit true and the saved intent, and later
            // visits only toggle its visibility.
            if (batchPhotoFramesVIew == null) {
                batchPhotoFramesVIew = BatchPhotoFramesVIew(mContext)
                addTabContentView(batchPhotoFramesVIew!!, true, dataIntent)
            }
            batchPhotoFramesVIew?.visibleView(true)
            batchImagePosterView?.visibleView(false)
            curShowTabView = batchPhotoFramesVIew
        } else if (index == TAB_POSTER_INDEX) {
            batchImageMattingView.visibleView(false)
            batchPhotoFramesVIew?.visibleView(false)
            if (batchImagePosterView == null) {
                batchImagePosterView = BatchImagePosterView(mContext)
                addTabContentView(batchImagePosterView!!, true, dataIntent)
            }
            batchImagePosterView?.visibleView(true)
            curShowTabView = batchImagePosterView
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tab_matting -> {
                // The matting tab can be reached before the first ready signal, but not while the
                // view model is processing or the gallery task is running.
                if (makePictureArtsViewModel.isProcessing() || isMountImgTaskWorking()) {
                    toastCenter(R.string.task_working_toast)
                    return
                }
                if (curShowTabIndex != TAB_MATTING_INDEX) {
                    visibleTab(TAB_MATTING_INDEX)
                }
            }
            R.id.tab_frame -> {
                // The frame and poster tabs also wait for isFirstOnMattingTask to clear.
                if (isFirstOnMattingTask || makePictureArtsViewModel.isProcessing() || isMountImgTaskWorking()) {
                    toastCenter(R.string.task_working_toast)
                    return
                }
                if (curShowTabIndex != TAB_FRAME_INDEX) {
                    // Only the first switch to an unbuilt tab with selected items asks for
                    // confirmation, and once the view exists later switches go straight through.
                    if (batchPhotoFramesVIew == null && makePictureArtsViewModel.hasSelectedItems()) {
                        hintHasFailArtsWhenSwitchTab(TAB_FRAME_INDEX)
                        return
                    }
                    visibleTab(TAB_FRAME_INDEX)
                }
            }
            R.id.tab_poster -> {
                if (isFirstOnMattingTask || makePictureArtsViewModel.isProcessing() || isMountImgTaskWorking()) {
                    toastCenter(R.string.task_working_toast)
                    return
                }
                if (curShowTabIndex != TAB_POSTER_INDEX) {
                    if (batchImagePosterView == null && makePictureArtsViewModel.hasSelectedItems()) {
                        hintHasFailArtsWhenSwitchTab(TAB_POSTER_INDEX)
                        return
                    }
                    visibleTab(TAB_POSTER_INDEX)
                }
            }
        }
    }

    private fun hintHasFailArtsWhenSwitchTab(tabIndex: Int) {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(R.string.hint_has_fail_arts)
        builder.setPositiveButton(R.string.dialog_confirm) { dialog, which ->
            visibleTab(tabIndex)
            dialog.dismiss()
        }
        // Cancelling only closes the dialog and leaves the current tab showing.
        builder.setNegativeButton(R.string.dialog_cancel, DismissDialogClickListener)
        builder.setCloseIcon(true)
        builder.create().show()
    }

    private fun isMountImgTaskWorking(): Boolean {
        // A missing LiveData or a null value counts as not working.
        return makePictureArtsViewModel.getGalleryBooleanState()?.value == true
    }

    override fun provideVLayoutRes(): Int {
        return R.layout.view_make_picture_arts
    }

    override fun finish() {
        super.finish()
        batchImageMattingView.finish()
        batchPhotoFramesVIew?.finish()
        batchImagePosterView?.finish()
        // This unregisters only when the gallery observer registered this object, and the flag is
        // not reset here.
        if (isRegisterToEventBus) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The method always returns true so the default back handling is skipped, and the activity
     * closes only when the user confirms.
     */
    override fun onConsumeBackPressed(): Boolean {
        val builder = ConfirmDialog.Builder(mContext)
        builder.setTitle(R.string.exit_make_pictures_title)
        builder.setPositiveButton(R.string.dialog_confirm) { dialog, which ->
            dialog.dismiss()
            peekContextAsActivity()?.finish()
        }
        builder.setNegativeButton(R.string.exit_make_pictures_cancel, BackPressCancelListener)
        builder.setCloseIcon(true)
        builder.create().show()
        return true
    }

    override fun onDetach() {
        super.onDetach()
        batchImageMattingView.onDetach()
        batchPhotoFramesVIew?.onDetach()
        batchImagePosterView?.onDetach()
    }

    @Suppress("UNUSED")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditArtFinishedEvent(event: EventPoster.ShowEvent) {
        // This does nothing when the context is not an activity.
        peekContextAsActivity()?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the poster view receives activity results, and only after it has been built.
        batchImagePosterView?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Children that are not yet built are skipped, so they miss lifecycle calls made before
        // their tab is first shown.
        batchImageMattingView.onResume()
        batchPhotoFramesVIew?.onResume()
        batchImagePosterView?.onResume()
    }

    override fun onStop() {
        super.onStop()
        batchImageMattingView.onStop()
        batchPhotoFramesVIew?.onStop()
        batchImagePosterView?.onStop()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showLoadingView() {
        // The overlay is looked up once and given ConsumeTouchListener, so while it shows, touches
        // cannot reach the tabs underneath.
        if (llViewLoading == null) {
            llViewLoading = view(R.id.ll_view_loading)
            llViewLoading!!.setOnTouchListener(ConsumeTouchListener)
        }
        llViewLoading?.visibility = View.VISIBLE
    }
}
