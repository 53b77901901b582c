/*
 * Shows one list of upload items in a RecyclerView and keeps the select-all, delete, upload and
 * help controls in step with the current selection. The selection is the list returned by
 * presenter.getItems(), which handlers share and clear in place before notifying the adapter with
 * payload 1 and calling updateButtonStates. Data changes arrive through the UploadListView2
 * methods, which edit the adapter's own list in place and match items by createTime. onViewCreated
 * must run before any of them, since it binds the views and builds the adapter; markLoaded then
 * passes listType to the presenter.
 */
package com.soldelix.bizteacher.ui.upload;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.memory.R;
import com.soldelix.bizteacher.ui.upload.adapter.UploadMemoryAdapter;
import com.soldelix.bizteacher.ui.upload.adapter.UploadMemoryItem;
import app.data.local.AccountInfo;
import app.util.AppUtils;
import app.config.UrlBuilder;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public class UploadListFragment extends MvpFragment<UploadListPresenter> implements UploadListView2,
        UploadMemoryAdapter.UploadActionListener {
    private RecyclerView recyclerView;

    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView emptyView;
    private TextView uploadButton;
    private TextView helpView;

    /**
     * Built in onViewCreated; addItem, updateItem and removeItem edit its getItems() list directly
     * and then send the matching notify call.
     */
    private UploadMemoryAdapter adapter;
    /**
     * Read from the "type" argument, or 0 if absent. Type 1 enables the upload button and
     * mobile-data tip and appends new items at the end. Type 2 always shows a fixed help tip.
     * Other values get neither behaviour.
     */
    private int listType;

    /**
     * Upload shows only in type 1 when any item, selected or not, has upload type 3. Select-all
     * and delete show only when both the list and the selection are non-empty. The select-all
     * label becomes "cancel" when the counts match, e.g. 4 of 4 items selected.
     */
    private void updateButtonStates() {
        List<UploadMemoryItem> selectedItems = presenter.getItems();
        boolean is3G = false;
        for (UploadMemoryItem item : adapter.getItems()) {
            if (3 == item.getUploadType()) {
                is3G = true;
                break;
            }
        }
        if (is3G && listType == 1) {
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            uploadButton.setVisibility(View.GONE);
        }

        if (CollectionUtils.isEmpty(adapter.getItems())) {
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (CollectionUtils.isEmpty(selectedItems)) {
                selectAllButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            } else {
                selectAllButton.setVisibility(View.VISIBLE);
                if (selectedItems.size() == adapter.getItemCount()) {
                    selectAllButton.setText(R.string.upload_cancel_select_all);
                } else {
                    selectAllButton.setText(R.string.upload_select_all);
                }

                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores true under user-config key 5, refreshes the tip and rows, and posts
     * NetworkStatusEvent(true) on the default EventBus so subscribers elsewhere react; the dialog
     * is dismissed last.
     */
    private void onAllowMobileConfirmed(DialogInterface dialog, int which) {
        DataCenter.getAccountStorage().getUserConfig()
                .putBoolean(5, true);
        updateNetworkState();
        EventBus.getDefault().post(new NetworkStatusEvent(true));
        dialog.dismiss();
    }

    /**
     * The type is stored under "type", the same key onViewCreated reads back.
     */
    public static UploadListFragment newInstance(int type) {
        UploadListFragment fragment = new UploadListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }


    private void onDeleteClick(View view) {
        // Copied because the shared selection is cleared on the next line; passing it directly
        // would hand the delete an emptied list.
        List<UploadMemoryItem> items = new ArrayList<>(presenter.getItems());
        presenter.deleteItemsAsync(items);
        presenter.getItems().clear();
        deleteButton.setVisibility(View.GONE);
        updateButtonStates();
    }

    /**
     * Type 1 asks whether mobile data may be used for uploading; any other type opens the help
     * page through the /app/help route.
     */
    @SuppressLint("CheckResult")
    private void onHelpClick(View view) {
        if (listType == 1) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(view.getContext());
            builder.setTitle(R.string.upload_mobile_dialog_title);
            builder.setMessage(R.string.upload_mobile_dialog_content);
            builder.setCloseIcon(true);
            builder.setPositiveButton(R.string.upload_mobile_dialog_confirm,
                    (dialog, which) -> onAllowMobileConfirmed(dialog, which));
            builder.setNegativeButton(R.string.upload_mobile_dialog_cancel,
                    (dialog, which) -> dialog.dismiss());
            builder.create()
                    .show();
        } else {
            // The entity id is read on an io thread, and any error becomes "" so the cid parameter
            // is skipped; the URL is then built on the main thread.
            io.reactivex.Observable.fromCallable(() -> DataCenter.getAccountStorage().getCurrentEntityId())
                    .onErrorReturnItem("")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cid -> {
                        StringBuilder helpUrl = new StringBuilder();
                        AccountInfo info = DataCenter.getAccountStorage().getAccount();
                        helpUrl.append(UrlBuilder.buildUrl("/teacher/index.html?pageType=grade"));

                        if (!CollectionUtils.isEmpty(info.getRoles())) {
                            // Sorts the account's own role list in place so the appended toString
                            // form has a stable order.
                            Collections.sort(info.getRoles());
                            helpUrl.append("&roles=")
                                    .append(info.getRoles().toString().trim());
                        }
                        if (!TextUtils.isEmpty(cid)) {
                            helpUrl.append("&cid=")
                                    .append(cid);
                        }
                        helpUrl.append("&uid=")
                                .append(info.getUid())
                                .append("&logtoken=")
                                .append(info.getLogToken())
                                .append("&token=")
                                .append(info.getToken());
                        // Strips every space, e.g. a role list printed as "[a, b]" becomes
                        // "[a,b]".
                        String url = helpUrl.toString()
                                .replaceAll(" ", "");
                        // Uses "&" when a query string is already present, otherwise starts one
                        // with "?".
                        if (url.contains("?")) {
                            url = url + "&source=android";
                        } else {
                            url = url + "?source=android";
                        }
                        ARouter.getInstance()
                                .build("/app/help")
                                .withString("url", url)
                                .navigation(view.getContext());
                    });
        }
    }

    /**
     * collectSelectedIds also clears the selection and resets the buttons before the presenter
     * receives the ids.
     */
    private void onUploadClick(View view) {
        List<Long> targets = collectSelectedIds();
        presenter.resetPublishes(targets);
    }

    /**
     * The branch is chosen by comparing the button's current label with the two string resources.
     * The selection is cleared first, so the cancel branch ends with nothing selected.
     */
    private void onSelectAllClick(View view) {
        String type = selectAllButton.getText()
                .toString();
        presenter.getItems()
                .clear();
        if (type.equals(AppUtils.getString2(R.string.upload_select_all))) {
            presenter.getItems()
                    .addAll(adapter.getItems());
            // Payload 1 rebinds every row without a full refresh.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
            updateButtonStates();
            selectAllButton.setText(AppUtils.getString2(R.string.upload_cancel_select_all));
            deleteButton.setVisibility(View.VISIBLE);
        } else if (type.equals(AppUtils.getString2(R.string.upload_cancel_select_all))) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
            // With the selection now empty, updateButtonStates hides select-all and delete.
            // Select-all stays hidden until an item is selected again.
            updateButtonStates();
            deleteButton.setVisibility(View.GONE);
        }
    }


    /**
     * The tip shows in type 1 only when there are items, Wi-Fi is not connected, and mobile
     * uploading is not allowed. Type 2 always shows its fixed help text.
     */
    private void updateNetworkState() {
        boolean show = false;
        if (!CollectionUtils.isEmpty(adapter.getItems()) && listType == 1) {
            if (!NetworkUtils.isWifiConnected() && !DataCenter.getAccountStorage().getUserConfig().isMobileNetworkAllowed()) {
                show = true;
            }
        }
        if (show) {
            helpView.setVisibility(View.VISIBLE);
        } else {
            helpView.setVisibility(View.GONE);
        }
        if (listType == 2) {
            helpView.setText(R.string.upload_help_tip);
            helpView.setVisibility(View.VISIBLE);
        }
        // Payload 0 lets every row rebind for the new network state.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 0);
    }

    /**
     * This makes select-all visible whenever there are items. Callers that run updateButtonStates
     * afterwards may hide it again.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the createTime of each selected item with upload type 3 and skips the rest, e.g.
     * selected types 3, 1, 3 give two ids. As a side effect it clears the selection and resets the
     * select-all, delete and upload controls.
     */
    private List<Long> collectSelectedIds() {
        List<UploadMemoryItem> items = presenter.getItems();
        List<Long> targets = new ArrayList<>();
        for (UploadMemoryItem item : items) {

            if (item.getUploadType() == 3) {
                targets.add(item.getCreateTime());
            }
        }
        presenter.getItems()
                .clear();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        updateButtonStates();
        deleteButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        selectAllButton.setText(AppUtils.getString2(R.string.upload_select_all));
        return targets;
    }

    @Override
    public void onDataChanged() {
        // The delete button follows whether the selection is non-null and non-empty;
        // updateButtonStates then recomputes the other controls.
        List<UploadMemoryItem> items = presenter.getItems();
        if (items != null && items.size() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        updateButtonStates();
    }

    @Override
    protected UploadListPresenter onCreatePresenter() {
        return new UploadListPresenter(this);
    }

    /**
     * Replaces the first item whose createTime matches and notifies it with payload 0. If nothing
     * matches, nothing changes.
     */
    @Override
    public void updateItem(UploadMemoryItem item) {
        long createTime = item.getCreateTime();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i)
                    .getCreateTime() == createTime) {
                adapter.getItems()
                        .set(i, item);
                adapter.notifyItemChanged(i, 0);
                break;
            }
        }
    }

    @Override
    public void showItems(List<UploadMemoryItem> items) {
        // Replaces the whole list and fully refreshes. updateButtonStates runs after
        // updateEmptyState, so its select-all visibility wins.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        updateEmptyState();
        updateButtonStates();
        boolean show = false;
        if (!CollectionUtils.isEmpty(adapter.getItems()) && listType == 1) {
            if (!NetworkUtils.isWifiConnected() && !DataCenter.getAccountStorage().getUserConfig().isMobileNetworkAllowed()) {
                show = true;
            }
        }
        if (show) {
            helpView.setVisibility(View.VISIBLE);
        } else {
            helpView.setVisibility(View.GONE);
        }
        if (listType == 2) {
            helpView.setText(R.string.upload_help_tip);
            helpView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void removeItem(long remove) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i)
                    .getCreateTime() == remove) {
                adapter.getItems()
                        .remove(i);
                adapter.notifyItemRemoved(i);
                updateButtonStates();
                updateEmptyState();
                break;
            }
        }
    }

    @Override
    public void onItemAction(long createTime) {
        List<Long> ids = new ArrayList<>();
        ids.add(createTime);
        presenter.resetPublishes(ids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_all_list, container, false);
    }

    @Override
    public void onNetworkUpdate() {
        updateNetworkState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listType must be read before the adapter is built, because the adapter receives it.
        if (getArguments() != null) {
            listType = getArguments().getInt("type", 0);
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        selectAllButton = view.findViewById(R.id.btn_select_all);
        deleteButton = view.findViewById(R.id.btn_delete);
        emptyView = view.findViewById(R.id.empty_view);
        uploadButton = view.findViewById(R.id.btn_upload);
        helpView = view.findViewById(R.id.btn_help);
        selectAllButton.setOnClickListener(this::onSelectAllClick);
        deleteButton.setOnClickListener(this::onDeleteClick);
        uploadButton.setOnClickListener(this::onUploadClick);
        helpView.setOnClickListener(this::onHelpClick);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this fragment as its UploadActionListener, the presenter, and the
        // list type.
        adapter = new UploadMemoryAdapter(this, presenter, listType);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void addItem(UploadMemoryItem item) {
        // Type 1 appends at the end; every other type inserts at the top.
        if (listType == 1) {
            adapter.getItems().add(item);
            adapter.notifyItemInserted(adapter.getItemCount() - 1);
        } else {
            adapter.getItems().add(0, item);
            adapter.notifyItemInserted(0);
        }
        // Only the empty state is refreshed here, so select-all becomes visible after an insert
        // even with no selection.
        updateEmptyState();
    }

    @Override
    protected void markLoaded() {
        super.markLoaded();
        // Sets the empty text by list type. The mobile tip set below is replaced by the type 2
        // help text the next time showItems or updateNetworkState runs.
        emptyView.setText(AppUtils.getString2(listType == 1 ? R.string.upload_waiting_empty : R.string.upload_list_empty));
        presenter.setListType(listType);
        helpView.setText(R.string.upload_mobile_tip);
    }
}
