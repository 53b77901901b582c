/*
 * Adds an app header Toolbar, optional left, middle and right text actions, and EventBus
 * registration on top of BaseViewDelegate. initAppHeaderView either inflates a header layout
 * supplied by a subclass or looks up the header in the host activity. It then finds the Toolbar,
 * first among the delegate's own views and then in the host, and wires back navigation, menu
 * clicks and icons. Subclasses hook in through providedHeaderViewResId, configAppHeaderView and
 * initAppHeaderViews. The header helpers act only on mHeaderToolbar and do nothing while it is
 * null, so initAppHeaderView has to run before them.
 */
package com.soldelix.tonot.uibase.mvx.v

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented

import app.resource3.DimenIds
import app.resource3.DrawableIds
import app.resource3.StyleIds
import app.resource3.ViewIds

import org.greenrobot.eventbus.EventBus

@NBSInstrumented
public abstract class AppBaseViewDelegate(context: Context) : BaseViewDelegate(context),
    Toolbar.OnMenuItemClickListener {
    /**
     * Tracks registration so that needByEventBus and getOffEventBus can each be called repeatedly
     * without registering twice or unregistering a subscriber that was never registered.
     */
    private var isOnEventBus: Boolean = false
    protected var mHeaderToolbar: Toolbar? = null
    protected var tvHeaderLeftOpt: TextView? = null
    protected var tvHeaderMiddleOpt: TextView? = null
    protected var tvHeaderRightOpt: TextView? = null

    protected fun clearHeaderMenu() {
        mHeaderToolbar?.menu?.clear()
    }

    /**
     * Unregisters after the base finish, so a delegate that opted into EventBus stops receiving
     * events once finished; a delegate that never registered is left untouched.
     */
    override fun finish() {
        super.finish()
        getOffEventBus()
    }

    protected fun getOffEventBus() {
        if (isOnEventBus) {
            EventBus.getDefault().unregister(this)
            isOnEventBus = false
        }
    }

    protected fun hideNavigationIcon() {
        mHeaderToolbar?.navigationIcon = null
    }

    /**
     * headerViewRoot ends up as the inflated layout, the host's header view, or null, and
     * whichever it is gets passed to initAppHeaderViews.
     */
    protected open fun initAppHeaderView() {
        var headerViewRoot: View? = null
        val viewResId = providedHeaderViewResId()
        if (viewResId != 0) {
            try {
                // Inflated with a null parent, so this method does not attach the header to any
                // view hierarchy.
                headerViewRoot = LayoutInflater.from(mContext).inflate(viewResId, null)
                configAppHeaderView(headerViewRoot)
            } catch (ex: Exception) {
                // A failure is only logged. If inflation threw, headerViewRoot stays null; if
                // configAppHeaderView threw, it still holds the inflated view. Either way the
                // Toolbar setup continues.
                Log.w("AppBaseViewDelegate", "Header view setup failed", ex)
            }
        } else {
            // With a resource id of 0, the header is taken from the host activity's layout, and
            // the result is null if the view is not found or no activity is available.
            headerViewRoot = safeFindViewInHost(ViewIds.appHeader)
        }
        // The Toolbar can live in the delegate's views or in the host activity, and only the host
        // is searched as a fallback.
        mHeaderToolbar = view(ViewIds.headerToolbar) as Toolbar?
        if (mHeaderToolbar == null) {
            mHeaderToolbar = safeFindViewInHost<Toolbar>(ViewIds.headerToolbar)
        }
        mHeaderToolbar?.let {
            // The inset is the dimen resource's pixel value.
            it.setContentInsetStartWithNavigation(dimenResPxValue(DimenIds.headerContentInsetStart))
            it.setTitleTextAppearance(mContext, StyleIds.headerTitleAppearance)
            it.setSubtitleTextAppearance(mContext, StyleIds.headerSubtitleAppearance)
            // Forwards navigation clicks to the host activity's back handling, and the click does
            // nothing when no activity is available.
            it.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NBSActionInstrumentation.onClickEventEnter(v, this)
                    val activity = peekContextAsActivity()
                    activity?.onBackPressed()
                    NBSActionInstrumentation.onClickEventExit()
                }
            })
            // Menu clicks reach onMenuItemClick, which subclasses can override.
            it.setOnMenuItemClickListener(this)
            it.setNavigationIcon(DrawableIds.icBack)
            it.overflowIcon = androidx.core.content.ContextCompat.getDrawable(mContext, DrawableIds.icMore)
        }
        // This runs even when headerViewRoot is null, so overrides must accept null.
        initAppHeaderViews(headerViewRoot)
    }

    protected fun needByEventBus() {
        if (!isOnEventBus) {
            EventBus.getDefault().register(this)
            isOnEventBus = true
        }
    }

    /**
     * By default the click is reported as not handled, because the method returns false, and the
     * enter and exit calls have no work between them.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        NBSActionInstrumentation.onMenuItemClickEnter(item, this)
        NBSActionInstrumentation.onMenuItemClickExit()
        return false
    }

    /**
     * true: 全屏显示
     * false:非全，顶部留状态栏
     * */
    protected fun reqHostActivityFullScreenOrNot(fullscreen: Boolean) {
        // One flag is set and its opposite is cleared, so FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN are never both added by this method. It has no effect without
        // an activity or window.
        peekContextAsActivity()?.apply {
            window?.apply {
                if (fullscreen) {
                    addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                } else {
                    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                }
            }
        }
    }

    /**
     * V is erased at runtime, so this cast does not check the type here; a mismatch shows up where
     * the caller uses the result. Exceptions thrown during the lookup become null.
     */
    protected fun <V : View?> safeFindViewInHost(id: Int): V? {
        return try {
            peekContextAsActivity()?.findViewById<View>(id) as V?
        } catch (ex: Exception) {
            null
        }
    }

    protected fun setHeaderMenu(menuRes: Int) {
        mHeaderToolbar?.let {
            // Clearing first keeps menus from piling up when this is called repeatedly with
            // different resources.
            it.menu.clear()
            it.inflateMenu(menuRes)
        }
    }

    protected fun setHeaderSubTitle(subtitle: CharSequence?) {
        mHeaderToolbar?.subtitle = subtitle
    }

    fun setHeaderTitle(title: CharSequence?) {
        mHeaderToolbar?.title = title
    }

    protected fun setNavigationIcon(drawableRes: Int) {
        mHeaderToolbar?.setNavigationIcon(drawableRes)
    }

    protected fun showHeaderLeftTextView(strRes: Int) {
        showHeaderLeftTextView(mContext.getString(strRes))
    }

    /**
     * Null or blank text hides the view. The TextView is created lazily on the first non-blank
     * text and then reused. Showing it clears the title and removes the navigation icon so the
     * left slot holds only this text. Hiding it restores the back icon, and INVISIBLE keeps its
     * space in the layout.
     */
    protected fun showHeaderLeftTextView(text: CharSequence?) {
        val show = !text.isNullOrBlank()
        if (show) {
            if (tvHeaderLeftOpt == null) {
                tvHeaderLeftOpt = TextView(mContext).apply {
                    bindViewOnClickListener(this)
                    id = ViewIds.headerLeftOpt
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenResPxValue(DimenIds.headerOptTextSize).toFloat())
                    setTextColor(0xFF1FD3E0.toInt())
                    setBackgroundResource(DrawableIds.bgHeaderOpt)
                    layoutParams = Toolbar.LayoutParams(
                        Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT
                    ).apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    }
                    val paddingH = dimenResPxValue(DimenIds.headerOptPadding)
                    // The end padding is four times the start padding; for example, a dimen of 8px
                    // gives 8px at the start and 32px at the end.
                    setPadding(paddingH, 0, paddingH * 4, 0)
                    gravity = Gravity.CENTER_VERTICAL
                    // If mHeaderToolbar is null at this point, the view is still stored in the
                    // field but never attached, and later calls do not create it again.
                    mHeaderToolbar?.addView(this)
                }
            }
            // The cast selects the CharSequence overload of setHeaderTitle rather than the one
            // that takes an Int resource.
            setHeaderTitle(null as CharSequence?)
            hideNavigationIcon()
        } else {
            setNavigationIcon(DrawableIds.icBack)
        }
        tvHeaderLeftOpt?.apply {
            setText(text)
            visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    protected fun showHeaderMiddleTextView(strRes: Int) {
        showHeaderMiddleTextView(mContext.getString(strRes))
    }

    /**
     * Unlike the left slot, this leaves the title and navigation icon alone. It spans the full
     * width with centred text, and it uses GONE, so a hidden middle view takes no space.
     */
    protected fun showHeaderMiddleTextView(text: CharSequence?) {
        val show = !text.isNullOrBlank()
        if (show) {
            if (tvHeaderMiddleOpt == null) {
                tvHeaderMiddleOpt = TextView(mContext).apply {
                    bindViewOnClickListener(this)
                    id = ViewIds.headerMiddleOpt
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenResPxValue(DimenIds.headerMiddleTextSize).toFloat())
                    setTextColor(0xFF303030.toInt())
                    setBackgroundResource(DrawableIds.bgHeaderOpt)
                    layoutParams = Toolbar.LayoutParams(
                        Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    val paddingH = dimenResPxValue(DimenIds.headerOptPadding)
                    setPadding(paddingH, 0, paddingH * 4, 0)
                    gravity = Gravity.CENTER
                    mHeaderToolbar?.addView(this)
                }
            }

        }
        tvHeaderMiddleOpt?.apply {
            setText(text)
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    protected fun showHeaderRightTextView(strRes: Int) {
        showHeaderRightTextView(mContext.getString(strRes))
    }

    /**
     * Works like the left slot, aligned to the end, but it never touches the title or the
     * navigation icon.
     */
    protected fun showHeaderRightTextView(text: CharSequence?) {
        val show = !text.isNullOrBlank()
        if (show) {
            if (tvHeaderRightOpt == null) {
                tvHeaderRightOpt = TextView(mContext).apply {
                    bindViewOnClickListener(this)
                    id = ViewIds.headerRightOpt
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenResPxValue(DimenIds.headerOptTextSize).toFloat())
                    setTextColor(0xFF1FD3E0.toInt())
                    setBackgroundResource(DrawableIds.bgHeaderOpt)
                    layoutParams = Toolbar.LayoutParams(
                        Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT
                    ).apply {
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    }
                    val paddingH = dimenResPxValue(DimenIds.headerOptPadding)
                    setPadding(paddingH, 0, paddingH * 4, 0)
                    gravity = Gravity.CENTER_VERTICAL
                    mHeaderToolbar?.addView(this)
                }
            }
        }
        tvHeaderRightOpt?.apply {
            setText(text)
            visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
    }

    protected fun setHeaderSubTitle(strRes: Int) {
        mHeaderToolbar?.apply {
            setSubtitle(strRes)
        }
    }

    protected fun setHeaderTitle(strRes: Int) {
        mHeaderToolbar?.apply {
            setTitle(strRes)
        }
    }

    /**
     * Hiding sets DrawableIds.icNavigationNone as the icon, whereas hideNavigationIcon clears the
     * icon to null.
     */
    protected fun visibleHeaderGoBack(show: Boolean) {
        mHeaderToolbar?.apply {
            if (show) {
                setNavigationIcon(DrawableIds.icBack)
            } else {
                setNavigationIcon(DrawableIds.icNavigationNone)
            }
        }
    }

    /**
     * useGone matters only when hiding. onHiddenChanged is called with the inverse of visible on
     * every call, even when rootView is null or the visibility is unchanged.
     */
    public fun visibleView(visible: Boolean, useGone: Boolean = false) {
        rootView?.apply {
            visibility =
                if (visible) View.VISIBLE else if (useGone) View.GONE else View.INVISIBLE
        }
        onHiddenChanged(!visible)
    }

    /**
     * The default of 0 makes initAppHeaderView look for the header in the host activity instead of
     * inflating one.
     */
    protected open fun providedHeaderViewResId(): Int {
        return 0
    }

    protected open fun initAppHeaderViews(headerView: View?) {

    }

    protected open fun configAppHeaderView(headerView: View?) {

    }

    protected open fun initViewModelData() {

    }

    public open fun onHiddenChanged(hidden: Boolean) {

    }

    public abstract override fun initViews(
        firstLoad: Boolean,
        intent: Intent?,
        savedInstanceState: Bundle?
    )

    abstract override fun provideVLayoutRes(): Int

}
