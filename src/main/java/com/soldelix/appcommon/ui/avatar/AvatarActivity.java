/*
 * Screen that shows photos in a three-column grid and returns the tapped one to its caller. Photos
 * come from StashHolder, or from AvatarPresenter when a group_id extra is given or nothing was
 * stashed; the presenter answers through onLoadPhotoSuccess. The same list backs both the adapter
 * and the click lookup. A tap finishes the activity with RESULT_OK and the chosen PhotoFeatureItem
 * under the "avatar" extra. The NBS calls wrap the lifecycle methods for instrumentation.
 */
package com.soldelix.appcommon.ui.avatar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import java.util.List;

@Route(path = "/appcommon/avatar")
@NBSInstrumented
public class AvatarActivity extends MvpActivity<AvatarPresenter> implements AvatarView, AvatarAdapter.OnItemClickListener {

    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private TypedItemList adapter;
    private AvatarAdapter avatarAdapter;
    private int groupId;
    private List<PhotoFeatureItem> photos;

    @Override
    protected AvatarPresenter onCreatePresenter() {
        return new AvatarPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // A missing group_id yields -1, meaning no group was requested.
        groupId = getIntent().getIntExtra("group_id", -1);
        photos = StashHolder.takeItems();
        adapter = new TypedItemList();
        avatarAdapter = new AvatarAdapter();
        adapter.register(PhotoFeatureItem.class, avatarAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // recyclerView is assigned in onInitData, so that hook must run before this one, or this
        // call throws NullPointerException.
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        avatarAdapter.setOnItemClickListener(this);
        // For example, group_id 5 always loads from storage, even when items were stashed. No
        // group_id with a null stash loads group -1. No group_id with a stash shows the stash
        // without any query.
        if (groupId != -1 || null == photos) {
            presenter.loadPhotos(groupId);
        } else {
            adapter.setItems(photos);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activityAvatar);
        initToolbar();
        setToolbarTitle(getString(StringRes.avatarTitle));
        recyclerView = findViewById(ViewIds.recyclerView);
    }

    @Override
    public void onItemClick(int position) {
        // position comes from the adapter and indexes photos, which holds the same list handed to
        // the adapter. The guard ignores taps before any list is set.
        if (null != photos && photos.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("avatar", photos.get(position));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onLoadPhotoSuccess(List<PhotoFeatureItem> photos) {
        // Stored so that onItemClick resolves positions against the list now on screen.
        this.photos = photos;
        adapter.setItems(photos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, so the base class's setup falls inside the traced
        // span.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoadPhotoFail() {

    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
