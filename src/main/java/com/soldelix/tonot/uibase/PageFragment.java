/*
 * Base fragment for pages. It sets up a toolbar, whose back arrow goes to the activity's back
 * handling, and keeps a lazily created loading dialog. It also records a one-time loaded state.
 * The state is set when the page is visible to the user and attached, checked either after the
 * first layout following activity creation or when the visibility hint changes, and cleared on
 * detach so a later attach can load again.
 */
package com.soldelix.tonot.uibase;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.MenuRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.resource3.DrawableIds;
import app.resource3.IdRes;
import app.resource3.StringIds;
import com.soldelix.tonot.uibase.widget.MessageDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
@NBSInstrumented
public class PageFragment extends Fragment implements Toolbar.OnMenuItemClickListener, BackPressHandler {
    protected Toolbar mToolbar;
    private MessageDialog mLoadingDialog;

    private String mTitle;
    private boolean mLoaded = false;
    /**
     * Created in onActivityCreated; loadAfterLayout must not run before that.
     */
    private Handler mHandler;

    /**
     * Only forwards to the activity while the fragment is added, so a click that arrives after
     * removal is ignored.
     */
    private void onNavigationClick(View v) {
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
    
    private void tryLoadDeferred() {
        loadIfVisible();
    }

    private void loadAfterLayout() {
        // Adds another hop through this fragment's handler after the decor view's own posted
        // runnable, so the check runs in a later main-thread message.
        mHandler.post(this::tryLoadDeferred);
    }

    private void loadIfVisible() {
        // All three conditions are required; for example, a page hidden in a pager stays unloaded
        // until setUserVisibleHint(true) arrives.
        if (getUserVisibleHint() && isAdded() && !mLoaded) {
            markLoaded();
        }
    }

    public void dismissLoading() {
        if (null != mLoadingDialog) {
            mLoadingDialog.dismiss();
        }
    }

    protected void initToolbar() {
        // Needs the fragment's view and a toolbar with the id IdRes.toolbar inside it; without a
        // view the method returns early.
        if (getView() == null) return;
        mToolbar = getView().findViewById(IdRes.toolbar);
        mToolbar.setTitleTextAppearance(getContext(), StringIds.toolbar_text_appearance);
        mToolbar.setSubtitleTextAppearance(getContext(), StringIds.toolbar_text_appearance_secondary);
        mToolbar.setNavigationIcon(DrawableIds.ic_back);
        mToolbar.setNavigationOnClickListener(this::onNavigationClick);
        mToolbar.setOnMenuItemClickListener(this);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Used only as the tag text in the log line below.
        mTitle = this.getClass().getSimpleName();
        Log.infoFormat("BasePageFragment", "%s onActivityCreated", mTitle);
        if (getActivity() != null) {
            // The no-argument Handler binds to the looper of the current thread, which is the main
            // thread during fragment callbacks.
            mHandler = new Handler();
            getActivity().getWindow().getDecorView().post(this::loadAfterLayout);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting here lets the page load again after it is attached once more.
        mLoaded = false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        NBSActionInstrumentation.onMenuItemClickExit();
        // Returning false reports the item as unhandled once the instrumentation calls have run.
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Repeats the check in loadIfVisible so that a change in visibility, and not only the
        // first layout, can trigger loading.
        if (getUserVisibleHint() && isAdded() && !mLoaded) {
            markLoaded();
        }
    }

    /**
     * Sets the loaded flag; subclasses that override it can do their loading here and should call
     * super.
     */
    protected void markLoaded() {
        mLoaded = true;
    }

    protected void setToolbarMenu(@MenuRes int menuId) {
        if (mToolbar != null) {
            // Clearing first makes the inflated menu replace the current items instead of being
            // added to them.
            mToolbar.getMenu().clear();
            mToolbar.inflateMenu(menuId);
        }
    }

    public void showLoading() {
        // Does nothing while detached. The dialog is built once with the host activity and reused
        // for later calls.
        if (isAdded()) {
            if (null == mLoadingDialog) {
                mLoadingDialog = new MessageDialog(getActivity());
            }
            mLoadingDialog.show();
        }
    }
}
