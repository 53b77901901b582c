/*
 * Shows a horizontal list of poster or frame templates, fed by a view model whose results are
 * observed when the context is a LifecycleOwner. Each load rebuilds a shared list with a
 * placeholder item at index 0, then restores the selection by md5. A tap reports STATE_START, then
 * the font step either shows a progress dialog for missing fonts or goes straight to the template
 * download. Coroutines run in a lazily created Default scope and switch to Main for toasts,
 * dialogs and listener calls. Detaching cancels that scope and the view model's loading, and
 * clears all listeners.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.template

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.album.download.ImportProgressDialog
import app.album.pack.FontPackManager
import app.screen.ScreenUtils
import com.soldelix.memory.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizgroup.model.PosterFrameItem
import com.soldelix.tonot.common.network.NetworkUtils
import com.soldelix.tonot.uibase.tools.ToastHelper
import com.winom.olog.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 相框相关功能
 */
class ArtTemplateView : FrameLayout, BaseQuickAdapter.OnItemChildClickListener,
    View.OnClickListener {
    /**
     * Passed to the view model's loadEffectData by loadData, so set it before calling loadData.
     */
    enum class TemplateType {
        TYPE_FRAME,
        TYPE_POSTER
    }

    interface SettingClickListener {
        fun onSettingClick()
    }

    interface LoadDataListener {
        fun onLoadSuccess()
        fun onLoadFailed()
    }

    interface ArtTemplateSelectListener {
        fun onSelect(downloadState: DownloadState, posterFrameItem: PosterFrameItem)
    }

    /**
     * STATE_START is sent on a tap before any work, and STATE_SUCCESS only for an item whose
     * isSucceed() is true. STATE_FAILED is sent for a null id, no network, a font dialog dismissed
     * before it finished, or an exception in the font step.
     */
    enum class DownloadState {
        STATE_START, STATE_SUCCESS, STATE_FAILED
    }

    private lateinit var tvSetting: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var artTemplateAdapter: ArtTemplateAdapter
    /**
     * Index into posterFrameItems, which counts the placeholder at 0, so the first real template
     * is 1.
     */
    private var selectedPosition = 0
    /**
     * Same list instance handed to the adapter; it is cleared and refilled in place, never
     * reassigned, so notify calls see the new contents.
     */
    private var posterFrameItems = mutableListOf<PosterFrameItem>()
    /**
     * Empty means the next load selects index 0; otherwise the next load selects the item with
     * this md5.
     */
    private var selectedMd5: String = ""

    private var fontDialog: ImportProgressDialog? = null

    /**
     * Shows the setting button only while a listener is set and drops the recycler's 19dp left
     * margin in that case.
     */
    var settingClickListener: SettingClickListener? = null
        set(value) {
            field = value
            tvSetting.visibility = if (value == null) View.GONE else View.VISIBLE
            updateRecyclerMargin()
        }

    /**
     * The adapter gets a wrapper rather than the value itself; the wrapper logs and then reads
     * this property at call time, so a later replacement takes effect without rewrapping.
     */
    var artTemplateSelectListener: ArtTemplateSelectListener? = null
        set(value) {
            field = value
            if (value == null) {
                artTemplateAdapter.listener = null
            } else {
                artTemplateAdapter.listener = object : ArtTemplateSelectListener {
                    override fun onSelect(
                        downloadState: DownloadState,
                        posterFrameItem: PosterFrameItem
                    ) {
                        Logger2.info(
                            TAG,
                            "select: ${posterFrameItem}, downloadState: ${downloadState}"
                        )
                        artTemplateSelectListener?.onSelect(downloadState, posterFrameItem)
                    }
                }
            }
        }

    var templateType = TemplateType.TYPE_FRAME

    /**
     * Work launched here starts on Dispatchers.Default unless another dispatcher is given; toasts
     * and the dialog are switched to Main
     * explicitly.
     */
    private val coroutineScope by lazy {
        CoroutineScope(Dispatchers.Default)
    }

    /**
     * Stays null when the context is not a LifecycleOwner, making loadData a no-op.
     */
    private var viewModel: ArtTemplateViewModel? = null
    var loadDataListener: LoadDataListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(attrs)
    }

    /**
     * Inflation must come before the finds, and the adapter must exist before observeTemplates,
     * whose observer notifies it.
     */
    private fun initView(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.ablum_views_art_template_layout2, this)
        tvSetting = findViewById<TextView>(R.id.tvSetting)!!
        tvSetting.setOnClickListener(this)
        tvSetting.visibility = if (settingClickListener == null) View.GONE else View.VISIBLE
        recycler = findViewById<RecyclerView>(R.id.recycler)!!
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Lets the layout manager recycle its children when the recycler is detached, instead of
        // keeping them attached.
        layoutManager.setRecycleChildrenOnDetach(true)
        recycler.layoutManager = layoutManager
        updateRecyclerMargin()
        artTemplateAdapter = ArtTemplateAdapter(posterFrameItems)
        artTemplateAdapter.setOnItemChildClickListener(this)
        recycler.adapter = artTemplateAdapter
        observeTemplates()
    }

    /**
     * A null result leaves only the placeholder and calls onLoadFailed. If selectedMd5 matches no
     * item, selectedPosition keeps its old value, which may now be past the end of a shorter list.
     */
    private fun observeTemplates() {
        if (context !is LifecycleOwner) {
            return
        }
        viewModel = ArtTemplateViewModel()
        viewModel?.effectData?.observe(context as LifecycleOwner, Observer { task ->
            posterFrameItems.clear()
            posterFrameItems.add(PosterFrameItem())
            if (task != null) {
                posterFrameItems.addAll(task)
            }
            artTemplateAdapter.notifyDataSetChanged()
            if (selectedMd5.isNotEmpty()) {
                for (index in artTemplateAdapter.data.indices) {
                    val item = artTemplateAdapter.data[index]
                    if (item.md5 == selectedMd5) {
                        selectedPosition = index
                        break
                    }
                }
            } else {
                selectedPosition = 0
            }
            refreshItems(selectedPosition)
            if (task != null) {
                loadDataListener?.onLoadSuccess()
            } else {
                loadDataListener?.onLoadFailed()
            }

        })
    }

    /**
     * Replaces the stored load listener even when passed null, so the previous listener is
     * dropped.
     */
    fun loadData(listener: LoadDataListener? = null) {
        Logger2.info(TAG, "loadData: ${templateType}")
        loadDataListener = listener
        viewModel?.loadEffectData(templateType)
    }

    /**
     * An item with a null id gets STATE_START and then nothing more, because selectAndDownload
     * returns early for it.
     */
    private fun handleItemClick(position: Int) {
        Logger2.info(TAG, "[onItemViewClick]position: $position")
        if (position < 0 || position >= posterFrameItems.size) {
            return
        }
        selectedPosition = position
        artTemplateSelectListener?.onSelect(
            DownloadState.STATE_START,
            posterFrameItems[position]
        )
        selectAndDownload(selectedPosition)
    }

    private fun onSettingClicked() {
        settingClickListener?.onSettingClick()
    }

    /**
     * 19dp when there is no setting button, 0 when the button takes that space.
     */
    private fun updateRecyclerMargin() {
        val params = recycler.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = if (settingClickListener == null) ScreenUtils.dpToPx(19f) else 0
        recycler.layoutParams = params
    }

    /**
     * Returns -1 for a null or blank argument, or when no item matches. The argument is matched
     * against item ids: ManualAdjFramesView passes the template id.
     */
    fun findItemPosition(md5: String?): Int {
        if (md5.isNullOrBlank()) {
            return -1
        }
        // The first match wins, and the returned index counts the placeholder.
        posterFrameItems.forEachIndexed { index, item ->
            if (md5 == item.id) {
                return index
            }
        }
        return -1
    }

    /**
     * Launches its own coroutine and returns the Job. Exceptions inside it are not caught by
     * downloadFont's try. With the network up it only starts the download and reports nothing
     * here.
     */
    private fun downloadTemplate(item: PosterFrameItem) = coroutineScope.launch {
        if (item.isSucceed()) {
            Logger2.info(
                TAG,
                "select: ${item}, downloadState: ${DownloadState.STATE_SUCCESS}"
            )
            withContext(Dispatchers.Main) {
                artTemplateSelectListener?.onSelect(DownloadState.STATE_SUCCESS, item)
            }
        } else {
            Logger2.info(TAG, "[downloadTemplate]checkAndStartDownload")
            item.id ?: let {
                withContext(Dispatchers.Main) {
                    artTemplateSelectListener?.onSelect(DownloadState.STATE_FAILED, item)
                }
                return@launch
            }
            if (NetworkUtils.isNetWorkAvailable()) {
                item.checkAndStartDownload()
                return@launch
            }
            withContext(Dispatchers.Main) {
                ToastHelper.getInstance().showShortToast(context, R.string.network_unavailable)
                artTemplateSelectListener?.onSelect(DownloadState.STATE_FAILED, item)
            }
        }
    }

    /**
     * 下载模板对应的字体
     */
    private suspend fun downloadFont(item: PosterFrameItem) = withContext(Dispatchers.IO) {
        try {
            val fontUrl = item.font
            if (fontUrl.isNullOrEmpty()) {
                downloadTemplate(item)
                return@withContext
            }

            val fonts = FontPackManager.getInstance()
                .getFonts(fontUrl.split(","))
            if (fonts.isNullOrEmpty()) {
                Logger2.info(TAG, "[downloadfont]downloadTemplate")
                downloadTemplate(item)
                return@withContext
            }
            val fontResults = fonts.map { it.isSucceed() }
            if (fontResults.contains(false)) {
                Logger2.info(TAG, "[downloadfont]showDowloadFontDialog")
                showFontDialog(item, fonts)
            } else {
                Logger2.info(TAG, "[downloadfont]downloadTemplate")
                downloadTemplate(item)
            }
        } catch (throwable: Throwable) {
            Logger2.error(TAG, "downloadfont", throwable)
            withContext(Dispatchers.Main) {
                artTemplateSelectListener?.onSelect(DownloadState.STATE_FAILED, item)
            }
        }
    }

    /**
     * The dialog is created and shown on Main. Dismissing it after it finished starts the template
     * download; dismissing it earlier reports STATE_FAILED. A null fonts list shows nothing and
     * reports nothing.
     */
    private suspend fun showFontDialog(item: PosterFrameItem, fonts: MutableList<FontItem>?) {
        withContext(Dispatchers.Main) {
            fontDialog = fonts?.let {
                ImportProgressDialog(
                    context, mutableListOf(), it
                )
            }
            fontDialog?.setOnDismissListener {
                fontDialog?.let {
                    if (!it.finished) {
                        artTemplateSelectListener?.onSelect(DownloadState.STATE_FAILED, item)
                    } else {
                        downloadTemplate(item)
                    }
                }
            }
            fontDialog?.show()
        }
    }

    /**
     * Public entry that also serves taps. It starts on Main and downloadFont switches to IO, and
     * it returns the Job.
     */
    fun selectAndDownload(position: Int) = coroutineScope.launch(Dispatchers.Main) {
        Logger2.info(TAG, "selectAnDownload: $position")
        if (position == -1 || position < 0 || position >= posterFrameItems.size) {
            Logger2.warn(TAG, "seleselectAnDownload invalid position")
            return@launch
        }
        val item = posterFrameItems[position]
        Logger2.info(TAG, "selectAnDownload: ${item}")
        item.id ?: let {
            return@launch
        }
        downloadFont(item)
    }

    /**
     * Re-applies selectedPosition, for example after the caller changes item states.
     */
    fun reloadSelected() {
        refreshItems(selectedPosition)
    }

    /**
     * Payload 101 asks the adapter for a partial rebind of every item rather than a full rebind.
     */
    fun refreshItems(position: Int) {
        artTemplateAdapter.setSelectedPosition(position)
        artTemplateAdapter.notifyItemRangeChanged(
            0,
            artTemplateAdapter.itemCount,
            101
        )
    }

    /**
     * Affects only the next observer callback; the current highlight is not moved until then.
     */
    fun updateSelectedMd5(md5: String) {
        selectedMd5 = md5
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.tvSetting) {
            onSettingClicked()
        }
    }

    /**
     * Because the scope is lazy, cancel here creates it if it was never used; once cancelled it
     * runs no new launches. Clearing settingClickListener also hides the button and restores the
     * margin through its setter.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        coroutineScope.cancel()
        viewModel?.cancelLoading()
        artTemplateSelectListener = null
        loadDataListener = null
        settingClickListener = null
    }

    /**
     * Only clicks on the fl_item child coming from an ArtTemplateAdapter are handled; others are
     * ignored.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (adapter is ArtTemplateAdapter) {
            when (view?.id) {
                R.id.fl_item -> {
                    handleItemClick(position)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ArtTemplateView"
    }
}
