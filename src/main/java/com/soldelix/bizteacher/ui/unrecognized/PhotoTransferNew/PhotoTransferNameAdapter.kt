/*
 * Binds each BatchNameItem row of a photo transfer list: its name, avatar, selection look, a
 * nested horizontal strip of photo URLs and a hint. convert runs every bind step in turn, while
 * convertPayloads reruns only one of them for an Int payload, so callers can refresh selection
 * (0), photos (1) or avatar (2) without a full rebind. Rows flagged isOtherGroup or isNoChildren
 * get a neutral look, a default avatar, their own hint and a transfer view that can't be clicked.
 * The selection look follows the stored edit mode, which only shows once rows are rebound.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.memory.R
import com.soldelix.bizteacher.model.BatchNameItem

import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.service.image.options.ImageDisplayOptions

import app.util.AppUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class PhotoTransferNameAdapter : BaseQuickAdapter<BatchNameItem, BaseViewHolder>(R.layout.tch_item_photo_transfer_name_list) {

    /**
     * Starts as single-select; it changes only through setEditMode and is read by bindSelectState.
     */
    private var editMode: PhotoTransferViewModel.EditMode = PhotoTransferViewModel.EditMode.EDIT_SINGLE
    private val coroutineScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + SupervisorJob()) }

    /**
     * Puts photoUrls first and historyUrls after them in one list, so two photos and one history
     * URL give three entries in that order. It diffs that list into the nested adapter by string
     * equality. The cast needs bindPhotoList to have set a PhotoTransferNamePhotoAdapter first.
     */
    private fun refreshPhotos(recyclerView: RecyclerView, item: BatchNameItem?) {
        if (item == null) return
        val adapter = recyclerView.adapter as PhotoTransferNamePhotoAdapter
        val list = ArrayList<String>()
        list.addAll(item.photoUrls)
        list.addAll(item.historyUrls)
        adapter.setNewDiffData(NameDiffCallback(list, list))
    }

    /**
     * 绑定转移按钮是否可点击
     */
    private fun bindTransferClickable(baseViewHolder: BaseViewHolder, item: BatchNameItem?){
        if(item == null) return
        val vTransfer = baseViewHolder.getView<View>(R.id.v_transfer)
        // Clickable only when the row is neither the other group nor a no-children row, so
        // isOtherGroup = true gives false. convert calls this after addOnClickListener, so this
        // value is the one left on the view.
        vTransfer.isClickable = !item.isOtherGroup && !item.isNoChildren
    }

    /**
     * Shows the check icon and resets the row background, since a recycled row may still carry the
     * single-select highlight; text color is left to bindSelectState.
     */
    private fun bindMultiSelect(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        baseViewHolder.setVisible(R.id.ivSelect, true)
        baseViewHolder.setBackgroundRes(R.id.boxView, R.drawable.drawable_box_unselected)
        baseViewHolder.setBackgroundRes(R.id.itemRoot, R.drawable.drawable_item_normal)
        if (item.selected) {
            baseViewHolder.setImageResource(R.id.ivSelect, R.drawable.drawable_check_selected)
            baseViewHolder.setBackgroundRes(R.id.boxView, R.drawable.drawable_box_selected)
        } else {
            baseViewHolder.setImageResource(R.id.ivSelect, R.drawable.drawable_check_unselected)
            baseViewHolder.setBackgroundRes(R.id.boxView, R.drawable.drawable_box_unselected)
        }
    }

    /**
     * Hides the check icon. A selected row gets a highlighted box and row with white text, and an
     * unselected row has each of these reset.
     */
    private fun bindSingleSelect(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        baseViewHolder.setVisible(R.id.ivSelect, false)
        if (item.selected) {
            baseViewHolder.setBackgroundRes(R.id.boxView, R.drawable.drawable_box_single_selected)
            baseViewHolder.setBackgroundRes(R.id.itemRoot, R.drawable.drawable_item_selected)
            baseViewHolder.setTextColor(R.id.tvName, Color.WHITE)
        } else {
            baseViewHolder.setBackgroundRes(R.id.boxView, R.drawable.drawable_box_unselected)
            baseViewHolder.setBackgroundRes(R.id.itemRoot, R.drawable.drawable_item_normal)
            baseViewHolder.setTextColor(R.id.tvName, Color.BLACK)
        }
    }

    private fun bindName(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        // A whole-class row shows a fixed string instead of its nickName.
        baseViewHolder.setText(R.id.tvName, if (item.isClass) AppUtils.getString2(R.string.photo_transfer_whole_class) else item.nickName)
    }

    @SuppressLint("CheckResult")
    private fun bindAvatar(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        // Only a class row without an avatar URL gets the class drawable; a class row with a URL
        // falls through and loads it like any other row.
        if (item.isClass && TextUtils.isEmpty(item.avatartUrl)) {
            baseViewHolder.setImageResource(R.id.boxView, R.drawable.drawable_class_avatar)
        } else {
            if (item.isOtherGroup || item.isNoChildren) {
                baseViewHolder.setImageResource(R.id.boxView, R.drawable.drawable_default_avatar)
                return
            }
            // Loads the avatar into boxView through the ImageLoader service, with the URL set as
            // the request tag.
            val imageLoader = ServiceManager.getInstance().getService(ImageLoader::class.java)
            val displayOptions = DisplayOptions.Builder()
            displayOptions.setTag(item.avatartUrl)
            val options = ImageDisplayOptions()
            options.retain = true
            displayOptions.setTransformation(options)
            displayOptions.setTarget(baseViewHolder.getView(R.id.boxView))
            imageLoader.load(displayOptions.build())
        }
    }

    private fun bindSelectState(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        // Flagged rows ignore item.selected and get the unselected look in both modes.
        if (item.isOtherGroup || item.isNoChildren) {
            baseViewHolder.setVisible(R.id.ivSelect, false)
            baseViewHolder.setTextColor(R.id.tvName, Color.BLACK)
            baseViewHolder.setBackgroundRes(R.id.boxView, R.drawable.drawable_box_unselected)
            baseViewHolder.setBackgroundRes(R.id.itemRoot, R.drawable.drawable_item_normal)
        } else {
            if (editMode == PhotoTransferViewModel.EditMode.EDIT_MULTI) {
                bindMultiSelect(baseViewHolder, item)
                // bindMultiSelect sets no text color, so black is set here to undo the white a
                // recycled single-select row may have.
                baseViewHolder.setTextColor(R.id.tvName, Color.BLACK)
            } else {
                bindSingleSelect(baseViewHolder, item)
            }
        }
    }

    private fun bindPhotoList(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        /*
       * 有任意一张照片则显示recyclerview
       * */
        if (item.photoUrls.size > 0 || item.historyUrls.size > 0) {
            // setGone with true shows the strip, and with false removes it from layout.
            baseViewHolder.setGone(R.id.photoRecyclerView, true)
        } else {
            baseViewHolder.setGone(R.id.photoRecyclerView, false)
        }
        val recyclerView = baseViewHolder.getView<RecyclerView>(R.id.photoRecyclerView)
        val linearLayoutManager = LinearLayoutManager(baseViewHolder.itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // The nested adapter is created only when the strip has none of this type, so a recycled
        // row reuses it and refreshPhotos diffs the new URLs into it.
        if (recyclerView.adapter == null || recyclerView.adapter !is PhotoTransferNamePhotoAdapter) {
            val list = ArrayList<String>()
            val adapter = PhotoTransferNamePhotoAdapter(list)
            recyclerView.adapter = adapter
        }
        refreshPhotos(recyclerView, item)
    }

    private fun bindHint(baseViewHolder: BaseViewHolder, item: BatchNameItem?) {
        if (item == null) return
        val tvHint = baseViewHolder.getView<TextView>(R.id.tvHint)
        val tvHintOther = baseViewHolder.getView<TextView>(R.id.tvHintOther)
        if (item.isOtherGroup || item.isNoChildren) {
            tvHint.visibility = View.GONE
            // The extra hint names why the row can't take photos, other group or no children;
            // tvHintOther is also a click target registered in convert.
            tvHintOther.visibility = View.VISIBLE
            tvHintOther.setText(if (item.isOtherGroup) R.string.photo_transfer_hint_other_group else R.string.photo_transfer_hint_no_children)
        } else {
            // The no-photo hint shows only when both photo lists are empty.
            if (item.photoUrls.size > 0 || item.historyUrls.size > 0) {
                tvHint.visibility = View.GONE
            } else {
                tvHint.visibility = View.VISIBLE
            }
            tvHintOther.visibility = View.GONE
            tvHint.setText(R.string.photo_transfer_hint_no_photo)
        }
    }

    override fun convert(helper: BaseViewHolder, item: BatchNameItem) {
        bindName(helper, item)
        bindSelectState(helper, item)
        bindAvatar(helper, item)
        bindPhotoList(helper, item)
        bindHint(helper, item)
        // Taps on these three child views are reported through the adapter's item child click
        // listener.
        helper.addOnClickListener(R.id.ivSelect)
        helper.addOnClickListener(R.id.tvHintOther)
        helper.addOnClickListener(R.id.v_transfer)
        bindTransferClickable(helper, item)
    }

    override fun convertPayloads(helper: BaseViewHolder, item: BatchNameItem, payloads: List<Any>) {
        super.convertPayloads(helper, item, payloads)
        for (payload in payloads) {
            // Each payload is handled in turn; Int values other than 0, 1 or 2 and payloads that
            // aren't Int are ignored.
            if (payload is Int) {
                if (payload == 0) {
                    bindSelectState(helper, item)
                } else if (payload == 1) {
                    bindPhotoList(helper, item)
                } else if (payload == 2) {
                    bindAvatar(helper, item)
                }
            }
        }
    }

    fun setEditMode(editMode: PhotoTransferViewModel.EditMode) {
        // Only stores the mode, so visible rows keep their old look until they are rebound, for
        // example with payload 0.
        this.editMode = editMode
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The lazy scope is cancelled here and never recreated, so it stays cancelled if the
        // adapter is attached again.
        coroutineScope.cancel()
    }

}
