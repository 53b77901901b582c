/*
 * Shows one list of download tasks: the in-progress list (type 1) or the finished list (type 2).
 * The type comes from the "type" argument that newInstance stores and onViewCreated passes to the
 * presenter. markLoaded starts the load, and the presenter answers through the DownloadView
 * callbacks. Those callbacks edit the adapter's list in place, then refresh the empty view, the
 * select-all/delete/download bar and the mobile-data tip. The presenter owns the selection list,
 * which this fragment reads and changes directly. Retry and batch restart first check the
 * storage-write permission, and reset tasks only when it is already held or once it is granted.
 */
package com.soldelix.appcommon.ui.download;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.task.DownloadTask;
import app.download.DownloadManager2;
import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.util.AppProperties;
import app.util.AppUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Description：下载中或已完成界面
 */
@NBSInstrumented
public class DownloadFragment extends MvpFragment<DownloadPresenter> implements DownloadView {

    /**
     * Holds the rows; its data list is the only copy of them here, edited in place by addItem,
     * removeItem and updateTask and replaced as a whole by loadSuccess.
     */
    private DownloadAdapter adapter;
    /**
     * Its current text is the toggle state: onSelectAllToggle compares it with the select-all and
     * deselect-all strings to decide which branch to run.
     */
    private TextView selectAllView;
    private TextView deleteView;
    private TextView downloadButton;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Shown only by updateMobileDataTip; tapping it opens the dialog that allows cellular use.
     */
    private TextView mobileDataTip;

    /**
     * The type stored here is read back in onViewCreated; DownloadListActivity passes 1 for the
     * downloading page and 2 for the downloaded page.
     */
    public static DownloadFragment newInstance(int type) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tracing calls around the inflation take only names and the container, so the
        // inflated view is returned as is.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.soldelix.appcommon.ui.download.DownloadFragment",container);
        View view = inflater.inflate(LayoutRes.fragment_download, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),"com.soldelix.appcommon.ui.download.DownloadFragment");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the presenter keeps its field default of 0, which the type checks here
        // treat like the downloaded list, except that onItemClick opens details only for type 2.
        if (getArguments() != null) {
            presenter.setType(getArguments().getInt("type", 0));
        }

        recyclerView = view.findViewById(ViewIds.recycler_view);
        selectAllView = view.findViewById(ViewIds.select_all);
        deleteView = view.findViewById(ViewIds.delete);
        emptyView = view.findViewById(ViewIds.empty);
        downloadButton = view.findViewById(ViewIds.download);
        mobileDataTip = view.findViewById(ViewIds.mobile_data_tip);

        selectAllView.setOnClickListener(this::onSelectAllToggle);
        deleteView.setOnClickListener(this::onDeleteClick);
        downloadButton.setOnClickListener(this::onBatchDownloadClick);
        mobileDataTip.setOnClickListener(this::showMobileDataDialog);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with an empty list; rows arrive in loadSuccess after markLoaded
        // triggers the presenter's load.
        adapter = new DownloadAdapter(new ArrayList<>(), presenter);
        adapter.setOnItemChildClickListener((ad, view1, position) -> onItemChildClick(ad, view1, position));
        adapter.setOnItemClickListener((ad, view1, position) -> onItemClick(ad, view1, position));
        recyclerView.setAdapter(adapter);
        // setCompoundDrawables draws with the drawable's own bounds, so the icon above the empty
        // text appears only if getDrawable returns it with bounds set.
        emptyView.setCompoundDrawables(null, AppUtils.getDrawable(DrawableRes.ic_empty_download), null, null);
    }

    @Override
    protected DownloadPresenter onCreatePresenter() {
        return new DownloadPresenter(this);
    }

    /**
     * The loading indicator shown here is dismissed in loadSuccess; the empty text is picked by
     * type, e.g. type 1 gets the downloading wording and any other type the downloaded one.
     */
    @Override
    protected void markLoaded() {
        super.markLoaded();
        showLoading();
        emptyView.setText(AppUtils.getString2(presenter.getType() == 1 ? StringRes.empty_downloading
            : StringRes.empty_downloaded));
        presenter.loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the base class's creation work falls inside the
        // traced span.
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.soldelix.appcommon.ui.download.DownloadFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.soldelix.appcommon.ui.download.DownloadFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),
            "com.soldelix.appcommon.ui.download.DownloadFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.soldelix.appcommon.ui.download.DownloadFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Finds the row by id with a linear scan and swaps in the new object; the Integer payload 0
     * makes RecyclerView rebind that row with a payload instead of a full bind, and an id not in
     * the list is ignored.
     */
    @Override
    public void updateTask(DownloadTask task) {
        long id = task.getId();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            DownloadTask data = adapter.getData().get(position);
            if (data.getId() == id) {
                adapter.getData().set(position, task);
                adapter.notifyItemChanged(position, Integer.valueOf(0));
                break;
            }
        }
    }

    /**
     * Runs after the presenter's asynchronous delete; the list is reloaded rather than patched,
     * and loadSuccess then resets the empty view and the selection bar.
     */
    @Override
    public void onDeleteSuccess() {
        ToastHelper.getInstance().showShortToast(getActivity(), StringRes.delete_success);
        presenter.loadData();
    }

    /**
     * The downloading list (type 1) appends at the bottom; any other type inserts at the top,
     * which keeps the downloaded list in the presenter's newest-first order.
     */
    @Override
    public void addItem(DownloadTask task) {
        if (presenter.getType() == 1) {
            adapter.getData().add(task);
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
        } else {
            adapter.getData().add(0, task);
            adapter.notifyItemInserted(0);
        }
        updateEmptyState();
    }

    /**
     * Removes only the first row with that id; the bar is refreshed because the label depends on
     * counts, e.g. 3 rows with 2 selected and the unselected one removed gives 2 of 2, so
     * deselect-all shows.
     */
    @Override
    public void removeItem(long taskId) {
        for (int i = 0; i < adapter.getData().size(); i++) {
            DownloadTask data = adapter.getData().get(i);
            if (data.getId() == taskId) {
                adapter.getData().remove(i);
                adapter.notifyItemRemoved(i);
                updateSelectionViews();
                updateEmptyState();
                break;
            }
        }
    }

    /**
     * Replaces every row, and for the downloading list with at least one task asks the download
     * manager to schedule; the three refreshes read the new data, so they must follow setNewData.
     */
    @Override
    public void loadSuccess(List<DownloadTask> tasks) {
        dismissLoading();
        adapter.setNewData(tasks);
        if (!CollectionUtils.isEmpty(tasks) && presenter.getType() == 1) {
            DownloadManager2.getInstance().schedule();
        }
        updateEmptyState();
        updateSelectionViews();
        updateMobileDataTip();
    }

    /**
     * Rebinds every row with payload 1, the same payload the select-all toggle uses, after the
     * presenter has cleared the selection following a reset.
     */
    @Override
    public void refreshItems() {
        for (int position = 0; position < adapter.getItemCount(); position++) {
            adapter.notifyItemChanged(position, Integer.valueOf(1));
        }
        updateSelectionViews();
    }

    @Override
    public void onNetworkUpdate() {
        updateMobileDataTip();
    }

    /**
     * Only rows in the downloaded list (type 2) open the detail screen, keyed by task id; taps in
     * other lists do nothing.
     */
    private void onItemClick(BaseQuickAdapter a, View v, int p) {
        DownloadTask task = adapter.getData().get(p);
        if (presenter.getType() == 2) {
            startActivity(DownloadDetailActivity.newIntent(getActivity(), task.getId()));
        }
    }

    /**
     * A retry wraps the single task in a list so it takes the same resetTasks path as the batch
     * restart.
     */
    private void onItemChildClick(BaseQuickAdapter a, View v, int p) {
        DownloadTask task = adapter.getData().get(p);
        if (v.getId() == ViewIds.tv_retry) {
            List<DownloadTask> items = new ArrayList<>();
            items.add(task);
            // The check uses the application context and the request uses the fragment's context;
            // on grant the captured one-item list is reset, and on denial a dialog offers the
            // settings screen.
            if (!AndPermission.hasPermissions(AppProperties.getInstance().getContext(),
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AndPermission.with(getContext()).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .onGranted(permissions -> onPermissionGranted(items, permissions)).onDenied(permissions -> showPermissionDenied(permissions)).start();
            } else {
                presenter.resetTasks(items);
            }
        } else if (v.getId() == ViewIds.cb_select) {
            // contains and removeSelected both rely on DownloadTask equality, so a tap toggles
            // whichever element equals this row's task.
            if (presenter.getSelected().contains(task)) {
                presenter.removeSelected(task);
            } else {
                presenter.addSelected(task);
            }
            updateSelectionViews();
        }
    }

    private void onPermissionGranted(List<DownloadTask> items, List<String> permissions) {
        presenter.resetTasks(items);
    }

    private void showPermissionDenied(List<String> permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringRes.permission_title);
        builder.setNegativeButton(StringRes.cancel, this::cancel);
        builder.setPositiveButton(StringRes.open_settings, this::openAppSettings);
        builder.show();
    }

    private void cancel(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        // Opens the app's permission settings screen with request code 100, then closes the
        // dialog.
        AndPermission.with(this).runtime().setting().start(100);
        dialog.dismiss();
    }

    /**
     * Both branches first clear the selection; select-all then adds every row, while deselect-all
     * leaves it empty. The locks use the presenter as monitor, the same one its synchronized
     * selection methods use.
     */
    private void onSelectAllToggle(View v) {
        String text = selectAllView.getText().toString();
        synchronized (presenter) {
            presenter.getSelected().clear();
        }
        if (text.equals(AppUtils.getString2(StringRes.select_all))) {
            synchronized (presenter) {
                presenter.getSelected().addAll(adapter.getData());
            }
            // Payload 1 rebinds all rows so each can redraw its selection state before the bar is
            // updated.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
            updateSelectionViews();
            selectAllView.setText(AppUtils.getString2(StringRes.deselect_all));
            deleteView.setVisibility(View.VISIBLE);
        } else if (text.equals(AppUtils.getString2(StringRes.deselect_all))) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
            updateSelectionViews();
            deleteView.setVisibility(View.GONE);
        }
    }

    /**
     * The delete runs asynchronously in the presenter; the bar is hidden at once, and the list
     * reloads when onDeleteSuccess arrives.
     */
    private void onDeleteClick(View v) {
        presenter.deleteSelected();
        deleteView.setVisibility(View.GONE);
        updateSelectionViews();
    }

    /**
     * Restarts only the selected tasks in state 3, as filtered by getSelectedTasks; without the
     * storage permission it asks first, and the restart happens in onBatchGranted.
     */
    private void onBatchDownloadClick(View view) {
        if (!AndPermission.hasPermissions(AppProperties.getInstance().getContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            AndPermission.with(getContext()).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .onGranted(this::onBatchGranted).onDenied(this::showBatchPermissionDenied).start();
        } else {
            presenter.resetTasks(getSelectedTasks());
        }
    }

    private void showMobileDataDialog(View v) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(v.getContext());
        builder.setTitle(StringRes.mobile_data_title);
        builder.setMessage(StringRes.mobile_data_message);
        builder.setCancelable(true);
        builder.setPositiveButton(StringRes.allow, this::onAllowMobileData);
        builder.setNegativeButton(StringRes.dont_allow, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Turns on the cellular setting in the user config and re-evaluates the tip, then posts a
     * network event with true, which reaches the presenter's onNetworkChange on the main thread
     * and from there onNetworkUpdate here.
     */
    private void onAllowMobileData(DialogInterface dialog, int which) {
        DataCenter.getAccountStorage().getUserConfig().setCellularSyncEnabled(true);
        updateMobileDataTip();
        EventBus.getDefault().post(new NetworkStatusEvent(true));
        dialog.dismiss();
    }

    /**
     * All four conditions must hold: rows exist, this is the downloading list, Wi-Fi is not
     * connected, and the user config does not allow the mobile network; if any fails, the tip is
     * hidden.
     */
    private void updateMobileDataTip() {
        if (!CollectionUtils.isEmpty(adapter.getData())
                && presenter.getType() == 1
                && !NetworkUtils.isWifiConnected()
                && !DataCenter.getAccountStorage().getUserConfig().isMobileNetworkAllowed()) {
            mobileDataTip.setVisibility(View.VISIBLE);
        } else {
            mobileDataTip.setVisibility(View.GONE);
        }
    }

    /**
     * The download button depends on the rows, not the selection. Select-all and delete appear
     * only once at least one task is selected, with the label at deselect-all when the selection
     * size equals the row count, e.g. 4 of 4.
     */
    private void updateSelectionViews() {
        List<DownloadTask> tasks = presenter.getSelected();

        // tasks in state 3 can be started again with the download button
        boolean hasRestartableTask = false;
        for (DownloadTask cache : adapter.getData()) {
            if (3 == cache.getState()) {
                hasRestartableTask = true;
                break;
            }
        }
        if (hasRestartableTask && presenter.getType() == 1) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
        if (CollectionUtils.isEmpty(adapter.getData())) {
            selectAllView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        } else if (CollectionUtils.isEmpty(tasks)) {
            selectAllView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        } else {
            selectAllView.setVisibility(View.VISIBLE);
            if (tasks.size() == adapter.getItemCount()) {
                selectAllView.setText(StringRes.deselect_all);
            } else {
                selectAllView.setText(StringRes.select_all);
            }
            deleteView.setVisibility(View.VISIBLE);
        }
    }

    private void showBatchPermissionDenied(List<String> permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringRes.permission_title);
        builder.setNegativeButton(StringRes.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(StringRes.open_settings, this::openAppSettingsFromDenied);
        builder.show();
    }

    private void openAppSettingsFromDenied(DialogInterface dialog, int which) {
        AndPermission.with(this).runtime().setting().start(100);
        dialog.dismiss();
    }

    private void onBatchGranted(List<String> permissions) {
        presenter.resetTasks(getSelectedTasks());
    }

    /**
     * Not a plain getter: it collects the selected tasks in state 3, then clears the whole
     * selection and resets the bar, so a second call returns an empty list. Selected tasks in
     * other states leave the selection without being restarted.
     */
    private List<DownloadTask> getSelectedTasks() {
        List<DownloadTask> tasks = new ArrayList<>();
        for (DownloadTask selected : presenter.getSelected()) {
            if (selected.getState() == 3) {
                tasks.add(selected);
            }
        }
        presenter.getSelected().clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Integer.valueOf(1));
        updateSelectionViews();
        deleteView.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        selectAllView.setText(AppUtils.getString2(StringRes.select_all));
        return tasks;
    }

    /**
     * Chooses between the list and the empty view from the adapter count, so it must run after
     * each change to the data list.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
