/*
 * Binds one EditTextItem row of a multitype RecyclerView list for batch editing. A row has an
 * image slot, a column of per-element text or edit views, and delete, reset, select and show/hide
 * controls. A full bind rebuilds the element column from item.elementRelationInfos and then runs
 * bindPageState. bindPageState sets control visibility from the presenter's selected index, the
 * item's image flags and, when the page has a layout, a setting lookup done off the main thread.
 * Integer payloads 0–5 refresh only one part of the row. Taps are reported through
 * OnItemActionListener using the holder's adapter position at tap time.
 */
package com.soldelix.growalbum.ui.batchedit.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.EditTitleItem
import com.soldelix.bizalbum.widget.AlbumEditView
import com.soldelix.bizalbum.widget.AlbumLineView
import com.soldelix.bizalbum.widget.AlbumTextView
import com.soldelix.growalbum.ui.batchedit.BatchEditPresenter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.memory.R
import album.batch.AlbumZipUtils
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.album.render.ElementVisibleManager
import app.util.AppUtils
import album.storage.ElementRelationInfo
import me.drakeet.multitype.ItemViewBinder

/**
 * The presenter supplies the selection index, page map, layout type and load state; the listener
 * receives the row's tap and edit actions.
 */
class EditTextAdapter(
    val mPresenter: BatchEditPresenter,
    val mListener: OnItemActionListener
) :
    ItemViewBinder<EditTextItem, EditTextAdapter.EditTextViewHolder>() {

    /**
     * Returns the first relation info whose type ElementVisibleManager counts as a photo, or null
     * if the list is empty or holds none.
     */
    private fun findPhotoInfo(item: EditTextItem): ElementRelationInfo? {
        item.elementRelationInfos.forEach {
            if (ElementVisibleManager.instance.isPhotoType(it.type))
                return it
        }
        return null
    }

    private fun bindImage(holder: EditTextViewHolder, info: ElementRelationInfo, item: EditTextItem) {
        // Requests a square image of ITEM_HEIGHT pixels on each side (100 dp) for this element,
        // identified by order, album, sheet, page, user, element and child element ids.
        val req = AlbumImageRequest(
            holder.avatarView, item.orderId, item.albumId, item
                .sheetId, info.pageId, item.userId,
            info.elementId, info.childElementId, null, ITEM_HEIGHT, ITEM_HEIGHT, null
        )
        // Copies the page's diff onto the request before it is loaded.
        req.diff = item.pageInfo.diff
        AlbumImageLoader.loadImage(req, false)
    }

    /**
     * Controls appear only on the selected row, and delete, reset and select also need
     * item.hasImg.
     */
    private fun bindPageState(holder: EditTextViewHolder, item: EditTextItem) {
        // 先判断是否需要显示删除、重置按钮
        val page: LQAlbumPage? = mPresenter.getPageMap()[item.pageInfo.pageId]
        if (page != null && page.layout != null) {
            // The setting store lookup runs on a ThreadManager thread, and its result is applied
            // inside deleteView.post. The selected index and adapterPosition are read again when
            // the posted block runs, so a selection change made during the lookup is honoured.
            ThreadManager.getInstance().execute {
                val info = DataCenter.getSettingStore()
                    .findByIdAndVersion(page.layout.id, page.layout.version)
                holder.deleteView.post {
                    if (mPresenter.getSelectedIndex() == holder.adapterPosition && item.hasImg) {
                        // Delete shows only when the layout's tag is not a special template and
                        // the presenter's layout type is supported; reset shows on any selected
                        // row with an image.
                        if (!AlbumZipUtils.isSpecialTemplate(info.tagId)
                            && AlbumZipUtils.isSupportedType(mPresenter.getLayoutType())) {
                            holder.deleteView.visibility = View.VISIBLE
                        } else {
                            holder.deleteView.visibility = View.INVISIBLE
                        }
                        holder.resetView.visibility = View.VISIBLE
                    } else {
                        holder.deleteView.visibility = View.INVISIBLE
                        holder.resetView.visibility = View.INVISIBLE
                    }
                }
            }
        } else {
            // With no page or no page layout, there is no template check: delete and reset both
            // follow selection plus hasImg.
            if (mPresenter.getSelectedIndex() == holder.adapterPosition && item.hasImg) {
                holder.deleteView.visibility = View.VISIBLE
                holder.resetView.visibility = View.VISIBLE
            } else {
                holder.deleteView.visibility = View.INVISIBLE
                holder.resetView.visibility = View.INVISIBLE
            }
        }
        // Unlike delete and reset in the layout branch, the select mark is set at once, without
        // waiting for the lookup.
        holder.selectView.isVisible = mPresenter.getSelectedIndex() == holder.adapterPosition && item.hasImg

        val photoInfo = findPhotoInfo(item)
        holder.showOrHideView.run {
            // The show/hide toggle depends on a photo element existing rather than on hasImg, and
            // its icon mirrors the photo's hidden flag.
            if (mPresenter.getSelectedIndex() == holder.adapterPosition && photoInfo != null) {
                if (photoInfo.isHidden) {
                    this.setImageResource(R.drawable.hiddenIcon)
                } else {
                    this.setImageResource(R.drawable.visibleIcon)
                }
                this.isVisible = true
            } else {
                this.visibility = View.INVISIBLE
            }
        }

        // This runs after bindImage in both the full and the payload-1 path, so a visible photo's
        // avatar is set to the default colour here.
        if (photoInfo != null && !photoInfo.isHidden) {
            holder.avatarView.setImageResource(R.color.defaultAvatar)
        }

        holder.avatarView.visibility = View.VISIBLE
        (holder.avatarView.layoutParams as ConstraintLayout.LayoutParams).run {
            // Height is reset to 100 dp on every bind, so a recycled holder does not keep a shrunk
            // height. For example, a row without an image placed right after an EditTitleItem
            // becomes 10 dp tall and invisible, while one after another text row stays 100 dp and
            // invisible.
            height = AppUtils.dpToPx(100F)
            if (item.imgCount < 0 || !item.hasImg) {
                val preIndex = holder.adapterPosition - 1
                if (preIndex >= 0 && getAdapter().items[preIndex] is EditTitleItem) {
                    height = AppUtils.dpToPx(10F)
                }
                holder.avatarView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Holders are recycled, so old element views are cleared first. A full-type info loads the
     * image; each other matched type adds one view plus an AlbumLineView separator. Branch order
     * decides which type wins, and an info matching none of them adds nothing.
     */
    private fun bindItems(holder: EditTextViewHolder, item: EditTextItem) {
        holder.descLayout.removeAllViews()
        item.elementRelationInfos.forEach {
            if (it.isFullType) {
                bindImage(holder, it, item)
            } else if (it.isSecondGroupType) {
                val itemView = AlbumTextView(holder.itemView.context, it)
                itemView.setOnClickListener(DateClickListener(it, this, holder, item))
                holder.descLayout.addView(itemView)
                holder.descLayout.addView(AlbumLineView(holder.itemView.context))
            } else if (it.isFirstGroupType) {
                val itemView = AlbumEditView(holder.itemView.context, it)
                itemView.setOnClickListener(EditClickListener(it, this, holder, item))
                holder.descLayout.addView(itemView)
                holder.descLayout.addView(AlbumLineView(holder.itemView.context))
            } else if (it.isThirdGroupType) { // 生肖、年龄
                val itemView = AlbumTextView(holder.itemView.context, it)
                itemView.setOnClickListener(ZodiacAgeClickListener(it, this, holder, item))
                holder.descLayout.addView(itemView)
                holder.descLayout.addView(AlbumLineView(holder.itemView.context))
            }
        }
        // The element column stays hidden until the presenter reports it is loaded. Any element
        // view adds two children, so the empty text is hidden whenever at least one element
        // matched.
        holder.descLayout.isVisible = mPresenter.isLoaded()
        holder.emptyTextView.isGone = holder.descLayout.childCount > 0
        // Page state is bound last, after any bindImage call for this item.
        bindPageState(holder, item)
    }

    override fun onBindViewHolder(holder: EditTextViewHolder, item: EditTextItem) {
        bindItems(holder, item)
    }

    override fun onBindViewHolder(
        holder: EditTextViewHolder,
        editTextItem: EditTextItem,
        payloads: List<Any>
    ) {
        // An empty payload list means a full rebind through super, which reaches the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty())
            super.onBindViewHolder(holder, editTextItem, payloads)
        else {
            // Payloads are handled in order, so several can apply in one bind; values not listed
            // are ignored.
            payloads.forEach {
                when (it) {
                    // Only the first full-type info is reloaded, and the page state is refreshed
                    // with it.
                    1 -> { // 刷新照片
                        for (info in editTextItem.elementRelationInfos) {
                            if (info.isFullType) {
                                bindImage(holder, info, editTextItem)
                                bindPageState(holder, editTextItem)
                                break
                            }
                        }
                    }
                    2 -> { // 刷新动态文字
                        // The range includes childCount, where getChildAt returns null, which the
                        // type check passes over; only AlbumTextView children are refreshed, and
                        // lines and edit views are left alone.
                        for (i in 0..holder.descLayout.childCount) {
                            val view = holder.descLayout.getChildAt(i)
                            if (view is AlbumTextView) {
                                view.refresh()
                            }
                        }
                    }
                    3 -> { // 隐藏文字
                        // Payloads 3 and 4 toggle the column without rebuilding it, and GONE also
                        // removes its space.
                        holder.descLayout.isGone = true
                    }
                    0 -> { // 刷新按钮状态
                        bindPageState(holder, editTextItem)
                    }
                    4 -> { // 展示文字
                        holder.descLayout.isVisible = true
                    }
                    5 -> {  // 刷新手绘文字
                        for (i in 0..holder.descLayout.childCount) {
                            val view = holder.descLayout.getChildAt(i)
                            if (view is AlbumEditView) {
                                view.refresh()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EditTextViewHolder {
        return EditTextViewHolder(
            inflater.inflate(
                R.layout.item_edit_text,
                parent,
                false
            )
        )
    }

    /**
     * These listeners keep the holder and read adapterPosition when tapped, so they report the
     * row's current position rather than the one it had when bound.
     */
    private class DateClickListener constructor(
        private val info: ElementRelationInfo,
        private val adapter: EditTextAdapter,
        private val holder: EditTextViewHolder,
        item: EditTextItem
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            // Sends the child element id and type so the receiver can tell which date field was
            // tapped.
            adapter.mListener.onClickDate(holder.adapterPosition, info.childElementId, info.type)
        }
    }

    private class EditClickListener constructor(
        private val info: ElementRelationInfo,
        private val adapter: EditTextAdapter,
        private val holder: EditTextViewHolder,
        item: EditTextItem
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            // Passes the whole relation info, not just its ids.
            adapter.mListener.onEdit(holder.adapterPosition, info)
        }
    }

    private class ZodiacAgeClickListener constructor(
        private val info: ElementRelationInfo,
        private val adapter: EditTextAdapter,
        private val holder: EditTextViewHolder,
        item: EditTextItem
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            // Same arguments as the date callback, but routed to the zodiac/age handler.
            adapter.mListener.onClickZodiacAge(
                holder.adapterPosition,
                info.childElementId,
                info.type
            )
        }
    }

    /**
     * An inner class, so the init block can reach the adapter's mListener. Each !! lookup throws
     * at holder creation if the layout lacks that id.
     */
    inner class EditTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: BaseImageView = itemView.findViewById<BaseImageView>(R.id.avatar)!!
        val descLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.ll_desc)!!
        val selectView: ImageView = itemView.findViewById<ImageView>(R.id.iv_select)!!
        private val descTextView: TextView = itemView.findViewById<TextView>(R.id.tv_desc)!!
        val emptyTextView: TextView = itemView.findViewById<TextView>(R.id.tv_empty_text)!!
        val deleteView: ImageView = itemView.findViewById<ImageView>(R.id.iv_delete)!!
        val resetView: ImageView = itemView.findViewById<ImageView>(R.id.iv_reset)!!
        val showOrHideView: ImageView = itemView.findViewById<ImageView>(R.id.iv_show_or_hide)!!

        init {
            avatarView.setOnClickListener {
                // NO_POSITION means the row was removed or not yet laid out, so the tap is
                // dropped.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    mListener.onClick(adapterPosition)
            }
            deleteView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    mListener.onDelete(adapterPosition)
            }
            resetView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    mListener.onReset(adapterPosition)
            }
            showOrHideView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION)
                    mListener.onVisible(adapterPosition)
            }
        }
    }

    /**
     * Every position passed here is the adapter position read at tap time.
     */
    interface OnItemActionListener {
        fun onClick(position: Int)
        fun onDelete(position: Int)
        fun onReset(position: Int)
        fun onVisible(position: Int)
        fun onClickDate(position: Int, childElementId: String, elementType: Int)
        fun onClickZodiacAge(position: Int, childElementId: String, elementType: Int)
        fun onEdit(position: Int, info: ElementRelationInfo)
    }

    companion object {
        /**
         * Computed once when the companion object is initialized, and used as both width and
         * height of image requests.
         */
        private val ITEM_HEIGHT =
            AppUtils.dpToPx(100F)
    }
}
