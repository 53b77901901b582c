/*
 * Abstract fragment that hands its content view and lifecycle callbacks to a view object built by
 * the subclass. The view is created on first call to getMvxView and is then attached to this
 * fragment as both view model store owner and lifecycle owner. createView asks it for the root
 * view and onViewReady asks it to initialize. Activity results, configuration changes, saved
 * state, pause, resume, stop and detach reach it after the superclass handler runs, and each is
 * skipped when createMvxView returned null.
 */
package com.soldelix.tonot.uibase.mvx.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.soldelix.tonot.uibase.mvx.v.BaseView;

public abstract class MvxFragment<V extends BaseView> extends BaseFragment {

    /**
     * NONE mode uses no locking, so the first access must come from one thread. The result, even
     * null, is computed once and cached, so createMvxView runs at most once per fragment instance.
     */
    private final Lazy<V> viewLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewProvider());

    /* Creates the view lazily and binds it to this fragment's view model store and lifecycle. */
    private final class ViewProvider extends Lambda<V> implements Function0<V> {
        ViewProvider() {
            super(0);
        }

        @Override
        public final V invoke() {
            V view = MvxFragment.this.createMvxView();
            // The attach calls run only inside the lazy initializer, so a view is bound to this
            // fragment exactly once.
            if (view != null) {
                view.attachViewModelStoreOwner(MvxFragment.this);
                view.attachLifecycleOwner(MvxFragment.this);
            } else {
                view = null;
            }
            return (V) view;
        }
    }

    /**
     * Called once by the lazy initializer. Returning null turns every forwarding method below into
     * a no-op.
     */
    protected abstract V createMvxView();

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void onViewReady(View view) {
        // Returns the cached instance that createView already used, so initViews acts on the same
        // view that produced the layout.
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.initViews(true, null, getArguments());
        }
    }

    @Override
    protected View createView(ViewGroup viewGroup, Bundle bundle) {
        V mvxView = getMvxView();
        // With no view object, null is returned as the fragment's root view.
        return mvxView != null ? mvxView.onCreateView(viewGroup, bundle) : null;
    }

    @Override
    protected void onFirstVisible() {
    }

    protected final V getMvxView() {
        return this.viewLazy.getValue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any forwarding method creates the view if nothing has accessed it yet, because
        // getMvxView goes through the lazy.
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Throws NullPointerException, naming newConfig, if a null configuration is passed.
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onDetach();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Rejects a null bundle before the superclass or the view can write state into it.
        Intrinsics.checkNotNullParameter(bundle, "outState");
        super.onSaveInstanceState(bundle);
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        V mvxView = getMvxView();
        if (mvxView != null) {
            mvxView.onStop();
        }
    }
}
