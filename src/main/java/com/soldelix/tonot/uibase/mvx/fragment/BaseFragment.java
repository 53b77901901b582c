package com.soldelix.tonot.uibase.mvx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Fragment base: the content is the view from createView, or else the layout named by
 * getContentLayoutId; onViewReady runs once it exists, and onFirstVisible the first time the
 * fragment resumes while visible to the user.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The context this fragment is attached to; null before onAttach.
     */
    protected Context context;
    private boolean firstVisibleDone = false;

    /**
     * @return the content layout, or 0 when createView makes the content
     */
    protected abstract int getContentLayoutId();

    protected View createView(ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void onViewReady(View view) {
    }

    protected void onFirstVisible() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(container, savedInstanceState);
        if (view == null && getContentLayoutId() != 0) {
            view = inflater.inflate(getContentLayoutId(), container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstVisibleDone && !isHidden() && getUserVisibleHint()) {
            firstVisibleDone = true;
            onFirstVisible();
        }
    }
}
