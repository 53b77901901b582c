/*
 * Loads the list of choosable paths on a ThreadManager worker and reports back to its
 * PathLoadCallback only while the view is still alive. A failed load is logged and reported
 * through the same success callback with two empty lists. The presenter also holds a loading flag
 * that ChoosePathActivity sets when a path is deselected and reads when saving.
 */
package com.soldelix.appcommon.ui.path;

import android.annotation.SuppressLint;

import androidx.core.util.Pair;

import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.bizgroup.share.ChoosePathScanner;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.List;

public class ChoosePathPresenter extends BasePresenter<PathLoadCallback> {
    private static String TAG = "ChoosePathPresenter";
    private boolean loading;

    public ChoosePathPresenter(PathLoadCallback view) {
        super(view);
    }

    @SuppressLint("CheckResult")
    public void loadPath() {
        ThreadManager.getInstance().execute(() -> loadPathData(),
                e -> onLoadPathError(e));
    }

    private void loadPathData() {
        // first holds every path found and second holds the ones already selected, matching the
        // two arguments of onLoadPathSuccess.
        Pair<List<ChoosePathItem>, List<ChoosePathItem>> chosenPathsPair = ChoosePathScanner.getChoosePaths(false);
        postIfViewAlive(() -> dispatchPathData(chosenPathsPair));
    }

    private void onLoadPathError(Exception e) {
        Log.exception(TAG, "load path fail", e);
        // Because of this, the view closes its loading dialog and shows an empty list instead of
        // waiting.
        postIfViewAlive(() -> dispatchEmptyPaths());
    }

    private void dispatchPathData(Pair<List<ChoosePathItem>, List<ChoosePathItem>> chosenPathsPair) {
        getView().onLoadPathSuccess(chosenPathsPair.first, chosenPathsPair.second);
    }

    private void dispatchEmptyPaths() {
        getView().onLoadPathSuccess(new ArrayList<>(), new ArrayList<>());
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
