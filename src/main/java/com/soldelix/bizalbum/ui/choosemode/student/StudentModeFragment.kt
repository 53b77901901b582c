/*
 * Shows student album items in a three-column grid with a letter side bar for jumping through the
 * list, and routes page-state, name and progress events into its adapter. The class id and
 * edit/save flag travel as arguments and are copied into the adapter once the activity exists.
 * Data is requested from the presenter in markLoaded, and the presenter answers through
 * showAlbumData, which fills the adapter, its paid-orders map and the side bar letters. The later
 * callbacks look up rows by orderId and refresh just the rows they match. The views are lateinit
 * fields set in onViewCreated, so any callback that touches them must arrive after that.
 */
package com.soldelix.bizalbum.ui.choosemode.student

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.soldelix.memory.R
import com.soldelix.bizalbum.model.StudentAlbumItem
import album.storage.ElementRelationInfo
import com.soldelix.bizalbum.ui.choosemode.ChooseModeActivity
import com.soldelix.tonot.uibase.activities.MvpFragment
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView
import com.soldelix.tonot.uibase.widget.SideBar
import com.networkbench.agent.impl.instrumentation.NBSInstrumented

@NBSInstrumented
class StudentModeFragment : MvpFragment<StudentModePresenter>(), StudentModeView {

    companion object {
        /**
         * The keys "classId" and "edit_or_save" are read back in onActivityCreated; renaming one
         * side alone leaves the adapter with "" or 0.
         */
        fun newInstance(classId: String, editOrSave: Int): StudentModeFragment {
            val fragment = StudentModeFragment()
            val bundle = Bundle()
            bundle.putString("classId", classId)
            bundle.putInt("edit_or_save", editOrSave)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreatePresenter(): StudentModePresenter {
        return StudentModePresenter(this)
    }

    override fun showAlbumData(list: List<StudentAlbumItem>?, localMap: HashMap<String, Boolean>) {
        if (activity != null) {
            (activity as ChooseModeActivity).dismissLoadingGif()
        }
        // The empty view is attached before the null check, so it is in place even when list is
        // null; a null list leaves the adapter, map and side bar untouched.
        recyclerView.setEmptyView(mNoData)
        list ?: return
        adapter.paidOrders = localMap
        adapter.addAll2(list)
        adapter.notifyDataSetChanged()

        // Distinct first letters, in list order, for the side index bar
        val pyList = ArrayList<String>()
        for (item in list) {
            if (!TextUtils.isEmpty(item.firstLetter) && !pyList.contains(item.firstLetter)) {
                pyList.add(item.firstLetter!!)
            }
        }
        sideBar.setPyData(pyList.toTypedArray())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter.classId = this.arguments?.getString("classId") ?: ""
        adapter.editOrSave = this.arguments?.getInt("edit_or_save") ?: 0
    }

    /**
     * The state is recorded in the map first, then only the first row with this orderId is
     * refreshed; return exits the whole method, so later rows sharing the orderId are not
     * notified.
     */
    override fun onPageStateChanged(orderId: String, state: Boolean) {
        adapter.paidOrders[orderId] = state
        adapter.items.forEachIndexed { index, item ->
            if (item.orderId == orderId) {
                adapter.notifyItemChanged(index, 1)
                return
            }
        }
    }

    override fun onChildNameChanged(orderId: String, name: String) {
        adapter.items.forEachIndexed { index, item ->
            if (item.orderId == orderId) {
                item.childName = name
                adapter.notifyItemChanged(index, 1)
                // Moves on to the next item, so every item with this orderId gets the new name.
                return@forEachIndexed
            }
        }
    }

    override fun onProgressChanged(info: ElementRelationInfo, updateOrderState: Boolean) {
        // Only true is written; a false updateOrderState leaves any existing entry for the order
        // unchanged.
        if (updateOrderState) {
            adapter.paidOrders[info.orderId] = updateOrderState
        }

        // A row matches only when orderId, albumId and childId all equal the info's ids, so the
        // same order for another child is skipped.
        adapter.items.forEachIndexed { index, item ->
            if (item.orderId == info.orderId
                    && item.albumId == info.albumId
                    && item.childId == info.userId) {
                item.progress = -1.0f
                // The info object goes as the payload, letting the adapter do a partial rebind of
                // the matched row.
                adapter.notifyItemChanged(index, info)
                return
            }
        }
    }

    private val adapter: StudentModeAdapter = StudentModeAdapter()
    private lateinit var recyclerView: EmptyRecyclerView
    private lateinit var mLayoutManager: GridLayoutManager
    private lateinit var sideBar: SideBar
    private lateinit var mNoData: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_chooseage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById<EmptyRecyclerView>(R.id.recycler_view)!!
        mNoData = view.findViewById<View>(R.id.ll_no_data)!!
        // Three columns per row; the side bar jump below works on adapter positions, not rows.
        mLayoutManager = GridLayoutManager(this.context, 3)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = adapter

        sideBar = view.findViewById<SideBar>(R.id.sidebar)!!
        sideBar.setTextView(view.findViewById<TextView>(R.id.tv_python_sort))
        sideBar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String?) {
                // Scrolls the first item whose firstLetter equals the touched letter to the top
                // with zero offset; a letter with no matching item does nothing, and a null s
                // matches an item whose firstLetter is null.
                adapter.items.forEachIndexed { index, item ->
                    if (s == item.firstLetter) {
                        mLayoutManager.scrollToPositionWithOffset(index, 0)
                        return
                    }
                }
            }
        })
    }

    override fun markLoaded() {
        super.markLoaded()
        // Loading starts here rather than in onViewCreated, so showAlbumData only runs once the
        // fragment is marked loaded.
        presenter.loadAlbumData()
    }

}
