/*
 * Binds one gallery photo item in frame mode. It sizes the art image from the item's dimensions
 * within a screen-derived box, shows the badge, tip text, selection marker and loading overlay,
 * and starts an image request when the item may be shown. Views are looked up once in onInit, and
 * setItemWidth and setFrameEnabled must be called before bindItem because bindItem reads both.
 * Selection and select-mode state come from the owning adapter when it is an AbsSelectableAdapter.
 * bindPayloads applies partial updates for selection changes and for entering or leaving select
 * mode, without rerunning the sizing and image work.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.tonot.uibase.adapter.ACommonViewHolder
import com.soldelix.tonot.uibase.adapter.AbsSelectableAdapter
import app.resource.ColorIds
import app.resource.DimenIds
import app.resource.DrawableIds
import app.resource.IdRes
import app.resource.StringIds
import app.screen.ScreenUtils

class ItemImgFrameViewHolder(itemView: View) : ACommonViewHolder<GalleryPhotoItem>(itemView) {

    /**
     * itemWidth is normally supplied by the adapter. itemHeight is always computed here on first
     * bind and kept for later binds of this holder.
     */
    private var itemWidth = 0
    private var itemHeight = 0
    private lateinit var ivManualMattingBadge: ImageView
    private lateinit var flLoadingView: View
    private lateinit var ivItemArtImg: ImageView
    private lateinit var tvItemManualEdit: TextView
    private lateinit var tvItemOptCase: TextView
    private lateinit var ivItemSelect: ImageView
    private var frameEnabled: Boolean = false

    override fun onInit() {
        super.onInit()
        // All views are resolved once here; the lateinit fields are read by the bind calls, so
        // binding before onInit would throw.
        ivManualMattingBadge = getViewById(IdRes.iv_manual_matting_badge) as ImageView
        flLoadingView = getViewById(IdRes.fl_loading_view)
        ivItemArtImg = getViewById(IdRes.iv_item_art_img) as ImageView
        tvItemManualEdit = getViewById(IdRes.tv_item_manual_edit) as TextView
        tvItemOptCase = getViewById(IdRes.tv_item_opt_case) as TextView
        ivItemSelect = getViewById(IdRes.iv_item_select) as ImageView
    }

    fun bindItem(data: GalleryPhotoItem?) {
        setData(data)
        // A null item still goes through setData, but every view stays as the previous binding
        // left it.
        if (data == null) {
            return
        }
        // initItemInfo
        if (itemWidth == 0) {
            // A zero width means no width was supplied, so the same screen-minus-padding formula
            // serves as a fallback.
            itemWidth = (ScreenUtils.getLongerOrShorterSide(false)
                - getDimen(DimenIds.page_padding_horizontal) * 2)
        }
        if (itemHeight < 1) {
            // The height uses the frame reserved dimension, so frame items get a different bound
            // from matting items.
            itemHeight = (ScreenUtils.getShorterOrLongerSide(false)
                - getDimen(DimenIds.frame_item_reserved_height))
        }
        var width = data.width
        var height = data.height
        // The badge is reset to hidden on every bind so a recycled view does not keep it from a
        // previous item.
        ivManualMattingBadge.visibility = View.GONE
        val path = data.displayName
        var isSelectedMode = false
        var isSelected = false
        if (adapter is AbsSelectableAdapter<*, *>) {
            @Suppress("UNCHECKED_CAST")
            val selectableAdapter = adapter as AbsSelectableAdapter<GalleryPhotoItem, *>
            isSelected = selectableAdapter.isSelected(data)
            // Any nonzero selectMode counts as selection mode.
            isSelectedMode = selectableAdapter.selectMode != 0
        }
        val extraData = data.extraData
        var starred = false
        var hasPreMattingData = false
        // When extra data is present, its order and level replace the item's own width and height
        // for sizing. Its presence alone marks the item as having pre-matting data.
        if (extraData != null) {
            width = extraData.order
            height = extraData.level
            starred = extraData.starred
            if (extraData.enabled) {
                ivManualMattingBadge.visibility = View.VISIBLE
            }
            hasPreMattingData = true
        }
        // The case tip is hidden first and shown, with a fixed text color, only for favorites.
        tvItemOptCase.visibility = View.INVISIBLE
        if (data.favorite) {
            tvItemOptCase.setTextColor(0xffff6a6a.toInt())
            tvItemOptCase.setText(StringIds.item_opt_case_tip)
            tvItemOptCase.visibility = View.VISIBLE
        }
        var imgWidth = 0
        var imgHeight = 0
        // Sizing runs only when both dimensions exceed 1. Otherwise the image keeps its existing
        // layout size, and the request below gets no explicit size.
        if (width > 1 && height > 1) {
            val ivArtImgLp = ivItemArtImg.layoutParams
            if (ivArtImgLp != null) {
                val imageSize = PictureMaker.instance.checkOutImgFinalShowSize(width, height, itemWidth, itemHeight)
                var changed = false
                // Layout params are reassigned only on change, which avoids a new layout pass when
                // the recycled view already has the right size.
                if (ivArtImgLp.width != imageSize.width || ivArtImgLp.height != imageSize.height) {
                    ivArtImgLp.width = imageSize.width
                    ivArtImgLp.height = imageSize.height
                    changed = true
                }
                imgWidth = imageSize.width
                imgHeight = imageSize.height
                if (changed) {
                    ivItemArtImg.layoutParams = ivArtImgLp
                }
            }
        }
        // Example: with frame enabled, a non-favorite item with no extra data gives loadImage
        // false. The loading overlay then shows, manual edit is disabled and no image request is
        // made. Favorites always load.
        val loadImage = if (data.favorite) {
            true
        } else {
            // 开启画框时, starred 或无预抠图数据则显示加载中
            !(frameEnabled
                && (starred || !hasPreMattingData)
                )
        }
        updateLoadingState(!loadImage)
        if (loadImage) {
            // In select mode the marker starts unselected and switches to selected when the
            // adapter reports the item selected; the tip and edit texts are hidden.
            if (isSelectedMode) {
                ivItemSelect.visibility = View.VISIBLE
                ivItemSelect.setImageResource(DrawableIds.ic_item_unselected)
                if (isSelected) {
                    ivItemSelect.setImageResource(DrawableIds.ic_item_selected)
                }
                tvItemOptCase.visibility = View.INVISIBLE
                tvItemManualEdit.visibility = View.INVISIBLE
            } else {
                ivItemSelect.visibility = View.INVISIBLE
                if (data.favorite) {
                    tvItemOptCase.visibility = View.VISIBLE
                }
                tvItemManualEdit.visibility = View.VISIBLE
            }
            // The item's displayName is the request tag. Width and height are passed only when
            // sizing produced positive values.
            configureRequest { with(it) {
                setPlaceholderResId(ColorIds.image_placeholder)
                setTarget(ivItemArtImg)
                setTag(path)
                setFitted(true)
                setRetain(true)
                if (imgWidth > 0 && imgHeight > 0) {
                    setWidth(imgWidth)
                    setHeight(imgHeight)
                }
            } }
        }
        // The edit-text click listener is registered on each non-null bind, including when the
        // image is not loaded.
        addOnClickListener(IdRes.tv_item_manual_edit)
    }

    fun bindPayloads(data: GalleryPhotoItem?, payloadList: List<Any>) {
        // Payloads are matched as strings; anything else, including the adapter's integer codes,
        // is ignored.
        payloadList.forEach {
            @Suppress("USELESS_CAST")
            when (it as Any) {
                "payload_selected_state_changed" -> {
                    // Selection is recomputed from the adapter rather than read from the payload,
                    // and stays false when the adapter is not selectable.
                    var isSelected = false
                    if (adapter is AbsSelectableAdapter<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        val selectableAdapter = adapter as AbsSelectableAdapter<GalleryPhotoItem, *>
                        isSelected = selectableAdapter.isSelected(data)
                    }
                    ivItemSelect.setImageResource(DrawableIds.ic_item_unselected)
                    if (isSelected) {
                        ivItemSelect.setImageResource(DrawableIds.ic_item_selected)
                    }
                }
                "payload_enter_select_mode" -> {
                    ivItemSelect.visibility = View.VISIBLE
                    ivItemSelect.setImageResource(DrawableIds.ic_item_unselected)
                    tvItemOptCase.visibility = View.INVISIBLE
                    tvItemManualEdit.visibility = View.INVISIBLE
                }
                "payload_exit_select_mode" -> {
                    ivItemSelect.visibility = View.INVISIBLE
                    // Leaving select mode restores the tip only for favorite items, matching
                    // bindItem's non-select branch.
                    if (data != null && data.favorite) {
                        tvItemOptCase.visibility = View.VISIBLE
                    }
                    tvItemManualEdit.visibility = View.VISIBLE
                }
            }
        }
    }

    fun setItemWidth(itemWidth: Int) {
        this.itemWidth = itemWidth
    }

    fun setFrameEnabled(frameEnabled: Boolean) {
        this.frameEnabled = frameEnabled
    }

    private fun updateLoadingState(isLoading: Boolean) {
        // While loading, the edit text is disabled so manual edit cannot be triggered for an item
        // whose image was not requested.
        if (isLoading) {
            // 加载中
            tvItemManualEdit.isEnabled = false
            flLoadingView.visibility = View.VISIBLE
        } else {
            // 加载完成
            tvItemManualEdit.isEnabled = true
            flLoadingView.visibility = View.GONE
        }
    }
}
