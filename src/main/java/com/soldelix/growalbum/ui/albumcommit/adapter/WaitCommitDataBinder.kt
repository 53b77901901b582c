/*
 * Binds each WaitCommitDataItem row of a multitype RecyclerView list, showing a cover sized to one
 * of three columns, the page count, the child and album names, a progress label and a selection
 * icon. Which rows are selected is held in the presenter's items collection: binding reads it, and
 * tapping the icon adds or removes the row. After each toggle the holder works out whether every
 * data item with tipState 0 is selected. It stores that on the WaitCommitTipItem at position 0 and
 * sends it payload 0. Partial updates with payload 0 or 1 redraw only the selection icon, so the
 * cover is not loaded again.
 */
package com.soldelix.growalbum.ui.albumcommit.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resource2.DrawableRes
import app.resource2.IdRes
import app.resource2.LayoutRes
import app.resource2.ResourceIds
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.album.label.TypeMappersKt
import app.util.AppUtils
import com.soldelix.bizalbum.model.WaitCommitDataItem
import com.soldelix.bizalbum.model.WaitCommitTipItem
import com.soldelix.growalbum.ui.albumcommit.fragment.WaitCommitPresenter
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity
import com.soldelix.libimage.BaseImageView
import me.drakeet.multitype.ItemViewBinder
import kotlin.math.roundToInt

class WaitCommitDataBinder(private val classId: String, private val mPresenter: WaitCommitPresenter) :
    ItemViewBinder<WaitCommitDataItem, WaitCommitDataBinder.WaitCommitDataViewHolder>() {

    /**
     * Three columns share the screen width less 100dp; for example, a 1080px screen at density 3
     * gives (1080 - 300) / 3 = 260px per cell.
     */
    private val mItemWidth = ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100f)) / 3f).toInt()

    override fun onBindViewHolder(holder: WaitCommitDataViewHolder, item: WaitCommitDataItem) {
        // Scales the item's own size to the fixed column width to keep its aspect ratio; for
        // example, an item of 600x900 in a 260px column gives a height of 390.
        val height = mItemWidth * item.height / item.width
        // Asks for the cover decoded at the cell's exact width and height, identified by the
        // order, album, sheet, page and child ids.
        val request = AlbumImageRequest(
            holder.coverView,
            item.orderId, item.albumId,
            item.sheetId, item.pageId, item.childId,
            null, null, null, mItemWidth, height.roundToInt(), null
        )
        AlbumImageLoader.loadImage(request)
        holder.pageCountView.text =
            AppUtils.getFormattedString(ResourceIds.page_count_format, item.pageCount)
        holder.nameView.text = item.childName
        holder.albumNameView.text = item.albumName
        // The failed label replaces the percentage only while the presenter is not all-selected
        // and its position equals 5.
        if (!mPresenter.isAllSelected() && mPresenter.position == 5) {
            holder.progressView.text = AppUtils.getString2(ResourceIds.progress_failed)
            holder.progressView.setTextColor(Color.parseColor("#FF5E54"))
            holder.progressView.setCompoundDrawables(null, null, null, null)
        } else {
            holder.progressView.text = TypeMappersKt.formatPercent(item.progress)
            // Only a progress of exactly 1f counts as done, so 0.99 still gets the undone colour
            // and icon.
            val idRes = if (item.progress == 1f) {
                holder.progressView.setTextColor(Color.parseColor("#1FD3E0"))
                DrawableRes.ic_progress_done
            } else {
                holder.progressView.setTextColor(Color.parseColor("#FF5E54"))
                DrawableRes.ic_progress_undone
            }
            holder.progressView.setCompoundDrawables(
                AppUtils.getDrawable(idRes), null, null, null
            )
        }
        // Selection is decided by membership in the presenter's collection, so it depends on how
        // WaitCommitDataItem defines equality.
        if (!mPresenter.items.contains(item)) {
            holder.selectView.setImageResource(DrawableRes.ic_unselected)
        } else {
            holder.selectView.setImageResource(DrawableRes.ic_selected)
        }
        holder.selectView.visibility = if (item.isShow) View.VISIBLE else View.GONE
    }

    override fun onBindViewHolder(
        holder: WaitCommitDataViewHolder,
        item: WaitCommitDataItem,
        payloads: List<Any>
    ) {
        // With no payload this is a full rebind, which super passes on to the two-argument
        // overload.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads)
        } else {
            // 0 refreshes the selection icon, 1 also refreshes its visibility
            payloads.forEach {
                // Payloads that are not Int, or are Ints other than 0 and 1, are skipped, so they
                // leave the row unchanged.
                if (it is Int) {
                    if (it == 0) {
                        if (!mPresenter.items.contains(item)) {
                            holder.selectView.setImageResource(DrawableRes.ic_unselected)
                        } else {
                            holder.selectView.setImageResource(DrawableRes.ic_selected)
                        }
                    } else if (it == 1) {
                        if (!mPresenter.items.contains(item)) {
                            holder.selectView.setImageResource(DrawableRes.ic_unselected)
                        } else {
                            holder.selectView.setImageResource(DrawableRes.ic_selected)
                        }
                        holder.selectView.visibility =
                            if (item.isShow) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * Inflating with attachToRoot false lets the RecyclerView add the view itself while keeping
     * the parent's layout params.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): WaitCommitDataViewHolder {
        val view = inflater.inflate(LayoutRes.item_album_commit, parent, false)
        return WaitCommitDataViewHolder(view)
    }

    /**
     * Declared inner so the click handlers can reach mPresenter, classId and getAdapter().
     */
    inner class WaitCommitDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The !! makes a layout that lacks one of these ids fail when the holder is created, not
         * later during binding.
         */
        val coverView: BaseImageView = itemView.findViewById<BaseImageView>(IdRes.cover)!!
        val pageCountView: TextView = itemView.findViewById<TextView>(IdRes.page_count)!!
        val nameView: TextView = itemView.findViewById<TextView>(IdRes.name)!!
        val albumNameView: TextView = itemView.findViewById<TextView>(IdRes.tv_album_name)!!
        val progressView: TextView = itemView.findViewById<TextView>(IdRes.progress)!!
        val selectView: ImageView = itemView.findViewById<ImageView>(IdRes.select)!!

        /**
         * Listeners are set once per holder, and because holders are reused they look up the
         * current item from adapterPosition at click time.
         */
        init {
            selectView.setOnClickListener {
                toggleSelection()
            }
            itemView.setOnClickListener {
                openDetail(itemView)
            }
        }

        private fun toggleSelection() {
            val position = adapterPosition
            // NO_POSITION is returned while the holder is being removed or while changes to the
            // data still wait for a layout pass.
            if (position == RecyclerView.NO_POSITION) return
            val waitCommitDataItem = getAdapter().items[position]
            if (waitCommitDataItem is WaitCommitDataItem) {
                // Updates the presenter's collection and this row's icon directly, with no rebind.
                if (mPresenter.items.contains(waitCommitDataItem)) {
                    mPresenter.items.remove(waitCommitDataItem)
                    selectView.setImageResource(DrawableRes.ic_unselected)
                } else {
                    mPresenter.items.add(waitCommitDataItem)
                    selectView.setImageResource(DrawableRes.ic_selected)
                }
            }
            // The tip item at position 0 is marked selected once every selectable item is chosen
            var isSelectedAll = true
            // Only data items with tipState 0 can make the result false. Index 0 is cast to
            // WaitCommitTipItem, so the list must begin with the tip item.
            getAdapter().items.forEachIndexed { index, any ->
                if (any is WaitCommitDataItem && any.tipState == 0 && !mPresenter.items.contains(
                        any
                    )
                ) {
                    isSelectedAll = false
                }
                val tip = getAdapter().items[0] as WaitCommitTipItem
                tip.isSelected = isSelectedAll
            }
            // Payload 0 makes WaitCommitTipBinder redraw only its choose label from the new
            // isSelected value.
            getAdapter().notifyItemChanged(0, 0)
        }

        private fun openDetail(view: View) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val item = getAdapter().items[position]
            if (item is WaitCommitDataItem) {
                // Passes the binder's classId and the presenter's current position along with the
                // item's album, child and order ids.
                view.context.startActivity(
                    SingleWorkActivity.Companion.createIntent(
                        view.context,
                        item.albumId,
                        item.childId,
                        classId,
                        item.orderId,
                        2,
                        1,
                        mPresenter.position
                    )
                )
            }
        }
    }

}
