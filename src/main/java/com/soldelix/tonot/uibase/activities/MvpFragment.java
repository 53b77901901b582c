package com.soldelix.tonot.uibase.activities;

import android.os.Bundle;
import android.view.View;

import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.PageFragment;

/**
 * Creates a new presenter each time the view is created and observes it on the fragment's
 * lifecycle, removing it when the view is destroyed. The presenter is null before onViewCreated
 * and when onCreatePresenter returns null.
 */
public abstract class MvpFragment<P extends BasePresenter> extends PageFragment {

    protected P presenter;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != presenter) {
            getLifecycle().removeObserver(presenter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = onCreatePresenter();
        if (null != presenter) {
            getLifecycle().addObserver(presenter);
        }
    }

    protected abstract P onCreatePresenter();
}
