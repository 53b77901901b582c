/*
 * Shows a list of album progress entries loaded through AlbumProgressPresenter and sends each
 * entry's actions on to commit or editing screens. Views are bound in onInitData, and the list
 * adapter and refresh listener are wired in onInitView. Every load here first shows the loading
 * dialog, and loadSuccess and loadFail are the only places in this class that dismiss it. The
 * adapter reports actions by item position, which is resolved against mAdapter.items. The chosen
 * school name is kept in schoolName and passed along when committing, while the lifecycle
 * overrides wrap their super calls with tracing hooks.
 */
package com.soldelix.bizalbum.ui.albumprogress

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.soldelix.memory.R
import com.soldelix.bizalbum.model.AlbumProgressItem
import com.soldelix.bizalbum.model.NamePYItem
import com.soldelix.bizalbum.ui.albumcommit.AlbumCommitActivity
import com.soldelix.bizalbum.ui.albumprogress.adapter.AlbumProgressAdapter
import com.soldelix.bizalbum.ui.albumprogress.schoolselect.SchoolSelectDialog
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView
import com.soldelix.tonot.uibase.widget.RefreshLayout
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit
import app.device.DeviceInfo
import app.statistics.StatisticsUploader

/**
 * Registered with ARouter under /album/list, so other screens can open it by path as well as
 * through newIntent.
 */
@Route(path = "/album/list")
@NBSInstrumented
class AlbumProgressActivity : MvpActivity<AlbumProgressPresenter>(), AlbumProgressView, AlbumProgressAdapter.ProgressActionListener, SchoolSelectDialog.OnSchoolSelectListener, View.OnClickListener {
    /**
     * Public and unannotated by Kotlin accessors so the tracing instrumentation can reach it as a
     * plain field.
     */
    @JvmField
    var _nbs_trace: NBSTraceUnit? = null

    private lateinit var mRecyclerView: EmptyRecyclerView
    private lateinit var mLlNoData: LinearLayout
    private lateinit var mTvNoDataTip: TextView

    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Row lookups in onCommitClick and onMakeClick index into this list's items, so positions from
     * the adapter must match its current contents.
     */
    private lateinit var mAdapter: TypedItemList
    /**
     * Kept as a field so onDestroy can stop the adapter's timers.
     */
    private var itemAdapter: AlbumProgressAdapter? = null
    private var schoolDialog: SchoolSelectDialog? = null

    private lateinit var mRefreshLayout: RefreshLayout
    /**
     * Empty until loadInfoSuccess or onSelectSchool sets it; onCommitClick forwards whatever value
     * it holds at that moment.
     */
    var schoolName: String = ""

    /**
     * Opens the grow-album home screen with a fixed edit_or_save of 2; it is used only by the try
     * button in onClick.
     */
    private fun navigateToGrowAlbum(classId: String?, childId: String?, orderId: String, quotationName: String?, type: Int) {
        ARouter.getInstance().build("/growAlbum/home")
                .withString("classId", classId)
                .withString("child_id", childId)
                .withString("order_id", orderId)
                .withString("quotation_name", quotationName)
                .withInt("type", type)
                .withInt("edit_or_save", 2).navigation(this)
    }

    private fun initData() {
        setTitle(R.string.album_progress_title)
        mTvNoDataTip.setText(getString(R.string.album_progress_no_data))
        showLoadingDialog()
        presenter.loadData()
    }

    override fun onCreatePresenter(): AlbumProgressPresenter {
        return AlbumProgressPresenter(this)
    }

    /**
     * Uses mRecyclerView and mRefreshLayout, which are set in onInitData; if this ran first, those
     * lateinit reads would throw.
     */
    override fun onInitView(bundle: Bundle?) {
        super.onInitView(bundle)
        initToolbar()
        mAdapter = TypedItemList()
        itemAdapter = AlbumProgressAdapter(this, presenter)
        // Rows of type AlbumProgressItem are drawn by itemAdapter, which also gets the presenter
        // and this activity as its action listener.
        mAdapter.register(AlbumProgressItem::class.java, itemAdapter!!)
        linearLayoutManager = LinearLayoutManager(this)
        mRecyclerView.setLayoutManager(linearLayoutManager)
        mRecyclerView.setAdapter(mAdapter)
        addRightTextView(true, getString(R.string.album_progress_change_school))
        // Pull-to-refresh reloads through the same presenter call as the first load; the spinner
        // is stopped in loadSuccess or loadFail.
        mRefreshLayout.setOnRefreshListener {
            StatisticsUploader.reportUmengEvent("AlbumProgressRefresh")
            showLoadingDialog()
            presenter.loadData()
        }
        initData()
    }

    /**
     * Inflates the layout and binds the views with non-null assertions, so a layout missing any of
     * these ids fails here.
     */
    override fun onInitData(bundle: Bundle?) {
        super.onInitData(bundle)
        setContentView(R.layout.activity_album_progress)
        mRecyclerView = findViewById<EmptyRecyclerView>(R.id.recycler_view)!!
        mLlNoData = findViewById<LinearLayout>(R.id.ll_no_data)!!
        mTvNoDataTip = findViewById<TextView>(R.id.tv_no_data_tip)!!
        mRefreshLayout = findViewById<RefreshLayout>(R.id.srl_swipe_refresh_layout)!!
        findViewById<View>(R.id.iv_support)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_try)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_help)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_teacher_guide)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_contact_us)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_album_guide)!!.setOnClickListener(this)
        findViewById<View>(R.id.tv_order_list)!!.setOnClickListener(this)
    }

    /**
     * Stops both the refresh spinner and the loading dialog, so neither stays up after a failed
     * load.
     */
    override fun loadFail() {
        mRefreshLayout.setRefreshing(false)
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, R.string.album_progress_load_fail)
    }

    override fun loadInfoSuccess(schoolName: String) {
        this.schoolName = schoolName
        setToolbarSubtitle(schoolName)
    }

    /**
     * Ends a load: it hides both progress indicators, swaps in the new list and switches the
     * bottom bar from the parent layout to the teacher layout.
     */
    override fun loadSuccess(list: List<AlbumProgressItem>) {
        mRefreshLayout.setRefreshing(false)
        dismissLoadingDialog()
        // The empty view is attached only once a load has succeeded.
        mRecyclerView.setEmptyView(mLlNoData)
        mAdapter.setItems(list)
        mAdapter.notifyDataSetChanged()
        findViewById<View>(R.id.bottom_layout_parent)!!.setVisibility(View.GONE)
        findViewById<View>(R.id.bottom_layout_teacher)!!.setVisibility(View.VISIBLE)
    }

    /**
     * Branches on the clicked view id; the tracing enter and exit calls bracket every branch.
     */
    override fun onClick(view: View?) {
        NBSActionInstrumentation.onClickEventEnter(view, this)
        val integer = view?.id
        val supportId = R.id.iv_support
        if (integer != null && integer == supportId) {
            ARouter.getInstance().build("/app/help").withString("url", DeviceInfo.supportUrl).withInt("type", 0).navigation(this)
        } else {
            val helpId = R.id.tv_help
            if (integer != null && integer == helpId) {
                StatisticsUploader.reportUmengEvent("AlbumProgressHelp")
                ARouter.getInstance().build("/app/help")
                        .withString("url", "https://help.example/album/progress-help")
                        .withInt("type", 1)
                        .navigation(this)
            } else {
                val tryId = R.id.tv_try
                if (integer != null && integer == tryId) {
                    StatisticsUploader.reportUmengEvent("AlbumProgressTry")
                    // Opens a sample grow album with fixed class, child and order values and type
                    // 6, the value of GROW_ALBUM_TYPE.
                    navigateToGrowAlbum("1", "1", "d58e3582afa99040e27b92b13c8f2280", "", 6)
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    /**
     * Items that are not AlbumProgressItem are ignored here.
     */
    override fun onCommitClick(position: Int) {
        val entry = mAdapter.items[position]
        if (entry is AlbumProgressItem) {
            val albumEndTime = entry.endTime
            // True while endTime, in epoch milliseconds, is still ahead of the current time.
            val notEnded = albumEndTime - System.currentTimeMillis() > 0
            // When apt is 1 the commit goes through the grow-album route; any other value opens
            // AlbumCommitActivity.
            if (entry.apt == 1) {
                // 成长相册提交
                ARouter.getInstance().build("/growAlbum/commit")
                        .withString("classId", entry.classId)
                        .withString("child_id", entry.childId)
                        .withString("classname", entry.className)
                        .withString("schoolName", schoolName)
                        .withString("order_id", entry.orderId)
                        .withInt("index", 1)
                        .withInt("type", entry.albumType)
                        .navigation(this)
            } else {
                // Type 5 (UNIVERSITY_ALBUM_TYPE) uses unOrderId and always passes 0. Other types
                // use orderId and pass 1 once endTime has passed, so a type 4 album that ended an
                // hour ago sends 1.
                startActivity(AlbumCommitActivity.newIntent(
                        this,
                        entry.classId,
                        entry.className,
                        entry.childId,
                        if (entry.albumType == 5) entry.unOrderId else entry.orderId,
                        schoolName,
                        if (!notEnded && entry.albumType != 5) 1 else 0,
                        entry.albumType))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy; it is skipped if itemAdapter was never created.
        itemAdapter?.clearTimers()
    }

    /**
     * Reloads the list after the H5 flow reports completion.
     */
    override fun onH5Finish() {
        showLoadingDialog()
        presenter.loadData()
    }

    override fun onMakeClick(position: Int) {
        val entry = mAdapter.items[position]
        // Unlike onCommitClick, the cast is unchecked, so the position must point at an
        // AlbumProgressItem or a ClassCastException is thrown.
        val progressItem = entry as AlbumProgressItem
        if (progressItem.apt == 1) {
            ARouter.getInstance().build("/growAlbum/home")
                    .withString("classId", progressItem.classId)
                    .withString("order_id", progressItem.orderId)
                    .withInt("type", progressItem.albumType)
                    .navigation(this)
        } else {
            // As in onCommitClick, type 5 sends unOrderId as order_id and every other type sends
            // orderId.
            ARouter.getInstance().build("/album/choose")
                    .withString("classId", progressItem.classId)
                    .withString("child_id", progressItem.childId)
                    .withString("order_id", if (progressItem.albumType == 5) progressItem.unOrderId else progressItem.orderId)
                    .withString("quotation_name", progressItem.albumName)
                    .withInt("type", progressItem.albumType)
                    .navigation(this)
        }
    }

    /**
     * An intent delivered to this running instance resets the title and tip and reloads the list;
     * a null intent changes nothing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        initData()
    }

    /**
     * Switches the presenter to the chosen school's id and reloads the list for that school.
     */
    override fun onSelectSchool(entityInfo: NamePYItem) {
        showLoadingDialog()
        presenter.setUid(entityInfo.id)
        // Leaves the chosen entry as the only item in the list that onRightTextAction passes to
        // the next dialog, until the presenter changes it.
        presenter.namePYItems.clear()
        presenter.namePYItems.add(entityInfo)
        setToolbarSubtitle(entityInfo.name)
        // Throws if the selected item's name is null; the subtitle above has already been set by
        // then.
        schoolName = entityInfo.name!!
        presenter.loadData()
    }

    override fun onRightTextAction(view: View?) {
        StatisticsUploader.reportUmengEvent("AlbumProgressChangeSchool")
        super.onRightTextAction(view)
        // A new dialog is built on each tap, showing the presenter's current namePYItems and
        // reporting the choice to onSelectSchool.
        schoolDialog = SchoolSelectDialog(this, this, presenter.namePYItems)
        schoolDialog!!.show()
    }

    override fun onCreate(bundle: Bundle?) {
        // Tracing starts before super.onCreate so that the setup done inside it is covered by the
        // trace.
        NBSTraceEngine.startTracing(AlbumProgressActivity::class.java.name)
        super.onCreate(bundle)
        NBSAppInstrumentation.activityCreateEndIns()
    }

    fun onItemClick(position: Int) {}

    /**
     * These lifecycle overrides only add tracing calls around the super calls and do not change
     * the default behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        NBSActionInstrumentation.onKeyDownAction(keyCode, AlbumProgressActivity::class.java.name)
        return super.onKeyDown(keyCode, event)
    }

    override fun onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(AlbumProgressActivity::class.java.name)
        super.onRestart()
        NBSAppInstrumentation.activityRestartEndIns()
    }

    override fun onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(AlbumProgressActivity::class.java.name)
        super.onResume()
        NBSAppInstrumentation.activityResumeEndIns()
    }

    override fun onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(AlbumProgressActivity::class.java.name)
        super.onStart()
        NBSAppInstrumentation.activityStartEndIns()
    }

    override fun onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(AlbumProgressActivity::class.java.name)
        super.onStop()
    }


    /**
     * Album type codes compared against AlbumProgressItem.albumType and passed as the type extra
     * in routes.
     */
    companion object {

        const val TAG = "AlbumProgressActivity"

        const val GROW_ALBUM_TYPE = 6


        const val UNIVERSITY_ALBUM_TYPE = 5


        const val PHOTO_ALBUM_TYPE = 7

        const val CALENDAR_TYPE = 8

        const val WALL_CALENDAR_TYPE = 9
        const val MILITARY_TRAINING_TYPE = 10


        /**
         * 作品集
         */
        const val PORTFOLIO_TYPE = 3

        /**
         * 相册
         */
        const val ALBUM_TYPE = 4

        /**
         * Builds an explicit intent that carries the given type under the type extra.
         */
        @JvmStatic
        fun newIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, AlbumProgressActivity::class.java)
            intent.putExtra("type", type)
            return intent
        }
    }
}
