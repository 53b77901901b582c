/*
 * Shows the photos for a set of chosen dates, or for all dates, in a four-column grid with
 * full-width date headers, above a horizontal strip of group avatars and buttons to publish or to
 * add photos to an album. newIntent stashes the dates, and onInitView takes them back to choose
 * between presenter.loadItems and presenter.reloadSelectedDates. The presenter holds the shared
 * state: current group, selectable, needReload, counts and items. It answers through loadSuccess
 * or reLoadSuccess, which refill the grid and call updateViews. Picking an avatar or tapping the
 * self button changes presenter flags and then calls refreshData.
 */
package com.soldelix.bizteacher.ui.group.result

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.bizgroup.model.PhotoFeatureItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.bizteacher.model.GroupResultDateItem
import com.soldelix.bizteacher.model.QuickPublishAvatarItem
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.MixEditActivity
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishActivity
import com.soldelix.bizteacher.ui.quick.QuickPublishAvatarAdapter
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.soldelix.memory.R
import app.person.dialog.GroupSelectDialog
import app.person.dialog.PhotoDetailDialog
import app.statistics.EventTracker
import app.util.AppUtils
import java.util.ArrayList
import java.util.Calendar

class GroupResultActivity: MvpActivity<GroupResultPresenter>(), GroupResultView,
    GroupResultPhotoAdapter.OnPhotoClickListener {
    /**
     * The SINGLE_RESULT key carries the groupMode flag, which onInitView reads back into
     * presenter.groupMode to choose the title.
     */
    companion object {
        const val TAG = "GrouResultActivity"
        private const val SINGLE_RESULT = "single_result"
        private const val PUBLISH_TO = "publish_to"

        @JvmStatic
        fun newIntent(
            context: Context,
            times: ArrayList<Long>?,
            groupMode: Boolean,
            publishTo: Boolean
        ): Intent {
            // The times travel through StashHolder rather than the Intent; onInitView takes them
            // back, and a null or empty result makes the screen load all items instead of the
            // chosen dates.
            StashHolder.stashItems(times)
            val intent = Intent(context, GroupResultActivity::class.java)
            intent.putExtra(SINGLE_RESULT, groupMode)
            intent.putExtra(PUBLISH_TO, publishTo)
            return intent
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var avatarRecyclerView: RecyclerView

    private lateinit var adapter: TypedItemList
    private lateinit var avatarAdapter: QuickPublishAvatarAdapter

    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var linearLayoutManager: LinearLayoutManager

    private lateinit var tvNext: TextView
    private lateinit var tvJoin: TextView
    private lateinit var tvSelf: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var tvTips: TextView
    private lateinit var tvDateMonth: TextView
    private lateinit var tvYear: TextView
    private lateinit var clDate: ConstraintLayout

    /**
     * Created on the first tap of the right text and reused on later taps.
     */
    private var resultPhotoDialog: GroupSelectDialog ?= null

    /**
     * The first onResume is skipped because onInitView has already started a load; every later
     * resume, such as returning from the publish or mix screens, reloads items.
     */
    private var firstResume: Boolean = true

    override fun onCreatePresenter(): GroupResultPresenter {
        return GroupResultPresenter(this)
    }

    /**
     * The !! on each lookup throws at once if the layout lacks that id, so every lateinit view is
     * set before onInitView uses it.
     */
    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        setContentView(R.layout.activity_group_result)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        avatarRecyclerView = findViewById<RecyclerView>(R.id.avatar_recycler_view)!!
        tvSelf = findViewById<TextView>(R.id.only_self)!!
        tvNext = findViewById<TextView>(R.id.next)!!
        tvJoin = findViewById<TextView>(R.id.join_album)!!
        tvEmpty = findViewById<TextView>(R.id.tv_empty)!!
        tvTips = findViewById<TextView>(R.id.tv_tips)!!
        tvDateMonth = findViewById<TextView>(R.id.tv_day_and_month)!!
        tvYear = findViewById<TextView>(R.id.tv_year)!!
        clDate = findViewById<ConstraintLayout>(R.id.cl_date)!!
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        initToolbar()

        avatarAdapter = QuickPublishAvatarAdapter(arrayListOf())
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        avatarRecyclerView.layoutManager = linearLayoutManager
        // Tapping the group that is already current does nothing. Otherwise the new id goes to
        // both the adapter and the presenter. Every row is redrawn with payload 1 so the old and
        // the new highlight both update. Clearing selectable makes the next updateViews scroll to
        // the new group's first photo.
        avatarAdapter.setOnItemClickListener { adapter, view, position ->
            val item: QuickPublishAvatarItem = avatarAdapter.data[position]
            if (item.groupId == presenter.currentGroupId) {
                return@setOnItemClickListener
            }
            EventTracker.reportEvent("GroupResultChangeGroup")
            avatarAdapter.selectedGroupId = item.groupId
            presenter.currentGroupId = item.groupId
            //刷新列表
            for (index in avatarAdapter.data.indices) {
                avatarAdapter.notifyItemChanged(index, 1)
            }
            presenter.selectable = false
            refreshData()
        }
        avatarRecyclerView.adapter = avatarAdapter

        adapter = TypedItemList()
        adapter.register(GalleryPhotoItem::class.java, GroupResultPhotoAdapter(presenter, this))
        adapter.register(GroupResultDateItem::class.java, GroupResultDateAdapter())
        // Photos take one of the four spans and any other item, such as a date header, takes all
        // four, so each header fills its own row.
        gridLayoutManager = GridLayoutManager(this, 4)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.items[position] is GalleryPhotoItem) {
                    1
                } else {
                    4
                }
            }
        }
        // Keeps the floating date header in step with the first visible grid item, whether that
        // item is a date header or a photo.
        recyclerView.addOnScrollListener(object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // NO_POSITION is returned when no item is visible, for example when the list is empty.
                val position = gridLayoutManager.findFirstVisibleItemPosition()
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val item = adapter.getItem(position)
                if (item != null) {
                    var date = 0L
                    if (item is GroupResultDateItem) {
                        date = item.timeStamp
                    } else if (item is GalleryPhotoItem) {
                        date = item.timeMillis
                    }
                    updateDateHeader(date)
                }
            }
        })
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(GridItemSpaceDecoration())
        recyclerView.adapter = adapter

        // Flips needReload and its label. When the flag becomes true, refreshData redraws from the
        // presenter's cached items; when it becomes false, refreshData loads again.
        tvSelf.setOnClickListener {
            EventTracker.reportEvent("GroupResultAdjustPhoto")
            presenter.needReload = !presenter.needReload
            tvSelf.setText(if (!presenter.needReload) R.string.bt_group_photos_auto else R.string.bt_group_photos_adjust)
            presenter.selectable = false
            refreshData()
        }
        tvNext.setOnClickListener {
            EventTracker.reportEvent("GroupResultPublish")
            // The button only looks disabled in updateViews, so the same test is repeated here. A
            // group id of 0 means no group has been chosen.
            if (presenter.totalCount == 0 || presenter.currentGroupId == 0) {
                ToastHelper.getInstance().showShortToast(this, R.string.toast_choose_group)
                return@setOnClickListener
            }
            // The times were sorted in onInitView, so index 0 is the earliest chosen date; 0 is
            // passed when all dates were loaded.
            var date = 0L
            if (presenter.selectedDates?.isNotEmpty() == true) {
                date = presenter.selectedDates!![0]
            }
            startActivity(
                NewPublishActivity.newIntent(
                    this,
                    date,
                    presenter.groupMode
                )
            )
            // The screen closes only in date mode; in all-dates mode it stays open, so onResume
            // reloads on return.
            if (presenter.selectedDates?.isNotEmpty() == true) {
                finish()
            }
        }
        tvJoin.setOnClickListener {
            EventTracker.reportEvent("GroupResultJoinAlbum")
            if (presenter.photoCount == 0 || presenter.groupCount == 0) {
                ToastHelper.getInstance().showShortToast(this, R.string.toast_choose_group)
                return@setOnClickListener
            }
            // Collects the non-null photoInfo of every photo item in presenter.items, skipping
            // date headers.
            val photoInfos = arrayListOf<PhotoInfo>()
            presenter.items.forEach {
                if (it is GalleryPhotoItem) {
                    it.photoInfo?.let {
                        photoInfos.add(it)
                    }
                }
            }
            startActivity(MixEditActivity.newIntent(this, photoInfos))
        }
        // Added hidden; updateViews shows it with the excluded-person count, and tapping it goes
        // to onRightTextAction.
        addRightTextView(false, "")
        presenter.groupMode = intent.getBooleanExtra(SINGLE_RESULT, false)
        setTitle(
            if (presenter.groupMode) {
                R.string.choose_single_group_result
            } else {
                R.string.choose_all_group_result
            }
        )
        val times = StashHolder.takeItems<Long>()
        showLoadingDialog()
        if (times.isNullOrEmpty()) {
            presenter.loadItems()
        } else {
            // Sorted ascending so that both the publish button and back navigation pass the
            // earliest date.
            times.sort()
            presenter.selectedDates = times
            presenter.reloadSelectedDates()
        }
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            return
        }
        presenter.loadItems()
    }

    /**
     * Calendar months count from 0, so a MONTH value of 2 is passed as 3 to the month-day string,
     * while the year goes to a separate view.
     */
    private fun updateDateHeader(timeMillis: Long) {
        val date = Calendar.getInstance()
        date.timeInMillis = timeMillis
        tvDateMonth.text = AppUtils.getFormattedString(
            R.string.year_month_day_like,
            date.get(Calendar.MONTH) + 1,
            date.get(Calendar.DAY_OF_MONTH)
        )
        tvYear.text = date.get(Calendar.YEAR).toString()
    }

    /**
     * 更新相关view显示
     */
    private fun updateViews() {
        // selectable works as a one-shot flag. The first update after a load or a group change
        // sets the header from the first item and scrolls to the first photo whose groupSets
        // contains the current group. The 60dp offset leaves room above that row, and later
        // updates keep the scroll position.
        if (!presenter.selectable) {
            presenter.selectable = true
            for (index in 0 until adapter.items.size) {
                val item = adapter.items[index]
                // The header is set here only when the list starts with a date item.
                if (index == 0) {
                    if (item is GroupResultDateItem) {
                        updateDateHeader(item.timeStamp)
                    }
                }
                if (item is GalleryPhotoItem) {
                    val groupSets = item.groupSets
                    if (!groupSets.isNullOrEmpty() && groupSets.contains(presenter.currentGroupId)) {
                        gridLayoutManager.scrollToPositionWithOffset(index, AppUtils.dpToPx(60f))
                        // Stops at the first matching photo, so the scroll target is the earliest
                        // match in list order.
                        break
                    }
                }
            }
        }
        // An empty list shows the empty text and hides the date header; any item does the reverse.
        tvEmpty.visibility = if (adapter.items.isNullOrEmpty()) View.VISIBLE else View.GONE
        clDate.visibility = if (adapter.items.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The hint stays visible while no group is chosen, meaning any id of 0 or below.
        if (presenter.currentGroupId <= 0) {
            tvTips.visibility = View.VISIBLE
        } else {
            tvTips.visibility = View.GONE
        }
        // The excluded-person count is shown only in all-groups mode and only when at least one id
        // is excluded.
        if (!presenter.groupMode && presenter.excludedIds.isNotEmpty()) {
            this.setRightText(
                View.VISIBLE, AppUtils.getFormattedString(
                    R.string.n_excluded_person_in_result,
                    presenter.excludedIds.size
                )
            )
        } else {
            this.setRightText(View.GONE, "")
        }

        // Shows the disabled look and a count of "0" under the same test that the click handler
        // repeats before publishing.
        if (presenter.totalCount == 0 || presenter.currentGroupId == 0) {
            tvNext.setBackgroundResource(R.drawable.bg_button_disabled)
            tvNext.text = AppUtils.getFormattedString(R.string.create_publish, "0")
        } else {
            tvNext.setBackgroundResource(R.drawable.bg_button_enabled)
            tvNext.text = AppUtils.getFormattedString(
                R.string.create_publish,
                AppUtils.formatCount(presenter.totalCount)
            )
        }
        if (presenter.photoCount == 0 || presenter.groupCount == 0) {
            tvJoin.setBackgroundResource(R.drawable.bg_button_disabled)
            tvJoin.text = AppUtils.getFormattedString(R.string.join_class_album, "0")
        } else {
            tvJoin.setBackgroundResource(R.drawable.bg_button_enabled)
            tvJoin.text = AppUtils.getFormattedString(
                R.string.join_class_album,
                AppUtils.formatCount(presenter.photoCount)
            )
        }
    }

    /**
     * 刷新数据
     */
    private fun refreshData() {
        // When needReload is false, data comes again from the presenter behind a loading dialog,
        // and the result arrives through loadSuccess or reLoadSuccess. When it is true, the grid
        // is rebuilt at once from presenter.items without a new load.
        if (!presenter.needReload) {
            showLoadingDialog()
            presenter.loadItems()
        } else {
            adapter.items.clear()
            adapter.appendAll(presenter.items)
            adapter.notifyDataSetChanged()
            updateViews()
        }
    }

    override fun loadAvatarSuccess(avatarList: ArrayList<QuickPublishAvatarItem>) {
        avatarAdapter.setNewData(avatarList)
    }

    /**
     * The selected group id is copied to the avatar adapter before the grid is refilled, so the
     * avatar highlight matches the group that updateViews scrolls to. reLoadSuccess below does the
     * same steps.
     */
    override fun loadSuccess(items: ArrayList<Any>) {
        dismissLoadingDialog()
        avatarAdapter.selectedGroupId = presenter.currentGroupId
        adapter.items.clear()
        adapter.appendAll(items)
        adapter.notifyDataSetChanged()
        updateViews()
    }

    override fun reLoadSuccess(items: ArrayList<Any>) {
        dismissLoadingDialog()
        avatarAdapter.selectedGroupId = presenter.currentGroupId
        adapter.items.clear()
        adapter.appendAll(items)
        adapter.notifyDataSetChanged()
        updateViews()
    }

    override fun onBackPressed() {
        // Once the presenter reports a load, back opens the publish screen with the same earliest
        // date as the publish button, but without that button's count checks. The activity
        // finishes in every case.
        if (presenter.loaded) {
            var date = 0L
            if (presenter.selectedDates?.isNotEmpty() == true) {
                date = presenter.selectedDates!![0]
            }
            startActivity(
                NewPublishActivity.newIntent(
                    this,
                    date,
                    presenter.groupMode
                )
            )
        }
        finish()
    }

    override fun onRightTextAction(view: View?) {
        super.onRightTextAction(view)
        if (resultPhotoDialog == null) {
            resultPhotoDialog = GroupSelectDialog(this)
        }
        resultPhotoDialog?.show()
        // The selection is applied after show(), with the presenter's current excluded ids.
        resultPhotoDialog?.setSelection(presenter.excludedIds, true)
    }

    override fun onClick(item: GalleryPhotoItem) {
        presenter.loadPhotoItem(item)
    }

    override fun onGalleryPhotoItemReturn(item: PhotoFeatureItem, groupId: Int) {
        // groupId -1 means "ALL". Otherwise it is "NO" when the photo's md5 is already selected and
        // "YES" when it is not.
        val md5Fav = if (groupId == -1) "ALL" else if (presenter.selectedMd5s
                .contains(item.photoInfo.md5)
        ) "NO" else "YES"
        val dialog = PhotoDetailDialog(this,
            object : PhotoDetailDialog.PhotoConfirmListener {
                // A confirm with fav true binds the photo's md5 to the chosen type and false
                // unbinds it, after the loading dialog is shown.
                override fun onConfirm(fav: Boolean, type: Int, photoFeatureItem: PhotoFeatureItem) {
                    showLoadingDialog()
                    if (fav) {
                        presenter.bindPhoto(type, photoFeatureItem.photoInfo.md5)
                    } else {
                        presenter.unbindPhoto(type, photoFeatureItem.photoInfo.md5)
                    }
                }
            }, item, groupId, md5Fav)
        dialog.show()
    }

    /**
     * Adds a 5dp gap on the right of each one-span photo cell; full-width date headers get no
     * offset.
     */
    private class GridItemSpaceDecoration : RecyclerView.ItemDecoration() {
        private val space = AppUtils.dpToPx(5f)
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Guards the cast below; views without grid layout params get no offset.
            if (view.layoutParams !is GridLayoutManager.LayoutParams) {
                return
            }
            val params = view.layoutParams as GridLayoutManager.LayoutParams
            if (params.spanSize == 1) {
                outRect.set(0, 0, space, 0)
            }
        }
    }
}
