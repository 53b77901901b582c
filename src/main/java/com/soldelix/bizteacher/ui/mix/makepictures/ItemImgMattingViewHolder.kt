/*
 * Binds one gallery photo item into a grid cell with a sized preview, a matting-case label, a
 * manual-edit button, a manual badge, a selection icon and a loading overlay. onInit must run
 * first, because it looks up every view the bind methods touch. bindItem does a full bind: it
 * resolves the size limits, reads the selection state from a selectable adapter, sets the label
 * state and fits the preview into the limits before configuring the image request. bindPayloads
 * later changes only the selection visuals, without reloading the image.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.screen.ScreenUtils
import app.resource.ColorIds
import app.resource.DimenIds
import app.resource.DrawableIds
import app.resource.IdRes
import app.resource.StringIds
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.tonot.uibase.adapter.ACommonViewHolder
import com.soldelix.tonot.uibase.adapter.AbsSelectableAdapter

class ItemImgMattingViewHolder(itemView: View) : ACommonViewHolder<GalleryPhotoItem>(itemView) {

    private var maxWidth: Int = 0
    private var maxHeight: Int = 0
    private lateinit var artImage: ImageView
    private lateinit var mattingCaseText: TextView
    private lateinit var manualEditText: TextView
    private lateinit var manualMattingBadge: ImageView
    private lateinit var selectImage: ImageView
    private lateinit var loadingView: View

    /**
     * When true, shows the overlay and disables manual edit. When false, the else branch
     * re-enables manual edit before it yields GONE, so the two views always change together.
     */
    private fun updateLoadingState(showLoading: Boolean) {
        loadingView.visibility = if (showLoading) View.VISIBLE else {
            manualEditText.isEnabled = true
            View.GONE
        }
        if (showLoading) {
            manualEditText.isEnabled = false
        }
    }

    /**
     * Setting a positive value before bindItem stops the screen-based default from replacing it.
     */
    fun setMaxWidth(maxWidth: Int) {
        this.maxWidth = maxWidth
    }

    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
    }

    override fun onInit() {
        mattingCaseText = getViewById(IdRes.tv_img_matting_case) as TextView
        manualMattingBadge = getViewById(IdRes.iv_manual_matting_badge) as ImageView
        loadingView = getViewById(IdRes.fl_loading_view)
        artImage = getViewById(IdRes.iv_item_art_img) as ImageView
        manualEditText = getViewById(IdRes.tv_item_manual_edit) as TextView
        selectImage = getViewById(IdRes.iv_item_select) as ImageView
    }

    fun bindItem(d: GalleryPhotoItem?) {
        setData(d)
        if (d == null) {
            return
        }
        // Defaults are computed only when no positive value is set, and they then stick for later
        // binds of this holder. For example, a side of 1080 and a margin of 16 give 1080 - 32 =
        // 1048.
        if (maxWidth < 1) {
            maxWidth = ScreenUtils.getLongerOrShorterSide(false) - getDimen(DimenIds.item_horizontal_margin) * 2
        }
        if (maxHeight < 1) {
            // The height limit subtracts the offset and a further 32, so a side of 1920 with an
            // offset of 100 gives 1788.
            maxHeight = ScreenUtils.getShorterOrLongerSide(false) - getDimen(DimenIds.item_vertical_offset) - 32
        }
        var w = d.width
        var h = d.height
        manualMattingBadge.visibility = View.GONE
        val requestUri = d.displayName
        var multiSelectMode = false
        var isSelected = false
        // With any other adapter, the item counts as unselected and multi-select stays off. Any
        // select mode other than 0 counts as multi-select.
        if (adapter is AbsSelectableAdapter<*, *>) {
            val selectableAdapter = adapter as AbsSelectableAdapter<GalleryPhotoItem, out BaseViewHolder>
            isSelected = selectableAdapter.isItemSelected(d)
            multiSelectMode = selectableAdapter.getSelectMode() != 0
        }
        // For a favorite item, the label is red, disabled, tagged "0" and has no click listener.
        // The loading overlay is hidden.
        if (d.favorite) {
            mattingCaseText.setText(StringIds.img_matting_unavailable)
            mattingCaseText.setTextColor(0xffff6a6a.toInt())
            mattingCaseText.setOnClickListener(null)
            mattingCaseText.isEnabled = false
            mattingCaseText.tag = "0"
            updateLoadingState(false)
        } else {
            mattingCaseText.setTextColor(0xff1fd3e0.toInt())
            mattingCaseText.setText(StringIds.use_src_img)
            mattingCaseText.tag = "UseSrcImg"
            if (d.hasCustomName()) {
                mattingCaseText.setText(StringIds.ai_matting)
                mattingCaseText.isEnabled = true
                mattingCaseText.tag = "AiMatting"
            } else {
                // With neither a favorite nor a custom name, the label is enabled only when
                // extraData exists. extraData's order and level then replace the item's width and
                // height. The badge appears when its name contains the manual mattings path.
                mattingCaseText.isEnabled = d.extraData != null
                d.extraData?.let {
                    w = it.order
                    h = it.level
                    if (it.name?.contains("mattings/manual/") == true) {
                        manualMattingBadge.visibility = View.VISIBLE
                    }
                }
            }
        }

        var viewWidth = 0
        var viewHeight = 0
        // Sizing runs only when both dimensions exceed 1. Otherwise viewWidth and viewHeight stay
        // 0 and the request keeps its default size.
        if (w > 1 && h > 1) {
            artImage.layoutParams?.let { params ->
                val size = PictureMaker.instance.checkOutImgFinalShowSize(w, h, maxWidth, maxHeight)
                var hasChanged = false
                if (params.width != size.width || params.height != size.height) {
                    params.width = size.width
                    params.height = size.height
                    hasChanged = true
                }
                viewWidth = size.width
                viewHeight = size.height
                // Layout params are reassigned only on a real change, which avoids a needless
                // layout pass when a recycled cell has the same size.
                if (hasChanged) {
                    artImage.layoutParams = params
                }
            }
        }

        // The overlay shows exactly when none of the three ready conditions hold, so such items
        // stay in a loading state.
        updateLoadingState(!(d.favorite || d.hasCustomName() || d.extraData != null))

        // Items that are not ready skip this block, so a recycled cell keeps the label,
        // selection-icon visibility and image request from its previous bind.
        if (d.favorite || d.hasCustomName() || d.extraData != null) {
            if (multiSelectMode) {
                selectImage.visibility = View.VISIBLE
                selectImage.setImageResource(DrawableIds.ic_item_unselected)
                // The unselected icon is set first and then replaced when selected, so a recycled
                // icon never keeps a stale state.
                if (isSelected) {
                    selectImage.setImageResource(DrawableIds.ic_item_selected)
                }
                mattingCaseText.visibility = View.INVISIBLE
                manualEditText.visibility = View.INVISIBLE
            } else {
                selectImage.visibility = View.INVISIBLE
                mattingCaseText.visibility = View.VISIBLE
                manualEditText.visibility = View.VISIBLE
            }

            configureRequest { with(it) {
                setPlaceholderResId(ColorIds.image_placeholder)
                setTarget(artImage)
                setTag(requestUri)
                setFitted(true)
                if (viewWidth > 0 && viewHeight > 0) {
                    setWidth(viewWidth)
                    setHeight(viewHeight)
                }
            } }
        }
        // Both click targets are registered on every bind, including items that are still loading.
        addOnClickListener(IdRes.tv_item_manual_edit, IdRes.tv_img_matting_case)
    }

    /**
     * Payloads are applied in order, and unknown ones are ignored. Entering select mode always
     * shows the unselected icon, whatever the current selection is.
     */
    fun bindPayloads(d: GalleryPhotoItem?, payloads: List<Any>) {
        for (payload in payloads) {
            if (payload == "payload_selected_state_changed") {
                var isSelected = false
                if (adapter is AbsSelectableAdapter<*, *>) {
                    val selectableAdapter = adapter as AbsSelectableAdapter<GalleryPhotoItem, out BaseViewHolder>
                    isSelected = selectableAdapter.isItemSelected(d)
                }
                selectImage.setImageResource(DrawableIds.ic_item_unselected)
                if (isSelected) {
                    selectImage.setImageResource(DrawableIds.ic_item_selected)
                }
            } else if (payload == "payload_enter_select_mode") {
                selectImage.visibility = View.VISIBLE
                selectImage.setImageResource(DrawableIds.ic_item_unselected)
                mattingCaseText.visibility = View.INVISIBLE
                manualEditText.visibility = View.INVISIBLE
            } else if (payload == "payload_exit_select_mode") {
                selectImage.visibility = View.INVISIBLE
                mattingCaseText.visibility = View.VISIBLE
                manualEditText.visibility = View.VISIBLE
            }
        }
    }
}
