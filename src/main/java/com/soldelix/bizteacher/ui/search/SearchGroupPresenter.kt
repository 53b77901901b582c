/*
 * Builds the list of groups to search on a background thread and keeps it in a list that the
 * activity reads through getItems. loadGroups turns each of the user's groups into a
 * CheckAlbumItem with its display name, pinyin and first letter. It then sorts the list and
 * signals the view through loadSuccess. The list is appended to and never cleared, so each call to
 * loadGroups adds another full set of items.
 */
package com.soldelix.bizteacher.ui.search

import android.annotation.SuppressLint
import android.text.TextUtils
import com.soldelix.bizgroup.model.CheckAlbumItem
import app.fentevia.GroupMember
import app.fentevia.GroupDataManager
import com.soldelix.bizteacher.model.GroupItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.BasePresenter
import com.soldelix.tonot.uibase.tools.PinyinUtils
import java.util.Locale

class SearchGroupPresenter(view: SearchLoadListener) : BasePresenter<SearchLoadListener>(view) {

    /**
     * Filled on the worker thread in loadGroups; the activity reads it only after loadSuccess.
     */
    private val items = ArrayList<CheckAlbumItem>()

    fun getItems(): ArrayList<CheckAlbumItem> {
        return items
    }

    /**
     * Leaves the item untouched when there is no member or the member has no userId. nickName is
     * set only when the account store holds a non-empty nickname for that userId.
     */
    private fun applyGroupInfo(item: GroupItem, groupMember: GroupMember?) {
        if (groupMember == null) {
            return
        }
        if (groupMember.userId.isNullOrEmpty()) {
            return
        }
        item.groupId = groupMember.groupId
        item.coverPath = groupMember.coverPath
        item.userId = groupMember.userId
        var nickName = DataCenter.getAccStg().entityDao.findByUid(groupMember.userId)?.nickname
        if (!TextUtils.isEmpty(nickName)) {
            item.nickName = nickName
        } else {
            nickName = DataCenter.getAccStg().entityDao.findByUid(groupMember.userId)?.nickname
            if (!TextUtils.isEmpty(nickName)) {
                item.nickName = nickName
            }
        }
    }

    @SuppressLint("CheckResult")
    fun loadGroups() {
        ThreadManager.getInstance().execute {
            val groupInfos = GroupDataManager.getInstance().featureHelper.findUserGroups()
            groupInfos.forEach { groupInfo ->
                val tempItem = CheckAlbumItem()
                tempItem.groupId = groupInfo.groupId
                tempItem.userId = groupInfo.userId
                val groupItem = GroupItem()
                applyGroupInfo(groupItem, groupInfo)
                // The name is the member's nickname, or an empty string when none was found.
                tempItem.name = if (groupItem.nickName.isNullOrEmpty()) {
                    ""
                } else {
                    groupItem.nickName
                }
                // isClass is true only when the group's type is 1.
                tempItem.isClass = groupInfo.type == 1
                var pingYin = ""
                var firstLetter = "#"
                // An empty name gives pinyin "" and letter "#". Otherwise, a name whose pinyin
                // starts with "z" gets the letter "Z".
                if (!TextUtils.isEmpty(tempItem.name)) {
                    pingYin = PinyinUtils.toPinyin(tempItem.name)
                    firstLetter = pingYin.substring(0, 1).uppercase(Locale.getDefault())
                }
                tempItem.pinyin = pingYin
                tempItem.firstLetter = firstLetter
                tempItem.path = groupInfo.coverPath ?: ""
                items.add(tempItem)
            }
            // The sort uses CheckAlbumItem's own natural ordering, because no comparator is
            // passed.
            items.sort()
            this.postIfViewAlive({
                // view is nullable here, so nothing is called when it is null.
                view?.loadSuccess()
            })
        }
    }
}
