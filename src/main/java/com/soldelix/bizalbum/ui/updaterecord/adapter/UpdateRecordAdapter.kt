/*
 * Binds each HistoryItem to one row of a MultiType list of history records, showing a thumbnail, a
 * numbered title, an optional user name and either a time or a current-record tag. The presenter
 * supplies every image request id, the thumbnail aspect, the mode and the selected position
 * (pageCount), so selection comes from shared presenter state rather than from the item. Payload
 * binds redraw only the preview or the highlight. Taps on the thumbnail or the look view are
 * reported as adapter positions through OnRecordClickListener.
 */
package com.soldelix.bizalbum.ui.updaterecord.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldelix.bizalbum.model.HistoryItem
import com.soldelix.bizalbum.ui.updaterecord.UpdateRecordPresenter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.utils.DateUtils2

import app.resources.ids.ColorIds
import app.resources.ids.ColorRes
import app.resources.ids.LayoutRes
import app.resources.ids.ResourceIdsPrimary
import app.resources.ids.ResourceIdsSecondary
import album.image.AlbumImageLoader
import album.image.AlbumImageRequest
import app.util.AppUtils

import me.drakeet.multitype.ItemViewBinder

class UpdateRecordAdapter(private val listener: OnRecordClickListener, private val presenter: UpdateRecordPresenter) :
    ItemViewBinder<HistoryItem, UpdateRecordAdapter.RecordViewHolder>() {

    /**
     * Posting defers the request until after layout, so the thumbnail's measured width and height
     * are set and can size the image. Before layout they may still be zero. Only the item's
     * content, passed as diff, differs between rows; every other id comes from the presenter.
     */
    private fun showPreview(helper: RecordViewHolder, item: HistoryItem) {
        helper.avatarView.post {
            val request = AlbumImageRequest(helper.avatarView, presenter.userId, presenter.albumId, presenter.pageId,
                presenter.subId,
                presenter.bookId, null, null, null, helper.avatarView.width, helper.avatarView.height, null)
            request.diff = item.content
            AlbumImageLoader.display(request)
        }
    }

    override fun onBindViewHolder(helper: RecordViewHolder, item: HistoryItem) {
        showPreview(helper, item)
        // A row counts as selected when its position equals presenter.pageCount. The same test
        // drives both the check mark and the background, and the payload path repeats it so the
        // two stay in step.
        helper.selectView.visibility = if (presenter.pageCount == helper.adapterPosition) View.VISIBLE else View.INVISIBLE
        helper.itemLayout.setBackgroundResource(if (presenter.pageCount == helper.adapterPosition) ColorRes.recordSelectedBackground else ColorIds.recordNormalBackground)
        helper.nameView.visibility = if (TextUtils.isEmpty(item.userName)) View.INVISIBLE else View.VISIBLE
        // Position 0 is shown as the current record unless mode is 3, in which case it is titled
        // like any history row. Titles count down from the top: with 5 items, position 0 shows 5
        // and position 4 shows 1.
        if (helper.adapterPosition == 0 && presenter.mode != 3) {
            helper.tipView.visibility = View.VISIBLE
            helper.timeView.visibility = View.VISIBLE
            helper.timeView.text = AppUtils.getString2(ResourceIdsSecondary.currentRecord)
            helper.titleView.text = AppUtils.getFormattedString(ResourceIdsSecondary.currentRecordTitle,
                getAdapter().itemCount - helper.adapterPosition)
        } else {
            helper.tipView.visibility = View.INVISIBLE
            helper.titleView.text = AppUtils.getFormattedString(ResourceIdsSecondary.historyRecordTitle,
                getAdapter().itemCount - helper.adapterPosition)
            // A zero time hides the time label instead of formatting the epoch.
            if (item.time == 0L) {
                helper.timeView.visibility = View.INVISIBLE
            } else {
                helper.timeView.visibility = View.VISIBLE
                helper.timeView.text = DateUtils2.formatChineseDateTime(item.time)
            }
        }
        helper.nameView.text = AppUtils.getFormattedString(ResourceIdsSecondary.recordUserName,
            item.userName)
    }

    /**
     * With no payloads, the base class falls back to the full bind above. Otherwise each payload
     * redraws only its own part, leaving the text views untouched.
     */
    override fun onBindViewHolder(helper: RecordViewHolder, item: HistoryItem, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, item, payloads)
        } else {
            // payload 0 refreshes the preview, payload 1 refreshes the selection state
            for (obj in payloads) {
                when (obj) {
                    0 -> {
                        showPreview(helper, item)
                    }
                    1 -> {
                        helper.selectView.visibility = if (presenter.pageCount == helper.adapterPosition) View.VISIBLE else View.INVISIBLE
                        helper.itemLayout.setBackgroundResource(if (presenter.pageCount == helper.adapterPosition)
                            ColorRes.recordSelectedBackground else ColorIds.recordNormalBackground)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecordViewHolder {
        val convertView = inflater.inflate(LayoutRes.updateRecordItem, parent, false)
        return RecordViewHolder(convertView)
    }

    /**
     * The holder is inner so its click handlers and aspect setup can reach the adapter's listener
     * and presenter. Every lookup uses !!, so the item layout must contain all eight ids.
     */
    inner class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView) {

        val itemLayout: View
        val titleView: TextView
        val tipView: TextView
        val nameView: TextView
        val timeView: TextView
        private val lookView: TextView
        val avatarView: BaseImageView
        val selectView: ImageView

        init {
            itemLayout = itemView.findViewById<View>(ResourceIdsPrimary.cl_line)!!
            avatarView = itemView.findViewById<BaseImageView>(ResourceIdsPrimary.avatar)!!
            titleView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_title)!!
            tipView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_tip)!!
            selectView = itemView.findViewById<ImageView>(ResourceIdsPrimary.iv_select)!!
            nameView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_name)!!
            timeView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_time)!!
            lookView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_look)!!
            val lp = avatarView.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            // The presenter's scale is applied as the constraint ratio so thumbnails share one
            // shape. It is read once per holder, so a later change to presenter.scale reaches only
            // newly created holders.
            lp.dimensionRatio = "w," + presenter.scale
            avatarView.layoutParams = lp
            avatarView.setOnClickListener {
                // NO_POSITION is seen when the holder is being removed or not yet
                // bound; such clicks are dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onClick(adapterPosition)
                }
            }
            lookView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onLook(adapterPosition)
                }
            }
        }
    }

    interface OnRecordClickListener {
        fun onClick(position: Int)
        fun onLook(position: Int)
    }
}
