package com.soldelix.tonot.uibase.mvx.v;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStoreOwner;

import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.MessageDialog;

/**
 * The view part of a screen, hosted by an activity (BaseViewDelegateActivity) or a fragment
 * (MvxFragment). The host binds its lifecycle and view model store, creates the content with
 * onCreateView (layout from provideVLayoutRes), calls initViews, then forwards its callbacks.
 * Observers added with observeLiveData follow the host's lifecycle.
 */
public abstract class BaseViewDelegate implements BaseView, View.OnClickListener {

    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected View rootView;
    protected LifecycleOwner mLifecycleOwner;
    protected ViewModelStoreOwner mViewModelStoreOwner;
    private MessageDialog mLoadingDialog;

    public BaseViewDelegate(Context context) {
        mContext = context;
    }

    public String getTAG() {
        return TAG;
    }

    public Context getMContext() {
        return mContext;
    }

    public LifecycleOwner getMLifecycleOwner() {
        return mLifecycleOwner;
    }

    public ViewModelStoreOwner getMViewModelStoreOwner() {
        return mViewModelStoreOwner;
    }

    /**
     * @return the content layout inflated by onCreateView
     */
    public abstract int provideVLayoutRes();

    @Override
    public abstract void initViews(boolean isFirstStart, Intent intent, Bundle savedInstanceState);

    @Override
    public View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = LayoutInflater.from(mContext).inflate(provideVLayoutRes(), parent, false);
        }
        return rootView;
    }

    @Override
    public View peekRootView() {
        return rootView;
    }

    @Override
    public void attachLifecycleOwner(LifecycleOwner owner) {
        mLifecycleOwner = owner;
    }

    @Override
    public void attachViewModelStoreOwner(ViewModelStoreOwner owner) {
        mViewModelStoreOwner = owner;
    }

    /**
     * Looks the view up in the root view; null before onCreateView or when the id is absent.
     */
    public <T extends View> T view(int id) {
        return BaseView.ViewHelper.findViewById(this, id);
    }

    /**
     * Finds the view and makes this delegate its click listener (see onClick).
     */
    public <T extends View> T bindViewOnClickListener(int id) {
        T v = view(id);
        bindViewOnClickListener(v);
        return v;
    }

    public void bindViewOnClickListener(View v) {
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Click handler of the views bound with bindViewOnClickListener; subclasses override.
     */
    @Override
    public void onClick(View v) {
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public int dimenResPxValue(int resId) {
        return mContext.getResources().getDimensionPixelSize(resId);
    }

    /**
     * The hosting activity, unwrapping ContextWrappers; null when there is none.
     */
    public Activity peekContextAsActivity() {
        Context context = mContext;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public AppCompatActivity peekContextAsAppCompatActivity() {
        Activity activity = peekContextAsActivity();
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
    }

    public <T extends ViewModel> T getViewModel(Class<T> modelClass) {
        return ViewModelProviderHelper.DEFAULT.getViewModel(mViewModelStoreOwner, modelClass, null, null);
    }

    /**
     * Observes while the host's lifecycle is active; the observer goes away with the host.
     * A null liveData is skipped. Returns the observer for unObserveLiveData.
     */
    public <T> Observer<T> observeLiveData(LiveData<T> liveData, Observer<T> observer) {
        if (liveData != null && mLifecycleOwner != null) {
            liveData.observe(mLifecycleOwner, observer);
        }
        return observer;
    }

    /**
     * Observes regardless of the host's lifecycle; remove it with unObserveLiveData.
     */
    public <T> Observer<T> observeLiveDataForever(LiveData<T> liveData, Observer<T> observer) {
        if (liveData != null) {
            liveData.observeForever(observer);
        }
        return observer;
    }

    public <T> void unObserveLiveData(LiveData<T> liveData, Observer<T> observer) {
        if (liveData != null && observer != null) {
            liveData.removeObserver(observer);
        }
    }

    public void toastCenter(int resId) {
        ToastHelper.getInstance().showShortToast(mContext, resId);
    }

    public void toastCenter(String message) {
        ToastHelper.getInstance().showShortMessage(mContext, message);
    }

    public MessageDialog getMLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new MessageDialog(mContext);
        }
        return mLoadingDialog;
    }

    public void showLoadingDialog() {
        Activity activity = peekContextAsActivity();
        if (activity != null && activity.isFinishing()) {
            return;
        }
        getMLoadingDialog().show();
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void startActivity(Intent intent) {
        jumpToActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        jumpToActivity(intent, requestCode, true);
    }

    public void jumpToActivity(Intent intent) {
        jumpToActivity(intent, -1, false);
    }

    /**
     * A result is asked for only when forResult is set and the host is an activity; from any other
     * context the activity starts in a new task.
     */
    public void jumpToActivity(Intent intent, int requestCode, boolean forResult) {
        Activity activity = peekContextAsActivity();
        if (activity != null) {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public void setResult(int resultCode) {
        Activity activity = peekContextAsActivity();
        if (activity != null) {
            activity.setResult(resultCode);
        }
    }

    public void setResult(int resultCode, Intent data) {
        Activity activity = peekContextAsActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    /**
     * Closes the hosting activity.
     */
    public void reqHostFinish() {
        Activity activity = peekContextAsActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Releases what the view holds; called once when the host is destroyed. Subclasses call super.
     */
    public void finish() {
        dismissLoadingDialog();
    }

    /**
     * @return true to consume the back press; false lets the host handle it
     */
    public boolean onConsumeBackPressed() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return onConsumeBackPressed();
    }

    @Override
    public void onStart() {
        BaseView.ViewHelper.onStart(this);
    }

    @Override
    public void onResume() {
        BaseView.ViewHelper.onResume(this);
    }

    @Override
    public void onPause() {
        BaseView.ViewHelper.onPause(this);
    }

    @Override
    public void onStop() {
        BaseView.ViewHelper.onStop(this);
    }

    @Override
    public void onDestroy() {
        BaseView.ViewHelper.onDestroy(this);
        finish();
    }

    /**
     * Called when a hosting fragment detaches; the view is done then, as with onDestroy.
     */
    @Override
    public void onDetach() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseView.ViewHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        BaseView.ViewHelper.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BaseView.ViewHelper.onSaveInstanceState(this, outState);
    }
}
