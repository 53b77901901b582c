/*
 * Shows a mixed list of stashed records for editing before sharing, and commits them through
 * EditShareH5Presenter. Callers build the Intent with Launcher.createIntent or newIntent, which
 * hands the list over through StashHolder instead of Intent extras. onInitData sets the layout and
 * finds the views. onInitView registers an item adapter for each record class, takes the stashed
 * records back, inserts a date, weekday and nickname caption, and wires the next button. A
 * committed flag on the presenter blocks repeat commits until commitSuccess or commitFail clears
 * it. The lifecycle overrides wrap the super calls in instrumentation enter and exit calls.
 */
package com.soldelix.bizalbum.ui.editshareh5;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.EditShareAlbumPage;
import com.soldelix.bizalbum.model.EditShareTextItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.TextItem;
import com.soldelix.bizalbum.ui.editshareh5.adapter.EditShareImageAdapter;
import com.soldelix.bizalbum.ui.editshareh5.adapter.EditShareTextAdapter2;
import com.soldelix.bizalbum.ui.editshareh5.adapter.TextAdapter;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import com.soldelix.memory.R;
import album.image.AlbumImageLoader2;
import app.data.local.AccountInfo;
import app.config2.UserConfig;
import app.util.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@NBSInstrumented
public final class EditShareH5DetailActivity extends MvpActivity<EditShareH5Presenter> implements EditShareImageAdapter.ImageClickListener, EditShareView {
    /**
     * The only Launcher instance. It is built through the marker constructor because the
     * no-argument one is private.
     */
    public static final Launcher Companion = new Launcher(null);
    public static final String TAG = "EditShareH5DetailActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * Assigned in onInitView. Every later read checks for null and throws an
     * uninitialized-property exception naming "mAdapter".
     */
    private TypedItemList adapter;
    private LinearLayoutManager layoutManager;
    /**
     * nextButton and recyclerView are found in onInitData and stay null until then. onInitView
     * throws if it runs before they are set.
     */
    private TextView nextButton;
    private EmptyRecyclerView recyclerView;

    public static final class Launcher {
        private Launcher() {
        }

        /**
         * The list travels through StashHolder, not the Intent, so the returned Intent carries no
         * data. The screen reads the records back with StashHolder.takeRecords in onInitView.
         */
        public final Intent createIntent(Context context, List<?> list) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(list, "list");
            StashHolder.stashRecords(list);
            return new Intent(context, EditShareH5DetailActivity.class);
        }

        public Launcher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    @Override
    public void onClick(int position) {
    }

    public static final Intent newIntent(Context context, List<?> list) {
        return Companion.createIntent(context, list);
    }

    @Override
    public void loadFail() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate, so the base class's create work falls inside the
        // traced span.
        NBSTraceEngine.startTracing(EditShareH5DetailActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, EditShareH5DetailActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void commitFail() {
        // Clearing the flag lets the next button submit again after a failure. The loading dialog
        // shown at click time is dismissed here.
        this.presenter.setCommitted(false);
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.commit_error);
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(EditShareH5DetailActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(EditShareH5DetailActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(EditShareH5DetailActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void commitSuccess() {
        // The flag is reset on success too. setSetting25(true) is written to the account's user
        // config before AppUtils.closeEditPage runs.
        this.presenter.setCommitted(false);
        dismissLoadingDialog();
        AccountStorage accountStorage = DataCenter.getAccStg();
        Intrinsics.checkNotNullExpressionValue(accountStorage, "DataCenter.getAccStg()");
        UserConfig userConfigDao = accountStorage.getUserConfig();
        Intrinsics.checkNotNullExpressionValue(userConfigDao, "DataCenter.getAccStg().userConfigDao");
        userConfigDao.setSetting25(true);
        AppUtils.closeEditPage();
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        setTitle(R.string.album_add_caption);
        // Each item class is mapped to the adapter that renders it. Records of these three classes
        // are the ones the list is set up to show.
        TypedItemList typedItemList = this.adapter = new TypedItemList();
        typedItemList.register(TextItem.class, new TextAdapter(1));
        TypedItemList typedItemList2 = this.adapter;
        // The adapter was assigned just above, so its checks pass. The recyclerView checks fail
        // only if onInitData has not run yet.
        if (typedItemList2 != null) {
            typedItemList2.register(EditShareTextItem.class, new EditShareTextAdapter2());
            TypedItemList typedItemList3 = this.adapter;
            if (typedItemList3 != null) {
                typedItemList3.register(EditShareAlbumPage.class, new EditShareImageAdapter(this));
                this.layoutManager = new LinearLayoutManager(this);
                EmptyRecyclerView emptyRecyclerView = this.recyclerView;
                if (emptyRecyclerView != null) {
                    emptyRecyclerView.setLayoutManager(this.layoutManager);
                    EmptyRecyclerView emptyRecyclerView2 = this.recyclerView;
                    if (emptyRecyclerView2 != null) {
                        TypedItemList typedItemList4 = this.adapter;
                        if (typedItemList4 != null) {
                            emptyRecyclerView2.setAdapter(typedItemList4);
                            // With null or no records, no caption is added and the list stays
                            // empty, but the next button is still wired below.
                            ArrayList takeRecords = StashHolder.takeRecords();
                            boolean hasRecords = true;
                            if (takeRecords == null || takeRecords.isEmpty()) {
                                hasRecords = false;
                            }
                            if (hasRecords) {
                                // Insert a caption line with date, weekday and user name after the first item
                                Calendar calendar = Calendar.getInstance();
                                Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                StringBuilder sb = new StringBuilder();
                                Object[] dateArgs = new Object[2];
                                // MONTH is zero-based, hence the +1. On March 7 the arguments are
                                // 3 and 7.
                                dateArgs[0] = Integer.valueOf(calendar.get(Calendar.MONTH) + 1);
                                dateArgs[1] = Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                                // cover_date receives the one-based month and the day of month.
                                sb.append(AppUtils.getFormattedString(R.string.cover_date, dateArgs));
                                sb.append(" ");
                                // getWeekOfDay yields a string resource id, which
                                // AppUtils.getString resolves to text.
                                sb.append(AppUtils.getString(DateUtils2.getWeekOfDay(calendar)));
                                sb.append(" ");
                                int userFormat = R.string.vow_user;
                                Object[] userArgs = new Object[1];
                                DataCenter dataCenter = DataCenter.getInstance();
                                Intrinsics.checkNotNullExpressionValue(dataCenter, "DataCenter.getInstance()");
                                AccountInfo account = dataCenter.getAccount();
                                // With no account the format argument is null rather than a
                                // nickname.
                                userArgs[0] = account != null ? account.getNickname() : null;
                                sb.append(AppUtils.getFormattedString(userFormat, userArgs));
                                // When there are at least two records, the record at index 1
                                // decides where the caption goes.
                                Object obj = takeRecords.size() > 1 ? takeRecords.get(1) : null;
                                if (obj instanceof EditShareTextItem) {
                                    // A type-1 text at index 1 pushes the caption one slot later.
                                    // For [page, text(type 1), page] the caption lands at index 2,
                                    // giving [page, text, caption, page]. With a single record,
                                    // obj is null, so the else branch adds at index 1, which is
                                    // the end of the list.
                                    int index = ((EditShareTextItem) obj).getType() == 1 ? 2 : 1;
                                    // The caption is always created with type 2, in both branches.
                                    EditShareTextItem editShareTextItem = new EditShareTextItem(sb.toString(), 2);
                                    takeRecords.add(index, editShareTextItem);
                                } else {
                                    EditShareTextItem editShareTextItem2 = new EditShareTextItem(sb.toString(), 2);
                                    takeRecords.add(1, editShareTextItem2);
                                }
                                TypedItemList typedItemList5 = this.adapter;
                                if (typedItemList5 != null) {
                                    // The adapter takes the list that now includes the caption.
                                    typedItemList5.setItems(takeRecords);
                                    TypedItemList typedItemList6 = this.adapter;
                                    if (typedItemList6 != null) {
                                        typedItemList6.notifyDataSetChanged();
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                    throw null;
                                }
                            }
                            TextView textView = this.nextButton;
                            if (textView != null) {
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        NBSActionInstrumentation.onClickEventEnter(view, this);
                                        // While a commit is pending the flag is set, so further
                                        // taps only run the exit call and return.
                                        if (EditShareH5DetailActivity.this.presenter.getCommitted()) {
                                            NBSActionInstrumentation.onClickEventExit();
                                            return;
                                        }
                                        // The flag is set before the loading dialog and the
                                        // commit, so a second tap during the request returns
                                        // early.
                                        EditShareH5DetailActivity.this.presenter.setCommitted(true);
                                        EditShareH5DetailActivity.this.showLoadingDialog();
                                        EditShareH5Presenter presenter = EditShareH5DetailActivity.this.presenter;
                                        TypedItemList typedItemList = EditShareH5DetailActivity.this.adapter;
                                        if (typedItemList != null) {
                                            List items = typedItemList.getItems();
                                            Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
                                            // Commits the adapter's current items, including the
                                            // inserted caption.
                                            presenter.commit(items);
                                            NBSActionInstrumentation.onClickEventExit();
                                            return;
                                        }
                                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                        throw null;
                                    }
                                });
                                // This is the normal exit. Each else branch below throws.
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mTvNext");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                    throw null;
                }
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
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // The layout and view lookups happen here, and onInitView needs both views to be set.
        setContentView(R.layout.activity_edit_share);
        View findViewById = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.recycler_view)");
        this.recyclerView = (EmptyRecyclerView) findViewById;
        View findViewById2 = findViewById(R.id.tv_next);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tv_next)");
        this.nextButton = (TextView) findViewById2;
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(EditShareH5DetailActivity.class.getName());
        super.onStop();
    }

    @Override
    protected EditShareH5Presenter onCreatePresenter() {
        return new EditShareH5Presenter(this);
    }

    @Override
    public void showPackageLoadingView(List<AlbumItem> albumItems, List<FontItem> fontItems) {
        Intrinsics.checkNotNullParameter(albumItems, "albumItems");
        Intrinsics.checkNotNullParameter(fontItems, "fontItems");
    }

    @Override
    public void loadSuccess(List<Object> list) {
        Intrinsics.checkNotNullParameter(list, "list");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared image loader is released after the base teardown.
        AlbumImageLoader2.INSTANCE.release();
    }
}
