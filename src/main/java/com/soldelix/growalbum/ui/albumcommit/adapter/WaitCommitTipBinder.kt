/*
 * Binds the WaitCommitTipItem header. A tipState of 0 shows the choosable tip with a start/cancel
 * toggle; any other value shows the tip in grey and hides the toggle. In choosing mode a choose
 * label shows isSelected and reports each select or deselect through TipActionListener. Cancelling
 * clears that flag and the presenter's items, and onTipsCleared fires whenever the toggle is
 * tapped. WaitCommitDataBinder writes isSelected and sends payload 0, which makes refreshTip
 * redraw just the label.
 */
package com.soldelix.growalbum.ui.albumcommit.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resource2.DrawableRes
import app.resource2.IdRes
import app.resource2.LayoutRes
import app.resource2.ResourceIds
import app.util.AppUtils
import com.soldelix.bizalbum.model.WaitCommitTipItem
import com.soldelix.growalbum.ui.albumcommit.fragment.WaitCommitPresenter
import me.drakeet.multitype.ItemViewBinder

class WaitCommitTipBinder(private val mListener: TipActionListener, private val mPresenter: WaitCommitPresenter) :
    ItemViewBinder<WaitCommitTipItem, WaitCommitTipBinder.WaitCommitTipViewHolder>() {
    override fun onBindViewHolder(holder: WaitCommitTipViewHolder, item: WaitCommitTipItem) {
        // The start/cancel toggle appears only when tipState is 0.
        holder.chooseTipView.visibility = if (item.tipState == 0) View.VISIBLE else View.GONE
        holder.tipView.setText(if (item.tipState == 0) {
            ResourceIds.tip_choosable
        } else {
            ResourceIds.tip_not_choosable
        })
        holder.chooseTipView.setText(if (item.tipState == 0) {
            ResourceIds.choose_start
        } else {
            ResourceIds.choose_cancel
        })
        // A full bind hides the choose label, so a rebound header starts outside choosing mode
        // while isSelected still sets its text and icon.
        holder.chooseView.visibility = View.GONE
        refreshTip(holder, item)
        holder.tipView.setTextColor(
            Color.parseColor(
                if (item.tipState == 0) {
                    "#333333"
                } else {
                    "#CCCCCC"
                }
            )
        )
    }

    override fun onBindViewHolder(
        holder: WaitCommitTipViewHolder,
        item: WaitCommitTipItem,
        payloads: List<Any>
    ) {
        // With no payload this is a full rebind through super.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads)
        } else {
            payloads.forEach {
                // Only payload 0 is handled; it redraws the choose label without touching the tip
                // text or the mode.
                if (it is Int && it == 0) {
                    refreshTip(holder, item)
                }
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): WaitCommitTipViewHolder {
        val view = inflater.inflate(LayoutRes.item_album_commit_tip, parent, false)
        return WaitCommitTipViewHolder(view)
    }

    /**
     * Turns isSelected into the label text and icon. A full bind, payload 0 and a toggle all use
     * it.
     */
    private fun refreshTip(holder: WaitCommitTipViewHolder, item: WaitCommitTipItem) {
        holder.chooseView.setText(if (item.isSelected) {
            ResourceIds.choose_selected
        } else {
            ResourceIds.choose_unselected
        })
        holder.chooseView.setCompoundDrawables(
            AppUtils.getDrawable(if (item.isSelected) {
                DrawableRes.ic_selected
            } else {
                DrawableRes.ic_unselected
            }),
            null,
            null,
            null
        )
    }

    inner class WaitCommitTipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tipView: TextView = itemView.findViewById<TextView>(IdRes.tv_tip)!!
        val chooseTipView: TextView = itemView.findViewById<TextView>(IdRes.choose_tip)!!
        val chooseView: TextView = itemView.findViewById<TextView>(IdRes.choose)!!

        init {
            // The start/cancel toggle switches modes, and the choose label flips whether the
            // header is selected.
            chooseTipView.setOnClickListener { resetChoose() }
            chooseView.setOnClickListener { toggleChoose() }
        }

        private fun toggleChoose() {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // The cast assumes this holder's position still holds the tip item.
            val item = getAdapter().items[position] as WaitCommitTipItem

            // The listener hears of the change first, with the state before the flip and the
            // item's tipState.
            if (!item.isSelected) {
                mListener.onTipSelected(item.tipState)
            } else {
                mListener.onTipDeselected(item.tipState)
            }

            // Flipped in place, with no notify, so refreshTip is called at once to redraw the
            // label.
            item.isSelected = !item.isSelected

            refreshTip(this, item)
        }

        // Switches between choosing mode and normal mode; leaving choosing mode clears the selection
        private fun resetChoose() {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The mode is not stored but read back by comparing the toggle's current text with the
            // choose_start string.
            if (chooseTipView.text == AppUtils.getString2(ResourceIds.choose_start)) {
                chooseTipView.text = AppUtils.getString2(ResourceIds.choose_cancel)
                chooseView.visibility = View.VISIBLE
            } else {
                chooseTipView.text = AppUtils.getString2(ResourceIds.choose_start)
                chooseView.visibility = View.GONE
                chooseView.text = AppUtils.getString2(ResourceIds.choose_unselected)
                chooseView.setCompoundDrawables(
                    AppUtils.getDrawable(DrawableRes.ic_unselected),
                    null,
                    null,
                    null
                )
                (getAdapter().items[adapterPosition] as WaitCommitTipItem).isSelected = false
                // Clearing the presenter's collection drops every data row's selection, while the
                // rows' icons are redrawn only if the listener asks for it.
                mPresenter.items.clear()
            }
            // Fires when entering choosing mode as well as when leaving it.
            mListener.onTipsCleared()
        }
    }

    /**
     * Receives select, deselect and reset events from the header, each carrying the tip item's
     * tipState where one is passed.
     */
    interface TipActionListener {
        fun onTipSelected(tipState: Int)
        fun onTipDeselected(tipState: Int)
        fun onTipsCleared()
    }
}
