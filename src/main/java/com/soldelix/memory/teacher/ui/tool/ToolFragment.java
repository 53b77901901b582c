/*
 * Builds the teacher tools screen: a set of entries that each open a native screen or a web page
 * routed through "/app/help", with some entries gated by the account's roles, its trial status or
 * a running face-group job. onViewCreated binds the views and reads the current user's account
 * info and config. markLoaded then wires the listeners and schedules a one-time guide dialog.
 * onStart, pull-to-refresh and changes to the current entity ask the presenter to reload. Results
 * come back through ToolView, where updateAlbumItem sets order-related visibility and caches the
 * album item that the album click reads later.
 */
package com.soldelix.memory.teacher.ui.tool;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.appcommon.ui.clear.QuickClearActivity;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizteacher.ui.album.SmartAlbumActivity;
import com.soldelix.bizteacher.ui.album.StoryAlbumActivity;
import com.soldelix.bizteacher.ui.combine.CombineListActivity;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.ToolsService;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.dialog.StatusDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.RefreshLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import app.config.UrlBuilder;
import app.data.local.AccountInfo;
import app.config2.UserConfig;
import app.face.group.FaceGroupManager;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class ToolFragment extends MvpFragment<ToolPresenter> implements ToolView, View.OnClickListener {

    /**
     * Order section; updateAlbumItem shows it only when the first role after sorting is "101".
     */
    private ConstraintLayout orderLayout;

    /**
     * Read from the current user in onViewCreated; setupViews, updateAlbumItem, the URL builders
     * and the click handler all dereference these, so they assume onViewCreated has run.
     */
    private UserConfig settings;
    private AccountInfo accountInfo;
    private NestedScrollView scrollView;
    private ConstraintLayout toolLayout;
    private TextView schoolManageView;
    private TextView batchNameView;
    private TextView combineView;
    private TextView quickClearView;
    private TextView personOperateView;
    private TextView albumView;
    private TextView orderSysView;
    private TextView inviteParentView;
    private TextView inviteTeacherView;
    private TextView publishWaitView;
    private TextView smartAlbumView;
    private TextView schoolActivityView;
    private TextView noticeView;
    private TextView summaryView;
    private TextView multiH5View;
    private TextView dataView;

    private RefreshLayout refreshLayout;

    /**
     * Last item passed to updateAlbumItem, possibly null; the album click uses it to decide
     * whether to clear the tool red point.
     */
    private ToolsService.ToolAlbumItem albumItem;
    /**
     * Cast from the host in onViewCreated, so this fragment only works inside TeacherActivity; any
     * other host throws ClassCastException there.
     */
    private TeacherActivity teacherActivity;

    /**
     * Reloads both entities and the tool album; the view callbacks updateAlbumItem and onLoadFail
     * are where the refresh indicator gets turned off.
     */
    private void refreshData() {
        presenter.loadEntitiesInBackground();
        presenter.loadToolAlbum();
    }

    /**
     * Observer for the current entity; the uuid is not used, and only entities are reloaded, not
     * the album item.
     */
    private void onDataChanged(String uuid) {
        presenter.loadEntitiesInBackground();
    }

    /**
     * Opens the in-app web route with the given URL and an empty title.
     */
    private void openHelpPage(String url) {
        ARouter.getInstance().build("/app/help").withString(
                "url", url).withString(
                "title", "").navigation(getActivity());
    }

    /**
     * Runs on the ThreadManager executor from the data click: looks up the entity for the current
     * class id and formats its uid into the sid placeholder. It then posts navigation back through
     * dataView so it runs on the UI thread. No entity or a null uid means nothing opens and no
     * message is shown.
     */
    private void openDataReport() {
        EntityInfo entity = DataCenter.getCurrentUser().getEntityDao().findByUid(DataCenter.getCurrentUser().getCurrentClassId());
        if (entity != null && entity.getUid() != null) {
            String url = UrlBuilder.buildFormattedUrl("/teacher/index.html?pageType=dataStatistics&source=app&sid=%s", entity.getUid());
            dataView.post(() -> {
                openHelpPage(url);
            });
        }
    }

    /**
     * Status listener for the guide dialog: only state 2 marks the guide as seen (setting 38) and
     * dismisses it, so it is not shown again; other states are ignored here.
     */
    private void onGuideAction(StatusDialog dlg, int state) {
        if (state == 2) {
            settings.setSetting38(true);
            dlg.dismiss();
        }
    }

    /**
     * Skipped when the guide was already seen or AppUtils.isUpdated reports false; otherwise
     * scrolls down to the tool section's bottom edge and anchors status 2 of the dialog to that
     * section before showing it.
     */
    private void showGuide(boolean isGuide, StatusDialog dlg) {
        if (isGuide || !AppUtils.isUpdated(getActivity())) {
            return;
        }
        scrollView.scrollTo(0, toolLayout.getBottom());
        dlg.showStatus(toolLayout, 2);
        dlg.show();
    }

    /**
     * Builds the parent-invite URL from the base page, then schoolId from
     * presenter.getAlbumTitle() and classId from presenter.getAlbumId(), each added only when
     * non-empty; for example title "S1" and id "C9" give base&schoolId=S1&classId=C9.
     */
    private void openBatchInviteParent() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(UrlBuilder.buildUrl("/teacher/index.html?pageType=batchInviteParent"));
        if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
            Collections.sort(accountInfo.getRoles());
        }
        if (!TextUtils.isEmpty(presenter.getAlbumTitle())) {
            urlBuilder.append("&").append("schoolId").append("=").append(presenter.getAlbumTitle());
        }
        if (!TextUtils.isEmpty(presenter.getAlbumId())) {
            urlBuilder.append("&").append("classId").append("=").append(presenter.getAlbumId());
        }
        ARouter.getInstance().build("/app/help").withString("url", urlBuilder.toString()).withString("title", "").navigation(getActivity());
    }

    /**
     * Same shape as the parent invite, but without classId, and un is set to the account uid on
     * every call even when schoolId is left out.
     */
    private void openBatchInviteTeacher() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(UrlBuilder.buildUrl("/teacher/index.html?pageType=batchInviteTeacher"));
        if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
            Collections.sort(accountInfo.getRoles());
        }
        if (!TextUtils.isEmpty(presenter.getAlbumTitle())) {
            urlBuilder.append("&").append("schoolId").append("=").append(presenter.getAlbumTitle());
        }
        urlBuilder.append("&un=").append(accountInfo.getUid());
        ARouter.getInstance().build("/app/help").withString("url", urlBuilder.toString()).withString("title", "").navigation(getActivity());
    }

    /**
     * Class-list page, opened from the school-manage entry when its label reads class management;
     * id is the current class id and is omitted when empty.
     */
    private void openClassList() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(UrlBuilder.buildUrl("/teacher/index.html?pageType=classList"));
        String myClassId = DataCenter.getCurrentUser().getCurrentClassId();
        if (!TextUtils.isEmpty(myClassId)) {
            urlBuilder.append("&id=").append(myClassId);
        }
        if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
            Collections.sort(accountInfo.getRoles());
        }
        ARouter.getInstance().build("/app/help").withString("url", urlBuilder.toString()).withString("title", "").navigation(getActivity());
    }

    /**
     * Unlike the other web entries, this one passes a localized title instead of an empty one.
     */
    private void openPhotoPool() {
        ARouter.getInstance().build("/app/help").withString("url", UrlBuilder.buildUrl("/teacher/index.html?pageType=photoPool")).
                withString("title", AppUtils.getString2(R.string.str_tool_publish_wait)).navigation(getActivity());
    }

    /**
     * Takes a relative page path and prefixes it through UrlBuilder.buildUrl before opening it.
     */
    private void openWebPage(String url) {
        if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
            Collections.sort(accountInfo.getRoles());
        }
        ARouter.getInstance().build("/app/help").withString("url", UrlBuilder.buildUrl(url)).withString("title", "").navigation(getActivity());
    }

    /**
     * Depends on the views and accountInfo bound in onViewCreated.
     */
    private void setupViews() {
        // 更新学校管理名称
        // 角色 101、102、103 设为学校管理，否则班级管理
        int schoolTilte = R.string.str_tool_school_manage;
        // Roles are compared as strings after sorting a copy, so only the lexicographically
        // smallest role decides: ["205", "102"] sorts to "102" and keeps the school label, while
        // ["110"] switches to class management.
        if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
            List<String> roles = new ArrayList<>(accountInfo.getRoles());
            Collections.sort(roles);
            String role = roles.get(0);
            if (!(TextUtils.equals(String.valueOf(101), role) || TextUtils.equals(String.valueOf(102), role)
                    || TextUtils.equals(String.valueOf(103), role))) {
                schoolTilte = R.string.str_tool_class_manage;
            }
        } else {
            schoolTilte = R.string.str_tool_class_manage;
        }
        // onClick later compares against the label set here to choose between the school list and
        // the class list, so both places must use the same string resource.
        schoolManageView.setText(AppUtils.getString2(schoolTilte));
        batchNameView.setOnClickListener(this);
        schoolManageView.setOnClickListener(this);
        personOperateView.setOnClickListener(this);
        combineView.setOnClickListener(this);
        quickClearView.setOnClickListener(this);
        inviteTeacherView.setOnClickListener(this);
        inviteParentView.setOnClickListener(this);
        albumView.setOnClickListener(this);
        orderSysView.setOnClickListener(this);
        publishWaitView.setOnClickListener(this);
        smartAlbumView.setOnClickListener(this);
        schoolActivityView.setOnClickListener(this);
        noticeView.setOnClickListener(this);
        summaryView.setOnClickListener(this);
        multiH5View.setOnClickListener(this);
        dataView.setOnClickListener(this);
        // Pull-to-refresh reuses the same reload as onStart.
        refreshLayout.setOnRefreshListener(this::refreshData);
        // The observer is bound to this fragment's lifecycle, so LiveData drops it once the
        // fragment is destroyed.
        DataCenter.getCurrentUser().getCurrentEntityLiveData().observe(this, this::onDataChanged);
    }

    /**
     * Type 1 opens the teacher invite; any other value, including the 2 used by the parent entry,
     * opens the parent invite.
     */
    private void openInvite(int type) {
        if (type == 1) {
            openBatchInviteTeacher();
        } else {
            openBatchInviteParent();
        }
    }

    @Override
    protected ToolPresenter onCreatePresenter() {
        return new ToolPresenter(this);
    }

    /**
     * Receives the tool album item, which may be null; it stops the refresh indicator, caches the
     * item for the album click and updates the order section.
     */
    @Override
    public void updateAlbumItem(ToolsService.ToolAlbumItem item) {
        refreshLayout.setRefreshing(false);
        albumItem = item;
        // 订单管理
        // 排序后首个角色为 101 时可见
        boolean orderVisible = false;
        // Uses the same smallest-role rule as setupViews, but only "101" qualifies: ["102", "101"]
        // sorts to "101" and shows the section, while ["102"] or no roles hides it with GONE so it
        // takes no space.
        if (!CollectionUtils.isEmpty(accountInfo.getRoles())) {
            List<String> roles = new ArrayList<>(accountInfo.getRoles());
            Collections.sort(roles);
            String role = roles.get(0);
            if (TextUtils.equals(String.valueOf(101), role)) {
                orderVisible = true;
            }
        }
        if (orderVisible) {
            orderLayout.setVisibility(View.VISIBLE);
        } else {
            orderLayout.setVisibility(View.GONE);
        }
        // The order entry needs a non-null item whose isHasOrder is true. When hidden it uses
        // INVISIBLE, which keeps its slot in the layout so the neighbouring entries don't shift.
        boolean isShow = (item == null || settings == null) ? false : item.isHasOrder();
        if (isShow) {
            orderSysView.setVisibility(View.VISIBLE);
        } else {
            orderSysView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every path must reach onClickEventExit to pair with this enter call, which is why each
        // early return calls it first.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tv_batch_name:
                StatisticsUploader.reportUmengEvent("ToolBatchName");
                startActivity(HandleNameActivity.newIntent(getActivity()));
                break;
            case R.id.tv_school_manage:
                // Decides by the label setupViews chose, not by reading the roles again.
                if (TextUtils.equals(AppUtils.getString2(R.string.str_tool_school_manage), schoolManageView.getText())) {
                    openWebPage("/teacher/index.html?pageType=schoolList");
                } else {
                    openClassList();
                }
                break;
            case R.id.tv_person_operate:
                openWebPage("/teacher/index.html?pageType=manageOper");
                break;
            case R.id.tv_combine:
                StatisticsUploader.reportUmengEvent("ToolMergeHide");
                // Merging is refused with a tip while the face-group job reports that it has
                // started.
                if (FaceGroupManager.getInstance().isStarted()) {
                    ToastHelper.getInstance().showShortToast(getActivity(), R.string.group_menu_tip);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                startActivity(new Intent(getActivity(), CombineListActivity.class));
                break;
            case R.id.tv_quick_clear:
                StatisticsUploader.reportUmengEvent("ToolQuickClear");
                // Accounts whose ontrial value is 1 are blocked here with a toast; the same check
                // guards both invite entries and the order system.
                if (DataCenter.getInstance().getAccount().getOntrial() == 1) {
                    ToastHelper.getInstance().showShortToast(getActivity(), R.string.str_trial_prohibit);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                startActivity(QuickClearActivity.newIntent(getActivity()));
                break;
            case R.id.tv_album:
                StatisticsUploader.reportUmengEvent("ToolAlbum");
                startActivity(AlbumProgressActivity.newIntent(getContext(), 4));
                // On the first album tap (setting 21 still 0) the flag becomes 1. The tool red
                // point is then hidden when there is no cached item or the item has no works. When
                // there are works, it is hidden only if setting 22 is already 1.
                if (settings.getIntSetting21() == 0) {
                    settings.setIntSetting21(1);
                    if (albumItem == null || !albumItem.isHasWorks()) {
                        teacherActivity.showToolRedPoint(false);
                    } else {
                        if (settings.getIntSetting22() == 1) {
                            teacherActivity.showToolRedPoint(false);
                        }
                    }
                }
                break;
            case R.id.view_invite_parent:
                StatisticsUploader.reportUmengEvent("ToolInviteParent");
                if (DataCenter.getInstance().getAccount().getOntrial() == 1) {
                    ToastHelper.getInstance().showShortToast(getActivity(), R.string.str_trial_prohibit);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                openInvite(2);
                break;
            case R.id.view_invite_techer:
                StatisticsUploader.reportUmengEvent("ToolInviteTeacher");
                if (DataCenter.getInstance().getAccount().getOntrial() == 1) {
                    ToastHelper.getInstance().showShortToast(getActivity(), R.string.str_trial_prohibit);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                openInvite(1);
                break;
            case R.id.tv_order_sys:
                if (DataCenter.getInstance().getAccount().getOntrial() == 1) {
                    ToastHelper.getInstance().showShortToast(getActivity(), R.string.str_trial_prohibit);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                String url = UrlBuilder.buildUrl("/teacher/index.html?pageType=menu");
                ARouter.getInstance().build("/app/help").withString("url", url).withString("title", "").navigation(getActivity());
                break;
            case R.id.tv_publish_wait:
                StatisticsUploader.reportUmengEvent("ToolAuditPool");
                openPhotoPool();
                break;
            case R.id.tv_smart_album:
                EffectManager.getInstance().loadEffects(1);
                EffectManager.getInstance().loadEffects(2);
                startActivity(SmartAlbumActivity.newIntent(getActivity()));
                break;
            case R.id.tv_school_activity:
                startActivity(StoryAlbumActivity.newIntent(v.getContext(), 0));
                break;
            case R.id.tv_multi_h5:
                startActivity(StoryAlbumActivity.newIntent(v.getContext(), 3));
                break;
            case R.id.tv_notice:
                ARouter.getInstance().build("/biz/notice").navigation(getActivity());
                break;
            case R.id.tv_summary:
                ARouter.getInstance().build("/biz/summary").navigation(getActivity());
                break;
            case R.id.tv_data:
                StatisticsUploader.reportUmengEvent("ToolDataReport");
                // The DAO lookup in openDataReport is handed to ThreadManager instead of running
                // in the click handler; navigation comes back through dataView.post.
                ThreadManager.getInstance().execute(this::openDataReport);
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.soldelix.memory.teacher.ui.tool.ToolFragment", container);
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View inflate = inflater.inflate(R.layout.tool_fragment, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.soldelix.memory.teacher.ui.tool.ToolFragment");
        return inflate;
    }

    @Override
    public void onLoadFail() {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.soldelix.memory.teacher.ui.tool.ToolFragment");
        super.onStart();
        // Reloads every time the fragment starts, so coming back from an opened tool screen
        // refreshes both the entities and the album item.
        refreshData();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.soldelix.memory.teacher.ui.tool.ToolFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        schoolManageView = view.findViewById(R.id.tv_school_manage);
        publishWaitView = view.findViewById(R.id.tv_publish_wait);
        batchNameView = view.findViewById(R.id.tv_batch_name);
        combineView = view.findViewById(R.id.tv_combine);
        quickClearView = view.findViewById(R.id.tv_quick_clear);
        personOperateView = view.findViewById(R.id.tv_person_operate);
        albumView = view.findViewById(R.id.tv_album);
        orderSysView = view.findViewById(R.id.tv_order_sys);
        inviteParentView = view.findViewById(R.id.view_invite_parent);
        inviteTeacherView = view.findViewById(R.id.view_invite_techer);
        smartAlbumView = view.findViewById(R.id.tv_smart_album);
        schoolActivityView = view.findViewById(R.id.tv_school_activity);
        noticeView = view.findViewById(R.id.tv_notice);
        summaryView = view.findViewById(R.id.tv_summary);
        multiH5View = view.findViewById(R.id.tv_multi_h5);
        orderLayout = view.findViewById(R.id.cl_order);
        dataView = view.findViewById(R.id.tv_data);
        toolLayout = view.findViewById(R.id.cl_tool);
        view.findViewById(R.id.view_order_guide_three);
        scrollView = view.findViewById(R.id.scroll_view);
        refreshLayout = view.findViewById(R.id.srl_swipe_refresh_layout);
        teacherActivity = (TeacherActivity) getActivity();
        accountInfo = DataCenter.getCurrentUser().getAccountInfo();
        settings = DataCenter.getCurrentUser().getUserConfig();
    }

    @Override
    protected void markLoaded() {
        super.markLoaded();
        setupViews();
        if (getActivity() == null) {
            return;
        }
        boolean guideed = settings.isSetting38();
        StatusDialog dlg = new StatusDialog(getActivity());
        dlg.setOnStatusListener((s) -> {
            onGuideAction(dlg, s);
        });
        toolLayout.post(() -> {
            showGuide(guideed, dlg);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            // Tracing hooks bracket each lifecycle call: begin before super and end after it, so
            // the measured span covers the base class's work.
            NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
               NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // Pause is reported to the tracing session together with the current visibility, before
        // the base class handles it.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.soldelix.memory.teacher.ui.tool.ToolFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.soldelix.memory.teacher.ui.tool.ToolFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The visibility hint reaches the tracing session before the base fragment processes it.
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }
}
