/*
 * Binds each poster content item into an editable row of a multitype list. A full bind rebuilds
 * the label views, loads the avatar image and applies the selection state, while partial binds
 * driven by integer payloads redo only one of those steps. The selection lives in the view model's
 * selectedIndex: the holder's avatar click updates it, then asks the adapter to rebind every row
 * with payload 0. Clicks on labels, the reset icon and the visibility icon are passed, with the
 * row's position, to the OnPosterItemListener given by the caller.
 */
package com.soldelix.bizteacher.ui.mix.poster.editposter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.soldelix.bizalbum.widget.AlbumEditView
import com.soldelix.bizalbum.widget.AlbumLineView
import com.soldelix.bizalbum.widget.AlbumTextView
import com.soldelix.bizteacher.model.PosterContentItem
import com.soldelix.bizteacher.ui.mix.poster.editposter.SinglePosterEditViewModel
import com.soldelix.libimage.BaseImageView

import album.storage.ElementRelationInfo
import app.album.mix.PosterRenderManager
import com.soldelix.memory.R
import app.util.AppUtils

import me.drakeet.multitype.ItemViewBinder

/**
 * The viewModel supplies selectedIndex, imagePath and posterId; the listener receives every user
 * action raised from the rows.
 */
class PosterEditAdapter(private val viewModel: SinglePosterEditViewModel, val listener: OnPosterItemListener) :
        ItemViewBinder<PosterContentItem, PosterEditAdapter.ItemHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ItemHolder {
        return ItemHolder(inflater.inflate(R.layout.item_poster_edit_text, parent, false))
    }

    /**
     * Order matters: bindLabels may itself call bindImage for a full-type label, and bindState
     * runs last, setting the avatar height and icon visibilities after the other steps.
     */
    override fun onBindViewHolder(viewHolder: ItemHolder, data: PosterContentItem) {
        bindLabels(viewHolder, data)
        bindImage(viewHolder, data)
        bindState(viewHolder, data)
    }

    override fun onBindViewHolder(viewHolder: ItemHolder, data: PosterContentItem, payloads: List<Any>) {
        // An empty payload list means a full rebind, which the base class routes to the
        // two-argument onBindViewHolder. Otherwise each payload code runs its own step, so several
        // codes in one notify each apply; codes other than 0, 1, 2 and 5 match no branch and do
        // nothing.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(viewHolder, data, payloads)
        } else {
            payloads.forEach {
                when (it) {
                    // refresh the label texts
                    2 -> {
                        // Only AlbumTextView children (second-group labels) refresh; AlbumLineView
                        // separators and AlbumEditView rows fail the type check and are skipped.
                        val childCount = viewHolder.descLayout.childCount
                        (0..childCount).forEach { index ->
                            val itemView = viewHolder.descLayout.getChildAt(index)
                            if (itemView is AlbumTextView) {
                                itemView.refresh()
                            }
                        }
                    }
                    // reload the image and the selection state
                    1 -> {
                        bindImage(viewHolder, data)
                        bindState(viewHolder, data)
                    }
                    // selection state only
                    0 -> {
                        bindState(viewHolder, data)
                    }
                    // refresh the editable labels
                    5 -> {
                        // Mirrors code 2 but refreshes only AlbumEditView children, the
                        // first-group labels.
                        val childCount = viewHolder.descLayout.childCount
                        (0..childCount).forEach { index ->
                            val itemView = viewHolder.descLayout.getChildAt(index)
                            if (itemView is AlbumEditView) {
                                itemView.refresh()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun bindState(holder: ItemHolder, data: PosterContentItem) {
        // The control icons show only on the selected row and only when it has an image element;
        // for example, with selectedIndex 3, the row at position 3 whose imageElement is null
        // still hides all three.
        if (viewModel.selectedIndex == holder.adapterPosition && data.imageElement != null) {
            holder.selectView.visibility = View.VISIBLE
            holder.visibilityView.visibility = View.VISIBLE
            holder.resetView.visibility = View.VISIBLE
        } else {
            holder.selectView.visibility = View.GONE
            holder.visibilityView.visibility = View.GONE
            holder.resetView.visibility = View.GONE
        }

        holder.avatar.visibility = View.VISIBLE
        // The height goes back to ITEM_HEIGHT on every bind because holders are recycled;
        // otherwise a row that once collapsed to 10dp would keep that height.
        val params = holder.avatar.layoutParams as ConstraintLayout.LayoutParams
        params.height = ITEM_HEIGHT
        // A null imageElement makes this test false, so rows without an image take the
        // visible-icon branch.
        if (data.imageElement?.isHidden == true) {
            holder.visibilityView.setImageResource(R.drawable.ic_poster_hidden)
        } else {
            holder.visibilityView.setImageResource(R.drawable.ic_poster_visible)
            holder.avatar.setImageResource(R.mipmap.poster_avatar_default)
        }

        // items without an image collapse to a thin, invisible row
        if (data.imageElement == null) {
            // For example, a text-only item gets a 10dp, invisible avatar area, leaving the labels
            // as the visible content of the row.
            params.height = AppUtils.dpToPx(10f)
            holder.avatar.visibility = View.INVISIBLE
        }
    }

    private fun bindImage(holder: ItemHolder, data: PosterContentItem) {
        // Clearing the bitmap first stops a recycled holder from showing the previous row's image
        // while loading, or when this item has no image element.
        holder.avatar.setImageBitmap(null)
        data.imageElement ?: return
        PosterRenderManager.loadAvatarInto(holder.avatar, data, viewModel.imagePath, viewModel.posterId)
    }

    private fun bindLabels(holder: ItemHolder, data: PosterContentItem) {
        // Children are rebuilt from scratch on each full bind. Each first- or second-group label
        // adds its view plus an AlbumLineView separator, so two such labels give four children;
        // full-type labels add no view.
        holder.descLayout.removeAllViews()
        data.labelElementList.forEach {
            when {
                it.isFullType -> {
                    bindImage(holder, data)
                }
                it.isSecondGroupType -> {
                    AlbumTextView(holder.itemView.context, it).let { view ->
                        view.setOnClickListener(DateClickListener(it, this, holder, data))
                        holder.descLayout.addView(view)
                    }
                    holder.descLayout.addView(AlbumLineView(holder.itemView.context))
                }
                it.isFirstGroupType -> {
                    AlbumEditView(holder.itemView.context, it).let { view ->
                        view.setOnClickListener(EditClickListener(it, this, holder, data))
                        holder.descLayout.addView(view)
                    }
                    holder.descLayout.addView(AlbumLineView(holder.itemView.context))
                }
            }
        }
        // The empty text shows only when no label view was added, for example when the list is
        // empty or holds only full-type labels.
        holder.emptyText.visibility = if (holder.descLayout.childCount > 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    inner class DateClickListener(private val classItem: ElementRelationInfo,
                                  private val adapter: PosterEditAdapter, private val holder: ItemHolder,
                                  item: PosterContentItem) : View.OnClickListener {
        override fun onClick(v: View) {
            // The position is read when the click happens, not at bind time, so it reflects moves
            // made since binding.
            adapter.listener.onClickDate(holder.adapterPosition, classItem.childElementId, PosterRenderManager.mapDateFormatType(classItem))
        }
    }

    inner class EditClickListener(private val classItem: ElementRelationInfo,
                                  private val adapter: PosterEditAdapter, private val holder: ItemHolder,
                                  item: PosterContentItem) : View.OnClickListener {
        override fun onClick(v: View) {
            adapter.listener.onEdit(holder.adapterPosition, classItem)
        }
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes holder creation fail at once if the inflated layout lacks any of these ids.
         */
        val avatar: BaseImageView = itemView.findViewById<BaseImageView>(R.id.avatar)!!
        val descLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.ll_desc)!!
        val selectView: ImageView = itemView.findViewById<ImageView>(R.id.iv_select)!!
        @Suppress("unused")
        private val descText: TextView = itemView.findViewById<TextView>(R.id.tv_desc)!!
        val emptyText: TextView = itemView.findViewById<TextView>(R.id.tv_empty_text)!!
        val resetView: ImageView = itemView.findViewById<ImageView>(R.id.iv_reset)!!
        val visibilityView: ImageView = itemView.findViewById<ImageView>(R.id.iv_show_or_hide)!!

        init {
            avatar.setOnClickListener {
                // Clicks that arrive while the row has no adapter position, such as during
                // removal, are dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onClick(adapterPosition)
                    viewModel.selectedIndex = adapterPosition
                    // Payload 0 reaches the partial branch, so every row reruns only bindState and
                    // the selection icons move without reloading images or rebuilding labels.
                    // listener.onClick runs before selectedIndex changes, so the listener still
                    // sees the old selection in the view model.
                    val adapter = getAdapter()
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, 0)
                }
            }

            resetView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onReset(adapterPosition)
                }
            }

            visibilityView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onVisible(adapterPosition)
                }
            }
        }
    }

    companion object {
        /**
         * Converted to pixels once, when the companion object is first used.
         */
        private val ITEM_HEIGHT = AppUtils.dpToPx(100f)
    }

    /**
     * Positions are adapter positions taken at click time; onClickDate receives the label's
     * childElementId and the format type from PosterRenderManager.mapDateFormatType.
     */
    interface OnPosterItemListener {
        fun onClick(position: Int)

        fun onReset(position: Int)

        fun onVisible(position: Int)

        fun onClickDate(position: Int, childId: String, type: Int)

        fun onEdit(position: Int, item: ElementRelationInfo)
    }
}
