/*
 * Shows a three-column grid of items waiting to be submitted, grouped under full-width tip header
 * rows, and keeps the presenter's selection list in step with what is drawn. newInstance packs
 * arguments that onViewCreated reads to set up the presenter, the grid and the two row delegates.
 * markLoaded asks the presenter to load, and loadSuccess replaces every row with the result.
 * Header actions arrive through onSelected and onUnselected, which edit the presenter's wait list
 * and redraw matching rows, while onError and onCleared handle a failed order and a visibility
 * toggle. The NBS calls bracket lifecycle methods for instrumentation.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.soldelix.memory.R
import com.soldelix.bizalbum.model.WaitCommitDataItem
import com.soldelix.bizalbum.model.WaitCommitTipItem
import com.soldelix.bizalbum.ui.albumcommit.adapter.WaitCommitDataDelegate
import com.soldelix.bizalbum.ui.albumcommit.adapter.WaitCommitTipDelegate
import app.util.AppUtils
import com.soldelix.tonot.common.utils.StringUtils
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.activities.MvpFragment
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine

@NBSInstrumented
class WaitCommitFragment : MvpFragment<WaitCommitPresenter>(), CommitCallback,
    WaitCommitTipDelegate.TipActionListener {

    private lateinit var recyclerView: EmptyRecyclerView
    private lateinit var noDataLayout: LinearLayout
    private lateinit var tipView: TextView

    /**
     * Shared by the span lookup and every callback; it is assigned in onViewCreated, so it must
     * exist before any callback touches it.
     */
    private lateinit var adapter: TypedItemList
    private lateinit var layoutManager: GridLayoutManager

    companion object {
        /**
         * These keys must match the ones onViewCreated reads: "is_pay" goes to
         * presenter.setLoading and "type" to presenter.setMode.
         */
        fun newInstance(classId: String, isPay: Boolean, type: Int): WaitCommitFragment {
            val fragment = WaitCommitFragment()
            val args = Bundle()
            args.putString("classId", classId)
            args.putBoolean("is_pay", isPay)
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreatePresenter(): WaitCommitPresenter {
        return WaitCommitPresenter(this)
    }

    /**
     * Removes only the data rows of this tipState from the wait list and leaves other groups'
     * selections alone. Payload 0 asks the data delegate for a partial rebind instead of a full
     * one.
     */
    override fun onUnselected(tipState: Int) {
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is WaitCommitDataItem) {
                if (item.tipState == tipState) {
                    presenter.getWaitItems().remove(item)
                    adapter.notifyItemChanged(i, 0)
                }
            }
        }
    }

    override fun onSelected(tipState: Int) {
        // Clearing first means only one tipState group is selected at a time. Selecting group 2
        // after group 1 leaves only group 2's items in the wait list.
        presenter.getWaitItems().clear()
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is WaitCommitDataItem) {
                if (item.tipState == tipState) {
                    presenter.getWaitItems().add(item)
                    adapter.notifyItemChanged(i, 0)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onError(orderId: String) {
        // The wait list is emptied even when no row matches orderId.
        presenter.getWaitItems().clear()
        // The labeled run lets return@test end the loop right after the removal, so iteration
        // never continues over the list it just shortened, and only the first row with that
        // orderId is removed.
        run test@{
            adapter.items.forEachIndexed { index, item ->
                if (item is WaitCommitDataItem) {
                    if (orderId == item.orderId) {
                        adapter.items.remove(item)
                        adapter.notifyItemRemoved(index)
                        return@test
                    }
                }
            }
        }
        // Drop the leading tip header once its section has no data items left
        if (adapter.items.size > 1) {
            // Two headers in a row mean the first section is empty. For example, [Tip A, Tip B,
            // d1] becomes [Tip B, d1]. Only positions 0 and 1 are checked.
            if (adapter.items[0] is WaitCommitTipItem) {
                if (adapter.items[1] is WaitCommitTipItem) {
                    adapter.items.removeAt(0)
                    adapter.notifyItemRemoved(0)
                }
            }
        } else if (adapter.items.size == 1) {
            // A list holding nothing but one header is emptied completely.
            if (adapter.items[0] is WaitCommitTipItem) {
                adapter.items.removeAt(0)
                adapter.notifyItemRemoved(0)
            }
        }
    }

    override fun onCleared() {
        // Toggles isShow on tipState 0 rows rather than setting it, so a second call restores
        // them. Payload 1 keeps this rebind apart from the selection payload 0.
        for (i in 0 until adapter.items.size) {
            val item = adapter.items[i]
            if (item is WaitCommitDataItem) {
                if (item.tipState == 0) {
                    item.isShow = !item.isShow
                    adapter.notifyItemChanged(i, 1)
                }
            }
        }
    }

    override fun loadSuccess(listObject: MutableList<Any>) {
        // The old rows are dropped wholesale and the grid is redrawn in full.
        recyclerView.setEmptyView(noDataLayout)
        adapter.setItems(listObject)
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        NBSFragmentSession.fragmentOnCreateViewBegin(
            WaitCommitFragment::class.java.name,
            "com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment", container
        )
        val view = inflater.inflate(R.layout.fragment_wait_commit, container, false)
        NBSFragmentSession.fragmentOnCreateViewEnd(
            WaitCommitFragment::class.java.name,
            "com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment"
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById<EmptyRecyclerView>(R.id.recycler_view)!!
        noDataLayout = view.findViewById<LinearLayout>(R.id.ll_no_data)!!
        tipView = view.findViewById<TextView>(R.id.tv_tip)!!
        // A missing classId becomes an empty string, which the data delegate receives as it is.
        val classId = arguments?.getString("classId") ?: ""
        presenter.setLoading(arguments?.getBoolean("is_pay") ?: false)
        presenter.setMode(arguments?.getInt("type") ?: 0)
        // Colors characters 0 to 45 of the tip string black.
        StringUtils.setColorSpan(tipView, AppUtils.getString(R.string.wait_commit_tip), "#000000", 0, 45)
        adapter = TypedItemList()
        layoutManager = GridLayoutManager(context, 3)
        // Data items take one column, every other row spans the full width
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter's list by position, so that list must always match what the
                // grid shows. For example, [Tip, d1, d2, d3, d4] puts the tip on one row, d1 to d3
                // on the next, and d4 alone on a third.
                val item = adapter.items[position]
                if (item is WaitCommitDataItem) {
                    return 1
                }
                return 3
            }
        }
        recyclerView.layoutManager = layoutManager
        // Passing this as the TipActionListener routes the header's selection actions into
        // onSelected and onUnselected.
        adapter.register(WaitCommitTipItem::class.java, WaitCommitTipDelegate(this, presenter))
        adapter.register(WaitCommitDataItem::class.java, WaitCommitDataDelegate(classId, presenter))
        recyclerView.adapter = adapter
    }

    override fun markLoaded() {
        // Loading waits for markLoaded, not view creation, and super runs first.
        super.markLoaded()
        presenter.loadWaitItems()
    }

    fun getDataItems(): MutableList<WaitCommitDataItem> {
        // Hands out whatever the presenter's getWaitItems returns, the same getter the selection
        // callbacks use to edit the selection.
        return presenter.getWaitItems()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tracing starts before super.onCreate and its end marker follows it, so the pair brackets
        // the base class's work.
        NBSTraceEngine.startTracingInFragment(WaitCommitFragment::class.java.name)
        super.onCreate(savedInstanceState)
        NBSFragmentSession.fragmentOnCreateEnd(WaitCommitFragment::class.java.name)
    }

    override fun onPause() {
        // The pause is reported with the current visibility before super.onPause runs.
        NBSFragmentSession.getInstance().fragmentSessionPause(WaitCommitFragment::class.java.name, isVisible)
        super.onPause()
    }

    override fun onResume() {
        // The begin and end calls wrap super.onResume in the same way that onStart wraps
        // super.onStart.
        NBSFragmentSession.fragmentSessionResumeBegin(
            WaitCommitFragment::class.java.name,
            "com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment"
        )
        super.onResume()
        NBSFragmentSession.fragmentSessionResumeEnd(
            WaitCommitFragment::class.java.name,
            "com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment"
        )
    }

    override fun onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(
            WaitCommitFragment::class.java.name,
            "com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment"
        )
        super.onStart()
        NBSFragmentSession.fragmentStartEnd(
            WaitCommitFragment::class.java.name,
            "com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitFragment"
        )
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // The visibility change is reported to the session before the base class handles it.
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, WaitCommitFragment::class.java.name)
        super.setUserVisibleHint(isVisibleToUser)
    }
}
