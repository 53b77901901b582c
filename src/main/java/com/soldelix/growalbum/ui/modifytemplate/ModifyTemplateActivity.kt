/*
 * Lets the user pick a new page layout for an album item through three cascading rows: top-level
 * tags, the sub-tags under the chosen tag, and the layouts that match both. The presenter holds
 * the shared selection state (sheetIndex, position, layoutIndex, selectedAlbumLayout), and the
 * adapters are given the same presenter. Row clicks update that state and then refilter the rows
 * below from presenter.layoutInfos. On start, presenter.loadLayouts leads to loadSuccess, which
 * fills row one and cascades down; while firstLoad is set, the cascade restores the item's current
 * layout. Choosing a layout refreshes the preview, and confirming calls modifyTemplate, which ends
 * in a refresh event and finish.
 */
package com.soldelix.growalbum.ui.modifytemplate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.growalbum.ui.modifytemplate.binder.TemplateOneAdapter
import com.soldelix.growalbum.ui.modifytemplate.binder.TemplateThreeAdapter
import com.soldelix.growalbum.ui.modifytemplate.binder.TemplateTwoAdapter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import app.resource2.IdRes
import app.resource2.LayoutRes
import app.resource2.ResourceIds
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.data.local.AlbumLayoutInfo
import app.modules.common.base.event.RefreshAlbumEvent
import app.statistics.EventTracker
import app.util.AppUtils
import org.greenrobot.eventbus.EventBus

@NBSInstrumented
class ModifyTemplateActivity : MvpActivity<ModifyTemplatePresenter>(), ModifyTemplateView {

    /**
     * These views are assigned in onInitData, and onInitView reads them, so onInitView relies on
     * onInitData having run first; reading one earlier throws.
     */
    private lateinit var rvTagOne: RecyclerView
    private lateinit var rvTagTwo: RecyclerView
    private lateinit var rvTagThree: RecyclerView
    private lateinit var ivAvatar: BaseImageView
    private lateinit var tagOneAdapter: TemplateOneAdapter
    private lateinit var tagTwoAdapter: TemplateTwoAdapter
    private lateinit var tagThreeAdapter: TemplateThreeAdapter
    private lateinit var tagOneLayoutManager: GridLayoutManager
    private lateinit var tagThreeLayoutManager: LinearLayoutManager

    /**
     * Stays true until loadThreeTags first gets a non-empty layout list; while true, the cascade
     * selects the stored layout's tag, sub-tag and layout instead of the first entries.
     */
    private var firstLoad = true

    override fun onCreatePresenter(): ModifyTemplatePresenter {
        return ModifyTemplatePresenter(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        initToolbar()
        setTitle(ResourceIds.modify_template_title)
        addRightTextView(true, AppUtils.getString(ResourceIds.right_action_text))

        // 开始定义第一排数据
        val tagOne = ArrayList<String>()
        tagOneAdapter = TemplateOneAdapter(tagOne, presenter)
        tagOneLayoutManager = GridLayoutManager(this, 3)
        rvTagOne.layoutManager = tagOneLayoutManager
        rvTagOne.adapter = tagOneAdapter
        // Picking a top tag resets the sub-tag choice to index 0 and clears the layout choice
        // (-1), redraws the row, then rebuilds rows two and three for that tag.
        tagOneAdapter.setOnItemClickListener { _, _, position ->
            EventTracker.onEvent("AlbumChooseTemplateSelectTag")
            presenter.sheetIndex = position
            presenter.position = 0
            presenter.layoutIndex = -1
            tagOneAdapter.notifyDataSetChanged()
            loadTwoTag(tagOneAdapter.data[position])
        }

        // 开始定义第二排数据
        val tagTwo = ArrayList<String>()
        tagTwoAdapter = TemplateTwoAdapter(tagTwo, presenter)
        rvTagTwo.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvTagTwo.adapter = tagTwoAdapter
        tagTwoAdapter.setOnItemClickListener { _, _, position ->
            EventTracker.onEvent("AlbumChooseTemplateSelectSubTag")
            presenter.position = position
            presenter.layoutIndex = -1
            tagTwoAdapter.notifyDataSetChanged()
            // The current top tag is looked up through presenter.sheetIndex, so that index must
            // stay in step with row one's data.
            loadThreeTags(tagOneAdapter.data[presenter.sheetIndex], tagTwoAdapter.data[position])
        }

        // 开始定义第三排数据
        val tagThree = ArrayList<AlbumLayoutInfo>()
        tagThreeAdapter = TemplateThreeAdapter(tagThree, presenter)
        tagThreeLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvTagThree.layoutManager = tagThreeLayoutManager
        rvTagThree.adapter = tagThreeAdapter
        // The loading dialog opened here is closed by updateAvatarSuccess (through loadAvatar) or
        // updateAvatarError. Every item is rebound with payload 1, so the old and new selections
        // both repaint.
        tagThreeAdapter.setOnItemClickListener { _, _, position ->
            showLoadingDialog()
            EventTracker.onEvent("AlbumChooseTemplateSelectTemplate")
            presenter.layoutIndex = position
            presenter.selectedAlbumLayout = tagThreeAdapter.data[position]
            presenter.updateAvatar()
            tagThreeAdapter.notifyItemRangeChanged(0, tagThreeAdapter.itemCount, 1)
        }

        // 初始化数据
        val requestDetailItems = StashHolder.takeItems<SingleDetailItem>()
        if (requestDetailItems != null && requestDetailItems.isNotEmpty()) {
            presenter.info = requestDetailItems[0]
        }
        // A missing album_type falls back to 4, and a missing classId becomes an empty schoolId.
        presenter.imageCount = intent.getIntExtra("album_type", 4)
        presenter.schoolId = intent.getStringExtra("classId") ?: ""
        showLoadingDialog()
        presenter.loadLayouts()
    }

    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        setContentView(LayoutRes.activity_modify_template)
        rvTagOne = findViewById<RecyclerView>(IdRes.rv_tag_one)!!
        rvTagTwo = findViewById<RecyclerView>(IdRes.rv_tag_two)!!
        rvTagThree = findViewById<RecyclerView>(IdRes.rv_tag_three)!!
        ivAvatar = findViewById<BaseImageView>(IdRes.iv_avatar)!!
    }

    /**
     * Example: layoutIds ["A","B","C"] with a current layout tagged "B" gives sheetIndex 1 and
     * cascades with "B". If the current tag is not in the list, sheetIndex stays unchanged but its
     * tag is still used, so row two comes out empty. With an empty list only the dialog is
     * dismissed.
     */
    override fun loadSuccess() {
        dismissLoadingDialog()
        val data = presenter.layoutIds
        if (data.isNotEmpty()) {
            tagOneAdapter.setNewData(data)
            var selectTag: String? = data[0]
            val current = presenter.selectedAlbumLayout
            if (current != null) {
                for (i in data.indices) {
                    if (data[i] == current.tag) {
                        presenter.sheetIndex = i
                        break
                    }
                }
                selectTag = current.tag
            }
            loadTwoTag(selectTag)
        }
    }

    /**
     * Collects the distinct sub-tags of layouts carrying the given tag, keeping layoutInfos order.
     * For example, (A,x),(A,y),(B,z),(A,x) with tag A gives [x,y]. An empty result clears row
     * three.
     */
    fun loadTwoTag(tag: String?) {
        val list = ArrayList<String>()
        for (item in presenter.layoutInfos) {
            if (!list.contains(item.subTag) && tag == item.tag) {
                list.add(item.subTag)
            }
        }
        tagTwoAdapter.setNewData(list)
        if (list.isNotEmpty()) {
            var firstTag: String? = list[0]
            // Only the first pass restores presenter.position from the stored layout; later calls
            // come from clicks, which have already set position.
            if (firstLoad) {
                val current = presenter.selectedAlbumLayout
                if (current != null) {
                    for (i in list.indices) {
                        if (list[i] == current.subTag) {
                            presenter.position = i
                            break
                        }
                    }
                    firstTag = current.subTag
                }
            }
            loadThreeTags(tag, firstTag)
        } else {
            tagThreeAdapter.setNewData(null)
        }
    }

    /**
     * Keeps the layouts whose tag and subTag both match. Duplicates are found with AlbumLayoutInfo
     * equality, so an item is skipped when an equal one is already in the list.
     */
    private fun loadThreeTags(tagOne: String?, tagTwo: String?) {
        val list = ArrayList<AlbumLayoutInfo>()
        for (item in presenter.layoutInfos) {
            if (!list.contains(item) && tagTwo == item.subTag &&
                    tagOne == item.tag) {
                list.add(item)
            }
        }
        tagThreeAdapter.setNewData(list)
        // On the first non-empty pass without a stored layout, the preview is drawn from the
        // item's own page diff. Otherwise the layout with the same id and version is selected and
        // scrolled to the start, and the avatar is rebuilt; with no match, layoutIndex keeps its
        // value.
        if (list.isNotEmpty() && firstLoad) {
            firstLoad = false
            val current = presenter.selectedAlbumLayout
            if (current == null) {
                presenter.info?.let { loadAvatar(it.pageInfo.diff) }
            } else {
                showLoadingDialog()
                for (i in list.indices) {
                    if (current.id == list[i].id && current.version == list[i].version) {
                        presenter.layoutIndex = i
                        tagThreeLayoutManager.scrollToPositionWithOffset(i, 0)
                        break
                    }
                }
                presenter.updateAvatar()
            }
        }
    }

    override fun modifyTemplateError() {
        dismissLoadingDialog()
        // Both outcomes of modifyTemplate reset the presenter's modifying flag.
        presenter.setModifying(false)
        ToastHelper.getInstance().showShortToast(this, ResourceIds.modify_template_tip)
    }

    override fun modifyTemplateSuccess() {
        dismissLoadingDialog()
        presenter.setModifying(false)
        // The refresh event is posted before finish so that subscribers reload the album with the
        // new layout.
        EventBus.getDefault().post(RefreshAlbumEvent())
        finish()
    }

    override fun updateAvatarError() {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, ResourceIds.update_avatar_failed)
    }

    override fun updateAvatarSuccess() {
        loadAvatar(presenter.templateData)
    }

    /**
     * Drawn inside ivAvatar.post so the request reads the view's width and height when the queued
     * task runs rather than during setup. Nothing is drawn when presenter.info is null.
     */
    private fun loadAvatar(templateData: String?) {
        dismissLoadingDialog()
        ivAvatar.post {

            presenter.info?.run {
                val request = AlbumImageRequest(
                        ivAvatar,
                        pageInfo.orderId,
                        pageInfo.albumId,
                        pageInfo.sheetId,
                        pageInfo.pageId,
                        pageInfo.userId, null, null, null, ivAvatar.width, ivAvatar.height, null)
                // Parses the template text into a page diff and decodes its page id into layout id
                // and version. If any step yields null, extra and state stay unset, but diff is
                // still assigned below.
                templateData?.let {
                    LQAlbumPageDiff.GenDiff(it.toByteArray())?.let { diff ->
                        LQAlbumPage.decodeUniqueID(diff.primary.pageUniqueID)?.let {
                            request.extra = it.mLayoutId
                            request.state = it.mLayoutVersion
                        }
                    }
                }
                request.diff = templateData
                AlbumImageLoader.loadImage(request)
            }
        }
    }

    /**
     * With no layout chosen, a tip is shown. Otherwise the confirm message warns when the chosen
     * layout's tagId differs from presenter.selectedTagId. Only the positive button starts
     * modifyTemplate, which reports back through modifyTemplateSuccess or modifyTemplateError.
     */
    override fun onRightTextAction(view: View) {
        super.onRightTextAction(view)
        if (presenter.selectedAlbumLayout == null) {
            // 没有选择模板
            ToastHelper.getInstance().showShortToast(this, ResourceIds.modify_template_tip)
        } else {
            val isTagChange = presenter.selectedAlbumLayout!!.tagId != presenter.selectedTagId
            val builder = ConfirmDialog.Builder(this)
            builder.setTitle(ResourceIds.confirm_dialog_title)
            builder.setMessage(
                    if (isTagChange) {
                        ResourceIds.confirm_tag_changed_message
                    } else {
                        ResourceIds.confirm_message
                    }
            )
            builder.setCloseIcon(true)
            builder.setPositiveButton(ResourceIds.positive_button, { _, _ ->
                showLoadingDialog()
                EventTracker.onEvent("AlbumChooseTemplateConfirm")
                presenter.modifyTemplate()
            })
            builder.setNegativeButton(ResourceIds.negative_button, { dialog, _ -> dialog.dismiss() })
            builder.create().show()
        }
    }

    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, ModifyTemplateActivity::class.java.name)
        return super.onKeyDown(keyCode, event)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate so that the whole creation, including the init
        // callbacks it triggers, is measured.
        NBSTraceEngine.startTracing(this.javaClass.name)//埋点开始 勿删
        super.onCreate(savedInstanceState)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    public override fun onRestart() {
        //Subclass of Activity
        NBSAppInstrumentation.activityRestartBeginIns(this::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    public override fun onResume() {
        //Subclass of Activity
        NBSAppInstrumentation.activityResumeBeginIns(this::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    public override fun onStart() {
        //Subclass of Activity
        NBSApplicationStateMonitor.getInstance().activityStarted(this::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }


    public override fun onStop() {
        //Subclass of Activity
        NBSApplicationStateMonitor.getInstance().activityStopped(this::class.java.name)
        super.onStop()
    }

    companion object {
        const val TAG = "ModifyTemplateActivity"

        /**
         * 创建跳转到 ModifyTemplateActivity 的 Intent
         *
         * @param context   上下文
         * @param list      需要修改模板的 SingleDetailItem
         * @param classId   保存到 Intent 的 classId
         * @param albumType 相册类型
         * @return 跳转到 ModifyTemplateActivity 的 Intent
         */
        @JvmStatic
        fun newIntent(context: Context, list: ArrayList<SingleDetailItem>,
                      classId: String, albumType: Int): Intent {
            // The items travel through StashHolder instead of the Intent extras, and onInitView
            // takes them back out; classId and albumType go in as extras.
            StashHolder.stashItems(list)
            val intent = Intent(context, ModifyTemplateActivity::class.java)
            intent.putExtra("classId", classId)
            intent.putExtra("album_type", albumType)
            return intent
        }
    }
}
