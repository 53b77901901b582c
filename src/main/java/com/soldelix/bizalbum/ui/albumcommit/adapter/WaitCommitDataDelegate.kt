/*
 * Binds each pending album page in the commit list: a cover scaled to one third of the row, the
 * page count, the names, a progress label and a selection icon. Selection lives in the presenter's
 * waitItems collection, which every bind reads and which a tap on the icon edits in place. After
 * each tap the holder checks whether every data item with tipState 0 is selected. It writes that
 * result onto the tip item at adapter position 0 and sends payload 0, so only its select-all
 * control redraws. A tap elsewhere on the row opens the single-page detail screen with the row's
 * ids.
 */
package com.soldelix.bizalbum.ui.albumcommit.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import app.resources.ids.ColorRes
import app.resources.ids.LayoutRes
import app.resources.ids.ResourceIdsPrimary
import app.resources.ids.ResourceIdsSecondary
import album.image.AlbumImageLoader
import album.image.AlbumImageRequest
import app.album.label.TypeMappersKt
import app.util.AppUtils
import com.soldelix.bizalbum.model.WaitCommitDataItem
import com.soldelix.bizalbum.model.WaitCommitTipItem
import com.soldelix.bizalbum.ui.albumcommit.fragment.WaitCommitPresenter
import com.soldelix.libimage.BaseImageView
import kotlin.math.roundToInt

/**
 * classId is only forwarded to the detail screen; mPresenter supplies waitItems, isLoading and
 * mode.
 */
class WaitCommitDataDelegate(
    private val classId: String,
    private val mPresenter: WaitCommitPresenter
) : me.drakeet.multitype.ItemViewBinder<WaitCommitDataItem, WaitCommitDataDelegate.WaitCommitDataHolder>() {
    /**
     * Width of one cover, computed once per delegate: the screen width less 100dp, split into
     * three columns. On a 1080px screen where dpToPx(100) is 300px, (1080 - 300) / 3 gives 260px.
     */
    private val itemWidth: Int = ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100.0f)) / 3.0f).toInt()
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): WaitCommitDataHolder =
        WaitCommitDataHolder(inflater.inflate(LayoutRes.album_commit, parent, false))

    override fun onBindViewHolder(holder: WaitCommitDataHolder, item: WaitCommitDataItem, payloads: List<Any>) {
        // An empty payload list means a full rebind, which the multitype base binder forwards to
        // the two-argument overload.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads)
        } else {
            // Payload 0 refreshes the selection icon, payload 1 also refreshes its visibility
            payloads.forEach {
                // Non-Int payloads and Int values other than 0 and 1 are ignored, and the row
                // stays as it was.
                if (it is Int) {
                    when (it) {
                        0 -> {
                            if (!mPresenter.waitItems.contains(item)) {
                                holder.selectView.setImageResource(ColorRes.ic_unselected)
                            } else {
                                holder.selectView.setImageResource(ColorRes.ic_selected)
                            }
                        }
                        1 -> {
                            if (!mPresenter.waitItems.contains(item)) {
                                holder.selectView.setImageResource(ColorRes.ic_unselected)
                            } else {
                                holder.selectView.setImageResource(ColorRes.ic_selected)
                            }
                            holder.selectView.visibility = if (item.isShow) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: WaitCommitDataHolder, item: WaitCommitDataItem) {
        // Keeps the source aspect ratio at the fixed width. For example, a page 800 wide and 1200
        // high at itemWidth 260 gives 1200 * 260 / 800 = 390px. item.width must be nonzero to get
        // a usable height.
        val showHei = ((item.height * itemWidth) / item.width.toFloat()).roundToInt()
        // Passes the row's ids together with the computed display size; the other slots are left
        // null.
        AlbumImageLoader.display(AlbumImageRequest(
            holder.cover,
            item.orderId,
            item.albumId,
            item.sheetId,
            item.pageId,
            item.childId,
            null, null, null,
            itemWidth,
            showHei,
            null
        ))
        holder.pageCountView.text = AppUtils.getFormattedString(ResourceIdsSecondary.page_count_format, item.pageCount)
        holder.nameView.text = item.childName
        holder.albumNameView.text = item.albumName
        // Percent progress shows while loading, or in any mode other than 5. The failed label with
        // no icon shows only when loading has finished and the mode is 5.
        if (mPresenter.isLoading || mPresenter.mode != 5) {
            holder.progressView.text = TypeMappersKt.formatPercent(item.progress)
            val res: Int
            // Exact float comparison: only a progress of exactly 1.0 counts as done, so 0.999
            // still shows the pending colour and icon.
            if (item.progress == 1.0f) {
                holder.progressView.setTextColor(Color.parseColor("#1FD3E0"))
                res = ColorRes.ic_progress_done
            } else {
                holder.progressView.setTextColor(Color.parseColor("#FF5E54"))
                res = ColorRes.ic_progress_pending
            }
            holder.progressView.setCompoundDrawables(AppUtils.getDrawable(res), null, null, null)
        } else {
            holder.progressView.text = AppUtils.getString2(ResourceIdsSecondary.progress_failed)
            holder.progressView.setTextColor(Color.parseColor("#FF5E54"))
            holder.progressView.setCompoundDrawables(null, null, null, null)
        }

        // The item does not store its selection; the row counts as selected when the presenter's
        // waitItems contains it, so a rebind always matches that collection.
        if (!mPresenter.waitItems.contains(item)) {
            holder.selectView.setImageResource(ColorRes.ic_unselected)
        } else {
            holder.selectView.setImageResource(ColorRes.ic_selected)
        }
        // A GONE icon also takes no taps, so a hidden row cannot be toggled from here.
        holder.selectView.visibility = if (item.isShow) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Each view is looked up once, and the !! throws at creation if the layout lacks any of the
     * ids. The listeners are attached once in init and look the item up by adapterPosition at tap
     * time, so a recycled holder acts on the row it currently shows.
     */
    inner class WaitCommitDataHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val cover: BaseImageView = itemView.findViewById<BaseImageView>(ResourceIdsPrimary.cover)!!
        internal val pageCountView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.page_count)!!
        internal val nameView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.name)!!
        internal val albumNameView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.tv_album_name)!!
        internal val progressView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.progress)!!
        internal val selectView: ImageView = itemView.findViewById<ImageView>(ResourceIdsPrimary.select)!!

        init {
            selectView.setOnClickListener { onSelectClick() }
            itemView.setOnClickListener { onItemClick() }
        }

        private fun onSelectClick() {
            toggleSelection()
        }

        private fun onItemClick() {
            openDetail()
        }

        private fun toggleSelection() {
            // NO_POSITION (-1) arises while the row is being removed or not yet laid out; indexing
            // items with it would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            val item = getAdapter().items[adapterPosition]
            if (item is WaitCommitDataItem) {
                // Toggles membership and swaps the icon directly, without notifying the adapter,
                // so this row is not rebound.
                if (mPresenter.waitItems.contains(item)) {
                    mPresenter.waitItems.remove(item)
                    selectView.setImageResource(ColorRes.ic_unselected)
                } else {
                    mPresenter.waitItems.add(item)
                    selectView.setImageResource(ColorRes.ic_selected)
                }
            }

            // The tip item at position 0 shows whether every pending item is selected
            var isAll = true
            // Only data items with tipState 0 count, and any other item never clears isAll. The
            // tip item is rewritten on each pass, so its final value is isAll after the whole
            // list. For example, three tipState-0 items with two of them in waitItems leaves it
            // false.
            for (i in 0 until getAdapter().items.size) {
                val itemNow = getAdapter().items[i]
                if (itemNow is WaitCommitDataItem && itemNow.tipState == 0 && !mPresenter.waitItems.contains(itemNow)) {
                    isAll = false
                }
                // Position 0 must hold a WaitCommitTipItem, or this cast throws.
                val tipItem = (getAdapter().items[0] as WaitCommitTipItem)
                tipItem.isSelected = isAll
            }
            // Payload 0 makes the tip delegate run only updateTip, so the select-all label and
            // icon refresh without rebinding the rest of the tip row.
            getAdapter().notifyItemChanged(0, 0)
        }

        private fun openDetail() {
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            val item = getAdapter().items[adapterPosition]
            if (item is WaitCommitDataItem) {
                // Passes the row's child, album and order ids plus classId; the from and
                // edit_or_save values are the same for every row.
                ARouter.getInstance().build("/album/singleDetail")
                        .withString("child_id", item.childId)
                        .withString("album_id", item.albumId)
                        .withString("order_id", item.orderId)
                        .withString("classId", classId)
                        .withInt("from", 2)
                        .withInt("edit_or_save", 1)
                        .navigation()
            }
        }
    }
}
