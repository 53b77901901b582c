/*
 * Lists the pages of one album in a RecyclerView whose MultiTypeAdapter shows title rows, editable
 * element rows and add rows. Each row type has its own adapter, which talks to the presenter.
 * onInitView passes the intent extras to BatchEditPresenter and starts loadData, and loadSuccess
 * then replaces the items wholesale and redraws. Most presenter callbacks only redraw the list,
 * while a successful count change or resource change reloads it. Row callbacks index into items by
 * position and cast to the row type, so the positions must match the current list.
 */
package com.soldelix.growalbum.ui.batchedit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.EditTitleItem
import com.soldelix.growalbum.model.BatchEditAddItem
import com.soldelix.growalbum.ui.batchedit.adapter.AddItemAdapter
import com.soldelix.growalbum.ui.batchedit.adapter.EditTextAdapter
import com.soldelix.growalbum.ui.batchedit.adapter.EditTitleAdapter
import com.soldelix.tonot.uibase.activities.MvpActivity
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import me.drakeet.multitype.MultiTypeAdapter

/**
 * Batch edit of one growth album (photos with type 1, texts with type 0), opened by SingleWork and
 * MultiWorkEdit through createIntent. It lists the pages of the album as BatchEditPresenter loads
 * them and hands the row actions back to the presenter.
 */
class BatchEditActivity : MvpActivity<BatchEditPresenter>(), BatchEditView,
    EditTextAdapter.OnItemActionListener, AddItemAdapter.OnAddClickListener {

    /**
     * Each argument goes into an extra under its own key. onInitView reads these back, defaulting
     * missing strings to empty and layout_type to 4.
     */
    companion object {
        @JvmStatic
        fun createIntent(context: Context, orderId: String, albumId: String, childId: String, type: Int,
                         userId: String, pageId: String, title: String, layoutType: Int): Intent {
            return Intent(context, BatchEditActivity::class.java)
                .putExtra("order_id", orderId).putExtra("album_id", albumId).putExtra("child_id", childId)
                .putExtra("type", type).putExtra("user_id", userId).putExtra("page_id", pageId)
                .putExtra("title", title).putExtra("layout_type", layoutType)
        }
    }

    /**
     * Shared by reference with the adapter and passed to the presenter for count and visibility
     * changes. loadSuccess changes it in place, so it must stay the same list object.
     */
    private val items = ArrayList<Any>()
    private val adapter = MultiTypeAdapter(items)

    override fun onCreatePresenter(): BatchEditPresenter = BatchEditPresenter(this)

    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Each item class is registered before the adapter is set on the RecyclerView, so the
        // first layout can find a binder for every row type.
        adapter.register(EditTitleItem::class.java, EditTitleAdapter(presenter))
        adapter.register(EditTextItem::class.java, EditTextAdapter(presenter, this))
        adapter.register(BatchEditAddItem::class.java, AddItemAdapter(presenter, this))
        recyclerView.adapter = adapter
        setContentView(recyclerView)
        title = intent.getStringExtra("title") ?: ""
        // The page dao keys pages by (order, user, album); the presenter names them userId,
        // albumId and orderId in that order.
        presenter.setUserId(intent.getStringExtra("order_id") ?: "")
        presenter.setAlbumId(intent.getStringExtra("child_id") ?: "")
        presenter.setOrderId(intent.getStringExtra("album_id") ?: "")
        presenter.setCurrentPageId(intent.getStringExtra("page_id") ?: "")
        // Uses 4 when the intent has no layout_type.
        presenter.setLayoutType(intent.getIntExtra("layout_type", 4))
        // Loading starts only after every id and the layout type are set. Results arrive through
        // loadSuccess or loadError.
        presenter.loadData()
    }

    private fun refresh() {
        adapter.notifyDataSetChanged()
    }

    override fun loadSuccess(list: List<Any>) {
        items.clear()
        items.addAll(list)
        // setLoaded(true) marks the data as loaded on the presenter. loadError sets it false and
        // leaves the previous rows on screen.
        presenter.setLoaded(true)
        refresh()
    }

    override fun loadError() {
        presenter.setLoaded(false)
    }

    /**
     * This callback and the ones below it that call refresh only redraw the whole list from items;
     * they do not reload.
     */
    override fun getUsedListSuccess() = refresh()

    override fun visibleOrGoneSuccess(visible: Boolean) = refresh()

    override fun visibleOrGoneError(visible: Boolean) = refresh()

    /**
     * A successful count change reloads the whole list through loadData, which replaces items via
     * loadSuccess. The error path below only redraws.
     */
    override fun modifyCountSuccess(increase: Boolean, count: Int, changed: Boolean) = presenter.loadData()

    override fun modifyCountError(increase: Boolean) = refresh()

    override fun resetPhotoSuccess() = refresh()

    override fun resetPhotoError() = refresh()

    override fun getDiffSuccess(editTextItem: EditTextItem) = refresh()

    override fun getDiffError() = refresh()

    /**
     * A resource change also reloads rather than just redrawing.
     */
    override fun setResourceSuccess(changed: Boolean) = presenter.loadData()

    override fun updateWordSuccess(changed: Boolean) = refresh()

    override fun updateSuccess(pageRelationInfo: PageRelationInfo?) = refresh()

    override fun onProgressChanged(albumElementInfo: ElementRelationInfo) = refresh()

    override fun onClick(position: Int) {
        presenter.setSelectedIndex(position)
    }

    override fun onDelete(position: Int) {
        // The cast requires the row at this position to be an EditTextItem. firstOrNull passes
        // null when the row has no element relation.
        val item = items[position] as EditTextItem
        presenter.modifyPhotoCount(item.pageInfo, items, false, item.elementRelationInfos.firstOrNull(), position)
    }

    override fun onReset(position: Int) = presenter.resetPhoto(items[position] as EditTextItem)

    override fun onVisible(position: Int) = presenter.toggleVisibleOrGone(items[position] as EditTextItem, items)

    /**
     * Date and zodiac-age taps only select the row here; the element id and type go unused.
     */
    override fun onClickDate(position: Int, childElementId: String, elementType: Int) {
        presenter.setSelectedIndex(position)
    }

    override fun onClickZodiacAge(position: Int, childElementId: String, elementType: Int) {
        presenter.setSelectedIndex(position)
    }

    override fun onEdit(position: Int, info: ElementRelationInfo) {
        presenter.setCurrentElement(info)
    }

    /**
     * Add rows pass increase = true and no element, while onDelete passes false and the row's
     * first element.
     */
    override fun onAddClick(position: Int) {
        val item = items[position] as BatchEditAddItem
        presenter.modifyPhotoCount(item.pageInfo, items, true, null, position)
    }
}
