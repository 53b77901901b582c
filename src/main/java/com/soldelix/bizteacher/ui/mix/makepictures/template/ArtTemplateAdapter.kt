/*
 * Lists poster frame templates with a cover, a selection frame, a badge and download controls.
 * While attached, each view holder is registered as a task-change listener on its item, and every
 * download callback calls notifyItemChanged, so a full rebind recomputes the progress, retry or
 * download control from the item's flags; failure and success are also passed to listener. The
 * selected row is kept as one position and redrawn through payload 101 without reloading the
 * cover. Listeners are removed when a holder detaches or is recycled.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.template

import android.view.View
import android.widget.ImageView
import app.resource.DrawableIds
import app.resource.IdRes
import app.resource.ResourceIds
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.service.image.options.ImageDisplayOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizgroup.model.Downloadable
import com.soldelix.bizgroup.model.PosterFrameItem
import com.soldelix.bizgroup.widget.EffectDownloadView
import com.winom.olog.Logger2

class ArtTemplateAdapter(data: List<PosterFrameItem>) : BaseQuickAdapter<PosterFrameItem, ArtTemplateAdapter.Holder>(ResourceIds.item_art_template, data) {
    var listener: ArtTemplateView.ArtTemplateSelectListener? = null

    /**
     * -1 matches no adapter position, so no row shows the frame; setSelectedPosition only stores
     * the value, and rows change on their next full bind or payload 101.
     */
    private var selectedPosition = -1

    private val mMediaType = 2

    override fun convert(holder: Holder, item: PosterFrameItem) {
        bindCover(item, holder)
        bindSelected(holder)
        bindBadge(holder, item)
        bindProgressState(holder)
        holder.addOnClickListener(IdRes.fl_item)
    }

    override fun convertPayloads(helper: Holder, item: PosterFrameItem, payloads: List<Any>) {
        super.convertPayloads(helper, item, payloads)
        if (payloads.isEmpty()) {
            return
        }
        for (payload in payloads) {
            when (payload) {
                101 -> {
                    bindSelected(helper)
                }
            }
        }
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)
        // Holders can report -1 or a stale position after data changes, so the range is checked
        // before getItem.
        if (holder.adapterPosition >= 0 && holder.adapterPosition < itemCount) {
            getItem(holder.adapterPosition)?.let { item ->
                registerTask(item, holder)
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        super.onViewDetachedFromWindow(holder)
        if (holder.adapterPosition >= 0 && holder.adapterPosition < itemCount) {
            getItem(holder.adapterPosition)?.let {
                unregisterTask(holder)
            }
        }
    }

    /**
     * Recycling also drops the listener, so a holder reused for another item stops receiving the
     * old item's callbacks.
     */
    override fun onViewRecycled(holder: Holder) {
        unregisterTask(holder)
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    private fun registerTask(item: PosterFrameItem, holder: Holder) {
        Logger2.info(TAG, "[addTask]position: ${holder.adapterPosition}")
        // This skips a second registration of the same holder. A change animation rebinds a row to a
        // new holder while the old one still holds the position, so the check is not by position.
        if (item.changeListeners.none { it === holder }) {
            item.addOnTaskChangeListener(holder)
        }
    }

    private fun unregisterTask(holder: Holder) {
        val position = holder.adapterPosition
        Logger2.info(TAG, "[removeTask]position: $position")
        // Without a position the item cannot be looked up, so every item is checked for the holder.
        if (position == -1) {
            data.forEach { item ->
                if (item.changeListeners.any { it === holder }) {
                    item.removeOnTaskChangeListener(holder)
                }
            }
            return
        }
        getItem(position)?.removeOnTaskChangeListener(holder)
    }

    private fun bindCover(item: PosterFrameItem, holder: Holder) {
        val loader = ServiceManager.getInstance().getService(ImageLoader::class.java)
        loader.display(DisplayOptions.Builder().apply {
            setTag(item.cover)
            setPlaceholderResId(DrawableIds.ic_template_placeholder)
            setTransformation(ImageDisplayOptions().apply {
                setMediaType(mMediaType)
            })
            setTarget(holder.cover)
            setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        }.build()
        )
    }

    private fun bindBadge(holder: Holder, item: PosterFrameItem) {
        // Items without an id show the mark; bindProgressState returns early for them, so they
        // never show download controls.
        if (item.id == null) {
            holder.setVisible(IdRes.iv_mark, true)
        } else {
            holder.setVisible(IdRes.iv_mark, false)
        }
    }

    private fun bindSelected(holder: Holder) {
        // Compares with the holder's current position, so after inserts or removals the frame
        // follows the stored number, not the item.
        if (selectedPosition == holder.adapterPosition) {
            holder.setImageResource(IdRes.iv_selected, DrawableIds.bg_template_selected)
        } else {
            holder.setImageResource(IdRes.iv_selected, 0)
        }
    }

    /**
     * All three controls are hidden first, then at most one is shown: retry when failed, progress
     * while processing, download when not yet succeeded; a succeeded item shows none.
     */
    fun bindProgressState(holder: Holder) {
        val position = holder.adapterPosition
        if (position == -1) {
            return
        }
        holder.progress.visibility = View.GONE
        holder.retry.visibility = View.GONE
        holder.download.visibility = View.GONE
        val item = getItem(position)
        if (item?.id == null) {
            return
        }
        if (item.isFailed) {
            holder.retry.visibility = View.VISIBLE
        } else if (item.isProcessing) {
            holder.progress.setMax(item.max)
            // Progress is drawn at half of current: with max 100 and current 80 the view gets 40.
            holder.progress.setCurrent((item.current * 0.5).toLong())
            holder.progress.visibility = View.VISIBLE
        } else if (!item.isSucceed) {
            holder.download.visibility = View.VISIBLE
        }
    }

    /**
     * Inner so the callbacks reach the owning adapter's notifyItemChanged, getItem and listener;
     * each uses the holder's position at callback time.
     */
    inner class Holder(itemView: View) : BaseViewHolder(itemView), Downloadable.OnTaskChangeListener {

        /**
         * Views are found once per holder; the !! makes construction throw if the layout lacks any
         * of them.
         */
        val cover: View = itemView.findViewById<View>(IdRes.cover)!!

        val progress: EffectDownloadView = itemView.findViewById<EffectDownloadView>(IdRes.progress)!!

        val retry: View = itemView.findViewById<View>(IdRes.re_try)!!

        val download: View = itemView.findViewById<View>(IdRes.download)!!

        override fun onDownloading() {
            Logger2.info(TAG, "[onDownloading]position: $adapterPosition")
            // Rebinding the row is what moves the progress view, since bindProgressState reads the
            // item's flags during convert.
            notifyItemChanged(adapterPosition)
        }

        override fun onLoadFail() {
            Logger2.info(TAG, "[onLoadFail]position: $adapterPosition")
            notifyItemChanged(adapterPosition)
            // getItem returns null for -1 or an out-of-range position, and then the listener is
            // not called.
            getItem(adapterPosition)?.also { item ->
                listener?.onSelect(ArtTemplateView.DownloadState.STATE_FAILED, item)
            }
        }

        override fun onLoadSuccess() {
            Logger2.info(TAG, "[onLoadSuccess]position: $adapterPosition")
            notifyItemChanged(adapterPosition)
            getItem(adapterPosition)?.also { item ->
                listener?.onSelect(ArtTemplateView.DownloadState.STATE_SUCCESS, item)
            }

        }

        /**
         * Zip progress is ignored, so unpacking shows no change in the row.
         */
        override fun onZipProgress(max: Int) {

        }
    }

    companion object {
        private const val TAG = "ArtTemplateAdapter"
    }


}
