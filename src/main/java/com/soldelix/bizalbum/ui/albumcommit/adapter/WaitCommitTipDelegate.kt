/*
 * Draws the tip row at the top of the commit list and runs its select-all control. A full bind
 * sets visibility, text and colour from tipState. updateTip redraws only the select-all label and
 * icon from isSelected; payload 0, which the data delegate sends after each item tap, runs only
 * that step. The choose-tip button switches the row between an idle and an active mode, and the
 * button's own text records which mode is current. Leaving active mode hides and resets the
 * select-all control and clears the presenter's waitItems, and each toggle is reported to
 * TipActionListener.
 */
package com.soldelix.bizalbum.ui.albumcommit.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ids.ColorRes
import app.resources.ids.LayoutRes
import app.resources.ids.ResourceIdsPrimary
import app.resources.ids.ResourceIdsSecondary
import app.util.AppUtils
import com.soldelix.bizalbum.model.WaitCommitTipItem
import com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitPresenter

class WaitCommitTipDelegate(
    private val mListener: TipActionListener,
    private val mPresenter: WaitCommitPresenter
) : me.drakeet.multitype.ItemViewBinder<WaitCommitTipItem, WaitCommitTipDelegate.WaitCommitTipHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): WaitCommitTipHolder = WaitCommitTipHolder(inflater.inflate(LayoutRes.album_commit_tip, parent, false))

    override fun onBindViewHolder(holder: WaitCommitTipHolder, item: WaitCommitTipItem) {
        // tipState 0 shows the choose-tip button with the default text in dark grey; any other
        // state hides the button and greys the text.
        holder.chooseTipView.visibility = if (item.tipState == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.tipText.setText(if (item.tipState == 0) {
            ResourceIdsSecondary.tip_state_default
        } else {
            ResourceIdsSecondary.tip_state_other
        })
        holder.tipText.setTextColor(Color.parseColor(if (item.tipState == 0) "#333333" else "#CCCCCC"))
        // A full bind ends with updateTip so the select-all control matches isSelected.
        updateTip(holder, item)
    }

    override fun onBindViewHolder(holder: WaitCommitTipHolder, item: WaitCommitTipItem, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads)
        } else {
            payloads.forEach {
                // Only payload 0 is handled; any other value leaves the row unchanged.
                if (it is Int) {
                    when (it) {
                        0 -> {
                            updateTip(holder, item)
                        }
                    }
                }
            }
        }
    }

    private fun updateTip(holder: WaitCommitTipHolder, item: WaitCommitTipItem) {
        holder.chooseView.setText(if (item.isSelected) {
            ResourceIdsSecondary.choose_selected
        } else {
            ResourceIdsSecondary.choose_unselected
        })
        holder.chooseView.setCompoundDrawables(AppUtils.getDrawable(if (item.isSelected) {
            ColorRes.ic_selected
        } else {
            ColorRes.ic_unselected
        }), null, null, null)
    }

    /**
     * Each selection callback receives the tip item's tipState.
     */
    interface TipActionListener {
        fun onSelected(tipState: Int)
        fun onUnselected(tipState: Int)
        fun onCleared()
    }

    inner class WaitCommitTipHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val tipText: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_tip)!!
        internal val chooseTipView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.choose_tip)!!
        internal val chooseView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.choose)!!

        init {
            chooseTipView.setOnClickListener { onChooseTipClick() }
            chooseView.setOnClickListener { onChooseClick() }
        }

        private fun onChooseClick() {
            toggleSelected()
        }

        private fun onChooseTipClick() {
            toggleChooseTip()
        }

        private fun toggleSelected() {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            // The listener is told before isSelected flips, so onSelected means the row was
            // unselected when tapped. The holder then redraws itself without notifying the
            // adapter.
            val item = getAdapter().items[adapterPosition] as WaitCommitTipItem
            if (!item.isSelected) {
                mListener.onSelected(item.tipState)
            } else {
                mListener.onUnselected(item.tipState)
            }
            item.isSelected = !item.isSelected
            updateTip(this, item)
        }

        private fun toggleChooseTip() {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            // The button's current text serves as the mode flag: if it matches the idle string,
            // the tap enters active mode and shows the select-all control.
            if (chooseTipView.text == AppUtils.getString2(ResourceIdsSecondary.choose_tip_idle)) {
                chooseTipView.text = AppUtils.getString2(ResourceIdsSecondary.choose_tip_active)
                chooseView.visibility = View.VISIBLE
            } else {
                // Leaving active mode hides the select-all control, redraws it as unselected and
                // clears the item's isSelected. It also empties waitItems without notifying the
                // adapter, so data rows on screen keep their selected icons until they are
                // rebound.
                chooseTipView.text = AppUtils.getString2(ResourceIdsSecondary.choose_tip_idle)
                chooseView.visibility = View.GONE

                chooseView.text = AppUtils.getString2(ResourceIdsSecondary.choose_unselected)
                chooseView.setCompoundDrawables(AppUtils.getDrawable(ColorRes.ic_unselected), null, null, null)
                (getAdapter().items[adapterPosition] as WaitCommitTipItem).isSelected = false

                mPresenter.waitItems.clear()
            }
            // Runs in both branches, on entering active mode as well as on leaving it.
            mListener.onCleared()
        }
    }
}
