/*
 * A full-screen dialog that binds one face group, identified by groupId, to a member entity chosen
 * by the user. It loads the current user's related entities of type 4 and groups them under their
 * first related entity. The result is a sorted list of header rows (type 0) and selectable rows
 * (type 1), with a pinyin side bar. Picking a row loads that entity's related members into a
 * second list. Choosing a member, or adding a new name through the manage service, writes a
 * GroupMember record for groupId, refreshes group relations, fires Callback.onComplete and
 * dismisses. If the chosen member is already bound to another group, ConfirmDialog shows both
 * covers, and confirming merges this group into that one. Work runs on RxJava io threads or
 * ThreadManager workers with UI changes posted to the main thread, and the mode field plus
 * updateVisibility decide which panel shows.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.dialog.ImageConfirmDialog;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.widget.FullScreenDialogFragment;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.combine.CombineListActivity;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.bizteacher.ui.quick.QuickSwitchClassAdapter;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.IManageService;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.common.utils.WhitespaceInputFilter;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;
import com.winom.olog.Logger2;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppProperties;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.face.group.FaceGroupManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;
import app.download.EntityBiz;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * 选择班级或学生
 */
public class ChooseClassOrStudentDialog extends FullScreenDialogFragment {
    private static final String TAG = "ChooseClassOrStudentDialog";

    /**
     * Bundle key read by initViews; a missing value gives a group id of -1.
     */
    private static final String ARG_GROUP_ID = "group_id";
    /**
     * Bundle key written by newInstanceWithExclude next to the group id.
     */
    private static final String ARG_EXCLUDE_NAMED = "exclude_named";

    private TextView closeButton;
    private TextView helpButton;
    private TextView headerText;
    private ImageView backImage;
    private LinearLayout classListPanel;
    private TextView manualButton;

    private LinearLayout classPanel;
    private TextView emptyText;
    private SideBar sideBar;
    private RecyclerView classList;
    private LinearLayout searchPanel;
    private TextView retryButton;

    private TextView backButton;
    private TextView classNameText;
    private TextView handleNameButton;
    private RecyclerView searchList;
    private TextView selectButton;

    private TextView newNameButton;

    private BaseImageView coverImage;

    private EditText inputEdit;
    private BaseImageView clearButton;
    private TextView confirmButton;
    /**
     * Group being edited; initViews sets it from the arguments when they exist (default -1),
     * replacing any value given through setGroupId, and refreshGroup skips work while it is
     * negative.
     */
    private int groupId;
    /**
     * Cover path of this group, filled by buildClassList on an io thread and shown as the first
     * image in ConfirmDialog.
     */
    private Object coverData;
    /**
     * Adapter for the first list, mixing type 0 header rows and type 1 selectable rows; its
     * selected items hold at most one entry, which submitNewName, updateGroupClass,
     * reloadSelection and onActivityResult read as the current choice.
     */
    private QuickSwitchClassAdapter classAdapter;
    /**
     * User ids already bound to any group, loaded by buildClassItems; while still null,
     * selectClass always switches directly without a confirmation.
     */
    private Set<String> usedClassIds;
    private EntityDao userEntityStore = DataCenter.getAccountStorage().getEntityDao();
    private EntityRelationDao studentStore = DataCenter.getAccountStorage().getEntityRelationDao();
    private GroupDao groupStore = GroupDataManager.getInstance().getFeatureHelper();
    /**
     * True until the first showClassData; on that pass buildClassList preselects only the row
     * matching the stored current class id, on later passes it selects the first type 1 row.
     */
    private boolean firstLoad = true;
    private Callback callback;
    private QuickSwitchClassAdapter searchAdapter;
    //0 初始界面，1 手动修改列表界面，2 手动输入小孩名字界面
    private int mode;
    /**
     * Created in initViews, so it is available only after onCreateView.
     */
    private IManageService manageService;
    /**
     * Created on first use and reused for later selections.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Group id that already owns the chosen member, set by findCover; it stays negative until
     * then, so refreshGroup does nothing unless a cover was found. Example: findCover finds group
     * 7 with a cover, pendingClassId becomes 7 and confirming merges {groupId} into 7.
     */
    private int pendingClassId = -5;
    private GroupRelationDao groupManager = GroupDataManager.getInstance().getTaskHelper();

    /**
     * Merges this group into the pendingClassId group on a worker thread; both ids must be
     * non-negative, so a groupId of -1 from missing arguments returns early.
     */
    private void refreshGroup() {
        if (pendingClassId < 0 || groupId < 0) {
            return;
        }
        // combineGroups takes a set of source groups, here only this one.
        final Set<Integer> groupIds = new HashSet<>();
        groupIds.add(groupId);
        ThreadManager.getInstance().execute(() -> removeStudents(groupIds));
    }

    /**
     * Reads this group's record on an io thread and shows its cover on the main thread; in RxJava
     * 2 a null from fromCallable arrives as an error, so a missing record and a failed query both
     * reach loadGroupCover(null).
     */
    @SuppressLint("CheckResult")
    public void loadGroupInfo() {
        io.reactivex.Observable.fromCallable(this::queryGroup)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::loadGroupCover, ex -> loadGroupCover(null));
    }

    /**
     * A null record closes the whole dialog instead of showing the panel without a cover;
     * otherwise the cover path is used as the loader tag with a cropped transformation into
     * coverImage.
     */
    private void loadGroupCover(GroupMember search) throws Exception {
        if (search == null) {
            Logger2.warn(TAG, "GroupInfo: search is null groupid: " + groupId);
            dismiss();
            return;
        }
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(search.getCoverPath());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCropped(true);
        builder.setTransformation(options);
        builder.setTarget(coverImage);
        imageLoader.display(builder.build());
    }

    /**
     * Runs on the io scheduler chosen by loadGroupInfo.
     */
    private GroupMember queryGroup() throws Exception {
        return groupStore.getByGroupId(groupId);
    }

    /**
     * Runs from onCreateView after bindViews, so every view field is set before listeners attach;
     * mode is still its default 0, and the method ends by showing the loading dialog and starting
     * the class load.
     */
    private void initViews() {
        manageService = RetrofitClient.instance().createApiService(IManageService.class);
        if (getArguments() != null) {
            groupId = getArguments().getInt(ARG_GROUP_ID, -1);
        }
        // With mode 0 this shows the header, class panel and side bar and hides the back controls
        // and class list panel.
        updateVisibility();
        closeButton.setOnClickListener(v -> onCloseClick(v));
        helpButton.setOnClickListener(v -> openHelp(v));

        manualButton.setOnClickListener(v -> onManualClick(v));
        backButton.setOnClickListener(v -> onBackClick(v));
        handleNameButton.setOnClickListener(v -> onHandleNameClick(v));
        newNameButton.setOnClickListener(v -> onNewNameClick(v));
        selectButton.setOnClickListener(v -> onSelectClick(v));
        confirmButton.setOnClickListener(v -> onSubmitClick(v));
        backImage.setOnClickListener(v -> onToggleClick(v));
        // Retry stays visible in every mode; reloadSelection decides what to reload from the
        // current mode.
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(v -> onRetryClick(v));

        searchAdapter = new QuickSwitchClassAdapter(new ArrayList<>());
        searchList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchList.setAdapter(searchAdapter);
        searchAdapter.setOnItemClickListener((adapter, view, position) -> onSearchItemClick(adapter, view, position));

        inputEdit.setFilters(new InputFilter[]{new WhitespaceInputFilter()});
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while text is present; clearInput sets empty text,
                // which runs this again and hides it.
                clearButton.setVisibility(TextUtils.isEmpty(inputEdit.getText()) ? View.GONE : View.VISIBLE);
            }
        });
        clearButton.setOnClickListener(v -> clearInput(v));
        classAdapter = new QuickSwitchClassAdapter(new ArrayList<>());
        classList.setLayoutManager(new LinearLayoutManager(getContext()));
        classList.setAdapter(classAdapter);
        classAdapter.setOnItemClickListener((adapter, view, position) -> onClassItemClick(adapter, view, position));
        sideBar.setOnTouchingLetterChangedListener(letter -> scrollToLetter(letter));

        // The loading dialog stays up until showClassData, showSearchResults or a failure path
        // dismisses it.
        showDefaultDialog();
        loadClasses();
    }

    /**
     * Builds the help page address, picked by test mode, and launches it with request code 100;
     * onActivityResult then reloads data whatever the result.
     */
    private void openHelp(View v) {
        StringBuilder builder = new StringBuilder();
        builder.append(AppProperties.getInstance().isTestMode()
                ? "https://apitest2.api.example/static/teacher/index.html?pageType=addClass"
                : "https://www.web.example/teacher/index.html?pageType=addClass");
        // The sid parameter is added only when the list has rows: the selected row's school id if
        // there is one, otherwise the first row's.
        if (!CollectionUtils.isEmpty(classAdapter.getData())) {
            final String schoolId = !CollectionUtils.isEmpty(classAdapter.getSelectedItems())
                    ? classAdapter.getSelectedItems().get(0).getSchoolId()
                    : classAdapter.getData().get(0).getSchoolId();
            builder.append("&sid=");
            builder.append(schoolId);
        }
        Postcard postcard = ARouter.getInstance().build("/app/help").withString("url", builder.toString());
        //补全路由信息，以便取得目标页面
        LogisticsCenter.completion(postcard);
        // The intent is built from the resolved destination so the fragment's own
        // startActivityForResult can be used and the result returns to onActivityResult here.
        Intent intent = new Intent(getContext(), postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        startActivityForResult(intent, 100);
    }

    /**
     * selectedItems is filled on the io thread by buildClassList and handed, together with the
     * rows, to showClassData on the main thread; the current class id is read on the calling
     * thread.
     */
    @SuppressLint("CheckResult")
    private void loadClasses() {
        final List<QuickSwitchClassItem> selectedItems = new ArrayList<>();
        final String currentClass = DataCenter.getAccountStorage().getCurrentClassId();
        io.reactivex.Observable.fromCallable(() -> buildClassList(selectedItems, currentClass))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(items -> showClassData(selectedItems, items), e1 -> onLoadFailed(e1));
    }

    /**
     * On the first load with a preselected row it goes straight to that row's member list and
     * leaves the loading dialog for showSearchResults to close; in every other case the dialog
     * closes here.
     */
    private void showClassData(List<QuickSwitchClassItem> selectedItems, List<QuickSwitchClassItem> items) throws Exception {
        classAdapter.setSelectedItems(selectedItems);
        classAdapter.setNewData(items);
        emptyText.setVisibility(CollectionUtils.isEmpty(items) ? View.VISIBLE : View.GONE);

        if (firstLoad && !CollectionUtils.isEmpty(selectedItems)) {
            // loadStudentsForClass sets mode 2 before updateVisibility runs, so the back controls
            // and class name become visible.
            loadStudentsForClass(selectedItems.get(0).getClassId());
            classNameText.setText(selectedItems.get(0).getName());
            updateVisibility();
        } else {
            dismissDialog();
        }
        // Cleared after both branches, so later reloads use the first-row selection rule.
        firstLoad = false;
    }

    /**
     * A failure only closes the loading dialog; the adapters keep whatever they showed before.
     */
    private void onLoadFailed(Throwable ex) throws Exception {
        Logger2.error(TAG, "loadStudent Fail", ex);
        showEmpty();
    }

    /**
     * Runs on an io thread in three steps. It groups the type 4 entities related to the current
     * uid by the uid of their first related entity, dropping entities that have none. It resolves
     * each key to its entity and sorts those by nickname. It then emits a header row followed by
     * its sorted children. Example: A1 and A2 both under S give [S type 0, A1 type 1, A2 type 1].
     */
    private List<QuickSwitchClassItem> buildClassList(final List<QuickSwitchClassItem> selectedItems, String currentClassId) throws Exception {
        final HashMap<String, List<EntityInfo>> mClassUsers = new HashMap<>();
        final List<EntityInfo> relatedEntities = userEntityStore.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4);
        for (EntityInfo entity : relatedEntities) {
            final EntityInfo schoolInfo = userEntityStore.findFirstRelated(entity.getUid());
            if (schoolInfo == null) {
                continue;
            }
            if (mClassUsers.containsKey(schoolInfo.getUid())) {
                List<EntityInfo> entityInfos = mClassUsers.get(schoolInfo.getUid());
                if (entityInfos != null) {
                    entityInfos.add(entity);
                }
            } else {
                List<EntityInfo> entityInfos = new ArrayList<>();
                entityInfos.add(entity);
                mClassUsers.put(schoolInfo.getUid(), entityInfos);
            }
        }
        final List<QuickSwitchClassItem> mItems = new ArrayList<>();
        final List<String> letters = new ArrayList<>();
        final List<EntityInfo> mClasses = new ArrayList<>();
        // Keys whose entity cannot be found are skipped, and their children never appear.
        for (String schoolId : mClassUsers.keySet()) {
            final EntityInfo schoolEntityInfo = userEntityStore.findByUid(schoolId);
            if (schoolEntityInfo == null) {
                continue;
            }
            mClasses.add(schoolEntityInfo);
        }

        // Named entities are ordered with a Chinese collator, named ones sort before unnamed ones,
        // and two unnamed ones compare equal; for "B" against "" the result is -1, so "B" comes
        // first.
        Collections.sort(mClasses, (o1, o2) -> {
            if (!TextUtils.isEmpty(o1.getNickname())) {
                if (!TextUtils.isEmpty(o2.getNickname())) {
                    return Collator.getInstance(Locale.CHINA).compare(o1.getNickname(), o2.getNickname());
                } else {
                    return -1;
                }
            } else {
                return TextUtils.isEmpty(o2.getNickname()) ? 0 : 1;
            }
        });
        for (EntityInfo entityInfo : mClasses) {
            final QuickSwitchClassItem item = new QuickSwitchClassItem();
            item.setName(entityInfo.getNickname());
            item.setClassId(entityInfo.getUid());
            item.setSchoolId(entityInfo.getUid());
            item.setType(0);
            mItems.add(item);
            // Distinct first letters are collected in the order of the sorted headers for the side
            // bar.
            String letter = PinyinUtils.getFirstLetter(entityInfo.getNickname());
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
            final List<EntityInfo> classUsers = mClassUsers.get(entityInfo.getUid());
            if (CollectionUtils.isEmpty(classUsers)) {
                continue;
            }
            // Same ordering rule as the headers: collator for named entries, blank names last.
            Collections.sort(classUsers, (o1, o2) -> {
                if (!TextUtils.isEmpty(o1.getNickname())) {
                    if (!TextUtils.isEmpty(o2.getNickname())) {
                        return Collator.getInstance(Locale.CHINA).compare(o1.getNickname(), o2.getNickname());
                    } else {
                        return -1;
                    }
                } else {
                    return TextUtils.isEmpty(o2.getNickname()) ? 0 : 1;
                }
            });
            for (EntityInfo classUser : classUsers) {
                if (classUser == null) {
                    continue;
                }
                final QuickSwitchClassItem user = new QuickSwitchClassItem();
                user.setName(classUser.getNickname());
                user.setClassId(classUser.getUid());
                user.setSchoolId(entityInfo.getUid());
                user.setType(1);
                mItems.add(user);
                // Both checks require an empty selection, so at most one row is ever added: after
                // the first load it is the first type 1 row overall, and on the first load only
                // the row whose uid equals the stored current class id.
                if (!firstLoad && CollectionUtils.isEmpty(selectedItems)) {
                    selectedItems.add(user);
                    continue;
                }
                if (firstLoad && CollectionUtils.isEmpty(selectedItems)) {
                    if (TextUtils.equals(currentClassId, classUser.getUid())) {
                        selectedItems.add(user);
                    }
                }
            }
        }
        // The side bar is a view, so it is updated on the main thread while this method runs on
        // io.
        ThreadManager.getInstance().runOnMainThread(() -> setSideBarData(letters));
        // Forces a member refresh for the preselected row before showClassData loads its members
        // from storage.
        if (firstLoad && !CollectionUtils.isEmpty(selectedItems)) {
            QuickSwitchClassItem item = selectedItems.get(0);
            //强制更新学生列表
            EntityBiz.loadClassMembers(item.getClassId());
        }
        // Caches this group's cover path for ConfirmDialog; with no record, coverData keeps its
        // earlier value.
        final GroupInfo info = groupStore.getByGroupId(groupId);
        if (info != null) {
            setCoverData(info.getCoverPath());
        }
        return mItems;
    }

    private void setSideBarData(List<String> letters) {
        // Replaces the side bar letters and redraws it.
        sideBar.setPyData(letters.toArray(new String[0]));
        sideBar.invalidate();
    }

    /**
     * Scans for the first header row whose name's first pinyin letter, uppercased, equals the
     * touched letter, treating blank names as "#"; for example, a header whose pinyin starts with
     * b matches a touch on B.
     */
    private void scrollToLetter(String letter) {
        if (classAdapter == null || classList.getLayoutManager() == null) {
            return;
        }
        for (int i = 0; i < classAdapter.getData().size(); i++) {
            final QuickSwitchClassItem item = classAdapter.getData().get(i);
            if (item.getItemType() != 0) {
                continue;
            }
            final String className = TextUtils.isEmpty(item.getName()) ? "#" : PinyinUtils.toPinyin(item.getName()).substring(0, 1).toUpperCase();
            if (className.equals(letter)) {
                classList.getLayoutManager().scrollToPosition(i);
                break;
            }
        }
    }

    /**
     * Shows the loading dialog and runs reloadSelection on a worker; any exception only closes the
     * dialog.
     */
    private void onRetryClick(View v) {
        showDialog(false);
        ThreadManager.getInstance().executeWithErrorCallback(this::reloadSelection, ex -> onSearchError(ex));
    }

    /**
     * In mode 0 it refreshes relations and rebuilds the class list. In other modes it refreshes
     * the selected row's members and then reloads them, or just closes the dialog when nothing is
     * selected.
     */
    private void reloadSelection() {
        if (mode == 0) {
            DataCenter.getInstance().refreshRelations();
            loadClasses();
        } else {
            if (CollectionUtils.isEmpty(classAdapter.getSelectedItems())) {
                showEmpty();
                return;
            }
            String classId = classAdapter.getSelectedItems().get(0).getClassId();
            EntityBiz.loadClassMembers(classId);
            loadStudentsForClass(classId);
        }
    }

    private void onSearchError(Exception ex) {
        showEmpty();
    }

    /**
     * An empty id only closes the loading dialog. Otherwise the pipeline reads relations whose
     * entity A is classId, maps them to the entity B ids, resolves those through
     * EntityBiz.loadEntityInfos, and hands the list to buildClassItems on an io thread.
     */
    @SuppressLint("CheckResult")
    private void loadStudentsForClass(String classId) {
        if (TextUtils.isEmpty(classId)) {
            dismissDialog();
            return;
        }
        // Mode is switched before the query runs, so onToggleClick during loading goes back to
        // mode 1.
        mode = 2;
        io.reactivex.Observable.fromCallable(() -> queryStudents(classId))
                .map(entityRelations -> {
                    List<String> entityInfos = new ArrayList<>();
                    for (EntityRelation entityRelation : entityRelations) {
                        entityInfos.add(entityRelation.getEntityB());
                    }
                    return entityInfos;
                })
                .flatMap(EntityBiz::loadEntityInfos)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::buildClassItems, e1 -> onStudentLoadFailed(e1));
    }

    /**
     * Errors arrive on an io thread, so closing the dialog is posted to the main thread.
     */
    private void onStudentLoadFailed(Throwable ex) throws Exception {
        Logger2.error(TAG, "loadStudent Fail", ex);
        ThreadManager.getInstance().runOnMainThread(() -> onReloadDone());
    }

    private void onReloadDone() {
        showEmpty();
    }

    private List<EntityRelation> queryStudents(String classId) throws Exception {
        return studentStore.findAllByEntityA(classId);
    }

    /**
     * Runs on an io thread; sorts by nickname with null treated as empty and refreshes
     * usedClassIds. An empty input yields an empty list and leaves usedClassIds unchanged.
     */
    private void buildClassItems(List<EntityInfo> students) throws Exception {
        final List<QuickSwitchClassItem> mItems = new ArrayList<>();
        if (!CollectionUtils.isEmpty(students)) {
            // Objects.toString maps a null nickname to "" so the collator never receives null.
            Collections.sort(students, (o1, o2) -> Collator.getInstance(Locale.CHINA).compare(Objects.toString(o1.getNickname(), ""), Objects.toString(o2.getNickname(), "")));
            usedClassIds = groupStore.getAllUserIds();
            for (EntityInfo student : students) {
                final QuickSwitchClassItem item = new QuickSwitchClassItem();
                item.setName(student.getNickname());
                item.setClassId(student.getUid());
                item.setType(1);
                mItems.add(item);
            }
        }
        // Rows are built off the main thread, so display is posted back to it.
        ThreadManager.getInstance().runOnMainThread(() -> showSearchResults(mItems));
    }

    /**
     * Preselects the first row so Select works without a tap, then swaps the class list panel for
     * the search panel and reloads the cover. With an empty list nothing is selected and
     * onSelectClick passes null.
     */
    private void showSearchResults(List<QuickSwitchClassItem> mItems) {
        dismissDialog();
        if (!CollectionUtils.isEmpty(mItems)) {
            List<QuickSwitchClassItem> selectItems = new ArrayList<>();
            selectItems.add(mItems.get(0));
            searchAdapter.setSelectedItems(selectItems);
        }
        searchAdapter.setNewData(mItems);
        classListPanel.setVisibility(View.GONE);
        searchPanel.setVisibility(View.VISIBLE);
        loadGroupInfo();
    }

    /**
     * Only type 1 rows react, and the selection is replaced rather than extended, keeping at most
     * one entry.
     */
    private void onSearchItemClick(BaseQuickAdapter adapter, View view, int position) {
        final QuickSwitchClassItem model = searchAdapter.getData().get(position);
        if (model.getType() != 1) {
            return;
        }
        searchAdapter.getSelectedItems().clear();
        searchAdapter.getSelectedItems().add(searchAdapter.getItem(position));
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Only closes the loading dialog, and posts that to the main thread so it can be called from
     * worker threads.
     */
    private void showEmpty() {
        ThreadManager.getInstance().runOnMainThread(this::dismissDialog);
    }

    /**
     * Looks up, on an io thread, the cover of the group already holding classId and shows
     * ConfirmDialog; a null result from findCover arrives as an RxJava 2 error and is only logged,
     * so no dialog appears then.
     */
    @SuppressLint("CheckResult")
    private void showConfirmFor(final String classId) {
        io.reactivex.Observable.fromCallable(() -> loadCoverForDialog(classId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(cover -> showConfirmDialog(cover), ex -> Logger2.error(TAG, "loadCover Fail", ex));
    }

    private Object loadCoverForDialog(final String classId) throws Exception {
        return findCover(classId);
    }

    /**
     * Sets pendingClassId as a side effect, and only when the owning group has a non-empty cover
     * path.
     */
    private Object findCover(String classId) {
        final GroupInfo selectGroup = groupStore.findByUserId(classId);
        if (selectGroup != null && !TextUtils.isEmpty(selectGroup.getCoverPath())) {
            pendingClassId = selectGroup.getGroupId();
            return selectGroup.getCoverPath();
        }
        return null;
    }

    /**
     * ConfirmDialog is created once; setData runs before show, so on the first show its views do
     * not exist yet and onCreate loads the stored images, while later shows load them in setData.
     */
    private void showConfirmDialog(Object cover) throws Exception {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getContext());
            confirmDialog.setConfirmListener(this::onConfirmDialogClick);
        }
        confirmDialog.setData(coverData, cover);
        confirmDialog.show();
    }

    /**
     * Merges this group into the owning group, notifies the callback, then closes both dialogs.
     */
    private void onConfirmDialogClick(View view) {
        refreshGroup();
        confirmDialog.dismiss();
        if (callback != null) {
            callback.onComplete();
        }
        dismiss();
    }

    /**
     * Header rows are ignored. A tap replaces the selection, persists it as the current class id
     * so the next opening preselects it, and loads its members. loadStudentsForClass then moves
     * mode from 1 to 2.
     */
    private void onClassItemClick(BaseQuickAdapter adapter, View v, int position) {
        final QuickSwitchClassItem model = classAdapter.getData().get(position);
        if (model.getType() != 1) {
            return;
        }
        final QuickSwitchClassItem selected = classAdapter.getData().get(position);
        classAdapter.getSelectedItems().clear();
        classAdapter.getSelectedItems().add(selected);
        classAdapter.notifyDataSetChanged();
        mode = 1;
        updateVisibility();
        if (selected != null) {
            if (!TextUtils.isEmpty(selected.getClassId())) {
                DataCenter.getAccountStorage().setCurrentClassId(selected.getClassId());
            }
            loadStudentsForClass(selected.getClassId());
            classNameText.setText(selected.getName());
        }
    }

    private void clearInput(View v) {
        inputEdit.setText("");
    }

    private void onSubmitClick(View v) {
        submitNewName();
    }

    /**
     * Needs a non-empty trimmed name and a selected row, otherwise it only shows a toast. The
     * confirm button stays disabled until a result path enables it again. Both subscriber
     * callbacks run on an io thread.
     */
    @SuppressLint("CheckResult")
    private void submitNewName() {
        final String inputName = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(inputName) || CollectionUtils.isEmpty(classAdapter.getSelectedItems())) {
            ToastHelper.getInstance().showShortToast(getActivity(), StringIds.name_empty_tip);
            return;
        }
        showDefaultDialog();
        setConfirmStateLater(false);
        final List<String> names = new ArrayList<>();
        names.add(inputName);
        final String classId = classAdapter.getSelectedItems().get(0).getClassId();
        manageService.addChild(new IManageService.addChildRequest(classId, names))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(response -> onAddChildSuccess(classId, inputName, response), ex -> onAddChildError(classId, inputName, ex));
    }

    /**
     * The enabled state is posted to the main thread because callers run on io threads.
     */
    private void setConfirmStateLater(boolean enabled) {
        ThreadManager.getInstance().runOnMainThread(() -> setConfirmEnabled(enabled));
    }

    /**
     * Background, text and color all follow isEnabled, so the three always agree with the enabled
     * flag.
     */
    private void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        confirmButton.setBackgroundResource(confirmButton.isEnabled() ? DrawableIds.bg_confirm_enabled : DrawableIds.bg_confirm_disabled);
        confirmButton.setText(confirmButton.isEnabled() ? StringIds.confirm : StringIds.confirm_disabled);
        confirmButton.setTextColor(AppUtils.getColor(confirmButton.isEnabled() ? ColorIds.text_enabled : ColorIds.text_disabled));
    }

    /**
     * For error code 10028 it refreshes the class members and acts on every member whose nickname
     * equals the typed name. A member already bound to a group gets the used dialog; any other is
     * bound to this group. With no match, and for any other error, it shows a failure toast. The
     * confirm button is enabled again on every path.
     */
    private void onAddChildError(String classId, String userName, Throwable ex) throws Exception {
        if (ex instanceof OtherErrorCodeException && ((OtherErrorCodeException) ex).getErrorCode() == 10028) {
            boolean found = false;
            final Set<String> ids = groupStore.getAllUserIds();
            final List<EntityInfo> childs = EntityBiz.loadClassMembers(classId);
            for (EntityInfo info : childs) {
                if (info == null || !TextUtils.equals(info.getNickname(), userName)) {
                    continue;
                }
                if (ids.contains(info.getUid())) {
                    //该孩子已被其他分组使用，提示已使用
                    showEmpty();
                    ThreadManager.getInstance().runOnMainThread(this::showUsedClassDialog);
                    Logger2.info(TAG, "is use classid =" + classId + "  username =" + userName);
                } else {
                    switchToClass(info.getUid());
                    Logger2.info(TAG, "not use classid =" + classId + "  username =" + userName);
                }
                found = true;
            }
            if (!found) {
                ToastHelper.getInstance().showShortToast(getContext(), StringIds.add_child_failed);
                showEmpty();
            }
            setConfirmStateLater(true);
        } else {
            Logger2.info(TAG, "add child filed classid =" + classId + "  username =" + userName);
            ToastHelper.getInstance().showShortToast(getContext(), StringIds.add_child_failed);
            showEmpty();
            setConfirmStateLater(true);
        }
    }

    /**
     * Confirming leads to showNotice and cancelling leads to the combine prompt in
     * showRetryDialog; the typed name is inserted into the footer text.
     */
    private void showUsedClassDialog() {
        AppUtils.hideKeyboard(inputEdit);
        final ImageConfirmDialog dialog = new ImageConfirmDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean confirm) {
                dialog.dismiss();
                showNotice();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                showRetryDialog();
            }
        });
        dialog.show();
        dialog.setFooterText(AppUtils.getFormattedString(StringIds.child_used_footer, inputEdit.getText().toString()));
        dialog.setTitle(AppUtils.getString2(StringIds.child_used_title));
        dialog.setSubtitle(AppUtils.getString2(StringIds.child_used_subtitle));
    }

    /**
     * An empty response shows a failure toast and enables confirm again. Otherwise the returned
     * members are saved and the group is bound to the first returned entity.
     */
    private void onAddChildSuccess(String classId, String userName, IManageService.addChildResponse response) throws Exception {
        if (response == null || CollectionUtils.isEmpty(response.data)) {
            Logger2.info(TAG, "add child success data==null classid =" + classId + "  username =" + userName);
            ToastHelper.getInstance().showShortToast(getContext(), StringIds.add_child_failed);
            showEmpty();
            setConfirmStateLater(true);
            return;
        }
        Logger2.info(TAG, "add child success classid =" + classId + "  username =" + userName);
        final EntityService.EntityInfo info = response.data.get(0);
        EntityBiz.saveClassMembers(classId, response.data);
        switchToClass(info.id);
    }

    /**
     * updateGroupClass runs on an io thread, and onClassSelected receives the class id it returns
     * on the main thread.
     */
    @SuppressLint("CheckResult")
    private void switchToClass(String childId) {
        io.reactivex.Observable.fromCallable(() -> updateGroupClass(childId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(classId -> onClassSelected(classId), ex -> onSwitchFailed(ex));
    }

    private void onSwitchFailed(Throwable ex) {
        Logger2.error(TAG, "switchToClass Fail", ex);
        ToastHelper.getInstance().showShortToast(getContext(), StringIds.add_child_failed);
        showEmpty();
        setConfirmStateLater(true);
    }

    /**
     * The class id is null when no row was selected, and it is stored as is.
     */
    private void onClassSelected(String classId) {
        dismissDialog();
        DataCenter.getAccountStorage().setCurrentClassId(classId);
        if (callback != null) {
            callback.onComplete();
        }
        dismiss();
    }

    /**
     * Builds a fresh record holding groupId, the selected row's class and school ids, the given
     * user id and the existing cover, then saves it. A record for groupId must exist, since its
     * cover is read; a missing one throws and reaches onSwitchFailed.
     */
    private String updateGroupClass(String userId) throws Exception {
        final GroupMember group = groupStore.getByGroupId(groupId);
        final GroupMember editGroup = new GroupMember();
        String classId = null;
        String schoolId = null;
        if (!CollectionUtils.isEmpty(classAdapter.getSelectedItems())) {
            //手动指定的班级
            classId = classAdapter.getSelectedItems().get(0).getClassId();
            schoolId = classAdapter.getSelectedItems().get(0).getSchoolId();
            DataCenter.getAccountStorage().setCurrentClassId(classId);
        }
        editGroup.setGroupId(groupId);
        editGroup.setClassId(classId);
        editGroup.setUserId(userId);
        editGroup.setSchoolId(schoolId);
        editGroup.setCoverPath(group.getCoverPath());
        groupStore.save(editGroup);
        final GroupRelationDao manager = GroupDataManager.getInstance().getTaskHelper();
        // Resets the group only when it was bound to a different non-null user: from u1 to u2
        // resets, from null to u2 does not.
        if (group.getUserId() != null && !Objects.equals(group.getUserId(), userId)) {
            manager.resetGroup(groupId);
        }
        manager.refreshGroupRelations(groupId);
        GroupNamedUtils.refreshGroup(groupId, null, userId);
        return classId;
    }

    /**
     * Informational prompt; confirming just closes it.
     */
    private void showNotice() {
        final ImageConfirmDialog dialog = new ImageConfirmDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean confirm) {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        dialog.setFooterText(AppUtils.getString2(StringIds.notice_footer));
        dialog.setTitle(AppUtils.getString2(StringIds.notice_title));
        dialog.setSubtitle("");
    }

    /**
     * Confirming opens the combine list and closes both this prompt and the whole chooser;
     * cancelling closes only the prompt.
     */
    private void showRetryDialog() {
        final ImageConfirmDialog dialog = new ImageConfirmDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean confirm) {
                openCombineList();
                dialog.dismiss();
                ChooseClassOrStudentDialog.this.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.setFooterText(AppUtils.getString2(StringIds.combine_footer));
        dialog.setTitle(AppUtils.getString2(StringIds.combine_title));
        dialog.setSubtitle(AppUtils.getString2(StringIds.combine_subtitle));
    }

    private void openCombineList() {
        // The combine list is refused while face grouping is running.
        if (FaceGroupManager.getInstance().isStarted()) {
            ToastHelper.getInstance().showShortToast(getContext(), StringIds.face_group_running);
            return;
        }
        Intent intent = new Intent(getContext(), CombineListActivity.class);
        startActivity(intent);
    }

    /**
     * Runs on a worker thread from refreshGroup; merges the groups first, then deletes this
     * group's own record.
     */
    private void removeStudents(Set<Integer> groupIds) {
        groupManager.combineGroups(groupIds, pendingClassId);
        groupStore.deleteByGroupId(groupId);
    }

    private void onNewNameClick(View v) {
        final Intent intent = HandleNameActivity.newIntent(v.getContext());
        startActivity(intent);
    }

    private void onHandleNameClick(View v) {
        final Intent intent = HandleNameActivity.newIntent(v.getContext());
        startActivity(intent);
    }

    /**
     * Switches to the name input panel without loading members, so the list keeps what was last
     * loaded.
     */
    private void onManualClick(View v) {
        mode = 2;
        classListPanel.setVisibility(View.GONE);
        searchPanel.setVisibility(View.VISIBLE);
        loadGroupInfo();
    }

    /**
     * Steps back one level: mode 2 becomes 1 and any other mode becomes 0. It also clears the
     * input and hides the keyboard.
     */
    private void onToggleClick(View v) {
        if (mode == 2) {
            mode = 1;
        } else {
            mode = 0;
        }
        searchPanel.setVisibility(View.GONE);
        inputEdit.setText("");
        AppUtils.hideKeyboard(inputEdit);
        updateVisibility();
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onSelectClick(View v) {
        // Null when nothing is selected, in which case selectClass binds a null user id.
        final String classId = !CollectionUtils.isEmpty(searchAdapter.getSelectedItems()) ? searchAdapter.getSelectedItems().get(0).getClassId()
                : null;
        selectClass(classId);
    }

    private void selectClass(String classId) {
        // Members already bound elsewhere need confirmation; everything else, and every case while
        // usedClassIds is null, binds directly.
        if (usedClassIds != null && usedClassIds.contains(classId)) {
            showConfirmFor(classId);
        } else {
            switchToClass(classId);
        }
    }


    /**
     * 确认替换看孩子的界面
     */
    public static class ConfirmDialog extends LoadingDialog {
        /**
         * Shared loader for both images in the dialog.
         */
        private ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        private ImageView coverImage;
        private ImageView childImage;
        private View confirmButton;
        private View.OnClickListener listener;
        /**
         * Image tags kept so onCreate can load them when setData ran before the views existed.
         */
        private Object childData;
        private Object coverData;

        public ConfirmDialog(Context context) {
            // Uses the full-screen dialog style flag.
            super(context, FlagIds.full_screen_dialog);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(ResourceIds.dialog_confirm_replace);
            // The dialog fills the screen in both directions.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            findViewById(IdRes.dialog_cancel).setOnClickListener(v -> onCancelClick(v));

            confirmButton = findViewById(IdRes.dialog_confirm);
            // A listener given before onCreate is attached here; without one, confirm only
            // dismisses.
            if (listener != null) {
                confirmButton.setOnClickListener(listener);
            } else {
                confirmButton.setOnClickListener(v -> onDismissClick(v));
            }
            coverImage = (ImageView) findViewById(IdRes.iv_group_cover);
            childImage = (ImageView) findViewById(IdRes.iv_child_cover);

            loadImage(coverImage, coverData);
            loadImage(childImage, childData);
        }

        private void onDismissClick(View v) {
            dismiss();
        }

        private void onCancelClick(View v) {
            dismiss();
        }

        private void loadImage(ImageView imageView, Object data) {
            // Views are null before onCreate, in which case loading is deferred to onCreate.
            if (imageView == null) {
                return;
            }
            final DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTarget(imageView);
            builder.setTag(data);
            // The error drawable is shown when the tag cannot be loaded, including a null tag.
            builder.setErrorResId(DrawableIds.ic_cover_error);
            builder.setTransformation(ImageDisplayOptions.defaultOptions());
            DisplayOptions options = builder.build();
            imageLoader.display(options);
        }

        /**
         * Stores the tags for onCreate and loads them at once when the views already exist.
         */
        private void setData(Object groupData, Object userData) {
            this.coverData = groupData;
            this.childData = userData;
            loadImage(coverImage, groupData);
            loadImage(childImage, userData);
        }

        /**
         * Works before or after onCreate: it is stored for onCreate and attached immediately when
         * the button exists.
         */
        public void setConfirmListener(View.OnClickListener listener) {
            this.listener = listener;
            if (confirmButton != null) {
                confirmButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * Same as newInstanceWithExclude with the flag false.
     */
    public static ChooseClassOrStudentDialog newInstance(int groupId) {
        return newInstanceWithExclude(groupId, false);
    }

    /**
     * Packs the group id and flag into the arguments; initViews reads the group id with a default
     * of -1.
     */
    public static ChooseClassOrStudentDialog newInstanceWithExclude(int groupId, boolean exclude) {
        ChooseClassOrStudentDialog dialog = new ChooseClassOrStudentDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_GROUP_ID, groupId);
        bundle.putBoolean(ARG_EXCLUDE_NAMED, exclude);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Must run before initViews, which uses every field set here.
     */
    private void bindViews(View view) {
        headerText = view.findViewById(IdRes.tv_header);
        backImage = view.findViewById(IdRes.iv_back);
        backButton = view.findViewById(IdRes.tv_back);
        classNameText = view.findViewById(IdRes.tv_class_name);
        closeButton = view.findViewById(IdRes.tv_close);
        classListPanel = view.findViewById(IdRes.ll_class_list);
        manualButton = view.findViewById(IdRes.tv_manual);
        handleNameButton = view.findViewById(IdRes.tv_handle_name);
        searchList = view.findViewById(IdRes.rv_search);
        selectButton = view.findViewById(IdRes.tv_select);
        classPanel = view.findViewById(IdRes.ll_class);
        helpButton = view.findViewById(IdRes.tv_help);
        classList = view.findViewById(IdRes.rv_class);
        searchPanel = view.findViewById(IdRes.ll_search);
        coverImage = view.findViewById(IdRes.iv_cover);
        inputEdit = view.findViewById(IdRes.et_input);
        clearButton = view.findViewById(IdRes.iv_clear);
        confirmButton = view.findViewById(IdRes.tv_confirm);
        newNameButton = view.findViewById(IdRes.tv_new_name);
        sideBar = view.findViewById(IdRes.side_bar);
        emptyText = view.findViewById(IdRes.tv_empty);
        retryButton = view.findViewById(IdRes.tv_retry);
    }

    /**
     * 更新界面显示状态
     */
    private void updateVisibility() {
        //返回按钮
        backButton.setVisibility((mode == 1 || mode == 2) ? View.VISIBLE : View.GONE);
        //班级名称
        classNameText.setVisibility((mode == 1 || mode == 2) ? View.VISIBLE : View.GONE);
        //选择班级列表返回按钮
        backImage.setVisibility((mode == 1 || mode == 2) ? View.VISIBLE : View.GONE);

        // Modes 1 and 2 show the class list panel; mode 0 shows the header, class panel and side
        // bar.
        classListPanel.setVisibility((mode == 1 || mode == 2) ? View.VISIBLE : View.GONE);
        headerText.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        classPanel.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        sideBar.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after the help page or any other launched activity, ignoring the request and result
     * codes. In mode 0 it rebuilds the class list, otherwise it reloads the selected row's
     * members; with no selection the loading dialog stays up.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showDefaultDialog();
        if (mode != 1 && mode != 2) {
            loadClasses();
        } else if (!CollectionUtils.isEmpty(classAdapter.getSelectedItems())) {
            loadStudentsForClass(classAdapter.getSelectedItems().get(0).getClassId());
        }
    }

    /**
     * Inflates the layout, binds the views, then wires listeners and starts loading, in that
     * order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.dialog_choose_class_or_student, container, false);
        bindViews(view);
        initViews();
        return view;
    }

    /**
     * Called from the io thread in buildClassList as well as by callers.
     */
    public void setCoverData(Object coverData) {
        this.coverData = coverData;
    }

    /**
     * Overwritten by initViews whenever arguments exist.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Fired once before dismissal, after a successful binding or a confirmed merge.
     */
    public interface Callback {
        void onComplete();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Adds the fragment under the given tag, or the class name when the tag is empty, on the back
     * stack; commitAllowingStateLoss lets this run even after the host saved its state.
     */
    public void showIn(FragmentManager fragmentManager, String tag) {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(this, !TextUtils.isEmpty(tag) ? tag : "ChooseClassOrStudentDialog");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
