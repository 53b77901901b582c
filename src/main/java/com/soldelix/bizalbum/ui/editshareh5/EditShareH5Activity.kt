/*
 * Shows a list of text rows, add buttons, editable text items and album pages that the presenter
 * builds from photo groups handed over through StashHolder. The user can fill in the text by
 * typing or by voice before moving on to a detail screen. newIntent stashes the groups, onInitData
 * binds the views, and onInitView sets up the adapters and calls presenter.loadData; loadSuccess
 * or loadFail then closes the loading dialog. The index field is shared: an album tap sets it to
 * the page that onActivityResult updates, and the voice callbacks use it as the text item that
 * receives speech. lastContent holds that item's text as it was when recording or a segment began.
 */
package com.soldelix.bizalbum.ui.editshareh5

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldelix.bizalbum.model.AddEditItem
import com.soldelix.bizalbum.model.AlbumItem
import com.soldelix.bizalbum.model.EditShareAlbumPage
import com.soldelix.bizalbum.model.EditShareTextItem
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizalbum.model.TextItem
import com.soldelix.bizalbum.ui.editshareh5.adapter.AddItemAdapter
import com.soldelix.bizalbum.ui.editshareh5.adapter.EditShareImageAdapter
import com.soldelix.bizalbum.ui.editshareh5.adapter.EditShareTextAdapter
import com.soldelix.bizalbum.ui.editshareh5.adapter.TextAdapter
import com.soldelix.bizalbum.ui.multiEditH5.MultiEditH5Activity
import com.soldelix.bizgroup.model.PhotoFeatureItem
import com.soldelix.tonot.uibase.TypedItemList
import com.soldelix.tonot.uibase.activities.MvpActivity
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.soldelix.tonot.uibase.widget.AudioToTextLayout
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView
import com.soldelix.memory.R
import album.theme.dialog.DownloadProgressDialog
import album.image.AlbumImageLoader2
import app.util.AppUtils

/**
 * The activity is the listener for its own adapters and for the voice layout, so item taps, add
 * clicks and speech callbacks all arrive here as adapter positions or text.
 */
class EditShareH5Activity : MvpActivity<EditShareH5Presenter>(), EditShareView, EditShareImageAdapter.ImageClickListener, AddItemAdapter.OnAddClickListener, EditShareTextAdapter.EditActionListener, AudioToTextLayout.Listener {
    companion object {
        const val TAG = "EditShareH5Activity"
        /**
         * Request code used to open MultiEditH5Activity; onActivityResult acts only on results
         * that carry it.
         */
        const val DIFF_CODE = 100

        @JvmStatic
        fun newIntent(context: Context, photoFeatureItems: List<List<PhotoFeatureItem>>): Intent {
            // The groups are not placed in the Intent; onInitView reads them back from StashHolder
            // with takeItems.
            StashHolder.stashItems(photoFeatureItems)
            return Intent(context, EditShareH5Activity::class.java)
        }
    }

    private lateinit var recyclerView: EmptyRecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: TypedItemList
    private lateinit var nextButton: TextView
    private lateinit var bgLayout: AudioToTextLayout
    /**
     * -1 means no row is selected yet; every speech callback checks that index lies within 0 until
     * itemCount before using it.
     */
    private var index = -1
    private var hasResumed: Boolean = false
    private lateinit var lastContent: String

    override fun onCreatePresenter(): EditShareH5Presenter {
        return EditShareH5Presenter(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onInitView(savedInstanceState: Bundle?) {
        // bgLayout, recyclerView and nextButton are lateinit fields bound in onInitData, so that
        // method must already have run or the accesses below throw.
        super.onInitView(savedInstanceState)
        initToolbar()
        bgLayout.setListener(this)
        adapter = TypedItemList()
        adapter.register(TextItem::class.java, TextAdapter(0))
        adapter.register(AddEditItem::class.java, AddItemAdapter(this))
        adapter.register(EditShareTextItem::class.java, EditShareTextAdapter(this))
        adapter.register(EditShareAlbumPage::class.java, EditShareImageAdapter(this))
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Touching the list ends voice input, hides the voice panel and the keyboard, and rebinds
        // every row with payload 2. Returning false lets the RecyclerView still handle the touch
        // for scrolling.
        recyclerView.setOnTouchListener { view: View, _: MotionEvent ->
            onEnd()
            bgLayout.visibility = View.GONE
            AppUtils.hideKeyboard(view)
            adapter.notifyItemRangeChanged(0, adapter.itemCount, 2)
            false
        }
        nextButton.setOnClickListener {
            // Filters a copy so the shown list is left as it is. For example, [TextItem,
            // AddEditItem, EditShareTextItem(""), page] goes to the detail screen as [TextItem,
            // page].
            val temp = ArrayList(adapter.items)
            val iterator = temp.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                when {
                    item is AddEditItem -> iterator.remove()
                    item is EditShareTextItem && TextUtils.isEmpty(item.text) -> iterator.remove()
                }
            }
            startActivity(EditShareH5DetailActivity.newIntent(this, temp))
        }
        val photoFeatureItems = StashHolder.takeItems<List<PhotoFeatureItem>>()
        // With a null or empty stash nothing is loaded, the list stays empty, and the next button
        // is never made visible, since only loadSuccess shows it.
        if (!photoFeatureItems.isNullOrEmpty()) {
            showLoadingDialog()
            presenter.loadData(photoFeatureItems)
        }
    }

    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        setContentView(R.layout.activity_edit_share_h5)
        recyclerView = findViewById<EmptyRecyclerView>(R.id.recycler_view)!!
        nextButton = findViewById<TextView>(R.id.tv_next)!!
        bgLayout = findViewById<AudioToTextLayout>(R.id.fl_bg)!!
    }

    override fun loadFail() {
        dismissLoadingDialog()
        ToastHelper.getInstance().showShortToast(this, R.string.load_failed)
    }

    override fun loadSuccess(list: List<Any>) {
        dismissLoadingDialog()
        nextButton.visibility = View.VISIBLE
        // The presenter's list becomes the adapter's backing list. onAdd and onAddClick cast it to
        // MutableList, so it must support inserts.
        adapter.items = list
        adapter.notifyDataSetChanged()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        // Only an OK result for DIFF_CODE that has a non-empty "diff" extra changes anything.
        if (resultCode == Activity.RESULT_OK && requestCode == DIFF_CODE) {
            val diff = data.getStringExtra("diff")
            if (diff.isNullOrEmpty()) {
                return
            }
            // index was set by onClick just before MultiEditH5Activity was launched, so it points
            // at the tapped page.
            val item = adapter.items[index]
            if (item is EditShareAlbumPage) {
                item.diff = diff
                adapter.notifyItemChanged(index)
            }
        }
    }

    override fun showPackageLoadingView(albumItems: List<AlbumItem>, fontItems: List<FontItem>) {
        val dialog = DownloadProgressDialog(this, albumItems, fontItems, 1)
        // Closing the download dialog before it finishes ends this screen; a finished download
        // goes on to presenter.loadAlbums.
        dialog.setOnDismissListener {
            if (!dialog.isFinished()) {
                finish()
            } else {
                presenter.loadAlbums()
            }
        }
        dialog.show()
    }

    override fun commitSuccess() {
    }

    override fun commitFail() {
    }

    override fun onAdd(position: Int) {
        (adapter.items as MutableList<Any>).add(position, EditShareTextItem("", 3))
        adapter.notifyItemInserted(position)
    }

    override fun onAddClick(position: Int) {
        (adapter.items as MutableList<Any>).add(position, EditShareTextItem("", 3))
        adapter.notifyItemInserted(position)
    }

    override fun onClick(position: Int) {
        // index is updated even when the tapped row is not an album page.
        index = position
        val item = adapter.items[position]
        if (item is EditShareAlbumPage) {
            startActivityForResult(MultiEditH5Activity.newIntent(this, position, adapter.items), DIFF_CODE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the voice layout and releases the image loader when the screen goes away.
        bgLayout.stop()
        AlbumImageLoader2.release()
    }

    override fun onEnd() {
        bgLayout.releaseEngineAsync()
        bgLayout.resetUiAsync()
    }

    override fun onStart(index: Int) {
        bgLayout.releaseEngineAsync()
        bgLayout.resetUiAsync()
        bgLayout.visibility = View.VISIBLE
        // The new index takes effect only after 500 ms. Until then, speech callbacks still write
        // to the previously selected row.
        bgLayout.postDelayed({
            this.index = index
        }, 500)
    }

    override fun onStartAudio() {
        // Takes a snapshot of the selected item's current text; a null text becomes "", so
        // appendText adds recognized words after whatever was already typed.
        if (adapter.items.isNotEmpty() && (index >= 0) && (index < adapter.itemCount)) {
            val item = adapter.items[index]
            if (item is EditShareTextItem) {
                lastContent = item.text ?: ""
            }
        }
    }

    override fun onSliceSuccess(s: String) {
        appendText(s)
    }

    override fun onSegmentSuccess(s: String) {
        // At the end of a segment the item's text, with that segment's words included, becomes the
        // new base for the next segment's slices.
        if (adapter.items.isNotEmpty() && (index >= 0) && (index < adapter.itemCount)) {
            val item = adapter.items[index]
            if (item is EditShareTextItem) {
                lastContent = item.text ?: ""
            }
        }
    }

    override fun onAudioNext() {
    }

    // Appends recognized speech to the text the selected item had when recording started.
    private fun appendText(text: String?) {
        if (text.isNullOrEmpty()) {
            return
        }
        if (adapter.items.isNotEmpty() && (index >= 0) && (index < adapter.itemCount)) {
            val item = adapter.items[index]
            if (item is EditShareTextItem) {
                // Each slice is added to the snapshot, not to the current text. With lastContent
                // "Hi ", the slice "wor" gives "Hi wor", and a later slice "world" gives "Hi
                // world", not "Hi worworld".
                var result: String = text
                if (lastContent.isNotEmpty()) {
                    result = lastContent + text
                }
                val item1 = adapter.items[index]
                if (item1 is EditShareTextItem) {
                    item1.text = result
                    // Rebinds only this row, passing payload 1.
                    adapter.notifyItemChanged(index, 1)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first onResume only sets the flag, so the hint appears each time the user comes back
        // to this screen.
        if (hasResumed) {
            ToastHelper.getInstance().showShortToast(this, R.string.resume_hint)
        }
        hasResumed = true
    }
}
