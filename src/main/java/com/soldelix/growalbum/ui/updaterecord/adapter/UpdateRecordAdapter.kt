/*
 * Binds each HistoryItem as one row of a multitype RecyclerView list, drawing the record's page
 * preview through AlbumImageLoader and marking the row as selected or current from presenter
 * state. A full bind sets every view. A partial bind handles two payloads: payload 0 reloads only
 * the preview, and payload 1 refreshes only the selection marker and the line background. The view
 * holder sizes the preview from presenter.scale and passes clicks to RecordClickListener with the
 * holder's adapter position.
 */
package com.soldelix.growalbum.ui.updaterecord.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.resource2.ColorRes
import app.resource2.DrawableRes
import app.resource2.IdRes
import app.resource2.LayoutRes
import app.resource2.ResourceIds
import app.util.AppUtils
import com.soldelix.bizalbum.model.HistoryItem
import com.soldelix.growalbum.ui.updaterecord.UpdateRecordPresenter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.utils.DateUtils2
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import me.drakeet.multitype.ItemViewBinder

class UpdateRecordAdapter(private val listener: RecordClickListener,
                          private val presenter: UpdateRecordPresenter)
    : ItemViewBinder<HistoryItem, UpdateRecordAdapter.RecordViewHolder>() {
    /**
     * Runs inside post so the request reads avatarView's width and height after pending layout,
     * not the zero size a fresh view reports.
     */
    private fun reportPageShow(helper: RecordViewHolder, item: HistoryItem) {
        helper.avatarView.post {
            val request = AlbumImageRequest(helper.avatarView, presenter.albumId, presenter.childId, presenter.bookId, presenter.pageKey, presenter.classId, null, null, null, helper.avatarView.width, helper.avatarView.height, null)
            // extra and state are filled only when content parses as a page diff and its primary
            // page ID decodes; otherwise they stay unset.
            item.content?.let { content ->
                LQAlbumPageDiff.GenDiff(content.toByteArray())?.let { diff ->
                    val page = diff.primary
                    val pageInfo = LQAlbumPage.decodeUniqueID(page.pageUniqueID)
                    pageInfo?.let {
                        request.extra = it.mLayoutId
                        request.state = it.mLayoutVersion
                    }
                }
            }
            // The diff is attached even when content is null or fails to parse.
            request.diff = item.content
            AlbumImageLoader.loadImage(request)
        }
    }

    override fun onBindViewHolder(helper: RecordViewHolder, item: HistoryItem) {
        reportPageShow(helper, item)
        // The row whose adapter position equals presenter.pageCount is shown as selected. For
        // example, pageCount 2 marks the third row.
        helper.selectView.visibility = if (presenter.pageCount == helper.adapterPosition) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        helper.lineView.setBackgroundResource(if (presenter.pageCount == helper.adapterPosition) {
            DrawableRes.bg_dark
        } else {
            ColorRes.bg_line_dark
        })
        helper.nameView.visibility = if (TextUtils.isEmpty(item.userName)) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        // Position 0 is labelled as the current record except in mode 3.
        if (helper.adapterPosition == 0 && presenter.mode != 3) {
            helper.tipView.visibility = View.VISIBLE
            helper.timeView.visibility = View.VISIBLE
            helper.timeView.text = AppUtils.getString(ResourceIds.record_current)
            // Titles count down from the item count: with 5 items, position 0 shows 5 and position
            // 4 shows 1.
            helper.titleView.text = AppUtils.getFormattedString(ResourceIds.record_title_current, getAdapter().itemCount - helper.adapterPosition)
        } else {
            helper.tipView.visibility = View.INVISIBLE
            helper.titleView.text = AppUtils.getFormattedString(ResourceIds.record_title, getAdapter().itemCount - helper.adapterPosition)
            // A time of 0 means there is no time, so the time view is hidden.
            if (item.time == 0L) {
                helper.timeView.visibility = View.INVISIBLE
            } else {
                helper.timeView.visibility = View.VISIBLE
                helper.timeView.text = DateUtils2.formatChineseDateTime(item.time)
            }
        }
        // The name text is set even when nameView was hidden above for an empty userName.
        helper.nameView.text = AppUtils.getFormattedString(ResourceIds.record_user_name, item.userName)
    }

    /**
     * An empty payload list falls back to the base class, which leads to the full two-argument
     * bind. Payloads are applied in order, and values other than 0 and 1 are ignored.
     */
    override fun onBindViewHolder(helper: RecordViewHolder, item: HistoryItem, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, item, payloads)
            return
        }
        for (type in payloads) {
            when (type) {
                0 -> {
                    reportPageShow(helper, item)
                }
                1 -> {
                    helper.selectView.visibility = if (presenter.pageCount == helper.adapterPosition) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                    helper.lineView.setBackgroundResource(if (presenter.pageCount == helper.adapterPosition) {
                        DrawableRes.bg_dark
                    } else {
                        ColorRes.bg_line_dark
                    })
                }
            }
        }
    }


    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecordViewHolder {
        return RecordViewHolder(inflater.inflate(LayoutRes.item_update_record, parent, false))
    }

    /**
     * Declared inner so that init can read presenter.scale and the click handlers can reach
     * listener.
     */
    inner class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lineView: View = itemView.findViewById<View>(IdRes.cl_line)!!
        val titleView: TextView = itemView.findViewById<TextView>(IdRes.tv_title)!!
        val tipView: TextView = itemView.findViewById<TextView>(IdRes.tv_tip)!!
        val nameView: TextView = itemView.findViewById<TextView>(IdRes.tv_name)!!
        val timeView: TextView = itemView.findViewById<TextView>(IdRes.tv_time)!!
        private val lookView: TextView = itemView.findViewById<TextView>(IdRes.tv_look)!!
        val avatarView: BaseImageView = itemView.findViewById<BaseImageView>(IdRes.avatar)!!
        val selectView: ImageView = itemView.findViewById<ImageView>(IdRes.iv_select)!!

        init {
            (avatarView.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The "w," prefix makes ConstraintLayout derive the width from the height by
                // presenter.scale. This runs once per holder, so a later scale change does not
                // reach holders that already exist.
                dimensionRatio = "w,${presenter.scale}"
            }.let { avatarView.layoutParams = it }
            avatarView.setOnClickListener {
                // -1 is RecyclerView.NO_POSITION, so taps on a holder with no position are
                // dropped.
                if (adapterPosition != -1) {
                    listener.onClick(adapterPosition)
                }
            }
            lookView.setOnClickListener {
                if (adapterPosition != -1) {
                    listener.onLook(adapterPosition)
                }
            }
        }
    }

    /**
     * Receives the adapter position of the tapped row: onClick for the preview image and onLook
     * for the look label.
     */
    interface RecordClickListener {
        fun onClick(position: Int)

        fun onLook(position: Int)
    }
}
