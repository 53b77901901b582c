/*
 * Creates the presenter and registers it as a lifecycle observer before AppActivity's onCreate
 * runs, so the init hooks can use it. onDestroy unregisters it before the base teardown.
 */
package com.soldelix.tonot.uibase.activities;

import android.os.Bundle;

import com.soldelix.tonot.uibase.BasePresenter;

/**
 * 加入presenter生命周期管理
 */

public abstract class MvpActivity<P extends BasePresenter> extends AppActivity {

    public P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter = onCreatePresenter();
        if (null != presenter) {
            getLifecycle().addObserver(presenter);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        if (null != presenter) {
            getLifecycle().removeObserver(presenter);
        }
        super.onDestroy();
    }

    /**
     * 必须重载实现presenter
     */
    protected abstract P onCreatePresenter();
}
