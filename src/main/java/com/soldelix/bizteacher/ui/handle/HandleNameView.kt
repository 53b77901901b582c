/*
 * Drives a screen for matching groups to the children of a class, using three lists: unnamed
 * groups with one selected row, groups already bound to a child in a horizontal avatar row, and
 * the class's children with a letter sidebar. Tapping a child binds the selected unnamed group to
 * it, or, if that child is already bound, asks the view model to combine the two groups after a
 * dialog shows both covers. Results come back through the LiveData observers set up in
 * initLiveData, which patch the adapter lists in place, refresh the counters and post a
 * GroupChangeEvent. initViews must run first, because it assigns every lateinit view, adapter and
 * the view model that the click handlers and observers use.
 */
package com.soldelix.bizteacher.ui.handle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizgroup.guide.GuideDialogManager
import com.soldelix.bizteacher.model.HandleNameItem
import com.soldelix.bizteacher.model.HandleSetNameItem
import com.soldelix.bizteacher.model.QuickSwitchClassItem
import com.soldelix.bizteacher.ui.combine.CombineListActivity
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.widget.SideBar
import org.greenrobot.eventbus.EventBus
import app.face.group.FaceGroupManager
import app.core.common.base.event.GroupChangeEvent
import app.person.dialog.ClassPickerDialog
import app.person.dialog.ImagePairDialog
import app.resource.ColorIds
import app.resource.IdRes
import app.core.teacher.LayoutIds
import app.resource.StringIds
import app.fentevia.GroupMember
import app.util.AppUtils

/**
 * Also serves as the class picker's ResultCallback, so a class chosen in the switch-class dialog
 * arrives in onDone.
 */
class HandleNameView(context: Context) : AppBaseViewDelegate(context), ClassPickerDialog.ResultCallback {

    companion object {
        /**
         * Request code for the add-student route; onActivityResult matches it to reload the
         * children list.
         */
        const val ADD_STUDENT = 100
        const val TAG = "HandleNameView"
    }

    /**
     * Passed into HandleNameAdapter as well, so both read the same classId, selectedUserIds and
     * boundItems.
     */
    private lateinit var mViewModel: HandleNameViewModel

    private lateinit var mTvHasName: TextView
    private lateinit var mRvHasName: RecyclerView
    private lateinit var mTvNotName: TextView
    private lateinit var mTvOneKeyHide: TextView
    private lateinit var mRvNotName: RecyclerView
    private lateinit var mTvClassName: TextView
    private lateinit var mTvSwitchClass: TextView
    private lateinit var mRvPerson: RecyclerView
    private lateinit var mGroup: Group
    private lateinit var mTvAddStudent: TextView
    private lateinit var mTvEmpty: TextView
    private lateinit var mSidebar: SideBar
    private lateinit var mTvSelect: TextView
    private lateinit var mTvTips: TextView

    /**
     * Holds the children list (HandleSetNameItem); mAvatarAdapter holds bound groups and
     * mNotNameAdapter holds unnamed groups plus the selected index.
     */
    private lateinit var mHandleNameAdapter: HandleNameAdapter
    private lateinit var mAvatarAdapter: HasNameAvatarAdapter
    private lateinit var mNotNameAdapter: NotNameAdapter

    /**
     * Horizontal manager for the avatar row, used to scroll back to the head after each insert at
     * position 0.
     */
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    /**
     * Vertical manager for the children list; the sidebar uses it to jump to a letter.
     */
    private lateinit var mNameLinearLayoutManager: LinearLayoutManager

    /**
     * Built on the first combine attempt and then reused; the coverPaths observer can only show it
     * once it exists, and onDetach dismisses it.
     */
    private var mCombineDialog: ImagePairDialog? = null

    /**
     * Keeps the selection valid after a removal by wrapping to 0 when it has fallen off the end:
     * with 3 rows, selected 2, one removed, 2 is not below 2, so row 0 is selected. A selection of
     * -1 stays -1, and an empty list ends at 0, which the child-click guard still rejects because
     * 0 is not below 0.
     */
    private fun autoNextNotName() {
        var selection = mNotNameAdapter.getSelectedPosition()
        selection = if (selection < mNotNameAdapter.itemCount) {
            selection
        } else {
            0
        }
        mNotNameAdapter.setSelectedPosition(selection)
        // Rebinds every row so the old highlight clears and the new one draws.
        mNotNameAdapter.notifyItemRangeChanged(0, mNotNameAdapter.itemCount)
    }

    private fun initClick() {
        mTvSwitchClass.setOnClickListener {
            peekContextAsAppCompatActivity()?.let {
                // The picker gets the current classId; the choice returns through onDone because
                // this view is its callback.
                val dialog = ClassPickerDialog.newInstance(mViewModel.classId)
                dialog.setCallback(this)
                dialog.show(it.supportFragmentManager, "")
            }
        }
        // The empty label doubles as a retry; the childItems observer dismisses the loading dialog
        // when the reload arrives.
        mTvEmpty.setOnClickListener {
            showLoadingDialog()
            mViewModel.loadClassChildren()
        }

        mTvOneKeyHide.setOnClickListener {
            // Uses the same guard as combining: blocked while FaceGroupManager reports that it has
            // started.
            if (FaceGroupManager.getInstance().isStarted()) {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.face_group_running)
                return@setOnClickListener
            }
            peekContextAsAppCompatActivity()?.startActivity(CombineListActivity.newIntent(mContext, 0))
        }
        mTvAddStudent.setOnClickListener {
            peekContextAsAppCompatActivity()?.let {
                // Started for result with ADD_STUDENT, so onActivityResult reloads the children
                // afterwards.
                ARouter.getInstance()
                        .build("/biz/addStudent")
                        .withString("classId", mViewModel.classId)
                        .navigation(it, ADD_STUDENT)
            }
        }
    }

    private fun initEmpty() {
        // Colours the last two characters of the empty-state text and sets them to 16dp, so the
        // string must have at least two characters or the span start goes negative.
        val spannableString = SpannableString(AppUtils.getString2(StringIds.handle_name_empty))
        spannableString.setSpan(ForegroundColorSpan(AppUtils.getColor(ColorIds.empty_highlight)), spannableString.length - 2, spannableString.length, 0)
        spannableString.setSpan(AbsoluteSizeSpan(16, true), spannableString.length - 2, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        mTvEmpty.text = spannableString
    }

    private fun initHandleName() {
        mHandleNameAdapter = HandleNameAdapter(ArrayList(), mViewModel)
        mNameLinearLayoutManager = LinearLayoutManager(mContext)
        mRvPerson.layoutManager = mNameLinearLayoutManager
        mRvPerson.adapter = mHandleNameAdapter
        mHandleNameAdapter.setOnItemClickListener { _: BaseQuickAdapter<Any?, BaseViewHolder?>, _: View?, position: Int ->
            if (mNotNameAdapter.getSelectedPosition() == -1 || mNotNameAdapter.getSelectedPosition() >= mNotNameAdapter.itemCount) {
                ToastHelper.getInstance().showShortToast(mContext, StringIds.handle_name_no_group_selected)
                return@setOnItemClickListener
            }
            val handleNameItem = mNotNameAdapter.data[mNotNameAdapter.getSelectedPosition()] as HandleNameItem
            val handleSetNameItem = mHandleNameAdapter.data[position] as HandleSetNameItem
            // Holds the child ids that are already bound; membership decides between combining
            // (bound child) and binding (free child).
            val set = mViewModel.selectedUserIds
            if (set.contains(handleSetNameItem.childId)) {
                if (FaceGroupManager.getInstance().isStarted()) {
                    ToastHelper.getInstance().showShortToast(mContext, StringIds.face_group_running)
                    return@setOnItemClickListener
                }
                // Finds the bound avatar whose userId is this child's id; when none matches, an
                // empty HandleNameItem is kept, which takes the no-cover path below.
                var handleNameItem1 = HandleNameItem()
                val avatarIterator = mAvatarAdapter.data.iterator()

                while (avatarIterator.hasNext()) {
                    val item = avatarIterator.next()
                    if (item.userId == handleSetNameItem.childId) {
                        handleNameItem1 = item
                        break
                    }
                }

                if (mCombineDialog == null) {
                    mCombineDialog = ImagePairDialog(mContext)
                }

                // The listener is replaced on each tap so that confirming acts on this tap's three
                // items, not an earlier one's.
                mCombineDialog?.setConfirmListener(View.OnClickListener {
                    showLoadingDialog()
                    mViewModel.combineGroup(handleNameItem1, handleNameItem, handleSetNameItem)
                    mCombineDialog?.dismiss()
                })
                // With a cover for the bound group, both covers show at once; otherwise the view
                // model is asked for the cover path, and the coverPaths observer fills in and
                // shows this same dialog.
                if (!TextUtils.isEmpty(handleNameItem1.coverPath)) {
                    mCombineDialog?.setImages(handleNameItem1.coverPath, handleNameItem.coverPath)
                    mCombineDialog?.show()
                } else {
                    mViewModel.postCoverPath(handleSetNameItem.childId, handleNameItem.coverPath)
                }
            } else {
                // Plain bind; the setNameResult observer moves the group into the avatar row.
                showLoadingDialog()
                mViewModel.bindChildName(handleNameItem, handleSetNameItem)
            }
        }
    }

    private fun initHasName() {
        mAvatarAdapter = HasNameAvatarAdapter(ArrayList())
        mLinearLayoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        mRvHasName.layoutManager = mLinearLayoutManager
        mRvHasName.adapter = mAvatarAdapter
        (mRvHasName.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // Fires for a child view inside an avatar item; the position travels to clearName so that
        // clearNameResult can remove that same index.
        mAvatarAdapter.setOnItemChildClickListener { _: BaseQuickAdapter<Any?, BaseViewHolder?>, _: View?, position: Int ->
            val handleNameItem = mAvatarAdapter.data[position] as HandleNameItem
            showLoadingDialog()
            mViewModel.clearName(position, handleNameItem)
        }
    }

    /**
     * Each observer that answers a request dismisses the loading dialog; all of them need
     * mLifecycleOwner to be set, or the !! throws.
     */
    private fun initLiveData() {

        mViewModel.childItems.observe(mLifecycleOwner!!, Observer<ArrayList<HandleSetNameItem>> { items ->
            dismissLoadingDialog()
            mHandleNameAdapter.setNewData(items)
            // Collects distinct first letters in item order, so items A, A, B, # give the sidebar
            // [A, B, #]; the sidebar order follows the order in which the view model delivers
            // items.
            val mPinyin = ArrayList<String>()
            // An empty or null list shows the retry label and the bare class name; otherwise the
            // title adds the child count.
            if (items == null || items.isEmpty()) {
                mTvEmpty.visibility = View.VISIBLE
                mTvClassName.text = mViewModel.className2
            } else {
                mTvClassName.text = AppUtils.getFormattedString(StringIds.handle_name_class_title, mViewModel.className2, items.size)
                for (item in items) {
                    if (!mPinyin.contains(item.firstLetter)) {
                        mPinyin.add(item.firstLetter)
                    }
                }
                mTvEmpty.visibility = View.GONE
            }
            val array = mPinyin.toTypedArray()
            mSidebar.setPyData(array)
            mSidebar.postInvalidate()
        })
        // Only shows a toast; the Boolean value is ignored.
        mViewModel.operateResult.observe(mLifecycleOwner!!, Observer<Boolean> {
            dismissLoadingDialog()
            ToastHelper.getInstance().showShortToast(mContext, StringIds.operate_result)
        })

        // Full reload of both group lists, unlike the later observers, which patch rows one by
        // one.
        mViewModel.groupItems.observe(mLifecycleOwner!!, Observer<ArrayList<HandleNameItem>> { items ->
            dismissLoadingDialog()
            val memberCount = mViewModel.memberCount
            // Class switching is offered only when memberCount exceeds 1; INVISIBLE keeps its
            // layout space.
            mTvSwitchClass.visibility = if (memberCount > 1) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            // The selection is reset before the new data arrives: first row when there are groups,
            // -1 when there are none.
            if (items == null || items.isEmpty()) {
                mNotNameAdapter.setSelectedPosition(-1)
            } else {
                mNotNameAdapter.setSelectedPosition(0)
            }
            mNotNameAdapter.setNewData(items)
            mAvatarAdapter.setNewData(mViewModel.boundItems)
            updateNotNameCount()
            updateAvatar()
            // Every child row is rebound with payload 100, which reaches the adapter's
            // payload-aware bind so bound and free states redraw.
            mHandleNameAdapter.notifyItemRangeChanged(0, mHandleNameAdapter.itemCount, 100)
        })
        // Each key is a group that was just bound: it leaves the unnamed list and goes to the head
        // of the avatar row. A non-null value refreshes counters and child rows.
        mViewModel.setNameResult.observe(mLifecycleOwner!!, Observer<HashMap<HandleNameItem, HandleSetNameItem>> { map ->
            dismissLoadingDialog()
            ToastHelper.getInstance().showShortToast(mContext, StringIds.set_name_result)
            for ((key, value) in map) {
                if (key != null) {
                    removeNotName(key)
                    mAvatarAdapter.data.add(0, key)
                    mAvatarAdapter.notifyItemInserted(0)
                    mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
                }
                if (value != null) {
                    updateAvatar()
                    updateNotNameCount()
                    mHandleNameAdapter.notifyItemRangeChanged(0, mHandleNameAdapter.itemCount, 100)
                }
            }
            notifyGroup()
        })
        // Each key is the group that was bound before the combine and leaves the avatar row,
        // matched by equality; each value is the newly bound group, moved from the unnamed list to
        // the head of the row.
        mViewModel.combineResult.observe(mLifecycleOwner!!, Observer<HashMap<HandleNameItem, HandleNameItem>> { map ->
            dismissLoadingDialog()
            ToastHelper.getInstance().showShortToast(mContext, StringIds.set_name_result)
            for ((key, value) in map) {
                if (key != null) {
                    val avatarIterator = mAvatarAdapter.data.iterator()
                    // The index is counted alongside the iterator, and the loop breaks right after
                    // removeAt, so the iterator never advances over the changed list.
                    var index = 0

                    while (avatarIterator.hasNext()) {
                        avatarIterator.next()
                        if (mAvatarAdapter.data[index] == key) {
                            mAvatarAdapter.data.removeAt(index)
                            mAvatarAdapter.notifyItemRemoved(index)
                            // Later rows shift down by one, so they are rebound with their new
                            // positions.
                            mAvatarAdapter.notifyItemRangeChanged(index, mAvatarAdapter.itemCount - index)
                            break
                        }
                        ++index
                    }
                }

                if (value != null) {
                    removeNotName(value)
                    mAvatarAdapter.data.add(0, value)
                    mAvatarAdapter.notifyItemInserted(0)
                    mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
                }
            }
            updateAvatar()
            updateNotNameCount()
            mHandleNameAdapter.notifyItemRangeChanged(0, mHandleNameAdapter.itemCount, 100)
            notifyGroup()
        })
        // Each key is the avatar position sent with clearName, and the removal is by index, so it
        // relies on that row not having moved since the tap; a non-null value returns to the
        // unnamed list in sorted order.
        mViewModel.clearNameResult.observe(mLifecycleOwner!!, Observer<HashMap<Int, HandleNameItem>> { map ->
            dismissLoadingDialog()
            ToastHelper.getInstance().showShortToast(mContext, StringIds.clear_name_result)
            for ((key, value) in map) {
                val position = key as Int
                mAvatarAdapter.data.removeAt(position)
                mAvatarAdapter.notifyItemRemoved(position)
                mAvatarAdapter.notifyItemRangeChanged(position, mAvatarAdapter.itemCount - position)
                updateAvatar()
                if (value != null) {
                    updateNotNameList(value)
                }
                updateNotNameCount()
            }
            notifyGroup()
        })

        // Per group id: no member removes the group from both lists, a member without a userId
        // removes it from the unnamed list only, and any other member removes it from the avatar
        // row only.
        mViewModel.groupsById.observe(mLifecycleOwner!!, Observer<HashMap<Int, GroupMember>> { map ->
            for ((key, value) in map) {
                val groupId = key as Int
                if (value == null) {//没有分组信息
                    removeNotNameFor(groupId)
                    removeHasNameFor(groupId)
                    continue
                }
                if (value.getUserId().isNullOrEmpty()) {//未起名
                    removeNotNameFor(groupId)
                    continue
                }

                removeHasNameFor(groupId)
            }
            notifyGroup()
        })

        // Syncs one member per entry: a null item key means remove the group's row, a non-null key
        // means update its cover or insert it. A member with no userId belongs in the unnamed
        // list; otherwise it belongs in the avatar row.
        mViewModel.groupsByItem.observe(mLifecycleOwner!!, Observer<HashMap<HandleNameItem?, GroupMember>> { map ->
            val entryIterator = map.entries.iterator()

            while (entryIterator.hasNext()) {
                val (notNameItem, groupMember) = entryIterator.next()
                // An absent member is treated as unnamed; with a null member no row can match
                // below, so only the insert branch can act.
                var userId: String? = ""
                if (groupMember != null) {
                    userId = groupMember.getUserId()
                }

                if (userId.isNullOrEmpty()) {//未起名，更新未起名列表
                    var index = 0
                    var exist = false
                    val notNameIterator = mNotNameAdapter.data.iterator()

                    while (notNameIterator.hasNext()) {
                        val item = notNameIterator.next() as HandleNameItem
                        if (groupMember != null && item.groupId == groupMember.getGroupId()) {
                            if (notNameItem == null) {
                                removeNotNameIndex(index)
                            } else {
                                // The cover is changed in place without its own notify; the
                                // full-range rebind in autoNextNotName redraws it.
                                item.coverPath = groupMember.getCoverPath()
                            }
                            autoNextNotName()
                            exist = true
                            break
                        }
                        ++index
                    }

                    // The group is not listed yet, so it is appended, sorted and made the
                    // selection through updateNotNameList.
                    if (notNameItem != null && !exist) {
                        updateNotNameList(notNameItem)
                    }
                } else {// 起名，移动到已起名并替换封面图
                    // Removal from the unnamed list is skipped while the view model reports
                    // isUpdating; the avatar-row update below runs either way.
                    if (!mViewModel.isUpdating) {
                        var index = 0
                        val notNameIterator = mNotNameAdapter.data.iterator()

                        while (notNameIterator.hasNext()) {
                            val item = notNameIterator.next() as HandleNameItem
                            if (groupMember != null && item.groupId == groupMember.getGroupId()) {
                                removeNotNameIndex(index)
                                autoNextNotName()
                                break
                            }
                            ++index
                        }
                    }

                    // Finds the group's avatar and removes it (null key) or updates its cover; if
                    // it is missing and an item is given, the item goes to the head of the row.
                    var index = 0
                    var exist = false
                    val avatarIterator = mAvatarAdapter.data.iterator()
                    while (avatarIterator.hasNext()) {
                        val item = avatarIterator.next() as HandleNameItem
                        if (groupMember != null && item.groupId == groupMember.getGroupId()) {
                            autoNextNotName()
                            if (notNameItem == null) {
                                removeHasNameIndex(index)
                            } else {
                                item.coverPath = groupMember.getCoverPath()
                                mAvatarAdapter.notifyItemChanged(index)
                            }
                            exist = true
                            break
                        }
                        ++index
                    }

                    if (notNameItem != null && !exist) {
                        mAvatarAdapter.data.add(0, notNameItem)
                        mAvatarAdapter.notifyItemInserted(0)
                        mLinearLayoutManager.scrollToPositionWithOffset(0, 0)
                    }
                }

                // Counters are refreshed after each entry, so they match the lists between entries
                // too.
                updateNotNameCount()
                updateAvatar()
            }

            notifyGroup()
        })

        // Answers postCoverPath: each key and value are handed to setImages as the dialog's two
        // images, with the hint on. A null dialog shows nothing, but the click handler always
        // creates it before requesting the paths.
        mViewModel.coverPaths.observe(mLifecycleOwner!!, Observer<HashMap<String?, String?>> { coverPaths ->

            val entryIterator = coverPaths.entries.iterator()

            while (entryIterator.hasNext()) {
                val (key, value) = entryIterator.next()
                mCombineDialog?.setImages(key, value)
                mCombineDialog?.enableHint()
                mCombineDialog?.show()
            }
        })
    }

    /**
     * Tapping the selected row opens the edit list for its group_id; tapping any other row only
     * moves the selection.
     */
    private fun initNotName() {
        mNotNameAdapter = NotNameAdapter(ArrayList())
        mRvNotName.layoutManager = LinearLayoutManager(mContext)
        mRvNotName.adapter = mNotNameAdapter
        (mRvNotName.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        mNotNameAdapter.setOnItemClickListener { _: BaseQuickAdapter<Any?, BaseViewHolder?>, _: View?, position: Int ->
            val handleNameItem = mNotNameAdapter.data[position] as HandleNameItem
            if (position == mNotNameAdapter.getSelectedPosition()) {
                val postcard = ARouter.getInstance().build("/biz/editList")
                postcard
                        .withInt("group_id", handleNameItem.groupId)
                        .navigation(mContext)
            } else {
                mNotNameAdapter.setSelectedPosition(position)
                // All rows are rebound with payload 100 so the old and the new selection both
                // redraw.
                mNotNameAdapter.notifyItemRangeChanged(0, mNotNameAdapter.itemCount, 100)
            }

        }
    }

    private fun initSidebar() {
        mSidebar.setOnTouchingLetterChangedListener(SideBar.OnTouchingLetterChangedListener { s ->
            for (i in 0 until mHandleNameAdapter.data.size) {
                val item = mHandleNameAdapter.data[i] as HandleSetNameItem
                val firstLetter: String
                firstLetter = if (TextUtils.isEmpty(item.nickName)) {
                    "#"
                } else {
                    val mPinyin = PinyinUtils.toPinyin(item.nickName)
                    // substring(0, 1) requires PinyinUtils to return at least one character for a
                    // non-empty nickname.
                    mPinyin.substring(0, 1).uppercase()
                }
                if (firstLetter == s) {
                    mNameLinearLayoutManager.scrollToPositionWithOffset(i, 0)
                    break
                }
            }
        })
        // The sidebar shows the touched letter in this view.
        mSidebar.setTextView(mTvSelect)
    }

    /**
     * Assigns every lateinit view, so it must run before any other init method.
     */
    private fun initView() {
        mTvHasName = view(IdRes.tv_has_name) as TextView
        mRvHasName = view(IdRes.rv_has_name) as RecyclerView
        mTvNotName = view(IdRes.tv_not_name) as TextView
        mTvOneKeyHide = view(IdRes.tv_one_key_hide) as TextView
        mRvNotName = view(IdRes.rv_not_name) as RecyclerView
        mTvClassName = view(IdRes.tv_class_name) as TextView
        mTvSwitchClass = view(IdRes.tv_switch_class) as TextView
        mRvPerson = view(IdRes.rv_person) as RecyclerView
        mGroup = view(IdRes.group) as Group
        mTvAddStudent = view(IdRes.tv_add_student) as TextView
        mTvEmpty = view(IdRes.tv_empty) as TextView
        mSidebar = view(IdRes.sidebar) as SideBar
        mTvSelect = view(IdRes.tv_select) as TextView
        mTvTips = view(IdRes.tv_tips) as TextView
    }

    /**
     * Tells other screens that group data changed, posting only when something subscribes to
     * GroupChangeEvent.
     */
    private fun notifyGroup() {
        if (EventBus.getDefault().hasSubscriberForEvent(GroupChangeEvent::class.java)) {
            EventBus.getDefault().post(GroupChangeEvent())
        }
    }

    /**
     * Removes only the first avatar with this groupId; no match leaves the row unchanged.
     */
    private fun removeHasNameFor(groupId: Int) {
        for (index in 0 until mAvatarAdapter.data.size) {
            if (mAvatarAdapter.data[index].groupId == groupId) {
                removeHasNameIndex(index)
                break
            }
        }
    }

    private fun removeHasNameIndex(index: Int) {
        mAvatarAdapter.data.removeAt(index)
        mAvatarAdapter.notifyItemRemoved(index)
        // After the removal, later rows are rebound so their positions update.
        mAvatarAdapter.notifyItemRangeChanged(index, mAvatarAdapter.itemCount - index)
    }

    /**
     * Matches by equality and removes the first hit, then calls autoNextNotName even when nothing
     * matched so the selection stays in range.
     */
    private fun removeNotName(item: HandleNameItem) {
        for (index in 0 until mNotNameAdapter.data.size) {
            if (mNotNameAdapter.data[index] == item) {
                mNotNameAdapter.data.removeAt(index)
                mNotNameAdapter.notifyItemRemoved(index)
                mNotNameAdapter.notifyItemRangeChanged(index, mNotNameAdapter.itemCount - index)
                break
            }
        }
        autoNextNotName()
    }

    /**
     * Removes only the first unnamed row with this groupId, and unlike removeNotName it does not
     * adjust the selection.
     */
    private fun removeNotNameFor(groupId: Int) {
        for (index in 0 until mNotNameAdapter.data.size) {
            if (mNotNameAdapter.data[index].groupId == groupId) {
                removeNotNameIndex(index)
                break
            }
        }
    }

    private fun removeNotNameIndex(index: Int) {
        mNotNameAdapter.data.removeAt(index)
        mNotNameAdapter.notifyItemRemoved(index)
        mNotNameAdapter.notifyItemRangeChanged(index, mNotNameAdapter.itemCount - index)
    }

    /**
     * Visibility and count come from the view model's boundItems, not from the avatar adapter's
     * list.
     */
    private fun updateAvatar() {
        if (mViewModel.boundItems.isNullOrEmpty()) {
            mGroup.visibility = View.GONE
        } else {
            mGroup.visibility = View.VISIBLE
            mTvHasName.text = AppUtils.getFormattedString(StringIds.has_name_count, mViewModel.boundItems.size)
        }
    }

    private fun updateNotNameCount() {
        // Counts the unnamed adapter's current list, so it must be called after each add or remove
        // to stay accurate.
        mTvNotName.text = AppUtils.getFormattedString(StringIds.not_name_count, mNotNameAdapter.data.size)
    }

    private fun updateNotNameList(item: HandleNameItem) {
        mNotNameAdapter.data.add(item)
        // Sorts by HandleNameItem's natural order and selects the first row, so a returned group
        // appears in order, not at the end.
        mNotNameAdapter.data.sort()
        mNotNameAdapter.setSelectedPosition(0)
        mNotNameAdapter.notifyItemRangeChanged(0, mNotNameAdapter.itemCount)
        // Child rows are rebound as well so that their bound or free state redraws.
        mHandleNameAdapter.notifyItemRangeChanged(0, mHandleNameAdapter.itemCount, 100)
    }

    override fun initViews(isRecreate: Boolean, intentData: Intent?, savedInstanceState: Bundle?) {
        initView()
        initAppHeaderView()
        setHeaderTitle(AppUtils.getString2(StringIds.handle_name_title))
        // The view model must exist before the adapters, because HandleNameAdapter takes it in its
        // constructor.
        mViewModel = ViewModelProviderHelper[mViewModelStoreOwner!!, HandleNameViewModel::class.java]
        // The view model follows this lifecycle; onDetach removes it again.
        mLifecycleOwner?.lifecycle?.addObserver(mViewModel)
        initNotName()
        initHandleName()
        initClick()
        initHasName()
        initSidebar()
        // Observers are attached only after every adapter exists, since LiveData may deliver a
        // stored value right away.
        initLiveData()
        initEmpty()
        // "type" is read from savedInstanceState, not the intent: HandleNameFragment's arguments
        // arrive there. A null bundle yields null, which is not 1, so the header stays.
        val type = savedInstanceState?.getInt("type", 0)
        if (type == 1) {
            mHeaderToolbar?.visibility = View.GONE
            mTvTips.visibility = View.VISIBLE
        }
        showLoadingDialog()
        // Group ids taken from StashHolder go to the view model before the first loadGroups call,
        // whose results arrive in groupItems.
        val cameraGroupIds: ArrayList<Int> = StashHolder.takeItems()
        mViewModel.cameraGroupIds = cameraGroupIds
        mViewModel.loadGroups(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intentData: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentData)
        // Reloads the children for ADD_STUDENT whatever the result code, so a cancelled add still
        // refreshes.
        if (requestCode == ADD_STUDENT) {
            mViewModel.loadClassChildren()
        }
    }

    override fun onConsumeBackPressed(): Boolean {
        // While a guide runs, back stays on this screen and shows the remaining unnamed count, or
        // a duration dialog when none remain; in every case the press counts as handled.
        if (GuideDialogManager.getInstance().isGuiding()) {
            if (mNotNameAdapter.data != null && mNotNameAdapter.data.isNotEmpty()) {
                GuideDialogManager.getInstance().showCountTipDialog(mContext, mNotNameAdapter.data.size)
            } else {
                GuideDialogManager.getInstance().showDurationDialog(mContext)
            }
            return true
        }
        peekContextAsAppCompatActivity()?.finish()
        return true
    }

    override fun onDetach() {
        super.onDetach()
        // Dismisses the combine dialog and unregisters the view model from the lifecycle that
        // initViews attached it to.
        mCombineDialog?.dismiss()
        mLifecycleOwner?.lifecycle?.removeObserver(mViewModel)
    }

    override fun onDone(item: QuickSwitchClassItem?) {
        // A null choice is ignored; otherwise the new class is stored both in the view model and
        // as the account's current entity before the children reload.
        item?.let {
            mViewModel.classId = it.classId
            DataCenter.getAccountStorage().setCurrentEntityId(mViewModel.classId)
            mViewModel.loadClassChildren()
        }
    }

    /**
     * Layout whose ids initView looks up.
     */
    override fun provideVLayoutRes(): Int {
        return LayoutIds.view_handle_name
    }
}
