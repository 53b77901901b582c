/*
 * Binds gallery photo items into a list where each item's sortKey picks one of three holder kinds
 * (matting, frame or poster), all built from one item layout. Holder creation measures an item
 * width and height from the screen once and hands them to matting and frame holders. Full binds
 * apply horizontal margins and delegate to the holder. Partial updates pass payload lists straight
 * to matting and frame holders and interpret integer codes only for poster holders. The manual
 * edit and frame flags set here are read at bind time, so callers must set them before the
 * affected rows are rebound.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.tonot.uibase.adapter.AbsSelectableAdapter
import app.resource.DimenIds
import app.resource.IdRes
import app.resource.ResourceIds
import app.screen.ScreenUtils
import app.service.ServiceManager
import app.service.image.ImageLoader

class CommonBatchMakePictureArtsAdapter : AbsSelectableAdapter<GalleryPhotoItem, BaseViewHolder>() {

    /**
     * Cached sizes: width and height are filled on first holder creation and reused by every later
     * holder. The margin is filled on first bind and recomputed only while the dimension resolves
     * to 0.
     */
    private var itemWidth: Int = 0
    private var itemHeight: Int = 0
    private var itemMargin: Int = 0
    private var manualEditMode: Boolean = false
    private var frameEnabled: Boolean = false

    override fun convert(helper: BaseViewHolder, item: GalleryPhotoItem?) {
        val itemView = helper.itemView
        // When the inherited check is true, the cast below requires the item view's layout params
        // to be margin-based. Reassigning them makes the view pick up the new margins.
        if (needItemMargin(itemView)) {
            val layoutParams = itemView.layoutParams
            if (layoutParams != null) {
                val marginLp = layoutParams as ViewGroup.MarginLayoutParams
                if (itemMargin == 0) {
                    itemMargin = getDimen(DimenIds.item_margin_horizontal)
                }
                marginLp.marginStart = itemMargin
                marginLp.marginEnd = itemMargin
                itemView.layoutParams = layoutParams
            }
        }
        when (helper) {
            is ItemImgMattingViewHolder -> {
                helper.bindItem(item)
            }
            is ItemImgFrameViewHolder -> {
                // The frame flag is pushed before bindItem because bindItem reads it to choose
                // between loading the image and showing the loading state.
                helper.setFrameEnabled(frameEnabled)
                helper.bindItem(item)
            }
            is ItemImgPosterViewHolder -> {
                helper.bindItem(item)
                // Poster holders refresh their selection marker on every full bind, using the
                // current manual edit mode.
                helper.updateSelectState(manualEditMode, item)
            }
        }
    }

    override fun convertPayloads(helper: BaseViewHolder, item: GalleryPhotoItem?, payloads: List<Any>) {
        super.convertPayloads(helper, item, payloads)
        // An empty payload list means a full rebind. For poster holders the loop below then does
        // nothing, while matting and frame holders still receive the empty list.
        if (payloads.isEmpty()) {
            convert(helper, item)
        }
        when (helper) {
            is ItemImgMattingViewHolder -> {
                helper.bindPayloads(item, payloads)
            }
            is ItemImgFrameViewHolder -> {
                helper.bindPayloads(item, payloads)
            }
            else -> {
                // Integer codes are applied one by one in list order: 0 badge, 1 loading view, 2
                // data rebind, 3 selection state. Other values and non-poster holders are ignored.
                payloads.forEach {
                    when (it) {
                        0 -> {
                            if (helper is ItemImgPosterViewHolder) {
                                helper.updateMattingBadge(item)
                            }
                        }
                        1 -> {
                            if (helper is ItemImgPosterViewHolder) {
                                helper.updateLoadingView(item)
                            }
                        }
                        2 -> {
                            if (helper is ItemImgPosterViewHolder) {
                                helper.bindData(item)
                            }
                        }
                        3 -> {
                            if (helper is ItemImgPosterViewHolder) {
                                helper.updateSelectState(manualEditMode, item)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)
        // Cancelling the image request for the recycled view keeps a load started for its previous
        // item from landing in the reused view.
        holder.getView<ImageView>(IdRes.iv_item_art_img)?.also {
            ServiceManager.getInstance().getService(ImageLoader::class.java).cancelFor(it)
        }
    }

    fun setManualEditMode(manualEditMode: Boolean) {
        this.manualEditMode = manualEditMode
    }

    fun setFrameEnabled(frameEnabled: Boolean) {
        this.frameEnabled = frameEnabled
    }

    /**
     * Items are keyed by path, so items with equal paths share a key, and a null item gives a null
     * key.
     */
    override fun getItemKey(item: GalleryPhotoItem?): Any? {
        return item?.path
    }

    override fun getDefItemViewType(position: Int): Int {
        // sortKey doubles as the view type. A null item or null sortKey falls back to the base
        // type, and any value other than 1, 2 or 3 gets the base holder in onCreateDefViewHolder.
        return getItem(position)?.sortKey ?: super.getDefItemViewType(position)
    }

    override fun getItemLayoutId(): Int {
        return ResourceIds.item_common_batch_make_picture_art
    }

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        val itemView = getItemView(getItemLayoutId(), parent)
        // Sizes are measured once: for example, a screen measure of 1080 with padding 24 gives
        // itemWidth 1080 - 48 = 1032, and the below-1 check keeps that value for later holders.
        if (itemWidth < 1) {
            itemWidth = (ScreenUtils.getLongerOrShorterSide(false)
                - getDimen(DimenIds.page_padding_horizontal) * 2)
        }
        if (itemHeight < 1) {
            itemHeight = (ScreenUtils.getShorterOrLongerSide(false)
                - getDimen(DimenIds.matting_item_reserved_height))
        }
        // viewType: 1 抠图, 2 画框, 3 海报
        return when (viewType) {
            3 -> {
                ItemImgPosterViewHolder(itemView)
            }
            1 -> {
                ItemImgMattingViewHolder(itemView).apply {
                    this.setMaxWidth(itemWidth)
                    this.setMaxHeight(itemHeight)
                }
            }
            2 -> {
                ItemImgFrameViewHolder(itemView).apply {
                    // Frame holders get only the width; they compute their own height from a
                    // frame-specific reserved dimension.
                    this.setItemWidth(itemWidth)
                }
            }
            else -> {
                super.onCreateDefViewHolder(parent, viewType)
            }
        }
    }

}
