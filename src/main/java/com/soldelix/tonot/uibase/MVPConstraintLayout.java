/*
 * A ConstraintLayout that acts as its own lifecycle owner and drives a presenter from window
 * attachment and visibility. Attaching creates the presenter, registers it and sends ON_CREATE.
 * Visibility changes send ON_STOP when the view is GONE and ON_START otherwise. Detaching sends
 * ON_DESTROY and then unregisters the presenter. It also keeps one lazily created message dialog
 * for subclasses to show and dismiss.
 */
package com.soldelix.tonot.uibase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.soldelix.tonot.uibase.widget.MessageDialog;

public abstract class MVPConstraintLayout <P extends BasePresenter> extends ConstraintLayout implements LifecycleOwner {

    /**
     * Created on the first show and reused after that; dismissDialog does nothing before then.
     */
    private MessageDialog mDialog;

    protected P mPresenter;

    /**
     * The lifecycle reported by getLifecycle and fed only by the attach, detach and visibility
     * callbacks below.
     */
    private LifecycleRegistry mLifecycle = new LifecycleRegistry(this);

    public MVPConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MVPConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void showDialog() {
        showDialogCancelable(true);
    }

    /**
     * The same flag controls both back-button cancelling and cancelling by a touch outside the
     * dialog.
     */
    public void showDialogCancelable(boolean cancelable) {
        if (null == mDialog) {
            mDialog = new MessageDialog(getContext());
        }

        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(cancelable);

        mDialog.show();
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    protected abstract P createPresenter();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Called on every attach, so a view that is detached and attached again gets a fresh
        // presenter; a null result just skips registration.
        mPresenter = createPresenter();

        if (mLifecycle != null) {
            if (mPresenter != null) {
                // The presenter is handed to addObserver before ON_CREATE is dispatched.
                mLifecycle.addObserver(mPresenter);
            }
            mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }

        onViewAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mLifecycle != null) {
            // ON_DESTROY is dispatched before the presenter is handed to removeObserver.
            mLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);

            if (mPresenter != null) {
                mLifecycle.removeObserver(mPresenter);
            }
        }
        // Runs after ON_DESTROY has reached the presenter, so subclass cleanup sees a presenter
        // whose view reference is already cleared.
        onViewDetached();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Only GONE counts as hidden; INVISIBLE, for example, goes to onViewVisible.
        if (visibility == View.GONE) {
            onViewHidden();
        } else {
            onViewVisible();
        }

        if (mLifecycle != null) {
            // The same test picks the lifecycle event, so INVISIBLE dispatches ON_START just like
            // VISIBLE.
            mLifecycle.handleLifecycleEvent(visibility == View.GONE ? Lifecycle.Event.ON_STOP : Lifecycle.Event.ON_START);
        }
    }

    protected void onViewAttached() {
    }

    protected void onViewDetached() {
    }

    protected void onViewVisible() {
    }

    protected void onViewHidden() {
    }
}
