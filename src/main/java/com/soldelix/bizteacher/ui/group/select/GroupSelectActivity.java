/*
 * Shows the photos of one group in a four-column grid where the user can tick photos, select or
 * clear all, open a photo full-screen, pick a class or student through a dialog, and remove photos
 * after confirmation. Callers build the launch intent with newIntent, which stashes the photo list
 * in StashHolder and carries only the group id. onInitView then takes the stash and asks the
 * presenter to load it. The presenter answers through loadDataSuccess and deleteState. The
 * selection lives in the presenter's selected-photo list, which the checkbox clicks, the
 * select-all toggle and the name label all read and write. onInitView depends on the views
 * onInitData found and throws if they are still null.
 */
package com.soldelix.bizteacher.ui.group.select;

import com.soldelix.memory.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.common.base.event.SelectionClosedEvent;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.ChooseClassOrStudentDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.adapter.GroupSelectAdapter;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public final class GroupSelectActivity extends MvpActivity<GroupSelectPresenter> implements GroupSelectView {
    /**
     * Kotlin-style companion holding the intent factory; newIntent delegates to it.
     */
    public static final IntentFactory Companion = new IntentFactory((DefaultConstructorMarker) null);
    public static final String TAG = "GroupSelectActivity";
    private GroupSelectAdapter adapter;
    public NBSTraceUnit _nbs_trace;
    /**
     * Created on the first tap of the name label and reused on later taps, so its callback is
     * attached only once.
     */
    private ChooseClassOrStudentDialog dialog;
    private RecyclerView recyclerView;
    private TextView selfView;
    private TextView nameView;

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public IntentFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The photo list travels through StashHolder instead of the intent extras; onInitView
         * takes it back out. The group id goes under "group_id", and a missing extra reads back as
         * -1.
         */
        public final Intent createIntent(Context context, int groupId, List<? extends GalleryPhotoItem> list) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(list, "list");
            StashHolder.stashItems(list);
            Intent intent = new Intent(context, GroupSelectActivity.class);
            intent.putExtra("group_id", groupId);
            return intent;
        }
    }

    /**
     * Refreshes the name label's count and flips the toolbar action between "select all" and
     * "cancel select all". With 5 rows and 5 selected it offers cancel. With 0 rows and 0 selected
     * the size > 0 check makes it offer select all, even though the counts are equal.
     */
    private final void updateSelectionState() {
        updateName();
        if (presenter.getSelectedPhotos().size() > 0 && presenter.getSelectedPhotos().size() == this.adapter.getItemCount()) {
            setRightText(View.VISIBLE, AppUtils.getString(StringIds.cancel_select_all));
        } else {
            setRightText(View.VISIBLE, AppUtils.getString(StringIds.select_all));
        }
    }

    @Override protected GroupSelectPresenter onCreatePresenter() {
        return new GroupSelectPresenter(this);
    }

    @Override protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        RecyclerView recyclerView2 = this.recyclerView;
        if (recyclerView2 != null) {
            // Four photos per row.
            recyclerView2.setLayoutManager(new GridLayoutManager(this, 4));
            ArrayList arrayList = new ArrayList();
            Intrinsics.checkNotNullExpressionValue(this.presenter, "mPresenter");
            // The adapter starts empty and receives the presenter so rows can show whether each
            // photo is in the selected list. Data arrives later through loadDataSuccess.
            this.adapter = new GroupSelectAdapter(arrayList, this.presenter);
            RecyclerView recyclerView3 = this.recyclerView;
            if (recyclerView3 != null) {
                GroupSelectAdapter groupSelectAdapter2 = this.adapter;
                if (groupSelectAdapter2 == null) {
                    // The helper always throws; the following throw null only satisfies the
                    // compiler and is never reached. The same pattern repeats below.
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                recyclerView3.setAdapter(groupSelectAdapter2);
                GroupSelectAdapter groupSelectAdapter3 = this.adapter;
                if (groupSelectAdapter3 != null) {
                    groupSelectAdapter3.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                        @Override // com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener
                        public final void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                            Intrinsics.checkNotNullExpressionValue(view, "view");
                            // A tap on the check view toggles that photo in the presenter's
                            // selection and returns early, so it never opens the full-screen
                            // viewer.
                            if (view.getId() == IdRes.check) {
                                PhotoInfo photoInfo = adapter.getData().get(i);
                                // Membership and removal go through PhotoInfo equality, so the
                                // list holds each photo at most once as long as equality
                                // identifies photos.
                                if (presenter.getSelectedPhotos().contains(photoInfo)) {
                                    presenter.getSelectedPhotos().remove(photoInfo);
                                } else {
                                    presenter.getSelectedPhotos().add(photoInfo);
                                }
                                // Passing a payload lets the adapter rebind just the changed part
                                // of the row instead of redrawing it fully.
                                adapter.notifyItemChanged(i, Integer.valueOf(100));
                                updateSelectionState();
                                return;
                            }
                            // Any other child click opens the viewer on every loaded photo. Each
                            // non-null PhotoInfo is wrapped in a PhotoFeatureItem, and position i
                            // is the starting page.
                            ArrayList<PhotoFeatureItem> arrayList = new ArrayList<>();
                            for (PhotoInfo photoInfo2 : adapter.getData()) {
                                if (photoInfo2 != null) {
                                    PhotoFeatureItem photoFeatureItem = new PhotoFeatureItem();
                                    photoFeatureItem.setPhotoInfo(photoInfo2);
                                    arrayList.add(photoFeatureItem);
                                }
                            }
                            Activity activity = GroupSelectActivity.this;
                            activity.startActivity(SmartImageActivity.newIntent(activity, i, arrayList, ""));
                        }
                    });
                    TextView textView = this.selfView;
                    if (textView != null) {
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public final void onClick(View view) {
                                NBSActionInstrumentation.onClickEventEnter(view, this);
                                // With nothing selected, only a toast is shown and no dialog
                                // opens.
                                if (presenter.getSelectedPhotos().isEmpty()) {
                                    ToastHelper.getInstance().showShortToast(GroupSelectActivity.this, StringIds.no_photo_selected);
                                    NBSActionInstrumentation.onClickEventExit();
                                    return;
                                }
                                SpannableString spannableString = new SpannableString(AppUtils.getString(StringIds.remove_photos_message));
                                // The highlight colour covers the whole message.
                                spannableString.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(GroupSelectActivity.this);
                                builder.setCloseIcon(true);
                                builder.setTitle(StringIds.remove_photos_title);
                                builder.setMessage(spannableString);
                                // Confirming closes the dialog, shows the loading dialog that
                                // deleteState later dismisses, and hands the presenter a new list
                                // copy of all adapter rows. Later changes to the adapter's data
                                // therefore do not alter what the presenter is working on.
                                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        showLoadingDialog();
                                        presenter.deletePhotos(new ArrayList(adapter.getData()));
                                    }
                                });
                                // Cancel only dismisses, using the shared stateless listener.
                                builder.setNegativeButton(StringIds.cancel, (DialogInterface.OnClickListener) DismissClickListener.INSTANCE);
                                builder.create().show();
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                        TextView textView2 = this.nameView;
                        if (textView2 != null) {
                            textView2.setOnClickListener(new View.OnClickListener() {
                                @Override // android.view.View.OnClickListener
                                public final void onClick(View view) {
                                    NBSActionInstrumentation.onClickEventEnter(view, this);
                                    // When the chooser completes, the presenter reloads the group
                                    // name, which keeps the label in step with the chosen class or
                                    // student.
                                    if (dialog == null) {
                                        GroupSelectActivity groupSelectActivity = GroupSelectActivity.this;
                                        groupSelectActivity.dialog = ChooseClassOrStudentDialog.newInstance(groupSelectActivity.presenter.getGroupId());
                                        ChooseClassOrStudentDialog chooseClassOrStudentDialog = dialog;
                                        if (chooseClassOrStudentDialog != null) {
                                            chooseClassOrStudentDialog.setCallback(new ChooseClassOrStudentDialog.Callback() {
                                                @Override
                                                public final void onComplete() {
                                                    presenter.loadGroupName();
                                                }
                                            });
                                        }
                                    }
                                    ChooseClassOrStudentDialog chooseClassOrStudentDialog = dialog;
                                    if (chooseClassOrStudentDialog != null) {
                                        chooseClassOrStudentDialog.showIn(GroupSelectActivity.this.getSupportFragmentManager(), "");
                                    }
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                            // Adds an empty toolbar action; updateSelectionState fills in its text
                            // once data has loaded.
                            addRightTextView(false, "");
                            // The group id must be set before loadData so the presenter works
                            // against the right group. It is -1 when the screen was not started
                            // through newIntent.
                            this.presenter.setGroupId(getIntent().getIntExtra("group_id", -1));
                            ArrayList takeItems = StashHolder.takeItems();
                            // Shown before loading starts and dismissed in loadDataSuccess.
                            showLoadingDialog();
                            GroupSelectPresenter groupSelectPresenter = this.presenter;
                            Intrinsics.checkNotNullExpressionValue(takeItems, "list");
                            groupSelectPresenter.loadData(takeItems);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mTvName");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mTvSelf");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
        throw null;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and caches the three views that onInitView wires up.
        setContentView(ResourceIds.activity_group_select);
        View findViewById = findViewById(IdRes.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.recycler_view)");
        this.recyclerView = (RecyclerView) findViewById;
        View findViewById2 = findViewById(IdRes.only_self);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.only_self)");
        this.selfView = (TextView) findViewById2;
        View findViewById3 = findViewById(IdRes.tv_name);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.tv_name)");
        this.nameView = (TextView) findViewById3;
    }

    @Override // com.soldelix.bizteacher.ui.group.select.GroupSelectView
    public void loadDataSuccess(List<? extends PhotoInfo> list) {
        dismissLoadingDialog();
        // A null or empty result leaves the grid's current data unchanged, but the label and
        // toolbar text are still refreshed.
        if (!(list == null || list.isEmpty())) {
            GroupSelectAdapter groupSelectAdapter = this.adapter;
            if (groupSelectAdapter != null) {
                groupSelectAdapter.setNewData((List<PhotoInfo>) list);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        }
        updateSelectionState();
    }

    @Override // com.soldelix.bizteacher.ui.group.select.GroupSelectView
    public void deleteState(boolean success, List<? extends PhotoInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // On success the grid is replaced with the list the presenter returns and the selection
        // text is refreshed. On failure only a toast appears and the grid stays as it was. The
        // loading dialog closes in both cases.
        if (success) {
            ToastHelper.getInstance().showShortToast(this, StringIds.delete_success);
            GroupSelectAdapter groupSelectAdapter = this.adapter;
            if (groupSelectAdapter != null) {
                groupSelectAdapter.setNewData((List<PhotoInfo>) list);
                updateSelectionState();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        } else {
            ToastHelper.getInstance().showShortToast(this, StringIds.delete_failed);
        }
        dismissLoadingDialog();
    }

    @Override
    public void onBackPressed() {
        // SelectionClosedEvent is posted only when some subscriber is registered for it. The
        // screen then finishes directly instead of deferring to the default back handling.
        if (EventBus.getDefault().hasSubscriberForEvent(SelectionClosedEvent.class)) {
            EventBus.getDefault().post(new SelectionClosedEvent());
        }
        finish();
    }

    @Override // com.soldelix.bizteacher.ui.group.select.GroupSelectView
    public void updateName() {
        TextView textView = this.nameView;
        if (textView != null) {
            // An empty group name falls back to the default name string. For example, an empty
            // name with 3 photos selected formats the default name together with 3.
            textView.setText(AppUtils.getFormattedString(StringIds.group_name_count_format, TextUtils.isEmpty(presenter.getGroupName()) ? AppUtils.getString(StringIds.default_group_name) : presenter.getGroupName(), Integer.valueOf(presenter.getSelectedPhotos().size())));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mTvName");
            throw null;
        }
    }

    @Override
    protected void onRightTextAction(View rightView) {
        super.onRightTextAction(rightView);
        GroupSelectAdapter groupSelectAdapter = this.adapter;
        if (groupSelectAdapter != null) {
            // An empty grid ignores the toolbar action entirely.
            if (groupSelectAdapter.getItemCount() == 0) {
                return;
            }
            // When not every row is selected, the selection is cleared and then refilled with all
            // rows; clearing first avoids duplicates. For example, 10 rows with 4 selected becomes
            // 10 selected. When every row is already selected, the action clears them all.
            if (presenter.getSelectedPhotos().size() != this.adapter.getItemCount()) {
                presenter.getSelectedPhotos().clear();
                ArrayList<PhotoInfo> selectedPhotos = presenter.getSelectedPhotos();
                GroupSelectAdapter groupSelectAdapter2 = this.adapter;
                if (groupSelectAdapter2 != null) {
                    selectedPhotos.addAll(groupSelectAdapter2.getData());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                presenter.getSelectedPhotos().clear();
            }
            GroupSelectAdapter groupSelectAdapter3 = this.adapter;
            if (groupSelectAdapter3 != null) {
                // Every row is rebound with the same payload used for a single checkbox, then the
                // label and toolbar text follow.
                groupSelectAdapter3.notifyItemRangeChanged(0, groupSelectAdapter3.getItemCount(), Integer.valueOf(100));
                updateSelectionState();
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so that the base setup is timed as well.
        NBSTraceEngine.startTracing(GroupSelectActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, GroupSelectActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(GroupSelectActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(GroupSelectActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(GroupSelectActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(GroupSelectActivity.class.getName());
        super.onStop();
    }

    /**
     * Static entry point for callers; it stashes the list and returns the intent in a single call.
     */
    public static final Intent newIntent(Context context, int groupId, List<? extends GalleryPhotoItem> list) {
        return Companion.createIntent(context, groupId, list);
    }
}
