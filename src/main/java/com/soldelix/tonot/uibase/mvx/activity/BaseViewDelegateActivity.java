package com.soldelix.tonot.uibase.mvx.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.mvx.v.BaseView;

/**
 * Activity that hosts one BaseView: the view made by provideVModule is the whole content. It is
 * bound to this activity's lifecycle and view model store, shown, given initViews (again with
 * isFirstStart false on each new intent) and handed every lifecycle callback.
 *
 * @param <V> the hosted view
 */
public abstract class BaseViewDelegateActivity<V extends BaseView> extends AppActivity {

    protected Context mContext;
    protected V mVModule;

    /**
     * @return the view that makes up this screen
     */
    protected abstract V provideVModule();

    public V getVModule() {
        return mVModule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        mVModule = provideVModule();
        mVModule.attachViewModelStoreOwner(this);
        mVModule.attachLifecycleOwner(this);
        setContentView(mVModule.onCreateView(null, savedInstanceState));
        initToolbar();
        mVModule.initViews(true, getIntent(), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mVModule != null) {
            mVModule.initViews(false, intent, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mVModule != null) {
            mVModule.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVModule != null) {
            mVModule.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVModule != null) {
            mVModule.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVModule != null) {
            mVModule.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (mVModule != null) {
            mVModule.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mVModule != null) {
            mVModule.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mVModule != null) {
            mVModule.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVModule != null) {
            mVModule.onSaveInstanceState(outState);
        }
    }

    /**
     * The view sees the back press first; only when it does not consume it does the activity
     * handle it.
     */
    @Override
    public void onBackPressed() {
        if (mVModule != null && mVModule.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
