/*
 * Binds gallery photo items into selectable cells: a full bind loads the cover, starts a
 * background lookup of the item's group names and sets the check icon from the selection the base
 * adapter keeps. Payload binds refresh only the check icon or only the cover, so selection changes
 * do not reload images. Group lookups run on a Default-dispatcher scope, post their text on the
 * main thread, are tracked per holder, and are all cancelled when the adapter leaves its
 * RecyclerView.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.workers.view

import android.graphics.Color
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.resource.ColorIds
import app.resource.DrawableIds
import app.resource.IdRes
import app.resource.ResourceIds
import app.resource.StringIds
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.bizteacher.ui.mix.makepictures.group.GroupNameFormatter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.uibase.adapter.AbsSelectableAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkerAdapter : AbsSelectableAdapter<GalleryPhotoItem, BaseViewHolder>() {

    private val scope = CoroutineScope(Dispatchers.Default)

    /** Latest group-name job per view holder; touched only on the main thread. */
    private val groupJobs = HashMap<BaseViewHolder, Job>()

    /**
     * Full bind; click and long-click on the photo view are reported through the base adapter's
     * child-click listeners.
     */
    override fun convert(helper: BaseViewHolder, item: GalleryPhotoItem) {
        bindCover(item, helper)
        launchGroupUpdate(item, helper)
        bindSelectState(item, helper)
        helper.addOnLongClickListener(IdRes.iv_photo)
        helper.addOnClickListener(IdRes.iv_photo)
    }

    override fun convertPayloads(helper: BaseViewHolder, item: GalleryPhotoItem, payloads: List<Any>) {
        super.convertPayloads(helper, item, payloads)
        if (payloads.isEmpty()) {
            return
        }
        // Each payload is matched on its own, so a batch holding a selection string and the number
        // 3 refreshes both the check icon and the cover; unknown payloads are ignored.
        payloads.forEach {
            when (it) {
                "payload_enter_select_mode",
                "payload_exit_select_mode",
                "payload_selected_state_changed" -> bindSelectState(item, helper)
                // Cover updated
                3 -> bindCover(item, helper)
            }
        }
    }

    private fun bindCover(item: GalleryPhotoItem, holder: BaseViewHolder) {
        val preview = holder.getView<BaseImageView>(IdRes.iv_photo)
        val loader = ServiceManager.getInstance().getService(ImageLoader::class.java)
        // The loader gets the item's name as the tag, FIT_CENTER scaling and a color placeholder
        // that shows until the image is drawn into the photo view.
        loader.display(DisplayOptions.Builder().apply {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
            setTag(item.getName())
            setPlaceholderResId(ColorIds.image_placeholder)
            setRetain(true)
            setFitted(true)
            setTarget(preview)
        }.build()
        )
    }

    private fun launchGroupUpdate(item: GalleryPhotoItem, helper: BaseViewHolder) {
        // A holder rebound before its previous lookup finished cancels that lookup first, so a
        // late result for the old item cannot overwrite the new item's label.
        groupJobs[helper]?.cancel()
        groupJobs[helper] = scope.launch {
            val groupName = GroupNameFormatter.INSTANCE.getGroupNames(item)
            // Views are touched only after switching to Main; an empty result shows the ungrouped
            // string on grey, any other result is shown on green.
            withContext(Dispatchers.Main) {
                if (groupName.isEmpty()) {
                    helper.setText(IdRes.tv_group_name, StringIds.ungrouped)
                    helper.setBackgroundColor(IdRes.tv_group_name, Color.parseColor("#999999"))
                } else {
                    helper.setText(IdRes.tv_group_name, groupName)
                    helper.setBackgroundColor(IdRes.tv_group_name, Color.parseColor("#44D7B6"))
                }
            }
        }
    }

    private fun bindSelectState(item: GalleryPhotoItem, holder: BaseViewHolder) {
        // Only a galleryMode of 2 shows the check; setGone's boolean means visible, so true shows
        // the icon and false removes it from layout.
        if (galleryMode == 2) {
            holder.setGone(IdRes.iv_check, true)
            setCheckIcon(holder, isItemSelected(item))
        } else {
            holder.setGone(IdRes.iv_check, false)
        }
    }

    /**
     * Callable from outside the adapter; if the layout has no iv_check view, nothing happens.
     */
    fun setCheckIcon(holder: BaseViewHolder, isSelected: Boolean) {
        val imageView = holder.itemView.findViewById<ImageView>(IdRes.iv_check)
        imageView?.let {
            if (isSelected) {
                it.setImageResource(DrawableIds.ic_checked)
            } else {
                it.setImageResource(DrawableIds.ic_unchecked)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancel pending group-name jobs once the adapter is detached.
        scope.cancel()
    }

    override fun getLayoutId(): Int {
        return ResourceIds.item_worker_photo
    }

    override fun asItem(item: GalleryPhotoItem): Any {
        return item
    }

}
