/*
 * Lets the user pick one member entry, shown grouped under its parent entries, in a full-screen
 * dialog fragment, and hands the pick to a ResultCallback. onCreateView binds the views, then
 * setupViews wires the listeners and starts loadStudents. loadStudents runs loadClasses on an
 * RxJava io thread and delivers the rows to onLoadSuccess on the main thread. The list passed into
 * loadClasses is shared: the background work fills it with the preselected row, and then the
 * adapter receives it as its selection. Retry refreshes the relations first and reruns the same
 * load, and the side bar jumps to rows by letter.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.widget.FullScreenDialogFragment;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.quick.QuickSwitchClassAdapter;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.winom.olog.Logger2;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class ClassPickerDialog extends FullScreenDialogFragment {
    /**
     * Uid of the member row to preselect, read from the arguments set by newInstance; it stays
     * null when no arguments were given.
     */
    private String classId;
    private RecyclerView recyclerView;
    private TextView cancelView;
    private TextView confirmView;
    private TextView retryView;
    private TextView titleView;
    private SideBar sideBar;
    private EntityDao entityRepo;
    private QuickSwitchClassAdapter classAdapter;
    /**
     * May stay null, in which case confirming with a selection does nothing.
     */
    private ResultCallback callback;

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * An empty selection shows a toast and keeps the dialog open. Only the first selected item is
     * passed on, and onItemClicked keeps at most one.
     */
    private void onConfirmClicked(View v) {
        if (CollectionUtils.isEmpty(this.classAdapter.getSelectedItems())) {
            ToastHelper.getInstance().showShortToast(getActivity(), StringIds.selectClassTip);
        } else if (this.callback != null) {
            this.callback.onDone(this.classAdapter.getSelectedItems().get(0));
            dismiss();
        }
    }

    private void onRetryClicked(View v) {
        showDialog(false);
        // Runs the reload off the UI thread. A failure goes to onReloadError rather than to the
        // load's own error path.
        ThreadManager.getInstance().executeWithErrorCallback(() -> reloadData(), e -> onReloadError(e));
    }

    private void onItemClicked(BaseQuickAdapter adapter, View view, int position) {
        // Only rows of type 1, the member rows built in loadClasses, can be selected; taps on
        // header rows of type 0 are ignored.
        if (this.classAdapter.getData().get(position).getType() == 1) {
            QuickSwitchClassItem classItem = this.classAdapter.getData().get(position);
            // Clearing before adding makes the selection single-choice. notifyDataSetChanged
            // redraws every row, so the earlier mark disappears.
            this.classAdapter.getSelectedItems().clear();
            this.classAdapter.getSelectedItems().add(classItem);
            this.classAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans the rows in order and scrolls to the first row of item type 0 whose first letter
     * matches the side bar letter; with no match the list stays where it is. A row with an empty
     * name maps to #, otherwise to the upper-cased first character of its pinyin, so a name whose
     * pinyin is "wang" matches W.
     */
    private void scrollToLetter(String letter) {
        String firstLetter;
        // Returns without scrolling while the adapter or the layout manager is not set yet.
        if (this.classAdapter != null && this.recyclerView.getLayoutManager() != null) {
            for (int i = 0; i < this.classAdapter.getData().size(); i++) {
                QuickSwitchClassItem item = this.classAdapter.getData().get(i);
                if (item.getItemType() == 0) {
                    if (TextUtils.isEmpty(item.getName())) {
                        firstLetter = "#";
                    } else {
                        firstLetter = PinyinUtils.toPinyin(item.getName()).substring(0, 1).toUpperCase();
                    }
                    if (firstLetter.equals(letter)) {
                        this.recyclerView.getLayoutManager().scrollToPosition(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. The selection is set first so that it is in place when setNewData
     * refreshes the rows.
     */
    private void onLoadSuccess(List selectedItems, List items) throws Exception {
        this.classAdapter.setSelectedItems(selectedItems);
        this.classAdapter.setNewData(items);
        dismissDialog();
    }

    /**
     * Logs the failure and calls dismissDialog, as success does, pairing with the show call made
     * before loading. The list data is left unchanged.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        Logger2.d("GuideClassOrStudentDialog", "loadStudent Fail", throwable);
        dismissDialog();
    }

    /**
     * Builds the flat row list on a background thread: each parent row (type 0) is followed by its
     * members (type 1). Members are the current user's related entities of type 4, grouped by the
     * uid of the first entity related to each one; a member with no such entity is dropped. Also
     * adds the preselected member to selectedItems and pushes the header letters to the side bar.
     */
    private List loadClasses(List selectedItems) throws Exception {
        List classAndStudents = new ArrayList();
        HashMap<String, List<EntityInfo>> classMap = new HashMap<>();
        for (EntityInfo student : this.entityRepo.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4)) {
            EntityInfo schoolInfo = this.entityRepo.findFirstRelated(student.getUid());
            if (schoolInfo != null) {
                // The first member for a key creates its list, and later members append to it.
                if (!classMap.containsKey(schoolInfo.getUid())) {
                    List<EntityInfo> stus = new ArrayList<>();
                    stus.add(student);
                    classMap.put(schoolInfo.getUid(), stus);
                } else {
                    List<EntityInfo> oldStus = classMap.get(schoolInfo.getUid());
                    if (oldStus != null) {
                        oldStus.add(student);
                    }
                }
            }
        }
        List<String> letters = new ArrayList<>();
        List<EntityInfo> classInfos = new ArrayList<>();
        // A group key with no stored entity is skipped, and so are all of its members.
        for (String classId : classMap.keySet()) {
            EntityInfo classInfo = this.entityRepo.findByUid(classId);
            if (classInfo != null) {
                classInfos.add(classInfo);
            }
        }
        // Entries without a name go last
        Collections.sort(classInfos, (o1, o2) -> {
            if (TextUtils.isEmpty(o1.getNickname())) {
                return TextUtils.isEmpty(o2.getNickname()) ? 0 : 1;
            }
            if (TextUtils.isEmpty(o2.getNickname())) {
                return -1;
            }
            // Two empty names compare equal and keep their relative order, since Collections.sort
            // is stable. Non-empty names compare with a Chinese-locale Collator, so A, empty, B
            // sorts to A, B, empty.
            return Collator.getInstance(Locale.CHINA).compare(o1.getNickname(), o2.getNickname());
        });
        // The sorted order of classInfos fixes both the row order and the letter order on the side
        // bar.
        for (EntityInfo classInfo : classInfos) {
            QuickSwitchClassItem classItem = new QuickSwitchClassItem();
            classItem.setName(classInfo.getNickname());
            classItem.setSchoolName(classInfo.getNickname());
            classItem.setClassId(classInfo.getUid());
            classItem.setSchoolId(classInfo.getUid());
            classItem.setType(0);
            classAndStudents.add(classItem);
            // Letters are deduplicated but keep their first-seen order, so headers starting A, A,
            // B give the side bar A, B.
            String firstLetter = PinyinUtils.getFirstLetter(classInfo.getNickname());
            if (!letters.contains(firstLetter)) {
                letters.add(firstLetter);
            }
            List<EntityInfo> students = classMap.get(classInfo.getUid());
            // Members are sorted by the same rule as the headers: empty names last, the rest by
            // Chinese-locale collation.
            if (!CollectionUtils.isEmpty(students)) {
                Collections.sort(students, (o1, o2) -> {
                    if (TextUtils.isEmpty(o1.getNickname())) {
                        return TextUtils.isEmpty(o2.getNickname()) ? 0 : 1;
                    }
                    if (TextUtils.isEmpty(o2.getNickname())) {
                        return -1;
                    }
                    return Collator.getInstance(Locale.CHINA).compare(o1.getNickname(), o2.getNickname());
                });
                for (EntityInfo student : students) {
                    if (student != null) {
                        QuickSwitchClassItem studentItem = new QuickSwitchClassItem();
                        studentItem.setName(student.getNickname());
                        studentItem.setClassId(student.getUid());
                        studentItem.setSchoolId(classInfo.getUid());
                        studentItem.setSchoolName(classInfo.getNickname());
                        studentItem.setType(1);
                        classAndStudents.add(studentItem);
                        // Preselect the entry matching the passed class id
                        if (CollectionUtils.isEmpty(selectedItems) && TextUtils.equals(this.classId, student.getUid())) {
                            // The isEmpty check means only the first matching member is selected,
                            // even if the same uid appears under several headers.
                            selectedItems.add(studentItem);
                        }
                    }
                }
            }
        }
        // The side bar is a view, so its data is set and redrawn on the UI thread.
        String[] pyData = letters.toArray(new String[0]);
        // pyData is built here on the background thread and only read inside the posted block.
        this.sideBar.post(() -> {
            this.sideBar.setPyData(pyData);
            this.sideBar.invalidate();
        });
        return classAndStudents;
    }

    /**
     * Calls refreshRelations before starting the load, then loadStudents schedules its own io and
     * main-thread work.
     */
    private void reloadData() {
        DataCenter.getInstance().refreshRelations();
        loadStudents();
    }

    private void onReloadError(Exception e) {
        // View.post moves the dismissal onto the UI thread, whatever thread reports the error.
        this.retryView.post(() -> ClassPickerDialog.this.dismissDialog());
    }

    @SuppressLint("CheckResult")
    private void loadStudents() {
        // Shared between the background callable and onLoadSuccess. A fresh list is made for each
        // load, so a retry starts with no selection.
        List selectedItem = new ArrayList();
        // The subscription is not kept, hence the CheckResult suppression. observeOn makes both
        // the result and the error arrive on the main thread.
        io.reactivex.Observable.fromCallable(() -> loadClasses(selectedItem))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(items -> onLoadSuccess(selectedItem, items), e -> onLoadError(e));
    }

    /**
     * Stores classId in the fragment arguments, where setupViews reads it back. Arguments also
     * survive re-creation of the fragment.
     */
    public static ClassPickerDialog newInstance(String classId) {
        ClassPickerDialog fragment = new ClassPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("classId", classId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs bindViews to have run first. entityRepo and classId are set before loadStudents
     * because loadClasses reads both.
     */
    private void setupViews() {
        this.titleView.setText(AppUtils.getString2(StringIds.classPickerTitle));
        this.entityRepo = DataCenter.getAccountStorage().getEntityDao();
        this.cancelView.setOnClickListener(v -> onCancelClicked(v));
        this.confirmView.setOnClickListener(v -> onConfirmClicked(v));
        this.retryView.setOnClickListener(v -> onRetryClicked(v));
        // Starts empty; the rows arrive later through onLoadSuccess.
        this.classAdapter = new QuickSwitchClassAdapter(new ArrayList());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.classAdapter);
        this.classAdapter.setOnItemClickListener((adapter, view, position) -> onItemClicked(adapter, view, position));
        this.sideBar.setOnTouchingLetterChangedListener(s -> scrollToLetter(s));
        if (getArguments() != null) {
            this.classId = getArguments().getString("classId");
        }
        showDefaultDialog();
        loadStudents();
    }

    private void bindViews(View view) {
        this.cancelView = view.findViewById(IdRes.cancelButton);
        this.confirmView = view.findViewById(IdRes.confirmText);
        this.recyclerView = view.findViewById(IdRes.classList);
        this.sideBar = view.findViewById(IdRes.sideBar);
        this.retryView = view.findViewById(IdRes.retryButton);
        this.titleView = view.findViewById(IdRes.titleText);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Adds the fragment in a transaction placed on the back stack, so Back pops it. A null or
     * empty tag falls back to a fixed default tag.
     */
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(this, !TextUtils.isEmpty(tag) ? tag : "GuideClassOrStudentDialog");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracing hooks wrap this and the other lifecycle calls, with begin before super and end
        // after it.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.soldelix.bizteacher.dialog.GuideClassOrStudentDialog", container);
        View root = inflater.inflate(ResourceIds.dialogClassPicker, container, false);
        // bindViews must run before setupViews, which uses every bound view.
        bindViews(root);
        setupViews();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.soldelix.bizteacher.dialog.GuideClassOrStudentDialog");
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.soldelix.bizteacher.dialog.GuideClassOrStudentDialog");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.soldelix.bizteacher.dialog.GuideClassOrStudentDialog");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.soldelix.bizteacher.dialog.GuideClassOrStudentDialog");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.soldelix.bizteacher.dialog.GuideClassOrStudentDialog");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Receives the single chosen member row when the user confirms.
     */
    public interface ResultCallback {
        void onDone(QuickSwitchClassItem item);
    }
}
