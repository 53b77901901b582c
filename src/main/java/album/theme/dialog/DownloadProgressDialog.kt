/*
 * Runs a full-screen dialog that downloads a batch of albums and fonts one at a time and shows
 * their combined progress. onCreate sums the sizes of items that have not yet succeeded. Off Wi-Fi
 * it first shows a notice with that size and continue and cancel buttons; otherwise it goes
 * straight to the progress views. startNextDownload starts the first unfinished item, albums
 * before fonts, with the dialog as its listener. onLoadSuccess calls it again, so downloads chain
 * until none remain, which sets isFinished and dismisses. Progress callbacks recompute totals from
 * every item's state.
 */
package album.theme.dialog

import com.soldelix.memory.R
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import app.album.pack.AlbumPackManager
import app.album.pack.FontPackManager
import app.util.AppUtils
import com.soldelix.bizalbum.model.AlbumItem
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.bizgroup.model.Downloadable
import com.soldelix.tonot.common.network.NetworkUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.tools.ToastHelper

class DownloadProgressDialog(context: Context, private val albumItems: List<AlbumItem>,
                             private val fontItems: List<FontItem>,
                             private val mode:Int = 0) : Dialog(context, R.style.IMUIDialog),
    Downloadable.OnTaskChangeListener {

    private var progressBar: ProgressBar? = null
    private var txtTitle: TextView? = null
    private var txtDownloadResult: TextView? = null
    private var txtDownloadedSize: TextView? = null

    /**
     * Becomes true only when startNextDownload finds every item succeeded; dismissal after a
     * failure or a cancel leaves it false.
     */
    private var isFinished = false

    private fun getTitleResId():Int{
        // Mode 0 selects the album title; any other value selects the font title.
        return if(mode == 0){
            R.string.album_downloading
        }else{
            R.string.font_downloading
        }
    }

    fun isFinished():Boolean{
        return isFinished
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_global_download)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window!!.setGravity(Gravity.CENTER)
        // The sum is truncated and shown with an M suffix, e.g. pending sizes 1.6 and 2.7 give 4.
        var nTotal = 0F
        for (item in albumItems) {
            if (!item.isSucceed) {
                nTotal += item.size
            }
        }
        for (item in fontItems) {
            if (!item.isSucceed) {
                nTotal += item.size
            }
        }
        val size = nTotal.toInt()
        val viewStub = findViewById<ViewStub>(R.id.stub_mainContent)!!
        if (!NetworkUtils.isWifiConnected()) {
            viewStub.layoutResource = R.layout.dialog_download_notify
            val vContent = viewStub.inflate()
            (vContent.findViewById<View>(R.id.txtTitle) as TextView).text = AppUtils.getFormattedString(R.string.album_notify_flow, size)
            vContent.findViewById<View>(R.id.btn_continue)!!.setOnClickListener {
                (vContent.parent as ViewGroup).removeView(vContent)
                setupProgressViews(size)
            }
            vContent.findViewById<View>(R.id.btn_cancel)!!.setOnClickListener { dismiss() }
        } else {
            setupProgressViews(size)
        }
    }

    private fun setupProgressViews(size: Int) {
        val vsContent = findViewById<ViewStub>(R.id.stub_progressContent)!!
        vsContent.layoutResource = R.layout.dialog_download_progress
        val vContent= vsContent.inflate()
        progressBar = vContent.findViewById<View>(R.id.progressBar) as ProgressBar?
        progressBar?.max = 100
        txtTitle = vContent.findViewById<View>(R.id.txtTitle) as TextView?
        txtDownloadResult = vContent.findViewById<View>(R.id.txtPercent) as TextView?
        txtDownloadedSize = vContent.findViewById<View>(R.id.txtDownloadedSize) as TextView?
        val txtTotalSize = vContent.findViewById<View>(R.id.txtTotalSize) as TextView
        txtTotalSize.text = "${size}M"
        if(txtDownloadedSize != null){
            txtDownloadedSize!!.text = "0M"
        }
        // Starts the first pending download and returns its one-based position in the combined
        // list, used in the title.
        val nDownloading = startNextDownload()
        if(txtTitle != null) {
            txtTitle!!.text = AppUtils.getFormattedString(getTitleResId(), nDownloading, (albumItems.size + fontItems.size))
        }
    }

    private fun startNextDownload() : Int {
        // The position counts albums, then fonts: with 2 albums done, the first font returns 3.
        // Items already succeeded lose the listener. When nothing is pending, the counter ends at
        // total+1, which finishes and dismisses; with both lists empty, 1 > 0 also finishes.
        var nDownloading = 1
        for (item in albumItems) {
            if (!item.isSucceed) {
                item.addOnTaskChangeListener(this)
                item.startDownload()
                return nDownloading
            }
            nDownloading++
            item.removeOnTaskChangeListener(this)
        }
        for (item in fontItems) {
            if (!item.isSucceed) {
                item.addOnTaskChangeListener(this)
                item.startDownload()
                return nDownloading
            }
            nDownloading++
            item.removeOnTaskChangeListener(this)
        }
        if(nDownloading > albumItems.size + fontItems.size){
            isFinished = true
            dismiss()
        }
        return nDownloading
    }

    override fun onDownloading() {
        // Totals are recomputed on every callback. Succeeded items count in full, and a processing
        // item counts current/max of its size. Example: sizes 10 and 30, the first done and the
        // second half done, gives 25/40, which is 62%. A zero total gives NaN, which toInt turns
        // into 0.
        var downloadingIndex = 1
        var totalSize = 0.toLong()
        var totalCount = 0F
        for (item in albumItems) {
            if (item.isSucceed) {
                totalSize += item.size.toLong()
                downloadingIndex++
            } else if (item.isProcessing) {
                totalSize += (item.getCurrent() / item.getMax().toFloat() * item.getSize()).toLong()
            }
            totalCount += item.size.toFloat()
        }
        for (item in fontItems) {
            if (item.isSucceed) {
                totalSize += item.size.toLong()
                downloadingIndex++
            } else if (item.isProcessing) {
                totalSize += (item.getCurrent() / item.getMax().toFloat() * item.getSize()).toLong()
            }
            totalCount += item.size.toFloat()
        }
        val percent = (totalSize / totalCount * 100).toInt()
        if(progressBar != null) {
            // Updates are posted through the progress bar so view writes happen on its thread;
            // before the progress views exist, nothing is updated.
            progressBar!!.post {
                if (txtTitle != null) {
                    txtTitle!!.text = AppUtils.getFormattedString(getTitleResId(),downloadingIndex, (albumItems.size + fontItems.size))
                }
                if(progressBar != null) {
                    progressBar!!.progress = percent
                }
                if(txtDownloadedSize != null){
                    txtDownloadedSize!!.text = "${totalSize}M"
                }
            }
        }
    }

    /**
     * One failure ends the whole batch: a toast and a dismissal on the main thread, with
     * isFinished still false.
     */
    override fun onLoadFail() {
        ThreadManager.getInstance().runOnMainThread {
            ToastHelper.getInstance().showShortMessage(context,"下载失败")
            this@DownloadProgressDialog.dismiss()
        }
    }

    override fun onLoadSuccess() {
        // Chains to the next item; when none remain, the call dismisses the dialog, but the posted
        // title update still runs.
        val startDownload = startNextDownload()
        if (txtTitle != null) {
            txtTitle!!.post {
                if (txtTitle != null) {
                    txtTitle!!.text = AppUtils.getFormattedString(getTitleResId(), startDownload, (albumItems.size + fontItems.size))
                }
            }
        }
    }

    override fun onZipProgress(progress: Int) {
        // Unlike the other callbacks, this one sets the text directly, without posting.
        if (txtDownloadResult != null) {
            txtDownloadResult!!.text = AppUtils.getFormattedString(R.string.group_sys_decompress, progress) + "%"
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Listeners are removed from every album and font cached by the pack managers, so those
        // items stop calling into the dismissed dialog.
        val albumPackManager = AlbumPackManager.getInstance()
        for (item in albumPackManager.getCachedAlbums()) {
            item.removeOnTaskChangeListener(this)
        }
        val fontPackManager = FontPackManager.getInstance()
        for(item in fontPackManager.cachedFonts){
            item.removeOnTaskChangeListener(this)
        }
    }
}
