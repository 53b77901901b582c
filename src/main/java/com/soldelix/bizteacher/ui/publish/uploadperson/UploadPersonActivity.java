/*
 * Lets the user pick people from a 3-column grid of avatar items and returns the picks to the
 * caller. newIntent stashes the candidate list in StashHolder, and onInitView takes it back, marks
 * every candidate as selected and shows it. Taps toggle single items, and the right toolbar text
 * switches between clearing and selecting all. The upload button asks for confirmation before it
 * stashes the selection and finishes with RESULT_OK plus a "publish_to" extra. The selection lives
 * in the adapter's selected-items collection, which all these handlers read and change.
 */
package com.soldelix.bizteacher.ui.publish.uploadperson;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.adapter.UploadPersonAdapter;
import com.soldelix.bizteacher.model.NewPublishAvatarItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.config2.UserConfig;
import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@NBSInstrumented
public final class UploadPersonActivity extends MvpActivity<UploadPersonPresenter> implements UploadPersonView {
    public static final PersonIntentFactory Companion = new PersonIntentFactory();
    public static final String TAG = "UploadPersonActivity";
    public NBSTraceUnit _nbs_trace;
    private UploadPersonAdapter adapter;
    /**
     * Tracks the right toolbar action; it is true while the label offers to unselect all, which
     * matches the initial state where every handed-over item is selected.
     */
    private boolean firstLoad = true;
    private RecyclerView recyclerView;
    private TextView tvUpload;
    /**
     * User config read once at construction; it supplies the message of the upload confirmation
     * dialog.
     */
    private UserConfig userConfigDao;

    public UploadPersonActivity() {
        AccountStorage accountStorage = DataCenter.getAccStg();
        userConfigDao = accountStorage.getUserConfig();
    }

    @Override
    protected UploadPersonPresenter onCreatePresenter() {
        return new UploadPersonPresenter(this);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        setTitle(StringIds.upload_person_title);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        this.adapter = new UploadPersonAdapter(new ArrayList<>());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
                // The membership test relies on NewPublishAvatarItem equality, so a tap removes
                // the item if it is already selected and adds it otherwise.
                NewPublishAvatarItem item = adapter.getData().get(position);
                // Toggle the tapped item in the selection
                if (adapter.getSelectedItems().contains(item)) {
                    adapter.getSelectedItems().remove(item);
                } else {
                    adapter.getSelectedItems().add(item);
                }
                // Passing a payload makes RecyclerView hand it to the partial bind, so the adapter
                // can refresh just the selection state of this cell.
                adapter.notifyItemChanged(position, "payloads");
            }
        });
        recyclerView.setAdapter(adapter);
        // The label starts as unselect-all because all stashed items begin selected, consistent
        // with firstLoad being true.
        addRightTextView(true, AppUtils.getString2(StringIds.unselect_all));
        tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                Collection collection = adapter.getSelectedItems();
                // With nothing selected the tap opens no dialog; the instrumentation exit call
                // still runs before returning.
                if (collection == null || collection.isEmpty()) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(UploadPersonActivity.this);
                builder.setTitle(StringIds.upload_confirm_title);
                // The dialog body is the upload tip from the user config.
                builder.setMessage(userConfigDao.getUploadTip());
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // The extra is 1 only when the clicked button index equals 5, otherwise 0.
                        intent.putExtra("publish_to", which != 5 ? 0 : 1);
                        // The selection goes back through StashHolder rather than the result
                        // Intent, so the caller has to take it from there after receiving
                        // RESULT_OK.
                        StashHolder.stashItems(adapter.getSelectedItems());
                        UploadPersonActivity.this.setResult(RESULT_OK, intent);
                        UploadPersonActivity.this.finish();
                    }
                });
                builder.setNegativeButton(StringIds.cancel, DismissDialogListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Candidates arrive through StashHolder from createIntent rather than as Intent extras.
        ArrayList items = StashHolder.takeItems();
        // Items handed over by the caller start out selected
        if (items != null && !items.isEmpty()) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                NewPublishAvatarItem item = (NewPublishAvatarItem) it.next();
                adapter.getSelectedItems().add(item);
            }
        }
        // The same list becomes the adapter data, so the selected items and the shown items start
        // out identical.
        adapter.setNewData(items);
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // Toggles between selecting every item and clearing the selection
        this.firstLoad = true ^ this.firstLoad;
        if (!this.firstLoad) {
            // Clearing refreshes every cell with a payload so each one drops its selected look;
            // the label then offers select-all.
            adapter.getSelectedItems().clear();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "payloads");
            setRightText(View.VISIBLE, AppUtils.getString2(StringIds.select_all));
            return;
        }
        setRightText(View.VISIBLE, AppUtils.getString2(StringIds.unselect_all));
        List data = adapter.getData();
        Iterator iterator = CollectionsKt.getIndices(data).iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            NewPublishAvatarItem item = adapter.getData().get(index);
            // Skipping items that are already selected keeps any item from being added twice when
            // some were picked by hand before select-all. For example, with 4 items and 1 already
            // picked, 3 are added and all 4 cells refresh.
            if (!adapter.getSelectedItems().contains(item)) {
                adapter.getSelectedItems().add(item);
            }
            adapter.notifyItemChanged(index, "payloads");
        }
    }

    public void loadSuccess(ArrayList<NewPublishAvatarItem> list) {
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // Inflates the layout and finds the grid and the upload button that onInitView configures.
        setContentView(ResourceIds.activity_upload_person);
        this.recyclerView = (RecyclerView) findViewById(IdRes.recycler_view);
        this.tvUpload = (TextView) findViewById(IdRes.tv_upload);
    }

    public static final Intent newIntent(Context context, List<? extends NewPublishAvatarItem> list) {
        return Companion.createIntent(context, list);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // This and the other lifecycle overrides only wrap the base calls with NBS agent tracing.
        NBSTraceEngine.startTracing(UploadPersonActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, UploadPersonActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(UploadPersonActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(UploadPersonActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(UploadPersonActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(UploadPersonActivity.class.getName());
        super.onStop();
    }

    public static final class PersonIntentFactory {
        private PersonIntentFactory() {
        }

        public final Intent createIntent(Context context, List<? extends NewPublishAvatarItem> list) {
            // The list is stashed here for onInitView to take back; the Intent itself carries no
            // extras.
            StashHolder.stashItems(list);
            return new Intent(context, UploadPersonActivity.class);
        }
    }
}
