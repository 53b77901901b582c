/*
 * Binds each ListDetailItem to a row showing the page image sized to the page's aspect ratio, a
 * selection marker, a last-edit line and a progress text built from database rows. A full bind
 * fills every part, while a payload bind refreshes only the ratio, the selection marker, or image,
 * progress and last edit, depending on the integer payloads. Progress is queried on the io
 * scheduler and delivered on the main thread, with one subscription kept per holder and disposed
 * before each new query and on recycle. Clicks report the holder's adapter position to
 * ItemActionListener, and the presenter supplies the selected index, total count and total mode
 * that decide visibility.
 */
package com.soldelix.bizalbum.ui.listdetail.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.memory.R
import album.storage.AlbumDatabaseManager
import app.album.label.AlbumViewHelper
import app.util.AppUtils
import com.soldelix.bizalbum.model.ListDetailItem
import com.soldelix.bizalbum.ui.listdetail.ListDetailPresenter
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.common.utils.DateUtils2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The presenter is read on every bind, so changes to its selection or mode show only after the
 * affected rows are rebound.
 */
class ListDetailAdapter(private val listener: ItemActionListener, private val presenter: ListDetailPresenter):
    me.drakeet.multitype.ItemViewBinder<ListDetailItem, ListDetailAdapter.ItemViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //编辑
        private val editView: TextView = itemView.findViewById<TextView>(R.id.tv_single_edit)!!
        //更新
        val updateView: TextView = itemView.findViewById<TextView>(R.id.tv_update)!!
        val textView: TextView = itemView.findViewById<TextView>(R.id.tv_text)!!
        val photoView: TextView = itemView.findViewById<TextView>(R.id.tv_photo)!!
        //上次编辑
        val lastEditView: TextView = itemView.findViewById<TextView>(R.id.tv_last_edit)!!
        //选中view
        val selectView: ImageView = itemView.findViewById<ImageView>(R.id.iv_select)!!
        //头像
        val avatarView: BaseImageView = itemView.findViewById<BaseImageView>(R.id.avatar)!!

        //进度
        val progressView: TextView = itemView.findViewById<TextView>(R.id.tv_progress)!!

        /**
         * Subscription of the progress query started by updateStat, kept so a newer bind or
         * recycling can dispose it before an older result writes into a reused row.
         */
        var disposable: Disposable? = null

        init {
            avatarView.setOnClickListener {
                // NO_POSITION is returned while the holder is removed or not yet
                // laid out. Clicks then are dropped instead of passing an invalid index.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onEdit(adapterPosition)
                }
            }

            editView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onClick(adapterPosition)
                }
            }
            updateView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onUpdate(adapterPosition)
                }
            }
        }
    }

    /**
     * The avatar click maps to onEdit and the edit text to onClick; positions are taken at click
     * time.
     */
    interface ItemActionListener {
        fun onClick(position: Int)
        fun onEdit(position: Int)
        fun onUpdate(position: Int)
    }

    override fun onBindViewHolder(helper: ItemViewHolder, item: ListDetailItem) {
        //设置比例
        updateImageRatio(helper, item)
        //设置选中图标的可见性
        helper.selectView.visibility = if (presenter.selectedIndex == helper.adapterPosition) View.VISIBLE else View.GONE
        //最新编辑
        if (item.pageInfo.lastModifiedTime == 0L) {
            // A lastModifiedTime of 0 is treated as never edited, so no user or date is shown.
            helper.lastEditView.text = AppUtils.getString2(R.string.list_detail_not_edited)
        } else {
            // Otherwise the format string receives the editing user and the time formatted by
            // DateUtils2.
            helper.lastEditView.text = AppUtils.getFormattedString(R.string.list_detail_last_edit, item.pageInfo.lastModifiedUser, DateUtils2.formatChineseDateTime(item.pageInfo.lastModifiedTime))
        }
        updateStat(helper, item)
        // Values 0 and 2 show the update button only outside total mode and 1 always hides it; any
        // other count leaves whatever visibility the recycled view had from its previous bind.
        when (presenter.totalCount) {
            0 -> helper.updateView.visibility = if (presenter.totalMode) {
                View.GONE
            } else {
                View.VISIBLE
            }
            1 -> helper.updateView.visibility = View.GONE
            2 -> helper.updateView.visibility = if (presenter.totalMode) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // The last-edit line is hidden in total mode.
        helper.lastEditView.visibility = if (presenter.totalMode) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Applies the same ratio string to avatar and selection overlay, e.g. a 1080x1920 page gives
     * "w,1.7777778", then loads the image; a zero or negative side falls back to 1.
     */
    private fun updateImageRatio(holder: ItemViewHolder, item: ListDetailItem) {
        val layoutParams = holder.avatarView.layoutParams as ConstraintLayout.LayoutParams
        val ratio = if (item.pageInfo.width > 0 && item.pageInfo.height > 0) {
            // toFloat avoids integer division: 1920 / 1080 in Int would give 1.
            item.pageInfo.height / item.pageInfo.width.toFloat()
        } else {
            1f
        }

        layoutParams.dimensionRatio = "w,$ratio"
        // Reassigning layoutParams makes the view request a new layout, so the changed ratio takes
        // effect.
        holder.avatarView.layoutParams = layoutParams
        // selectView keeps its own params object (a copy would still share the solver widget) and
        // gets the same ratio, so the selection overlay matches the avatar.
        val selectParams = holder.selectView.layoutParams as ConstraintLayout.LayoutParams
        selectParams.dimensionRatio = "w,$ratio"
        holder.selectView.layoutParams = selectParams

        AlbumViewHelper.INSTANCE.loadAvatar(holder.avatarView, item, null)
    }

    /**
     * Disposes the holder's previous query first, so only the latest bind's result reaches the
     * progress views.
     */
    private fun updateStat(holder: ItemViewHolder, item: ListDetailItem) {
        holder.disposable?.dispose()
        // fromCallable defers the DAO call until subscription, so it runs on the io scheduler
        // below rather than on the binding thread.
        holder.disposable = Observable.fromCallable {
            val dao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
            // Total mode reads elements across the whole theme, with a null theme queried as an
            // empty string; otherwise only this page's elements, by order, user, album, sheet and
            // page ids.
            if (presenter.totalMode) {
                dao.findElementsByTheme(item.pageInfo.theme ?: "")
            } else {
                dao.findOrderedByPage(
                    item.pageInfo.orderId,
                    item.pageInfo.userId,
                    item.pageInfo.albumId,
                    item.pageInfo.sheetId,
                    item.pageInfo.pageId
                )
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { elements ->
                AlbumViewHelper.INSTANCE.updateProgressText(
                    holder.progressView,
                    holder.photoView,
                    holder.textView,
                    elements,
                    false
                )
            }
    }

    /**
     * An empty payload list means a full rebind, which the base binder sends to the two-argument
     * onBindViewHolder. Several payloads can arrive together and are applied in order; values
     * other than 0, 1 and 2 are ignored.
     */
    override fun onBindViewHolder(helper: ItemViewHolder, item: ListDetailItem, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, item, payloads)
            return
        }

        // 0: ratio, 1: full content, 2: selection
        for (payload in payloads) {
            when (payload) {
                0 -> {
                    updateImageRatio(helper, item)
                }
                2 -> {
                    helper.selectView.visibility = if (presenter.selectedIndex == helper.adapterPosition) View.VISIBLE else View.GONE
                }
                // Unlike the full bind, this leaves selection, update button and last-edit
                // visibility untouched.
                1 -> {
                    //更新图片
                    updateImageRatio(helper, item)
                    //更新进度
                    updateStat(helper, item)
                    //更新上次编辑
                    if (item.pageInfo.lastModifiedTime == 0L) {
                        helper.lastEditView.text = AppUtils.getString2(R.string.list_detail_not_edited)
                    } else {
                        helper.lastEditView.text = AppUtils.getFormattedString(R.string.list_detail_last_edit, item.pageInfo.lastModifiedUser, DateUtils2.formatChineseDateTime(item.pageInfo.lastModifiedTime))
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ItemViewHolder {
        // attachToRoot is false so RecyclerView attaches the row itself while parent still
        // supplies the layout params.
        val v = inflater.inflate(R.layout.item_list_detail, parent, false)
        return ItemViewHolder(v)
    }

    override fun onViewRecycled(holder: ItemViewHolder) {
        super.onViewRecycled(holder)
        // Disposing here keeps a pending progress query from writing into a holder about to show
        // another item.
        holder.disposable?.dispose()
    }
}
