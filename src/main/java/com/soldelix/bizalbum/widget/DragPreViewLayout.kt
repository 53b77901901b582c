/*
 * A draggable preview box that shows one album page at half the screen width and keeps itself
 * inside its parent while it is dragged. showPreview sizes the image to the page's aspect and
 * loads it through AlbumImageLoader, skipping a repeat of the page last shown. Touches are tracked
 * in raw coordinates from ACTION_DOWN, and only a move of at least 2 pixels turns a gesture into a
 * drag. Plain taps reach the click listener, which reports onOutsideClick, while the close button
 * hides the box and reports onCloseClick.
 */
package com.soldelix.bizalbum.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoPresenter
import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoView
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.uibase.MVPConstraintLayout

import app.resources.ids.LayoutRes
import app.resources.ids.ResourceIdsPrimary
import album.image.AlbumImageLoader
import album.image.AlbumImageRequest
import album.storage.PageRelationInfo
import app.util.AppUtils

import kotlin.math.sqrt

class DragPreViewLayout : MVPConstraintLayout<SelectPhotoPresenter>, SelectPhotoView {
    private lateinit var closeView: ImageView
    private lateinit var avatarView: BaseImageView
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var parentWidth = 0
    private var parentHeight = 0
    private var parentTop = 0
    private var previewWidth = 0
    private var previewHeight = 0
    private var pageUrl: String? = null
    private var orderId: String = ""
    private var albumId: String = ""
    private var pageId: String = ""
    /**
     * This must be assigned before any tap on the box or its close button, since both handlers
     * call it unchecked.
     */
    lateinit var onCloseClickListener: OnCloseClickListener

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    override fun scrollToPosition(position: Int) {

    }

    override fun updatePhotos(multi: Boolean) {

    }

    override fun setTitle(title: String?) {

    }

    private fun initViews() {
        closeView = findViewById<ImageView>(ResourceIdsPrimary.iv_preview_close)!!
        avatarView = findViewById<BaseImageView>(ResourceIdsPrimary.avatar)!!
        val timeTv = findViewById<TextView>(ResourceIdsPrimary.tv_fine_tuning)
    }

    override fun onViewAttached() {
        super.onViewAttached()
        // Children are inflated on attach rather than in a constructor, so the lateinit views
        // exist only after this runs. showPreview must not be called earlier.
        inflate(context, LayoutRes.layoutDragPreview, this)
        initViews()
        previewWidth = AppUtils.getScreenWidth() / 2
        closeView.setOnClickListener {
            visibility = View.GONE
            onCloseClickListener.onCloseClick()
        }
        setOnClickListener { onCloseClickListener.onOutsideClick() }
    }

    override fun loadError() {

    }

    override fun loadSuccess(list: List<Any>) {

    }

    /**
     * The event is passed on but always reported as handled, so the layout keeps receiving the
     * MOVE and UP of every gesture that starts on it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        super.dispatchTouchEvent(event)
        return true
    }

    override fun createPresenter(): SelectPhotoPresenter {
        return SelectPhotoPresenter(this)
    }

    fun showPreview(orderId: String, albumId: String, sheetId: String, pageInfo: PageRelationInfo, childId: String) {
        // This check reads fields written inside the posted block, so it skips a repeat only after
        // an earlier load has run.
        if (pageInfo.diff == pageUrl && pageId == pageInfo.pageId && this.orderId == orderId && this.albumId == albumId) {
            return
        }
        // Scale is height over width, falling back to 1 (square) if either size is missing. For
        // example, an 800x1200 page with a 540 px preview gives a scale of 1.5 and a height of
        // 810.
        val scale = if (pageInfo.width > 0f && pageInfo.height > 0f) pageInfo.height / pageInfo.width else 1f
        previewHeight = (previewWidth * scale).toInt()
        avatarView.layoutParams.width = previewWidth
        avatarView.layoutParams.height = previewHeight
        post {
            this.pageUrl = pageInfo.diff
            this.orderId = orderId
            this.albumId = albumId
            val request = AlbumImageRequest(avatarView, orderId, albumId, sheetId, pageInfo.pageId, childId, null, null, null, previewWidth, previewHeight, null)
            request.diff = pageInfo.diff
            // The flag is computed before pageId is updated below, so it is true only when the
            // page differs from the last one shown.
            AlbumImageLoader.display(request, pageId != pageInfo.pageId)
            invalidate()
            pageId = pageInfo.pageId
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.rawX
        val y = ev.rawY
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // The parent's size and window top are sampled on each DOWN, so the bounds follow
                // any layout change between gestures.
                dragging = false
                lastX = x
                lastY = y
                val vg = parent as ViewGroup
                val location = IntArray(2)
                vg.getLocationInWindow(location)
                parentHeight = vg.measuredHeight
                parentWidth = vg.measuredWidth
                parentTop = location[1]
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw x is checked against 0 to the parent's width, and raw y against the parent's
                // window top and bottom. Moves outside are ignored and leave lastX and lastY
                // unchanged.
                if (x >= 0 && x <= parentWidth && y >= parentTop && y <= parentTop + parentHeight) {
                    val dx = x - lastX
                    val dy = y - lastY
                    if (!dragging) {
                        // Once set, dragging stays true until the next DOWN. For example, a 1x1
                        // step measures about 1.41 and does not start a drag, but a 2x0 step does.
                        dragging = sqrt(dx * dx + dy.toDouble() * dy) >= 2
                    }
                    var newX = this@DragPreViewLayout.x + dx
                    var newY = this@DragPreViewLayout.y + dy
                    // The clamp keeps the whole box inside the parent. With a 1080 px parent and a
                    // 540 px box, x stays between 0 and 540.
                    val maxX = parentWidth.toFloat() - width.toFloat()
                    val maxY = parentHeight.toFloat() - height.toFloat()
                    if (newX < 0f) {
                        newX = 0f
                    } else if (newX > maxX) {
                        newX = maxX
                    }
                    if (newY < 0f) {
                        newY = 0f
                    } else if (newY > maxY) {
                        newY = maxY
                    }
                    this@DragPreViewLayout.x = newX
                    this@DragPreViewLayout.y = newY
                    lastX = x
                    lastY = y
                }
            }
        }
        // While not dragging, the base class handles the event, so a tap fires the click listener.
        // After a drag, later events, including UP, return true so the tap is not also reported.
        return if (!dragging) {
            super.onTouchEvent(ev)
        } else dragging
    }

    interface OnCloseClickListener {
        fun onCloseClick()
        fun onOutsideClick()
    }
}
