/*
 * Lists the current user's groups in a three-column grid and narrows them as the search text
 * changes, with a letter side bar for jumping through the list. onInitData sets the layout and
 * binds every lateinit view, and onInitView uses those views, so onInitData must run first.
 * onInitView builds the adapter and listeners and starts the presenter's load. The presenter then
 * calls loadSuccess, which fills the adapter from the presenter's cached list. Each text change
 * filters a fresh copy of that cached list, so clearing the box shows every group again.
 */
package com.soldelix.bizteacher.ui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.soldelix.bizalbum.adapter.CheckAlbumAdapter
import com.soldelix.bizgroup.model.CheckAlbumItem
import com.soldelix.memory.R
import app.util.AppUtils
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.soldelix.tonot.uibase.widget.SideBar
import java.util.Locale

class SearchGroupActivity : MvpActivity<SearchGroupPresenter>(), SearchLoadListener {

    companion object {
        const val TAG = "SearchGroupActivity"

        @JvmStatic
        fun newIntent(context: Context): Intent {
            return createIntent(context)
        }

        fun createIntent(context: Context): Intent {
            return Intent(context, SearchGroupActivity::class.java)
        }
    }

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mEtSearch: EditText
    private lateinit var mIvDelete: ImageView
    private lateinit var mTvEmpty: TextView
    private lateinit var mAdapter: CheckAlbumAdapter
    private lateinit var mSideBar: SideBar
    private lateinit var mTvSelect: TextView
    private lateinit var mGridLayoutManager: GridLayoutManager

    /**
     * Builds the side bar letters from the adapter data, removing duplicates and keeping the order
     * in which each letter first appears; items with letters A, A, B, # give A, B, #. The loading
     * dialog is dismissed on both the results path and the empty path.
     */
    private fun updateEmptyState() {
        if (!mAdapter.data.isNullOrEmpty()) {
            mSideBar.visibility = View.VISIBLE
            val pyData = ArrayList<String>()
            for (item in mAdapter.data) {
                if (!pyData.contains(item.firstLetter)) {
                    pyData.add(item.firstLetter)
                }
            }
            mSideBar.setPyData(pyData.toTypedArray())
            mSideBar.postInvalidate()
            mTvEmpty.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE
            // Focus and keyboard are requested only when there are results to show and the box
            // does not already hold focus.
            if (!mEtSearch.hasFocus()) {
                mEtSearch.isFocusable = true
                mEtSearch.isFocusableInTouchMode = true
                mEtSearch.requestFocus()
                AppUtils.toggleKeyboard(this, mEtSearch)
            }
        } else {
            mSideBar.visibility = View.GONE
            mTvEmpty.visibility = View.VISIBLE
            mRecyclerView.visibility = View.GONE
        }
        dismissLoadingDialog()
    }

    override fun onCreatePresenter(): SearchGroupPresenter {
        return SearchGroupPresenter(this)
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        initToolbar()
        setTitle(R.string.search_group_title)
        mAdapter = CheckAlbumAdapter(ArrayList<CheckAlbumItem>())

        // The grid manager is kept in a field because the side bar listener scrolls through it.
        mGridLayoutManager = GridLayoutManager(this, 3)
        mRecyclerView.layoutManager = mGridLayoutManager
        mRecyclerView.adapter = mAdapter
        // Works out each item's letter again from its name instead of reading firstLetter, using
        // the presenter's rule: an empty name gives "#", otherwise the first character of its
        // pinyin in upper case. Only the first matching position is scrolled to the top, and a
        // letter that no item has leaves the list where it is.
        mSideBar.setOnTouchingLetterChangedListener { value ->
            val size = mAdapter.data.size
            for (i in 0 until size) {
                val data = mAdapter.data[i]
                val srtLetter = if (TextUtils.isEmpty(data.name)) {
                    "#"
                } else {
                    val pinyin = PinyinUtils.toPinyin(data.name)
                    pinyin.substring(0, 1).uppercase(Locale.getDefault())
                }
                if (srtLetter == value) {
                    mGridLayoutManager.scrollToPositionWithOffset(i, 0)
                    break
                }
            }
        }
        mSideBar.setTextView(mTvSelect)
        mIvDelete.setOnClickListener {
            mEtSearch.setText("")
        }
        // The clicked group's id is passed to the edit screen as "group_id".
        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAdapter.data[position] ?: return@setOnItemClickListener
            ARouter.getInstance().build("/biz/editList")
                    .withInt("group_id", item.groupId).navigation(this@SearchGroupActivity)
        }

        mEtSearch.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {

            }

            // Runs after every edit, including the one made when the delete icon clears the box.
            override fun afterTextChanged(et: Editable) {
                showLoadingDialog()
                val textKey = mEtSearch.text.toString()
                // Copies the presenter's list so that removing items here never changes the cached
                // list that later searches start from.
                val list = ArrayList<CheckAlbumItem>(presenter.getItems())
                if (textKey.isEmpty()) {
                    mIvDelete.visibility = View.GONE
                } else {
                    mIvDelete.visibility = View.VISIBLE
                    val iterator = list.iterator()
                    while (iterator.hasNext()) {
                        val entity = iterator.next()
                        // If startsWithLetter accepts the key, the key is compared with the whole
                        // stored firstLetter after upper-casing, so "a" keeps only items whose
                        // letter is "A". Any other key is a case-sensitive substring match on the
                        // name.
                        if (PinyinUtils.startsWithLetter(textKey)) {
                            if (!TextUtils.equals(entity.firstLetter, textKey.uppercase(Locale.getDefault()))) {
                                iterator.remove()
                            }
                        } else {
                            if (!entity.name.contains(textKey)) {
                                iterator.remove()
                            }
                        }
                    }
                }
                // Both the full list and the filtered list go through updateEmptyState, which also
                // closes the dialog that was opened above.
                mAdapter.setNewData(list)
                updateEmptyState()
            }

        })

        // The dialog stays up until loadSuccess reaches updateEmptyState.
        showLoadingDialog()
        presenter.loadGroups()
    }

    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        setContentView(R.layout.activity_search_group)
        // Each view must exist in activity_search_group, because the !! throws if findViewById
        // returns null.
        mRecyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        mEtSearch = findViewById<EditText>(R.id.et_search)!!
        mIvDelete = findViewById<ImageView>(R.id.iv_delete)!!
        mTvEmpty = findViewById<TextView>(R.id.tv_empty)!!
        mSideBar = findViewById<SideBar>(R.id.sidebar)!!
        mTvSelect = findViewById<TextView>(R.id.tv_select)!!
    }

    /**
     * Called by the presenter once its list is built and sorted; it shows the unfiltered list,
     * whatever text is in the box.
     */
    override fun loadSuccess() {
        mAdapter.setNewData(ArrayList<CheckAlbumItem>(presenter.getItems()))
        updateEmptyState()
    }
}
