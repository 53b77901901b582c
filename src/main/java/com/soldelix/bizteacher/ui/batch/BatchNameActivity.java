/*
 * Screen that links each entry of a person list to a name from the current class's name list, with
 * a search box and a letter side bar for each list. Startup binds views in onInitData. onInitView
 * then sets up the adapters and asks the presenter for the class path (or loadClasses when no
 * current class id is stored) and for the person list. Presenter callbacks fill the lists and the
 * class name, and onLoadClassComplete goes on to request the names. Clicking a person sets
 * currentGroupId, and clicking a name then saves that group with the name's child id;
 * onSuccessComplete reloads everything and, through resultType, moves the selection. The search
 * fields filter on the keyboard action and restore the full lists when emptied.
 */
package com.soldelix.bizteacher.ui.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizteacher.adapter.BatchNameAdapter;
import com.soldelix.bizteacher.adapter.BatchNamePersonAdapter;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchNamePersonItem;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.WhitespaceInputFilter;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.ClassSwitchDialog;
import app.person.dialog.PhotoPreviewDialog;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/biz/batchName")
@NBSInstrumented
public class BatchNameActivity extends MvpActivity<BatchNamePresenter> implements BatchNameView, BatchNamePersonAdapter.OnBatchNamePersonActionListener, BatchNameAdapter.OnBatchNameClickListener, TextView.OnEditorActionListener, TextWatcher, ClassSwitchDialog.ClassSelectListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Replaced with a new dialog on each showClassSwitcher call.
     */
    private ClassSwitchDialog classSwitchDialog;
    private RecyclerView nameRecycler;
    /**
     * Uid of the parent entity when the class path has two elements; it is passed to saveName and
     * left unchanged by a one-element path.
     */
    private String parentClassId;
    private TextView classNameView;
    private RecyclerView personRecycler;
    private SideBar personSideBar;
    private SideBar nameSideBar;
    private TextView letterHint;
    private EditText personSearch;
    private EditText nameSearch;
    private ImageView clearPersonButton;
    private ImageView clearNameButton;
    private TextView emptyPersonView;
    private TextView emptyNameView;
    private BatchNamePersonAdapter personAdapter;
    private BatchNameAdapter nameAdapter;
    private LinearLayoutManager personLayoutManager;
    private LinearLayoutManager nameLayoutManager;
    /**
     * Full lists from the last presenter callbacks. The search methods rebuild the filtered lists
     * from them, and the adapters are refilled from them when a search field is cleared.
     */
    private List<BatchNamePersonItem> allPersons = new ArrayList();
    private List<BatchNameItem> allNames = new ArrayList();
    private List<BatchNamePersonItem> filteredPersons = new ArrayList();
    private List<BatchNameItem> filteredNames = new ArrayList();
    /**
     * True while the person search field has focus. It decides which list the keyboard search
     * action filters and whether clearing text restores the person list.
     */
    private boolean is;
    /**
     * Adapter position of the highlighted person; onLoadPersonComplete starts from it when it
     * advances or reselects.
     */
    private int selectedPersonIndex = 0;
    /**
     * Group id of the selected person, or 0 when none is selected; a name click is ignored while
     * it is 0.
     */
    private int currentGroupId;
    private String currentClassId;
    /**
     * Last type reported to onSuccessComplete; a value of 1 makes each later full person load
     * advance the selection by one.
     */
    private int resultType;
    private SideBar.OnTouchingLetterChangedListener personLetterListener = BatchNameActivity.this::scrollPersonToLetter;
    private SideBar.OnTouchingLetterChangedListener nameLetterListener = BatchNameActivity.this::scrollNameToLetter;

    /**
     * Opens the add-student screen for the current class with request code 102, which
     * onActivityResult answers by reloading the names.
     */
    private void onAddStudentClick(View view) {
        ARouter.getInstance().build("/biz/addStudent").withString("classId", this.currentClassId).navigation(this, 102);
    }

    private void onClearPersonSearch(View view) {
        this.personSearch.setText("");
    }

    private void onClearNameSearch(View view) {
        this.nameSearch.setText("");
    }

    private void onPersonSearchFocusChanged(View view, boolean hasFocus) {
        this.is = hasFocus;
    }

    /**
     * Scrolls the person list so the first item whose letter equals the touched letter sits at the
     * top; items with no letter match "#". It searches the adapter's current items, so during a
     * search only matching rows are reachable, and an unmatched letter leaves the list where it
     * is.
     */
    private void scrollPersonToLetter(String letter) {
        for (int i = 0; i < this.personAdapter.getPersonItems().size(); i++) {
            BatchNamePersonItem item = this.personAdapter.getPersonItems().get(i);
            String firstLetter = TextUtils.isEmpty(item.getFirstLetter()) ? "#" : item.getFirstLetter();
            if (firstLetter.equals(letter)) {
                this.personLayoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    /**
     * Works like scrollPersonToLetter, but on the name list.
     */
    private void scrollNameToLetter(String letter) {
        for (int i = 0; i < this.nameAdapter.getItems().size(); i++) {
            BatchNameItem item = this.nameAdapter.getItems().get(i);
            String firstLetter = TextUtils.isEmpty(item.getFirstLetter()) ? "#" : item.getFirstLetter();
            if (firstLetter.equals(letter)) {
                this.nameLayoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    /**
     * Keeps non-empty names that contain the search text as a case-sensitive substring. With no
     * match, the adapter keeps its old contents but the list is hidden behind the empty view.
     */
    private void filterNames() {
        this.filteredNames.clear();
        for (int i = 0; i < this.allNames.size(); i++) {
            String nickName = this.allNames.get(i).getNickName();
            if (!TextUtils.isEmpty(nickName) && nickName.contains(this.nameSearch.getText().toString())) {
                this.filteredNames.add(this.allNames.get(i));
            }
        }
        if (this.filteredNames.size() == 0) {
            this.emptyNameView.setVisibility(View.VISIBLE);
            this.nameRecycler.setVisibility(View.INVISIBLE);
            return;
        }
        this.nameAdapter.replaceItems(this.filteredNames);
        this.emptyNameView.setVisibility(View.GONE);
        this.nameRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the same filter to persons, but also clears the selection and resets currentGroupId
     * to 0. A person must therefore be clicked again before a name click saves anything.
     */
    private void filterPersons() {
        this.filteredPersons.clear();
        for (int i = 0; i < this.allPersons.size(); i++) {
            String nickName = this.allPersons.get(i).getNickName();
            if (!TextUtils.isEmpty(nickName) && nickName.contains(this.personSearch.getText().toString())) {
                this.filteredPersons.add(this.allPersons.get(i));
            }
        }
        this.personAdapter.getSelectedKeys().clear();
        this.currentGroupId = 0;
        if (this.filteredPersons.size() == 0) {
            this.personRecycler.setVisibility(View.INVISIBLE);
            this.emptyPersonView.setVisibility(View.VISIBLE);
            return;
        }
        this.personAdapter.replaceItems(this.filteredPersons);
        this.emptyPersonView.setVisibility(View.GONE);
        this.personRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the class switch dialog with the current class preselected; the choice arrives in
     * onSelectClass.
     */
    private void showClassSwitcher(View view) {
        List<QuickSwitchClassItem> list = new ArrayList<>();
        QuickSwitchClassItem item = new QuickSwitchClassItem();
        item.setClassId(this.currentClassId);
        item.setName(this.classNameView.getText().toString());
        item.setType(2);
        list.add(item);
        this.classSwitchDialog = new ClassSwitchDialog(this, this, true);
        this.classSwitchDialog.setPreselected(list);
        this.classSwitchDialog.show();
    }

    /**
     * Plain explicit intent without extras; the screen takes its class from account storage.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, BatchNameActivity.class);
    }

    @Override
    protected BatchNamePresenter onCreatePresenter() {
        return new BatchNamePresenter(this);
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
        // Only a cleared field restores a full list. The person list is restored while its field
        // has focus, and the name list when the name field is the one edited.
        if (this.is && TextUtils.isEmpty(this.personSearch.getText().toString())) {
            List<BatchNamePersonItem> list = this.allPersons;
            if (list == null) {
                return;
            }
            // Filtered positions do not match the full list, so the selection moves to the selected
            // group's position in it.
            this.personAdapter.getSelectedKeys().clear();
            for (int i = 0; i < list.size(); i++) {
                // currentGroupId 0 means nothing was selected, so no row is highlighted again.
                if (this.currentGroupId != 0 && this.currentGroupId == list.get(i).getGroupId()) {
                    this.selectedPersonIndex = i;
                    this.personAdapter.getSelectedKeys().add(String.valueOf(i));
                    break;
                }
            }
            this.personAdapter.replaceItems(list);
            this.emptyPersonView.setVisibility(View.GONE);
            this.personRecycler.setVisibility(View.VISIBLE);
        }
        if (s == this.nameSearch.getText() && TextUtils.isEmpty(this.nameSearch.getText().toString())) {
            List<BatchNameItem> names = this.allNames;
            if (names == null) {
                return;
            }
            this.nameAdapter.replaceItems(names);
            this.emptyNameView.setVisibility(View.GONE);
            this.nameRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the views bound in onInitData, so that method must have run first. Both side bars show
     * the touched letter in the same hint view.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        this.personSideBar.setOnTouchingLetterChangedListener(this.personLetterListener);
        this.personSideBar.setTextView(this.letterHint);
        this.nameSideBar.setOnTouchingLetterChangedListener(this.nameLetterListener);
        this.nameSideBar.setTextView(this.letterHint);
        this.personAdapter = new BatchNamePersonAdapter();
        this.personLayoutManager = new LinearLayoutManager(this);
        this.personRecycler.setLayoutManager(this.personLayoutManager);
        this.personRecycler.setAdapter(this.personAdapter);
        this.personAdapter.setListener(this);
        this.nameAdapter = new BatchNameAdapter();
        this.nameLayoutManager = new LinearLayoutManager(this);
        this.nameRecycler.setLayoutManager(this.nameLayoutManager);
        this.nameRecycler.setAdapter(this.nameAdapter);
        this.nameAdapter.setListener(this);
        // A stored current class id loads that class's path; without one, the presenter's
        // loadClasses is used instead.
        String uid = DataCenter.getAccountStorage().getCurrentClassId();
        if (TextUtils.isEmpty(uid)) {
            this.presenter.loadClasses();
        } else {
            this.presenter.loadClassPath(uid);
        }
        this.presenter.loadPersons();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Binds every view and listener. The activity is the editor-action listener and text
        // watcher for both search fields, so its callbacks must tell the two fields apart.
        setContentView(ResourceIds.activity_batch_name);
        initToolbar();
        setToolbarTitle(getString(StringIds.batch_name_title));
        this.classNameView = (TextView) findViewById(IdRes.tv_class_name);
        this.personRecycler = (RecyclerView) findViewById(IdRes.rv_person);
        this.nameRecycler = (RecyclerView) findViewById(IdRes.rv_name);
        this.personSideBar = (SideBar) findViewById(IdRes.side_bar_person);
        this.nameSideBar = (SideBar) findViewById(IdRes.side_bar_name);
        this.letterHint = (TextView) findViewById(IdRes.tv_letter);
        this.personSearch = (EditText) findViewById(IdRes.et_person_search);
        this.nameSearch = (EditText) findViewById(IdRes.et_name_search);
        this.clearPersonButton = (ImageView) findViewById(IdRes.iv_clear_person);
        this.clearNameButton = (ImageView) findViewById(IdRes.iv_clear_name);
        this.emptyPersonView = (TextView) findViewById(IdRes.tv_person_empty);
        this.emptyNameView = (TextView) findViewById(IdRes.tv_name_empty);
        this.personSearch.setOnEditorActionListener(this);
        this.nameSearch.setOnEditorActionListener(this);
        this.personSearch.addTextChangedListener(this);
        this.nameSearch.addTextChangedListener(this);
        this.clearPersonButton.setOnClickListener(this::onClearPersonSearch);
        this.clearNameButton.setOnClickListener(this::onClearNameSearch);
        this.classNameView.setOnClickListener(this::showClassSwitcher);
        findViewById(IdRes.add_student).setOnClickListener(this::onAddStudentClick);
        this.personSearch.setOnFocusChangeListener(this::onPersonSearchFocusChanged);
        this.personSearch.setFilters(new InputFilter[]{new WhitespaceInputFilter()});
        this.nameSearch.setFilters(new InputFilter[]{new WhitespaceInputFilter()});
    }

    /**
     * Reloads the names for request 102 whatever the result code, so returning from the
     * add-student screen refreshes the list even when nothing was added.
     */
    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            this.presenter.loadNames(this.currentClassId);
        }
    }

    /**
     * Position -1 or no selected person does nothing. Otherwise it shows a loading dialog, which
     * onSuccessComplete dismisses, and saves the selected group with both class ids and the
     * clicked name's child id.
     */
    @Override // com.soldelix.bizteacher.adapter.BatchNameAdapter.OnBatchNameClickListener
    public void onBatchNameClick(int position) {
        if (position == -1) {
            return;
        }
        if (this.currentGroupId == 0) {
            return;
        }
        showLoadingDialog(false);
        BatchNameItem item = this.nameAdapter.getItem(position);
        this.presenter.saveName(this.currentGroupId, this.parentClassId, this.currentClassId, item.getChildId());
    }

    /**
     * The index is stored before the -1 check, so a -1 click still overwrites selectedPersonIndex
     * while keeping the current group. The whole range is notified with payload 1, so the
     * previously highlighted row is redrawn as well.
     */
    @Override // com.soldelix.bizteacher.adapter.BatchNamePersonAdapter.OnBatchNamePersonActionListener
    public void onBatchNamePersonClick(int position) {
        this.selectedPersonIndex = position;
        if (position == -1) {
            return;
        }
        this.currentGroupId = this.personAdapter.getItem(position).getGroupId();
        this.personAdapter.getSelectedKeys().clear();
        this.personAdapter.getSelectedKeys().add(String.valueOf(position));
        this.personAdapter.notifyItemRangeChanged(0, this.personAdapter.getItemCount(), 1);
    }

    /**
     * Saves the current group with null class ids and a null child id.
     */
    @Override // com.soldelix.bizteacher.adapter.BatchNamePersonAdapter.OnBatchNamePersonActionListener
    public void onDeleteClick() {
        this.presenter.saveName(this.currentGroupId, null, null, null);
    }

    /**
     * Only action id 3 filters; other actions return false, so they get the default handling. The
     * person field's focus flag picks which list is filtered, and the keyboard is hidden through
     * the person field in either case.
     */
    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != 3) {
            return false;
        }
        if (this.is) {
            filterPersons();
        } else {
            filterNames();
        }
        AppUtils.hideKeyboard(this.personSearch);
        return true;
    }

    /**
     * A two-element list is read as parent then class. Example: [P, C] shows C's nickname, loads
     * C's names, makes C the current class and sets parentClassId to P's uid. Any other non-empty
     * size uses the first element as the current class and leaves parentClassId as it was.
     */
    @Override // com.soldelix.bizteacher.ui.batch.BatchNameView
    public void onLoadClassComplete(List<EntityInfo> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        String masterId = list.get(0).getUid();
        if (list.size() == 2) {
            this.classNameView.setText(list.get(1).getNickname());
            this.presenter.loadNames(list.get(1).getUid());
            this.parentClassId = list.get(0).getUid();
            String parentName = list.get(0).getNickname();
            this.currentClassId = list.get(1).getUid();
            return;
        }
        this.classNameView.setText(list.get(0).getNickname());
        this.presenter.loadNames(list.get(0).getUid());
        this.currentClassId = list.get(0).getUid();
    }

    /**
     * Stores the list and rebuilds the side bar letters in first-seen order without duplicates. It
     * then shows the full list if the search field is empty, or applies the current search
     * otherwise. An empty full list shows the empty view.
     */
    @Override // com.soldelix.bizteacher.ui.batch.BatchNameView
    public void onLoadNameComplete(List<BatchNameItem> list) {
        this.nameRecycler.setVisibility(View.VISIBLE);
        this.emptyNameView.setVisibility(View.GONE);
        this.allNames = list;
        List<String> letters = new ArrayList<>();
        for (BatchNameItem item : list) {
            if (!letters.contains(item.getFirstLetter())) {
                letters.add(item.getFirstLetter());
            }
        }
        this.nameSideBar.setPyData(letters.toArray(new String[letters.size()]));
        this.nameSideBar.invalidate();
        if (TextUtils.isEmpty(this.nameSearch.getText().toString())) {
            this.nameAdapter.replaceItems(list);
            if (list.size() == 0) {
                this.emptyNameView.setVisibility(View.VISIBLE);
                this.nameRecycler.setVisibility(View.INVISIBLE);
                return;
            }
            this.emptyNameView.setVisibility(View.GONE);
            this.nameRecycler.setVisibility(View.VISIBLE);
            this.nameRecycler.smoothScrollToPosition(0);
            return;
        }
        filterNames();
    }

    @Override // com.soldelix.bizteacher.ui.batch.BatchNameView
    public void onLoadNoClassComplete() {
        this.classNameView.setText(StringIds.no_class);
    }

    /**
     * A null or empty list is stored but leaves the adapter and the side bar as they were.
     */
    @Override // com.soldelix.bizteacher.ui.batch.BatchNameView
    public void onLoadPersonComplete(List<BatchNamePersonItem> list) {
        this.personRecycler.setVisibility(View.VISIBLE);
        this.emptyPersonView.setVisibility(View.GONE);
        this.allPersons = list;
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<String> letters = new ArrayList<>();
        for (BatchNamePersonItem item : list) {
            if (!letters.contains(item.getFirstLetter())) {
                letters.add(item.getFirstLetter());
            }
        }
        this.personSideBar.setPyData(letters.toArray(new String[letters.size()]));
        this.personSideBar.invalidate();
        if (TextUtils.isEmpty(this.personSearch.getText().toString())) {
            this.personAdapter.replaceItems(list);
            this.personAdapter.getSelectedKeys().clear();
            // After a success of type 1 the selection moves to the next person, clamped to the
            // last one. Example: with 5 persons, index 4 becomes 5 and is clamped back to 4.
            if (this.resultType == 1) {
                this.selectedPersonIndex++;
                if (this.selectedPersonIndex == list.size()) {
                    this.selectedPersonIndex = list.size() - 1;
                }
                this.currentGroupId = list.get(this.selectedPersonIndex).getGroupId();
            } else {
                // Otherwise, with no group selected, the first person with an empty nickname is
                // chosen; with a group selected, that group's new position is found. If nothing
                // matches, the previous index stays.
                for (int i = 0; i < list.size(); i++) {
                    int groupId = this.currentGroupId;
                    if (groupId == 0) {
                        if (TextUtils.isEmpty(list.get(i).getNickName())) {
                            this.selectedPersonIndex = i;
                            this.currentGroupId = list.get(i).getGroupId();
                            break;
                        }
                    } else if (groupId == list.get(i).getGroupId()) {
                        this.selectedPersonIndex = i;
                        break;
                    }
                }
            }
            // Index 0 always takes the first person's group, including when 0 is only the starting
            // value.
            if (this.selectedPersonIndex == 0) {
                this.currentGroupId = list.get(0).getGroupId();
            }
            // Highlights the chosen row and scrolls it to the top.
            this.personAdapter.getSelectedKeys().add(String.valueOf(this.selectedPersonIndex));
            this.personAdapter.notifyItemChanged(this.selectedPersonIndex, 1);
            this.personLayoutManager.scrollToPositionWithOffset(this.selectedPersonIndex, 0);
            return;
        }
        filterPersons();
    }

    /**
     * Opens a photo preview dialog for currentGroupId.
     */
    @Override // com.soldelix.bizteacher.adapter.BatchNamePersonAdapter.OnBatchNamePersonActionListener
    public void onLookClick(String picUrl) {
        PhotoPreviewDialog photoPreviewDialog = new PhotoPreviewDialog(this, this.currentGroupId, 2);
        photoPreviewDialog.show();
    }

    /**
     * Only the first selected class is used. It is stored as the account's current class, which
     * onInitView reads on a later start, and its path is reloaded.
     */
    @Override // app.person.dialog.ClassSwitchDialog.ClassSelectListener
    public void onSelectClass(List<QuickSwitchClassItem> list, boolean dissolve, List<QuickSwitchClassItem> all) {
        if (!CollectionUtils.isEmpty(list)) {
            String classId = list.get(0).getClassId();
            DataCenter.getAccountStorage().setCurrentClassId(classId);
            this.presenter.loadClassPath(classId);
        }
    }

    /**
     * Types 1, 2 and 3 pick the success, modify and delete tips; any other type leaves tip null.
     * It then reloads the persons and the class path (which reloads the names through
     * onLoadClassComplete) and closes the loading dialog. resultType stays set until the next
     * call, so it also steers later person loads.
     */
    @Override // com.soldelix.bizteacher.ui.batch.BatchNameView
    public void onSuccessComplete(int type) {
        String tip = null;
        this.resultType = type;
        if (type != 1) {
            if (type != 2) {
                if (type == 3) {
                    tip = getString(StringIds.batch_name_delete_success);
                }
            } else {
                tip = getString(StringIds.batch_name_modify_success);
            }
        } else {
            tip = getString(StringIds.batch_name_success);
        }
        ToastHelper.getInstance().showShortMessage(this, tip);
        this.presenter.loadPersons();
        this.presenter.loadClassPath(this.currentClassId);
        dismissLoadingDialog();
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Tracing hooks wrap each lifecycle call, with the start mark before super and the end mark
     * after it, so the measured span includes the superclass's work.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, keyEvent);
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

    /**
     * On stop, the state change is recorded before super and no end mark follows.
     */
    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
