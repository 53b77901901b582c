/*
 * Shows a three-column grid of items waiting to be committed, with tip headers between groups of
 * them, and keeps the user's selection in the presenter's item list. Arguments from newInstance
 * set up the presenter and the data binder, and loading starts in markLoaded. The presenter calls
 * back through CommitDataView: loadSuccess replaces the grid's contents, and showMessage removes
 * one committed order. The tip binder calls the TipActionListener methods, which change the
 * selection by tipState and rebind the affected cells with a payload.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.soldelix.bizalbum.model.WaitCommitDataItem
import com.soldelix.bizalbum.model.WaitCommitTipItem
import com.soldelix.memory.R
import com.soldelix.growalbum.ui.albumcommit.adapter.WaitCommitDataBinder
import com.soldelix.growalbum.ui.albumcommit.adapter.WaitCommitTipBinder
import app.util.AppUtils
import com.soldelix.tonot.common.utils.StringUtils
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.activities.MvpFragment
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView
import com.networkbench.agent.impl.instrumentation.NBSInstrumented

@NBSInstrumented
class WaitCommitFragment : MvpFragment<WaitCommitPresenter>(), CommitDataView, WaitCommitTipBinder.TipActionListener {

    /**
     * Holds tip and data items in display order; the span lookup and every callback index into its
     * items list by adapter position.
     */
    private lateinit var adapter: TypedItemList
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var recyclerView: EmptyRecyclerView
    private lateinit var noDataView: LinearLayout
    private lateinit var tipView: TextView

    override fun onCreatePresenter(): WaitCommitPresenter {
        return WaitCommitPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wait_commit, container, false)
    }

    /**
     * Exposes the presenter's selection list, the same collection the tip callbacks clear, add to
     * and remove from.
     */
    fun getSelectedItems() = presenter.getItems()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById<EmptyRecyclerView>(R.id.recycler_view)!!
        noDataView = view.findViewById<LinearLayout>(R.id.ll_no_data)!!
        tipView = view.findViewById<TextView>(R.id.tv_tip)!!
        // A missing argument falls back to an empty classId, false or 0; the keys match those
        // written by newInstance.
        val classId = arguments?.getString("classId") ?: ""
        presenter.setAllSelected(arguments?.getBoolean("is_pay") ?: false)
        presenter.setPosition(arguments?.getInt("type") ?: 0)
        StringUtils.setColorSpan(tipView, AppUtils.getString(R.string.wait_commit_tip), "#000000",
                0, 45)
        adapter = TypedItemList()
        layoutManager = GridLayoutManager(context, 3)
        // Data items take one column, tip headers span the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            // For items [tip, data, data, data, data], the tip fills row one, positions 1–3 fill
            // row two, and position 4 starts row three.
            override fun getSpanSize(position: Int): Int {
                return if (adapter.items[position] is WaitCommitDataItem) {
                    1
                } else {
                    3
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        // Both binders share the presenter, so changes they make and the fragment's selection
        // changes act on the same state.
        adapter.register(WaitCommitTipItem::class.java, WaitCommitTipBinder(this, presenter))
        adapter.register(WaitCommitDataItem::class.java, WaitCommitDataBinder(classId, presenter))
        recyclerView.adapter = adapter
    }

    /**
     * Items are requested once the base fragment marks itself loaded, not when the view is
     * created.
     */
    override fun markLoaded() {
        super.markLoaded()
        presenter.loadItems()
    }

    /**
     * Clears the selection and requests the items again.
     */
    override fun showEmpty() {
        presenter.getItems().clear()
        presenter.loadItems()
    }

    override fun loadSuccess(listObject: MutableList<Any>) {
        // The no-data view is attached only once a result has arrived.
        recyclerView.emptyView = noDataView
        adapter.removeInstances(WaitCommitTipItem::class.java)
        adapter.removeInstances(WaitCommitDataItem::class.java)
        adapter.items.clear()
        adapter.appendAll(listObject)
        adapter.notifyDataSetChanged()
    }

    /**
     * Selecting a tip replaces the whole selection. For data items with tipState 1, 2, 1 and state
     * 1, the first and third are selected, and every data item is rebound with payload 0.
     */
    override fun onTipSelected(state: Int) {
        presenter.getItems().clear()
        adapter.items.forEachIndexed { index, t ->
            if (t is WaitCommitDataItem && t.tipState == state) {
                presenter.getItems().add(t)
                adapter.notifyItemChanged(index, 0)
            } else if (t is WaitCommitDataItem) {
                adapter.notifyItemChanged(index, 0)
            }
        }
    }

    /**
     * Unselects only the items under this tip and leaves other selections in place.
     */
    override fun onTipDeselected(state: Int) {
        adapter.items.forEachIndexed { index, t ->
            if (t is WaitCommitDataItem && t.tipState == state) {
                presenter.getItems().remove(t)
                adapter.notifyItemChanged(index, 0)
            }
        }
    }

    /**
     * Toggles isShow on data items whose tipState is 0 and rebinds them with payload 1, which is
     * separate from the selection payload 0.
     */
    override fun onTipsCleared() {
        adapter.items.forEachIndexed { index, t ->
            if (t is WaitCommitDataItem) {
                if (t.tipState == 0) {
                    t.isShow = !t.isShow
                    adapter.notifyItemChanged(index, 1)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun showMessage(orderId: String) {
        presenter.getItems().clear()
        for (index in 0 until adapter.items.size) {
            val t = adapter.items[index]
            if (t is WaitCommitDataItem && orderId == t.orderId) {
                adapter.items.remove(t)
                adapter.notifyItemRemoved(index)
                // The loop's range is fixed before it starts, so going on after a removal would
                // skip the shifted item and could index past the end.
                break
            }
        }
        // Drop a leading tip header that no longer has items under it
        if (adapter.items.size > 1) {
            // Only position 0 is checked. For [tipA, tipB, data], tipA is removed because another
            // header follows it directly.
            if (adapter.items[0] is WaitCommitTipItem
                    && adapter.items[1] is WaitCommitTipItem) {
                adapter.items.removeAt(0)
                adapter.notifyItemRemoved(0)
            }
        } else if (adapter.items.size == 1) {
            if (adapter.items[0] is WaitCommitTipItem) {
                adapter.items.removeAt(0)
                adapter.notifyItemRemoved(0)
            }
        }
    }

    companion object Factory {
        /**
         * Stores the arguments under the keys that onViewCreated reads back.
         */
        fun newInstance(classId: String, isPay: Boolean, type: Int): WaitCommitFragment {
            val fragment = WaitCommitFragment()
            val bundle = Bundle()
            bundle.putString("classId", classId)
            bundle.putBoolean("is_pay", isPay)
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
