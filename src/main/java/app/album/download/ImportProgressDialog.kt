/*
 * Shows a full-screen dialog that downloads the given album and font items through a
 * DownloadAlbumViewModel and reports their progress. onCreate registers an observer on the view
 * model's taskState and sums the sizes of items not yet succeeded. It then closes at once, asks
 * for confirmation off Wi-Fi, or goes straight to initViews, which inflates the progress layout
 * and starts the download. Each later state change routes to refreshProgress, onLoadUpdated or
 * showDownloadFailed, which read the flags on the item objects. dismiss unregisters the observer
 * and calls the view model's dismiss.
 */
package app.album.download

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import app.resources.ids.LayoutRes
import app.base.StringIds
import app.base.StyleIds
import app.base.ViewIds
import app.util.AppUtils
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.growalbum.model.QueryTemplatItem
import com.soldelix.tonot.common.network.NetworkUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.tools.ToastHelper

class ImportProgressDialog(context: Context, private val albumItems: List<QueryTemplatItem.LlOrBlItem>,
                           private val fontItems: List<FontItem>) : Dialog(context, StyleIds.dialogTheme) {
    private val viewModel: DownloadAlbumViewModel by lazy { DownloadAlbumViewModel(albumItems, fontItems) }
    private var totalSize = 0.0f
    var succeedCount = 1
        private set
    private var doneSize = 0.0f
    private var countText: TextView? = null
    private var sizeText: TextView? = null
    private var progressBar: ProgressBar? = null
    var finished = false
        private set
    var percent = 0
        private set

    /**
     * The observer is registered with observeForever, so it is tied to no lifecycle; removing it
     * here is what stops callbacks into the closed dialog.
     */
    override fun dismiss() {
        super.dismiss()
        viewModel.taskState.removeObserver(observer)
        viewModel.dismiss()
    }

    private fun countFormatResId(): Int {
        return StringIds.importCountFormat
    }

    /**
     * Null states are ignored. SUCCESS rechecks whether everything is saved, FAILED closes the
     * dialog, and any other state is treated as a progress tick.
     */
    private val observer = Observer<DownloadAlbumViewModel.TaskState> { taskState ->
        if (taskState != null) {
            when (taskState) {
                DownloadAlbumViewModel.TaskState.SUCCESS -> {
                    onLoadUpdated()
                }
                DownloadAlbumViewModel.TaskState.FAILED -> {
                    showDownloadFailed()
                }
                else -> {
                    refreshProgress()
                }
            }
        }
    }

    private fun observeViewModel() {
        viewModel.taskState.observeForever(observer)
    }

    /**
     * Recounts from zero and also stores the result in succeedCount. A font whose isSucceed is
     * null counts as not succeeded. An album item counts once the view model has saved it: one
     * that finished unzipping after that save loop must not close the dialog unsaved.
     */
    private fun countSucceeded(): Int {
        succeedCount = 0
        for (item in albumItems) {
            if (item.isHasSave) succeedCount++
        }
        for (item in fontItems) {
            if (item.isSucceed == true) succeedCount++
        }
        return succeedCount
    }

    /**
     * The progress views are inflated here, so countText, sizeText and progressBar stay null until
     * then. The max label shows the remaining size passed in, not the full size, and startDownload
     * runs only after the views are set up.
     */
    private fun initViews(totalSize: Float) {
        val viewStub = findViewById<ViewStub>(ViewIds.progressStub)!!
        viewStub.setLayoutResource(LayoutRes.importProgress)
        val view = viewStub.inflate()
        progressBar = view.findViewById(ViewIds.progressBar)
        progressBar?.max = 100
        countText = view.findViewById(ViewIds.title)
        val subtitleText = view.findViewById<TextView>(ViewIds.subtitle)
        sizeText = view.findViewById(ViewIds.current)
        view.findViewById<TextView>(ViewIds.max)!!.setText(AppUtils.formatSize(totalSize))
        sizeText?.text = AppUtils.formatSize(0f)
        countText?.text = AppUtils.getFormattedString(countFormatResId(), countSucceeded(), albumItems.size + fontItems.size)
        viewModel.startDownload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.dialogImportProgress)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setGravity(Gravity.CENTER)
        observeViewModel()
        // Remaining size: only items not yet succeeded count. Album items add ps and fonts add
        // size*1024, e.g. a font of size 300 adds 307200.
        var totalSize = 0F
        for (item in albumItems) {
            if (!item.isSucceed)
                totalSize += item.ps
        }
        for (item in fontItems) {
            if (item.isSucceed != true) {
                totalSize += item.size * 1024
            }
        }
        val viewStub = findViewById<ViewStub>(ViewIds.tipStub)!!
        // Zero means no item is left to import, and dismiss then runs 100 ms later on the main
        // thread instead of inside onCreate.
        if (totalSize == 0F) {
            // 已经全部导入过了
            finished = true
            ThreadManager.getInstance().runOnMainThreadDelayed({ this.dismiss() }, 100)
        } else if (!NetworkUtils.isWifiConnected()) {
            viewStub.setLayoutResource(LayoutRes.importWifiTip)
            val view = viewStub.inflate()
            val message = AppUtils.getFormattedString(StringIds.nonWifiSizeTip, AppUtils.formatSize(totalSize))
            val text = view.findViewById<TextView>(ViewIds.title)!!
            text.text = message
            view.findViewById<View>(ViewIds.confirm)!!.setOnClickListener {
                (view.parent as ViewGroup).removeView(view)
                initViews(totalSize)
            }
            view.findViewById<View>(ViewIds.cancel)!!.setOnClickListener { dismiss() }
        } else {
            initViews(totalSize)
        }
    }

    /**
     * Recounts every item on each tick, succeeded ones included, so totalSize here is the full
     * size. A processing item adds its fraction: an album item with ps 2000 at current 30 of max
     * 100 adds 600.
     */
    fun refreshProgress() {
        succeedCount = 0
        doneSize = 0f
        totalSize = 0f
        for (item in albumItems) {
            if (item.isSucceed) {
                succeedCount++
                doneSize += item.ps
            } else if (item.isProcessing) {
                doneSize += item.current.toFloat() / item.max * item.ps
            }
            totalSize += item.ps
        }
        for (item in fontItems) {
            val fsize = item.size * 1024
            if (item.isSucceed == true) {
                succeedCount++
                doneSize += fsize
            } else if (item.isProcessing == true) {
                doneSize += item.current * 1F / item.max * fsize
            }
            totalSize += fsize
        }
        // With doneSize 600 of totalSize 2000 this gives 30; a totalSize of 0 makes the division
        // NaN, which toInt turns into 0.
        percent = (doneSize / totalSize * 100).toInt()
        // Before initViews the bar is null, so nothing is posted. The bar and size label change
        // only for values above zero.
        progressBar?.post {
            countText?.text = AppUtils.getFormattedString(countFormatResId(), succeedCount, albumItems.size + fontItems.size)
            if (percent > 0) {
                progressBar?.progress = percent
            }
            if (doneSize > 0) sizeText?.text = AppUtils.formatSize(doneSize)
        }
    }

    fun showDownloadFailed() {
        ToastHelper.getInstance().showShortMessage(context, "下载失败")
        dismiss()
    }

    /**
     * countSucceeded runs twice, recounting each time. The dialog closes only when all album items
     * are saved and all fonts succeeded, e.g. 3 saved plus 2 fonts gives 5 of 5.
     */
    fun onLoadUpdated() {
        countText?.text = AppUtils.getFormattedString(countFormatResId(), countSucceeded(), albumItems.size + fontItems.size)
        if (countSucceeded() == albumItems.size + fontItems.size) {
            finished = true
            dismiss()
        }
    }
}
