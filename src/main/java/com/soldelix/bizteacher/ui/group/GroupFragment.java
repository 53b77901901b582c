/*
 * Shows the teacher's group screen as a three-column grid, where group and class-entry cells sit
 * three to a row and every other item spans the full width. GroupPresenter supplies the item lists
 * through showGroups. The first list fills the adapter directly, and later lists are diffed off
 * the main thread and applied as partial updates. Changes to the current class id, EventBus events
 * and returns from permission screens all lead back to presenter reloads. Other paths scroll the
 * list, place a guide popup on an attached item, and post a toggle event that can open the camera
 * on the first view creation.
 */
package com.soldelix.bizteacher.ui.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.google.android.material.appbar.AppBarLayout;
import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.bizteacher.model.SearchGroupEvent;
import com.soldelix.bizteacher.ui.batch.BatchNameActivity;
import com.soldelix.bizteacher.ui.gallery.widget.SafeGridLayoutManager;
import com.soldelix.bizteacher.ui.group.adapter.item.ActionItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AddStudentItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarItem;
import com.soldelix.bizteacher.ui.group.adapter.item.AvatarListItem;
import com.soldelix.bizteacher.ui.group.adapter.item.ClassEntryItem;
import com.soldelix.bizteacher.ui.group.adapter.item.DividerItem;
import com.soldelix.bizteacher.ui.gallery.item.EmptyItem;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupItem;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupMemberItem;
import com.soldelix.bizteacher.ui.group.adapter.item.HandleNameItem2;
import com.soldelix.bizteacher.ui.group.adapter.item.SpaceItem;
import com.soldelix.bizteacher.ui.group.adapter.binder.ActionBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.ClassBinder;
import com.soldelix.bizteacher.ui.group.adapter.item.ClassItem;
import com.soldelix.bizteacher.ui.group.adapter.binder.ClassEntryBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.AddStudentBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.DividerBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.EmptyBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.NoStudentBinder;
import com.soldelix.bizteacher.ui.group.adapter.item.NoStudentItem;
import com.soldelix.bizteacher.ui.group.adapter.binder.GroupItemBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.GroupMemberSummaryBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.AvatarListBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.HandleNameBinder;
import com.soldelix.bizteacher.ui.group.adapter.binder.SpaceBinder;
import com.soldelix.bizteacher.ui.group.home.HomeFragment;
import com.soldelix.bizteacher.ui.person.ChoosePersonActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.yanzhenjie.permission.AndPermission;

import com.soldelix.memory.R;
import app.person.dialog.PersonClassDialog;
import app.events.EventPoster;
import app.core.common.base.event.FaceResetEvent;
import app.core.common.base.event.HomeDoubleClickEvent;
import app.core.common.base.event.MyRelationUpdateEvent;
import app.core.common.base.event.PhotoCountEvent;
import app.core.common.base.event.RequestStartGroupEvent;
import app.core.common.base.event.UpdateDiscernTimeEvent;
import app.config.UrlBuilder;
import app.config2.UserConfig;
import app.util.AppUtils;
import app.face.group.FaceGroupManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分组
 */
@NBSInstrumented
public class GroupFragment extends MvpFragment<GroupPresenter> implements GroupView, PersonClassDialog.PersonActionListener,
        AvatarListBinder.AvatarListListener, View.OnClickListener,
        AddStudentBinder.AddStudentListener,
        ClassEntryBinder.ClassEntryListener, ClassBinder.OnClassClickListener {

    private static final String TAG = "GroupFragment";
    /**
     * Request codes are passed to started screens; only RQUEST_STORAGE_PERMISSION is checked in
     * onActivityResult.
     */
    private static final int REQUEST_CHOOSE_PERSON_ALBUM = 101;
    private static final int REQUEST_CODE_RECEIVE_CLASS = 100;
    private static final int REQUEST_CODE_CHOOSE_CLASS_HEAD_IMAGE = 104;
    private static final int RQUEST_STORAGE_PERMISSION = 109;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;

    /**
     * Counts finished tip actions and is reset to 0 each time it reaches 2, so the tip reappears
     * on every second finish.
     */
    private int tipClickCount = 0;
    private AppBarLayout appBarLayout;
    /**
     * Survives view rebuilds because the instance is retained, so the auto-camera check runs on
     * the first onViewCreated only.
     */
    private boolean firstResume = true;
    /**
     * The pending background diff; it is disposed before a new one starts and in onDestroyView, so
     * a stale result is never applied.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    private TypedItemList adapter;
    /**
     * null means the current class id has not been read yet; "" means it was read and there was
     * none.
     */
    private String defaultClassId = null;
    private UserConfig classManager;

    private View emptyView;
    private Button importButton;

    private FrameLayout tipLayout;
    private TextView tipCloseView;
    private TextView batchNameView;

    /**
     * The view handed over by onItemAttached; the guide popup is anchored to it.
     */
    private View anchorView;

    public GroupFragment() {
        AppUtils.getScreenHeight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.soldelix.bizteacher.ui.group.GroupFragment", container);
        View view = inflater.inflate(R.layout.fragment_group, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.soldelix.bizteacher.ui.group.GroupFragment");
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerview);
        view.findViewById(R.id.fab).setOnClickListener(this);
        // Three spans per row; the lookup below reads the adapter field, which is assigned before
        // any layout pass asks for a span size.
        gridLayoutManager = new SafeGridLayoutManager(getContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A position past the current list gets the full width, so a layout pass racing a
                // list swap cannot index out of range.
                if (position >= adapter.getItemCount()) {
                    return 3;
                }
                Object o = adapter.getItems().get(position);
                // Group and class-entry cells take one of three spans, so three fit in a row; for
                // example, five GroupItems fill two rows, with the last row holding two.
                if (o instanceof GroupItem || o instanceof com.soldelix.bizteacher.ui.group.adapter.item.ClassEntryItem) {
                    return 1;
                }
                return 3;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new TypedItemList();
        adapter.register(AddStudentItem.class, new AddStudentBinder(this));
        adapter.register(SpaceItem.class, new SpaceBinder());
        adapter.register(GroupItem.class, new GroupItemBinder(this));
        adapter.register(DividerItem.class, new DividerBinder());
        adapter.register(HandleNameItem2.class, new HandleNameBinder());
        adapter.register(ClassEntryItem.class, new ClassEntryBinder(this));
        adapter.register(GroupMemberItem.class, new GroupMemberSummaryBinder());
        adapter.register(EmptyItem.class, new EmptyBinder());
        adapter.register(NoStudentItem.class, new NoStudentBinder());
        adapter.register(ActionItem.class, new ActionBinder());
        adapter.register(AvatarListItem.class, new AvatarListBinder(this));
        adapter.register(ClassItem.class, new ClassBinder(this));
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_view);
        importButton = view.findViewById(R.id.import_btn);
        tipLayout = view.findViewById(R.id.guide_tip_view);
        tipCloseView = view.findViewById(R.id.close_tips);
        batchNameView = view.findViewById(R.id.batch_name);
        importButton.setOnClickListener((v) -> requestStoragePermission(v));
        tipCloseView.setOnClickListener((v) -> hideTip(v));
        batchNameView.setOnClickListener((v) -> onStartBatchName(v));
        // 绑定分组情况
        FaceGroupManager.getInstance().getGroupingState().observe(getViewLifecycleOwner(), (aBoolean -> updateChooseFlag(aBoolean)));
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HomeFragment) {
            appBarLayout = ((HomeFragment)parentFragment).getAppBarLayout();
        }
        classManager = DataCenter.getAccountStorage().getUserConfig();
        // A rebuilt view needs the class id observer again once the id has been read.
        if (defaultClassId != null) {
            DataCenter.getAccountStorage().getCurrentEntityLiveData().observe(getViewLifecycleOwner(), (GroupFragment.this::onDefaultClassIdChanged));
        }
        // 注册消息
        EventBus.getDefault().register(this);
        if (firstResume) {
            firstResume = false;
            autoGotoCameraIfConfigured();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load through the presenter, because hideLoading calls
        // requestLoad(false).
        hideLoading();
    }

    @Override
    protected GroupPresenter onCreatePresenter() {
        return new GroupPresenter(this);
    }

    @Override
    public boolean isAllSelected() {
        // The answer comes only from whether the fragment is attached and its user-visible hint,
        // and no selection state is read.
        return isAdded() && getUserVisibleHint();
    }

    @Override
    public void onProgressChanged(int completedTask, int totalTask) {
    }

    @Override
    public void onGroupSkipped() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
        // Triggers a presenter load rather than hiding any indicator; it is called when the
        // fragment is first set up, after storage permission is granted and when a group start is
        // requested.
        presenter.requestLoad(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    @SuppressLint("CheckResult")
    @Override
    public void showGroups(List baseTypedItemList) {
        com.winom.olog.Log.info(TAG, "onGroupChanged: " + (baseTypedItemList == null ? 0 : baseTypedItemList.size()));
        // The first list also fixes the baseline class id and starts watching it, so later id
        // changes can be told apart from the starting one.
        if (defaultClassId == null) {
            defaultClassId = DataCenter.getAccountStorage().getCurrentEntityId();
            if (defaultClassId == null) {
                defaultClassId = "";
            }
            DataCenter.getAccountStorage().getCurrentEntityLiveData().observe(getViewLifecycleOwner(), (GroupFragment.this::onDefaultClassIdChanged));
        }
        // An empty adapter has nothing to animate, so the list is set in full; otherwise the old
        // items are copied so the background diff works on a snapshot.
        if (adapter.getItemCount() <= 0) {
            adapter.setItems(baseTypedItemList);
            adapter.notifyDataSetChanged();
        } else {
            if (loadDisposable != null) {
                // Only the newest list should win, so an unfinished diff for an older list is
                // dropped.
                loadDisposable.dispose();
            }
            List oldList = new ArrayList<>(adapter.getItems());
            // DiffUtil runs on the io scheduler and its result is applied on the main thread,
            // where the adapter may be touched.
            loadDisposable = io.reactivex.Observable.fromCallable(() -> calculateDiff(oldList, baseTypedItemList)).
                    subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((diffResult) -> applyDiffResult(oldList, baseTypedItemList, diffResult));
        }
    }

    private void scrollAndShowGuide() {
        // The guide shows only when an anchor item is attached, the flag under key 51 is false and
        // the fragment is resumed; it is called both from onItemAttached and after resume, so
        // whichever comes second shows it.
        if (anchorView != null && !classManager.getBoolean(51, false) && isResumed()) {
            // The anchor is near the end of the list, so the last item is scrolled into view
            // before the popup is placed.
            gridLayoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, 0);
            GuideDialogManager.getInstance().showTipPopup(anchorView, getActivity());
        }
    }

    private void scheduleScroll(boolean hasAvatarList) {
        // Posting defers the scroll until after the pending layout pass, so item positions exist
        // when it runs.
        recyclerView.post(() -> scrollToBottom(hasAvatarList));
    }

    private void gotoCameraIfNeeded() {
        // Called from a ThreadManager worker; when a published class exists the setting is written
        // as -1 and then the toggle event is posted.
        if(presenter.hasPublishedClass()){
            presenter.setSetting(-1);
            EventBus.getDefault().post(new EventPoster.ToggleEvent());
        }
    }

    private void autoGotoCameraIfConfigured(){
        // An active guide overrides the stored setting and posts the toggle event at once.
        if(GuideDialogManager.getInstance().isGuiding()){
            EventBus.getDefault().post(new EventPoster.ToggleEvent());
            return;
        }
        int value = presenter.getSettingValue();
        com.winom.olog.Log.debug(TAG, "AutoGotoCamera config: " + value);
        // A setting of 2 posts the toggle event at once, 0 first checks for a published class off
        // the main thread, and any other value does nothing.
        if (value == 2) {
            EventBus.getDefault().post(new EventPoster.ToggleEvent());
        } else if (value == 0) {
            ThreadManager.getInstance().execute(() -> gotoCameraIfNeeded());
        }
    }

    private void scrollToBottom(boolean hasAvatarList) {
        // The app bar is collapsed without animation before the last item is brought to the top,
        // but only while visible, with an avatar list present and with the key 51 flag false.
        if (isVisible() && hasAvatarList && !classManager.getBoolean(51, false)) {
            if (appBarLayout != null) {
                appBarLayout.setExpanded(false, false);
                gridLayoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, 0);
            }
        }
        // Runs whether or not the scroll above happened, so a ready anchor still gets its popup.
        scrollAndShowGuide();
    }

    @Override
    public void onItemAttached(View v) {
        anchorView = v;
        scrollAndShowGuide();
    }

    private void refreshData() {
        presenter.requestReload();
    }

    /**
     * Items are matched by kind for single-instance rows and by group id for group rows, and field
     * comparisons then decide between a partial rebind and leaving a row alone.
     */
    private DiffUtil.DiffResult calculateDiff(List oldList, List baseTypedItemList) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return baseTypedItemList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = oldList.get(oldItemPosition);
                Object newItem = baseTypedItemList.get(newItemPosition);
                // The new item must be of the old item's class or a subclass; types not listed
                // below, such as dividers and empty rows, always count as different and are
                // removed and re-inserted.
                if (oldItem.getClass().isInstance(newItem)) {
                    if (oldItem instanceof AddStudentItem) {
                        return newItem instanceof AddStudentItem;
                    }
                    if (oldItem instanceof SpaceItem) {
                        return newItem instanceof SpaceItem;
                    }
                    if (oldItem instanceof HandleNameItem2) {
                        return newItem instanceof HandleNameItem2;
                    }
                    if (oldItem instanceof AvatarListItem) {
                        return newItem instanceof AvatarListItem;
                    }
                    if (oldItem instanceof GroupItem) {
                        return ((GroupItem) oldItem).getGroupId() == ((GroupItem) newItem).getGroupId();
                    }
                    if (oldItem instanceof GroupMemberItem) {
                        return ((GroupMemberItem) oldItem).getGroupId() == ((GroupMemberItem) newItem).getGroupId();
                    }
                }
                return false;
            }

            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                Object oldItem = oldList.get(oldItemPosition);
                Object newItem = baseTypedItemList.get(newItemPosition);
                if (oldItem instanceof AddStudentItem) {
                    return 1;
                }
                if (oldItem instanceof HandleNameItem2) {
                    // 100 is also the payload updateChooseFlag sends, so both paths trigger the
                    // same partial rebind.
                    return 100;
                }
                if (oldItem instanceof GroupItem) {
                    // Each changed field adds its own code: name 1, cover 2, photo count 3, rank
                    // 4. For example, a renamed group whose photo count went from 4 to 6 yields
                    // {1, 3}. An unchanged group never reaches this method.
                    Set<Integer> payloads = new HashSet<>();
                    if (!Objects.equals(((GroupItem) oldItem).getName(), ((GroupItem) newItem).getName())) {
                        payloads.add(1);
                    }
                    if (!Objects.equals(((GroupItem) oldItem).getCoverPath(), ((GroupItem) newItem).getCoverPath())) {
                        payloads.add(2);
                    }
                    if (((GroupItem) oldItem).getPhotoCount() != ((GroupItem) newItem).getPhotoCount()) {
                        payloads.add(3);
                    }
                    if (((GroupItem) oldItem).getRank() != ((GroupItem) newItem).getRank()) {
                        payloads.add(4);
                    }
                    return payloads;
                }
                if (oldItem instanceof GroupMemberItem) {
                    return 1;
                }
                // Other types, including AvatarListItem, return null, which means a full rebind.
                return null;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldItem = oldList.get(oldItemPosition);
                Object newItem = baseTypedItemList.get(newItemPosition);
                if (oldItem instanceof AddStudentItem && newItem instanceof AddStudentItem) {
                    // Two AddStudentItems match only when getFirst returns equal values;
                    // Objects.equals also treats two nulls as equal.
                    return Objects.equals(((AddStudentItem) oldItem).getFirst(), ((AddStudentItem) newItem).getFirst());
                } else if (oldItem instanceof HandleNameItem2 && newItem instanceof HandleNameItem2) {
                    // Position and loaded state are the only fields that make a HandleNameItem2
                    // redraw.
                    return ((HandleNameItem2) oldItem).getPosition() == ((HandleNameItem2) newItem).getPosition() &&
                            ((HandleNameItem2) oldItem).isLoaded() == ((HandleNameItem2) newItem).isLoaded();
                } else if (oldItem instanceof AvatarListItem && newItem instanceof AvatarListItem) {
                    // Photo counts of both lists are compared item by item
                    List<Object> oldCounts = new ArrayList<>();
                    // The counts keep the item order, so equal counts in a different order, or
                    // lists of different length such as [3, 5] against [3, 5, 1], count as
                    // changed.
                    for (AvatarItem item : ((AvatarListItem) oldItem).getItems()) {
                        oldCounts.add(item.getPhotoCount());
                    }
                    List<Object> newCounts = new ArrayList<>();
                    for (AvatarItem item : ((AvatarListItem) newItem).getItems()) {
                        newCounts.add(item.getPhotoCount());
                    }
                    return oldCounts.equals(newCounts);
                } else if (oldItem instanceof GroupItem && newItem instanceof GroupItem) {
                    return Objects.equals(((GroupItem) oldItem).getName(), ((GroupItem) newItem).getName()) &&
                            Objects.equals(((GroupItem) oldItem).getCoverPath(), ((GroupItem) newItem).getCoverPath()) &&
                            ((GroupItem) oldItem).getPhotoCount() == ((GroupItem) newItem).getPhotoCount() &&
                            ((GroupItem) oldItem).getRank() == ((GroupItem) newItem).getRank();
                } else if (oldItem instanceof SpaceItem) {
                    // areItemsTheSame already checked the type, so a space row never needs a
                    // redraw.
                    return true;
                } else if (oldItem instanceof GroupMemberItem && newItem instanceof GroupMemberItem) {
                    return ((GroupMemberItem) oldItem).getIndex() == ((GroupMemberItem) newItem).getIndex();
                }
                // Any pair not covered above, such as two avatar lists of other types, is always
                // treated as changed.
                return false;
            }
        });
    }

    private void applyDiffResult(List oldList, List baseTypedItemList, DiffUtil.DiffResult diffResult) throws Exception {
        // A size mismatch means the adapter changed after the snapshot was taken, so the diff no
        // longer fits and a full reload is asked for instead.
        if (oldList.size() != adapter.getItems().size()) {
            // 数据不同，走非局部刷新
            presenter.requestReload();
        } else {
            // The adapter must hold the new list before the updates are dispatched, because the
            // notifications it receives bind against its current items.
            adapter.setItems(baseTypedItemList);
            diffResult.dispatchUpdatesTo(adapter);
            boolean find = false;
            for (Object o : adapter.getItems()) {
                // Stops at the first GroupItem whose hasGroup is true; the result is posted as a
                // FlagEvent even when it is false.
                if (o instanceof GroupItem && ((GroupItem) o).hasGroup()) {
                    find = true;
                    break;
                }
            }
            EventBus.getDefault().post(new EventPoster.FlagEvent(find));
            // If the list was at the top, it is pinned there again so rows inserted above the
            // first visible one come into view.
            if (gridLayoutManager.findFirstVisibleItemPosition() == 0) {
                gridLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }
    }

    @Override
    public void onSelectionChanged(long selected, int total, int unit) {
    }

    @Override
    public void onSelectionCleared() {
    }

    private void onStoragePermissionResult(List<String> permissions) {
        // A granted request loads the data and removes the import prompt.
        hideLoading();
        emptyView.setVisibility(View.GONE);
    }

    private void hideTip(View v) {
        tipLayout.setVisibility(View.GONE);
    }

    private void onStartBatchName(View v) {
        // The tip is closed before the batch-naming screen starts, so it is gone on return.
        tipLayout.setVisibility(View.GONE);
        startActivity(BatchNameActivity.newIntent(v.getContext()));
    }

    private void updateChooseFlag(Boolean loaded) {
        int count = adapter.getItems().size();
        // The search runs backwards and stops at the first hit, so only the last HandleNameItem2
        // changes; an empty list changes nothing.
        for (int i = count - 1; i >= 0; i--) {
            if (adapter.getItems().get(i) instanceof HandleNameItem2) {
                ((HandleNameItem2) adapter.getItems().get(i)).setLoaded(loaded);
                adapter.notifyItemChanged(i, 100);
                break;
            }
        }
    }

    private void onTipFinished() {
        // Trace: the first finish moves the counter 0 to 1; the second moves it to 2, shows the
        // tip and resets it to 0.
        if (tipClickCount <= 2) {
            tipClickCount++;
            if (tipClickCount == 2) {
                tipLayout.setVisibility(View.VISIBLE);
                tipClickCount = 0;
            }
        }
    }

    private void onDefaultClassIdChanged(String classId){
        com.winom.olog.Log.info(TAG, "onDefaultClassIdChanged");
        // An absent id is stored as "", so a null id is compared as "".
        if (classId == null) {
            classId = "";
        }
        // TextUtils.equals treats the values as equal text, so repeated notices of the same id do
        // not reload.
        if (!TextUtils.equals(classId, defaultClassId)) {
            defaultClassId = classId;
            // The live data callback may arrive off the main thread, so the reload is always sent
            // to the main thread.
            if (ThreadManager.isMainThread()) {
                refreshData();
            } else {
                ThreadManager.getInstance().runOnMainThread(() -> refreshData());
            }
        }
    }

    private void requestStoragePermission(View v) {
        com.winom.olog.Log.info(TAG, "start" + System.currentTimeMillis());
        // After a permanent refusal the request cannot show a dialog, so the app settings page
        // opens instead and its return is handled in onActivityResult under
        // RQUEST_STORAGE_PERMISSION.
        if (AndPermission.hasAlwaysDeniedPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            AndPermission.with(this).runtime().setting().start(RQUEST_STORAGE_PERMISSION);
        } else {
            AndPermission.with(this).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .onGranted((List<String> permissions) -> {
                        onStoragePermissionResult(permissions);
                    }).start();
            com.winom.olog.Log.info(TAG, "end" + System.currentTimeMillis());
        }
    }

    @Override
    public void onAvatarSelected(int groupId) {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/editList").withInt("group_id", groupId).navigation(getContext());
    }

    @Override
    public void onSelectionRestored(long selectedId, int selectedUnit, int selected, int total, SparseBooleanArray selections, int groupCount, Set<Integer> sharedGroups) {
        // A list holding only an EmptyItem is reloaded when selection is restored; any other list
        // is left as it is.
        if (adapter.getItemCount() == 1 && adapter.getItems().get(0) instanceof EmptyItem) {
            presenter.requestReload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQUEST_STORAGE_PERMISSION) {
            // Returning from settings does not prove a grant, so the permission is checked again
            // before the data loads.
            if (getActivity() != null && AndPermission.hasPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                hideLoading();
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClickChooseClass(String classId) {
        Postcard postcard = com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/switchClass")
                .withInt("type", 3)
                .withString("classId", classId);
        // completion resolves the route's destination and extras, so an explicit Intent can be
        // built and started from the fragment, which sends the result back through this fragment's
        // onActivityResult.
        com.alibaba.android.arouter.core.LogisticsCenter.completion(postcard);
        Intent intent = new Intent(getActivity(), postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        startActivityForResult(intent, REQUEST_CODE_RECEIVE_CLASS);
    }

    @Override
    public void onClickChooseHeadImg(int groupId) {
        // Navigation is given the hosting activity and a request code, so the result is delivered
        // to the activity.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/avatar").withInt("group_id", groupId).navigation(getActivity(), REQUEST_CODE_CHOOSE_CLASS_HEAD_IMAGE);
    }

    @Override
    public void onClickChoosePerson(String firstName, String classId) {
        startActivityForResult(ChoosePersonActivity.newIntent(getActivity(), firstName, classId), REQUEST_CHOOSE_PERSON_ALBUM);
    }

    @Override
    public void onClickFinish(String methodName, String params, String url) {
        onTipFinished();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.fab) {
            gridLayoutManager.scrollToPositionWithOffset(0, 0);
            // A synthetic touch-down at the grid's top-left corner reaches the list as a new
            // touch, which halts any fling still moving it away from the top.
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        } else if (v.getId() == R.id.tv_help) {
            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/help").withString("url", UrlBuilder.buildUrl("/teacher/index.html?pageType=guide")).withInt("type", 1).navigation(getContext());
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onClassClick() {
        // The guiding flag is set before the toggle event is posted; autoGotoCameraIfConfigured
        // reads this same flag.
        GuideDialogManager.getInstance().setGuiding(true);
        EventBus.getDefault().post(new EventPoster.ToggleEvent());
    }

    @Override
    public void onAddStudent(String classId) {
        com.winom.olog.Log.info(TAG, "Going to class manager.");
        // The class id is formatted into the page URL, and the title is passed as an empty string.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/help")
                .withString("url", UrlBuilder.buildFormattedUrl("/teacher/index.html?pageType=classDetail&id=%s", classId))
                .withString("title", "").navigation(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (loadDisposable != null) {
            // Drops an unfinished diff so its result is not applied after the view is gone.
            loadDisposable.dispose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeDoubleClick(HomeDoubleClickEvent event) {
        // Smooth scrolling animates back to the first item instead of jumping.
        recyclerView.smoothScrollToPosition(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MyRelationUpdateEvent event) {
        com.winom.olog.Log.info(TAG, "onEvent(MyRelationUpdateEvent)");
        refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestStartGroup(RequestStartGroupEvent event) {
        emptyView.setVisibility(View.GONE);
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateDiscernTimeEvent event) {
        com.winom.olog.Log.info(TAG, "UpdateDiscernTimeEvent");
        refreshData();
    }

    @Subscribe
    public void onEvent(FaceResetEvent event) {
        // This subscriber has no thread mode set, so EventBus runs it on the thread that posted
        // the event.
        presenter.resetFaces();
    }

    @Subscribe
    public void onEvent(SearchGroupEvent event){
        if(event == null){
            return;
        }
        int groupId = event.getGroupId();
        // The first GroupItem with the id, or the first HandleNameItem2, whichever comes first, is
        // scrolled to the top. For example, in [add-student row, name row, group 5], searching for
        // 5 stops at index 1.
        for(int i = 0; i < adapter.getItems().size(); i++){
            Object object = adapter.getItems().get(i);
            if(object instanceof GroupItem){
                if(((GroupItem)object).getGroupId() == groupId){
                    gridLayoutManager.scrollToPositionWithOffset(i, 0);
                    break;
                }
            } else if (object instanceof HandleNameItem2) {
                gridLayoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.ClearEvent event) {
        // A clear event triggers a presenter refresh on the main thread.
        presenter.refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PhotoCountEvent event) {
        presenter.refreshPhotoCount();
    }

    @Override
    public void onDataReset() {

    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.soldelix.bizteacher.ui.group.GroupFragment");
        super.onResume();
        boolean hasAvatarList = false;
        // The avatar-list check is made now, but the scroll runs after layout through
        // scheduleScroll.
        for (Object o : adapter.getItems()) {
            if (o instanceof AvatarListItem) {
                hasAvatarList = true;
                break;
            }
        }
        scheduleScroll(hasAvatarList);
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.soldelix.bizteacher.ui.group.GroupFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.soldelix.bizteacher.ui.group.GroupFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.soldelix.bizteacher.ui.group.GroupFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as defaultClassId and
        // firstResume keep their values while the view is rebuilt.
        setRetainInstance(true);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }
}
