/*
 * Shows a floating album-page preview that the user can drag, half the screen wide, with its
 * height taken from the page's aspect ratio. onViewAttached inflates the layout and sets
 * previewWidth, so it must run before showPage. showPage skips repeat requests for the same
 * content and page, and otherwise resizes the image and posts the load. On ACTION_DOWN the view
 * records the parent's bounds and the start point; on ACTION_MOVE it moves itself, clamped inside
 * the parent. Once a gesture counts as a drag, the events are swallowed so the content click does
 * not fire. The SelectPhotoView callbacks do nothing.
 */
package com.soldelix.growalbum.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.resource2.IdRes
import app.resource2.LayoutRes
import app.util.AppUtils
import album.storage.PageRelationInfo
import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoPresenter
import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoView
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.uibase.MVPConstraintLayout
import kotlin.math.sqrt

class GrowDragPreViewLayout : MVPConstraintLayout<SelectPhotoPresenter>, SelectPhotoView {

    private lateinit var avatarView: BaseImageView
    private lateinit var closeView: ImageView
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    /**
     * Parent bounds are captured on each ACTION_DOWN and read during the moves that follow.
     */
    private var parentHeight: Int = 0
    private var parentTop: Int = 0
    private var parentWidth: Int = 0
    private var previewHeight = 0
    private var previewWidth = 0
    private var lastContent: String? = null
    /**
     * Together with lastContent, orderId and albumId, this decides whether showPage can skip a
     * reload.
     */
    private var lastPageId: String = ""
    private var orderId: String = ""
    private var albumId: String = ""

    /**
     * Must be assigned before either click can happen; reading it while unset throws.
     */
    lateinit var onCloseClickListener: CloseClickListener

    /**
     * Reset on every ACTION_DOWN; once set to true it stays true for the rest of the gesture.
     */
    private var dragged = false

    private fun initViews() {
        closeView = findViewById<ImageView>(IdRes.iv_preview_close)!!
        avatarView = findViewById<BaseImageView>(IdRes.avatar)!!
        findViewById<TextView>(IdRes.tv_fine_tuning)
    }

    constructor(context: Context?, set: AttributeSet?) : super(context, set)

    constructor(context: Context?, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr)

    override fun onViewAttached() {
        super.onViewAttached()
        View.inflate(context, LayoutRes.layout_grow_drag_preview, this)
        initViews()
        // For example, on a screen 1080 wide, previewWidth is 540.
        previewWidth = AppUtils.getScreenWidth() / 2
        closeView.setOnClickListener {
            visibility = View.GONE
            onCloseClickListener.onClose()
        }
        setOnClickListener {
            onCloseClickListener.onContentClick()
        }
    }

    /**
     * Always returns true, so the parent keeps sending the whole gesture here whatever the
     * children do.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        super.dispatchTouchEvent(event)
        return true
    }

    override fun createPresenter(): SelectPhotoPresenter {
        return SelectPhotoPresenter(this)
    }

    override fun loadSuccess(list: MutableList<Any>) {

    }

    override fun setTitle(title: String?) {

    }

    override fun scrollToPosition(position: Int) {

    }

    override fun loadError() {

    }

    override fun updatePhotos(isRefresh: Boolean) {

    }

    fun showPage(orderId: String, albumId: String, sheetId: String, pageInfo: PageRelationInfo, childId: String) {
        // Skips only when the diff is non-null and all five values match, so a null diff always
        // reloads. sheetId and childId are not part of the check.
        if (pageInfo.diff != null && pageInfo.diff == lastContent && lastPageId == pageInfo.pageId && this.orderId == orderId && this.albumId == albumId) {
            return
        }
        val scale = if (pageInfo.width > 0 && pageInfo.height > 0) {
            // Height over width. For example, a 1200 by 800 page gives scale 1.5, so a 540-wide
            // preview becomes 810 high.
            pageInfo.height / pageInfo.width
        } else 1f
        previewHeight = (previewWidth * scale).toInt()
        avatarView.layoutParams.width = previewWidth
        avatarView.layoutParams.height = previewHeight
        post {
            // The cached values change only when the posted block runs, so a second identical call
            // before that point still reloads.
            lastContent = pageInfo.diff
            this@GrowDragPreViewLayout.orderId = orderId
            this@GrowDragPreViewLayout.albumId = albumId
            val request = AlbumImageRequest(avatarView, orderId, albumId, sheetId, pageInfo.pageId, childId, null, null, null, previewWidth, previewHeight, null)
            request.diff = pageInfo.diff
            pageInfo.diff?.let { diff ->
                LQAlbumPageDiff.GenDiff(diff.toByteArray())?.let { diff ->
                    val page = diff.primary
                    // This pageInfo shadows the parameter only inside the let. The pageInfo used
                    // after the let, on the load call, is the parameter again.
                    val pageInfo = LQAlbumPage.decodeUniqueID(page.pageUniqueID)
                    pageInfo?.let {
                        request.extra = it.mLayoutId
                        request.state = it.mLayoutVersion
                    }
                }
            }
            // The flag is true when the page differs from the one last shown. lastPageId is
            // updated only after this call, so the comparison uses the previous page.
            AlbumImageLoader.loadImage(request, lastPageId != pageInfo.pageId)
            invalidate()
            lastPageId = pageInfo.pageId
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.rawX
        val y = ev.rawY
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                // Moves whose raw pointer falls outside the parent bounds recorded at ACTION_DOWN
                // are ignored, and lastTouch is not updated for them.
                if (!(x < 0 || x > parentWidth || y < parentTop || y > parentHeight + parentTop)) {
                    val moveX = x - lastTouchX
                    val moveY = y - lastTouchY
                    if (!dragged) {
                        // The threshold is a Euclidean distance of 2 px: a move of (1, 1) is about
                        // 1.41 and is not a drag, while (2, 0) is.
                        dragged = sqrt(moveX * moveX + moveY.toDouble() * moveY) >= 2
                    }
                    var targetX = this.x + moveX
                    var targetY = this.y + moveY

                    // The clamp keeps the view inside the parent. For example, with a parent 1080
                    // wide and a view 540 wide, x stays between 0 and 540.
                    val maxX = parentWidth.toFloat() - width
                    val maxY = parentHeight.toFloat() - height
                    if (targetX < 0) {
                        targetX = 0f
                    } else if (targetX > maxX) {
                        targetX = maxX
                    }
                    if (targetY < 0) {
                        targetY = 0f
                    } else if (targetY > maxY) {
                        targetY = maxY
                    }

                    this.x = targetX
                    this.y = targetY
                    lastTouchX = ev.rawX
                    lastTouchY = ev.rawY
                }
            }
            MotionEvent.ACTION_DOWN -> {
                dragged = false
                lastTouchX = x
                lastTouchY = y
                // Assumes the parent is a ViewGroup; any other parent makes the cast throw.
                val parent = parent as ViewGroup
                val location = IntArray(2)
                parent.getLocationInWindow(location)
                parentHeight = parent.measuredHeight
                parentWidth = parent.measuredWidth
                parentTop = location[1]
            }
        }
        // Until the gesture counts as a drag, super handles the event, so the click listener can
        // fire on release. After that, super never sees the events and no click fires.
        return if (!dragged) {
            super.onTouchEvent(ev)
        } else dragged
    }

    /**
     * onClose runs after the close button hides the view. onContentClick runs when the view itself
     * is tapped without dragging.
     */
    interface CloseClickListener {
        fun onClose()
        fun onContentClick()
    }
}
