/*
 * Shows one full-screen, zoomable preview image and closes when the image is tapped. onInitData
 * inflates the layout and finds the image view, and onInitView then picks a source in a fixed
 * order: a PhotoInfo "photo" extra, then the first stashed PublishTask, then the first stashed
 * PublishAlbumItem record, and finally the ids passed as intent extras. The album-page paths build
 * an AlbumImageRequest for the image view. The last path decodes the page diff on a background
 * thread before handing a file path to the ImageLoader service. Every path that fails to load
 * shows the placeholder colour centred and dismisses the loading dialog.
 */
package com.soldelix.growalbum.ui.preview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import com.soldelix.memory.R
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.service.ServiceManager
import app.service.image.ImageLoader
import app.service.image.options.DisplayOptions
import app.service.image.options.LoadCallback
import com.alibaba.android.arouter.facade.annotation.Route
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.bizgroup.model.PublishListAlbumItem
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.libimage.ZoomableImageView
import com.soldelix.tonot.common.storage.users.publish.PublishTask
import com.soldelix.tonot.common.utils.GsonUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.uibase.activities.AppActivity
import com.soldelix.tonot.uibase.tools.StashHolder
import statusbar.util.StatusBarUtils

@Route(path = "/growAlbum/preview")
class GrowPreViewActivity : AppActivity()  {
    companion object {
        const val TAG = "GrowPreViewActivity"

        /**
         * The extra keys written here must match the ones read in onInitView. No "photo" extra is
         * set, so an activity started from this intent always takes an album-page path, and diff
         * may be null.
         */
        @JvmStatic
        fun newIntent(context: Context, orderId: String, sheetId: String, albumId: String,
                      childId: String, pageId: String, diff: String?): Intent {
            val intent = Intent(context, GrowPreViewActivity::class.java)
            intent.putExtra("order_id", orderId)
            intent.putExtra("sheet_id", sheetId)
            intent.putExtra("page_id", pageId)
            intent.putExtra("album_id", albumId)
            intent.putExtra("child_id", childId)
            intent.putExtra("diff", diff)
            return intent
        }
    }

    /**
     * Assigned in onInitData, and every later step reads it, so onInitData has to run before
     * onInitView uses this view.
     */
    private lateinit var mZoomableImageView: ZoomableImageView

    override fun onInitData(savedInstanceState: Bundle?) {
        super.onInitData(savedInstanceState)
        setContentView(R.layout.grow_activity_previewer)
        StatusBarUtils.setStatusBarMode(this, true)
        mZoomableImageView = findViewById<ZoomableImageView>(R.id.image)!!
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        super.onInitView(savedInstanceState)

        // Without an intent there is no source to read, so the view is left empty.
        if (null == intent) {
            return
        }
        mZoomableImageView.setOnClickListener { finish() }
        val photoInfo: PhotoInfo? = intent.getParcelableExtra("photo")
        if (photoInfo == null) {
            var orderId = intent.getStringExtra("order_id")
            var childId = intent.getStringExtra("child_id")
            var albumId = intent.getStringExtra("album_id")
            var sheetId = intent.getStringExtra("sheet_id")
            var pageId = intent.getStringExtra("page_id")
            var diff = intent.getStringExtra("diff")

            showLoadingDialog()
            // Stashed items take priority over the intent ids. Only the first element is used, and
            // it is cast to PublishTask, so content must be non-empty JSON for a load to start.
            var tasks = StashHolder.takeItems<Any>()
            if (!tasks.isNullOrEmpty()) {
                var task = tasks[0] as PublishTask?
                if (task == null || TextUtils.isEmpty(task.content)) {
                    dismissLoadingDialog()
                    return
                }
                try {
                    // type 10 holds a list of album pages
                    if (task.type == 10) {
                        var item = GsonUtils.getGson().fromJson(task.content, PublishListAlbumItem::class.java)
                        if (item == null || item.list.isNullOrEmpty()) {
                            dismissLoadingDialog()
                            return
                        }
                        // Only the first page of the list is previewed, and the child id comes
                        // from the task's first entry. Null order or album ids from the JSON
                        // become empty strings.
                        var albumItem = item.list[0];
                        var id = task.childId[0]
                        val request = AlbumImageRequest(mZoomableImageView, item.orderId?:"", item.albumId?:"",
                                albumItem.sheetId, albumItem.pageId, id, null, null, null, 0, 0, null)
                        request.diff = albumItem.diff
                        AlbumImageLoader.loadImage(request, false)
                    } else {
                        var item = GsonUtils.getGson().fromJson(task.content, PublishAlbumItem::class.java)
                        if (item == null) {
                            dismissLoadingDialog()
                            return
                        }
                        var id = task.childId[0]
                        val request = AlbumImageRequest(mZoomableImageView, item.orderId, item.albumId,
                                item.sheetId, item.pageId, id, null, null, null, 0, 0, null)
                        request.diff = item.diff
                        AlbumImageLoader.loadImage(request, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismissLoadingDialog()
                    mZoomableImageView.scaleType = ImageView.ScaleType.CENTER
                    mZoomableImageView.setImageResource(R.color.image_placeholder)
                }
                // Reached after both the success and the failure branches, so on this path the
                // dialog is dismissed right after the request is handed over rather than from a
                // load callback.
                dismissLoadingDialog()
                return
            }

            // A stashed record supplies sheet, page and diff, while order, album and child come
            // from the intent. childId!! throws if the "child_id" extra was never set.
            var items = StashHolder.takeRecords<PublishAlbumItem>()
            if (!items.isNullOrEmpty()) {
                var item: PublishAlbumItem = items[0]
                val request = AlbumImageRequest(mZoomableImageView, orderId?:"", albumId?:"",
                        item.sheetId, item.pageId, childId!!, null, null, null, 0, 0, null)
                request.diff = item.diff
                AlbumImageLoader.loadImage(request, false)
                dismissLoadingDialog()
                return
            }

            // All five ids must be non-empty to build the request. For example, a missing
            // "page_id" alone sends the view straight to the placeholder.
            if (albumId.isNullOrEmpty() || sheetId.isNullOrEmpty()
                    || pageId.isNullOrEmpty() || orderId.isNullOrEmpty()
                    || childId.isNullOrEmpty()) {
                mZoomableImageView.scaleType = ImageView.ScaleType.CENTER
                mZoomableImageView.setImageResource(R.color.image_placeholder)
                dismissLoadingDialog()
                return
            }

            // Decoding the diff and resolving the file path run on the ThreadManager worker, so
            // the view is touched again only inside post.
            ThreadManager.getInstance().execute {
                val request = AlbumImageRequest(mZoomableImageView, orderId, albumId,
                        sheetId, pageId, childId, null, null, null, 0, 0, null)
                request.diff = diff
                // When diff is null, or GenDiff or decodeUniqueID yields null, extra and state
                // keep the values the constructor gave them. Otherwise they carry the layout id
                // and layout version decoded from the primary page's unique id.
                request.diff?.toByteArray()?.let {
                    var diff = LQAlbumPageDiff.GenDiff(it)
                    val info = diff?.let {
                        LQAlbumPage.decodeUniqueID(it.primary.pageUniqueID)
                    }
                    info?.let {
                        request.extra = it.mLayoutId
                        request.state = it.mLayoutVersion
                    }
                }

                val bitmapFilePath = AlbumImageLoader.getBitmapFilePath(request)
                // display is posted back to the view's thread because this block runs off the main
                // thread.
                mZoomableImageView.post {
                    ServiceManager.getInstance().getService(ImageLoader::class.java)
                            .display(DisplayOptions.Builder()
                                    .setTag(bitmapFilePath)
                                    .setScaleType(ImageView.ScaleType.FIT_CENTER)
                                    .setCallback(object : LoadCallback() {
                                        override fun onStart() {}

                                        // Callbacks may arrive off the main thread, so the
                                        // placeholder update is posted to the view again.
                                        override fun onFailure() {
                                            mZoomableImageView.post {
                                                dismissLoadingDialog()
                                                mZoomableImageView.scaleType = ImageView.ScaleType.CENTER
                                                mZoomableImageView.setImageResource(R.color.image_placeholder)
                                            }
                                        }

                                        override fun onSuccess(bitmap: Bitmap?) {
                                            mZoomableImageView.post {
                                                dismissLoadingDialog()
                                            }
                                        }
                                    })
                                    .setTarget(mZoomableImageView)
                                    .build())
                }
            }
            return
        }
        // The first usable source wins: originUrl, then url, then path. For example, an originUrl
        // of "" with a non-empty url loads the url. path is used even when empty, and with all
        // three null the tag stays "".
        var path = ""
        if (photoInfo.originUrl != null && photoInfo.originUrl.isNotEmpty()) {
            path = photoInfo.originUrl
        } else if (photoInfo.url != null && photoInfo.url.isNotEmpty()) {
            path = photoInfo.url
        } else if (photoInfo.path != null) {
            path = photoInfo.path
        }
        // No loading dialog is shown on this path before the load starts, yet both callbacks still
        // call dismissLoadingDialog.
        ServiceManager.getInstance().getService(ImageLoader::class.java)
                .display(DisplayOptions.Builder()
                        .setTag(path)
                        .setScaleType(ImageView.ScaleType.FIT_CENTER)
                        .setCallback(object : LoadCallback() {
                            override fun onStart() {}

                            override fun onFailure() {
                                mZoomableImageView.post {
                                    dismissLoadingDialog()
                                    mZoomableImageView.scaleType = ImageView.ScaleType.CENTER
                                    mZoomableImageView.setImageResource(R.color.image_placeholder)
                                }
                            }

                            // On success only the dialog is touched, because the loader has been
                            // given the view as its target.
                            override fun onSuccess(bitmap: Bitmap?) {
                                mZoomableImageView.post {
                                    dismissLoadingDialog()
                                }
                            }
                        })
                        .setTarget(mZoomableImageView)
                        .build())
    }
}
