/*
 * Lets the user choose which storage paths to include, shown as a checklist of ChoosePathItem
 * rows. Once storage permission is granted, ChoosePathPresenter scans the paths off the main
 * thread and returns all paths plus the stored selection through onLoadPathSuccess. Clicking a row
 * selects or deselects it together with the paths under it, and the select-all button toggles the
 * whole list. Confirming saves the selection as JSON in config storage, posts PathChosenEvent,
 * returns RESULT_OK and closes the screen.
 */
package com.soldelix.appcommon.ui.path;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.libphoto.PhotoStringIds;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.yanzhenjie.permission.AndPermission;

import org.greenrobot.eventbus.EventBus;

import app.common.core.base.event.PathChosenEvent;
import app.data.base.BaseConfig;
import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/appcommon/choosePath")
public class ChoosePathActivity extends MvpActivity<ChoosePathPresenter> implements PathLoadCallback {
    private RecyclerView recyclerView;
    private ChooseAlbumAdapter adapter;
    private TextView selectAllButton;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChoosePathActivity.class);
    }

    @Override
    protected ChoosePathPresenter onCreatePresenter() {
        return new ChoosePathPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both lists start empty and are filled in by onLoadPathSuccess.
        adapter = new ChooseAlbumAdapter(new ArrayList<>(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        // With both lists empty the sizes are 0 and 0, so the button reads deselect_all until data
        // arrives.
        if (adapter.getSelectedItems().size() == adapter.getData().size()) {
            selectAllButton.setText(StringRes.deselect_all);
        } else {
            selectAllButton.setText(StringRes.select_all);
        }
        selectAllButton.setOnClickListener(v -> onSelectAllClick(v));
        // If storage permission is denied, a dialog offers to exit or to open the settings page,
        // which comes back here with request code 101.
        AndPermission.with(this)
                .runtime()
                .permission(com.yanzhenjie.permission.runtime.Permission.Group.STORAGE)
                .onGranted(permissions -> onPermissionGranted(permissions))
                .onDenied(permissions -> showPermissionDialog(permissions))
                .start();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activity_choose_path);
        initToolbar();
        recyclerView = findViewById(ViewIds.recycler_view);
        selectAllButton = findViewById(ViewIds.tv_select_all);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the permission settings page
        if (requestCode == 101 && AndPermission.hasPermissions(this, com.yanzhenjie.permission.runtime.Permission.Group.STORAGE)) {
            // If the user comes back from settings without granting the permission, nothing loads
            // and no dialog is shown again.
            showLoadingDialog();
            presenter.loadPath();
        }
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ChoosePathItem item = this.adapter.getData().get(position);
        String pathName;
        // Adds a trailing slash so that matching sub paths needs a separator: "/a/b" becomes
        // "/a/b/", which matches "/a/b/c" but not "/a/bc".
        if (item.getPathName().endsWith("/")) {
            pathName = item.getPathName();
        } else {
            pathName = item.getPathName() + "/";
        }
        // Selecting or deselecting a path applies to its sub paths as well
        boolean contains = this.adapter.getSelectedItems().contains(item);
        if (contains) {
            // The last selected path can't be removed; at least one must stay selected.
            if (this.adapter.getSelectedItems().size() > 1) {
                this.adapter.getSelectedItems().remove(item);
                this.adapter.notifyItemChanged(position, "payload");
                // Records that a path was removed; onRightTextAction reads this to choose the
                // paths_removed_saved toast.
                presenter.setLoading(true);
                for (int i = 0; i < this.adapter.getData().size(); i++) {
                    // The size check is repeated for each row, so removal stops once one item is
                    // left. With "/a", "/a/b" and "/a/c" selected in that order and "/a" clicked,
                    // "/a" and "/a/b" are removed and "/a/c" stays.
                    if (this.adapter.getSelectedItems().size() > 1 && this.adapter.getData().get(i).getPathName().contains(pathName)) {
                        this.adapter.getSelectedItems().remove(this.adapter.getData().get(i));
                        this.adapter.notifyItemChanged(i, "payload");
                    }
                }
            } else {
                ToastHelper.getInstance().showShortToast(this, StringRes.choose_at_least_one_path);
            }
        } else {
            this.adapter.getSelectedItems().add(item);
            this.adapter.notifyItemChanged(position, "payload");
            for (int i = 0; i < this.adapter.getData().size(); i++) {
                // Sub paths that are already selected are skipped, so no item is added twice.
                if (this.adapter.getData().get(i).getPathName().contains(pathName)
                        && !this.adapter.getSelectedItems().contains(this.adapter.getData().get(i))) {
                    this.adapter.getSelectedItems().add(this.adapter.getData().get(i));
                    this.adapter.notifyItemChanged(i, "payload");
                }
            }
        }
        // The label reads deselect_all exactly when the number of selected items equals the number
        // of rows.
        if (this.adapter.getSelectedItems().size() == this.adapter.getData().size()) {
            selectAllButton.setText(StringRes.deselect_all);
        } else {
            selectAllButton.setText(StringRes.select_all);
        }
    }

    /**
     * Decides from the current label: if it reads deselect_all the selection stays empty,
     * otherwise every row is added. All rows are then refreshed with a payload, so only their
     * check marks redraw.
     */
    private void onSelectAllClick(View v) {
        adapter.getSelectedItems().clear();
        if (TextUtils.equals(selectAllButton.getText().toString(), AppUtils.getString(StringRes.deselect_all))) {
            selectAllButton.setText(StringRes.select_all);
        } else {
            selectAllButton.setText(StringRes.deselect_all);
            adapter.getSelectedItems().addAll(adapter.getData());
        }
        adapter.notifyItemRangeChanged(0, adapter.getData().size(), "payload");
    }

    @Override
    public void onLoadPathSuccess(List<ChoosePathItem> paths, List<ChoosePathItem> selectedItems) {
        dismissLoadingDialog();
        // Confirm and select-all are shown only when at least one path was found; an empty or
        // failed load leaves them hidden.
        if (!CollectionUtils.isEmpty(paths)) {
            addRightTextView(true, AppUtils.getString(PhotoStringIds.confirm));
            selectAllButton.setVisibility(View.VISIBLE);
        }
        // Replaces the selection in place, because the adapter holds this same list object.
        adapter.getSelectedItems().clear();
        adapter.getSelectedItems().addAll(selectedItems);
        adapter.setNewData(paths);
        if (adapter.getSelectedItems().size() == adapter.getData().size()) {
            selectAllButton.setText(StringRes.deselect_all);
        } else {
            selectAllButton.setText(StringRes.select_all);
        }
    }

    private void onPermissionGranted(List<String> permissions) {
        showLoadingDialog();
        presenter.loadPath();
    }

    private void showPermissionDialog(List<String> permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringRes.storage_permission_required);
        // The dialog can't be dismissed by back or an outside touch, so the user must choose exit
        // or settings.
        builder.setCancelable(false);
        builder.setNegativeButton(StringRes.exit, (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setPositiveButton(StringRes.go_to_settings, (dialog, which) -> openPermissionSettings(dialog, which));
        builder.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void openPermissionSettings(DialogInterface dialog, int which) {
        // 101 is the request code that onActivityResult checks before reloading.
        AndPermission.with(this).runtime().setting().start(101);
        dialog.dismiss();
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        if (CollectionUtils.isEmpty(adapter.getSelectedItems())) {
            ToastHelper.getInstance().showShortToast(this, StringRes.choose_at_least_one_path);
            return;
        }
        BaseConfig config = StorageManager.getInstance().getConfigDao();
        Gson gson = GsonUtils.getGson();
        List<ChoosePathItem> selectedItems = adapter.getSelectedItems();
        // Saves the selection as a JSON array under config key 1, sets boolean key 4 to true, and
        // commits both together.
        config.putString(1, gson.toJson(selectedItems));
        StorageManager.getInstance().getConfigDao().putBoolean(4, true);
        StorageManager.getInstance().getConfigDao().commit();
        ToastHelper.getInstance().showShortToast(
                this, presenter.isLoading() ? StringRes.paths_removed_saved : PhotoStringIds.save_success);
        EventBus.getDefault().post(new PathChosenEvent());
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
