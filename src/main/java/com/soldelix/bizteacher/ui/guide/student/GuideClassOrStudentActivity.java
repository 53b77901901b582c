/*
 * Runs a guided setup in which a teacher joins or leaves classes of a school, gives an expected
 * student count for one joined class, then adds student names by typing, parsing a pasted list or
 * recognising a photo, and saves them. The int currentState picks the step (0 class selection, 1
 * count entry, 2 adding students, 3 adding to a class passed in the intent), and the click
 * handlers, back handling, refresh and keyboard callbacks all branch on it. User actions go to
 * GuideClassOrStudentPresenter, and results come back through the GuideClassOrStudentView
 * callbacks, which fill classInfoAdapter with the class's current students and addChildAdapter
 * with names waiting to be uploaded. checkDuplicates recomputes the repeated flags across both
 * lists after every change, and the save path refuses to continue while any pending name is
 * flagged. onInitView dereferences the view fields that onInitData assigns, so the views must be
 * bound before onInitView runs.
 */
package com.soldelix.bizteacher.ui.guide.student;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.NamePYItem;
import com.soldelix.bizalbum.ui.albumprogress.schoolselect.SchoolSelectDialog;
import com.soldelix.memory.R;
import com.soldelix.bizteacher.adapter.AddChildAdapter;
import com.soldelix.bizteacher.adapter.ClassInfoAdapter;
import com.soldelix.bizteacher.adapter.MyClassAdapter;
import app.person.dialog.ClassPickerDialog;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.SoftKeyboardObserver;
import com.soldelix.tonot.common.utils.WhitespaceInputFilter;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.RefreshLayout;
import app.util.AppUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the view for its presenter and also receives school picks, class picks from
 * ClassPickerDialog and soft keyboard show and hide events.
 */
@NBSInstrumented
public class GuideClassOrStudentActivity extends MvpActivity<GuideClassOrStudentPresenter> implements GuideClassOrStudentView, SchoolSelectDialog.OnSchoolSelectListener, ClassPickerDialog.ResultCallback, SoftKeyboardObserver.KeyboardCallback {

    /**
     * Mode values shared with the presenter through setStudentCount and getStudentCount;
     * TYPE_EDIT_NAME is set when the name input gains focus, and TYPE_EDIT_MODIFY gates the
     * edit-existing-student path of confirmClassButton.
     */
    public static final int TYPE_EDIT_ADD = 6;
    public static final int TYPE_EDIT_MODIFY = 5;
    public static final int TYPE_EDIT_NAME = 4;

    private ImageView clearInputImage;
    private MyClassAdapter schoolAdapter;
    private ClassInfoAdapter classInfoAdapter;
    private AddChildAdapter addChildAdapter;
    /**
     * School and class identity start from the intent extras and are replaced by onSelectSchool,
     * onDone and getNameSuccess.
     */
    private String schoolId;
    private String schoolName;
    private String className;
    private String classId;
    /**
     * Read from the intent with a default of 1; the school switch view is shown only when this is
     * greater than 1.
     */
    private int schoolCount;
    // 0: choose classes, 1: enter student count, 2: add students, 3: add students to the class passed in
    private int currentState;
    /**
     * Number of joined classes counted when leaving step 0; more than one makes inviteButton
     * visible, and onBackPressed from step 1 resets it to 0 so the next count starts fresh.
     */
    private int createdClassCount;
    private RecyclerView schoolRecycler;
    private TextView schoolTitleText;
    private EditText classNameEdit;
    private TextView createClassButton;
    private TextView confirmButton;
    private Group schoolGroup;
    private Group nameGroup;
    private TextView classInfoText;
    private EditText countEdit;
    private Group countGroup;
    private TextView countText;
    private EditText inputEdit;
    private RecyclerView classRecycler;
    private TextView classCountText;
    private View countLayoutView;
    private RecyclerView addChildRecycler;
    private TextView bottomButton;
    /**
     * Set by refreshData and onRefresh to ignore overlapping refreshes; while it is true, the next
     * successful load also shows a refresh-success toast, and every load callback clears it.
     */
    private boolean isLoading;
    /**
     * Expected class size, parsed from countEdit in showCountStep and raised to the loaded student
     * count in loadClassInfoSuccess; updateTotalCount uses it as the denominator of the progress
     * text.
     */
    private int classCount;
    private PhotoPicker photoPicker;
    private TextView confirmClassButton;
    private View keyboardAreaView;
    private ConstraintLayout rootLayout;
    private RefreshLayout refreshLayout;
    private View emptyAreaView;
    private TextView addNamesButton;
    private TextView inviteButton;
    private TextView photoButton;
    private TextView schoolNameText;
    private TextView nameText;
    private SchoolSelectDialog schoolPickerDialog;
    private TextView schoolSwitchView;
    public NBSTraceUnit _nbs_trace;

    /**
     * Attached to countEdit once step 1 starts; a value beginning with 0 is replaced by "1", so
     * typing "0" or "05" leaves "1" with the cursor after it, and the nested afterTextChanged call
     * stops because "1" has no leading zero.
     */
    private TextWatcher schoolNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().startsWith("0")) {
                countEdit.setText("1");
                countEdit.setSelection(1);
            }
            // The confirm button only changes its background here; the click handler itself checks
            // for an empty count.
            if (TextUtils.isEmpty(countEdit.getText())) {
                confirmButton.setBackgroundResource(R.drawable.bg_button_disabled);
            } else {
                confirmButton.setBackgroundResource(R.drawable.bg_button_enabled);
            }
        }
    };

    /**
     * Shows the clear icon only while the name input holds text.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(inputEdit.getText())) {
                clearInputImage.setVisibility(View.GONE);
            } else {
                clearInputImage.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected GuideClassOrStudentPresenter onCreatePresenter() {
        return new GuideClassOrStudentPresenter(this);
    }

    /**
     * With a non-empty classId, onInitView starts directly in state 3; schoolCount is not passed,
     * so it falls back to 1 and the school switch stays hidden.
     */
    public static Intent newIntent(Context context, String schoolName, String schoolId, String classId) {
        Intent intent = new Intent(context, GuideClassOrStudentActivity.class);
        intent.putExtra("schoolId", schoolId);
        intent.putExtra("schoolName", schoolName);
        intent.putExtra("classId", classId);
        return intent;
    }

    /**
     * Without a classId, onInitView starts in state 0 and loads the school's classes.
     */
    public static Intent newIntent(Context context, String schoolName, String schoolId, int schoolCount) {
        Intent intent = new Intent(context, GuideClassOrStudentActivity.class);
        intent.putExtra("schoolId", schoolId);
        intent.putExtra("schoolName", schoolName);
        intent.putExtra("schoolCount", schoolCount);
        return intent;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        setTitle(R.string.guide_select_class_title);
        photoPicker = PhotoPicker.getInstance();
        schoolId = getIntent().getStringExtra("schoolId");
        schoolCount = getIntent().getIntExtra("schoolCount", 1);
        schoolName = getIntent().getStringExtra("schoolName");
        classId = getIntent().getStringExtra("classId");

        schoolTitleText.setText(AppUtils.getFormattedString(R.string.guide_school_title, schoolName));

        schoolRecycler.setLayoutManager(new LinearLayoutManager(this));
        schoolAdapter = new MyClassAdapter(new ArrayList<EntityService.AllSchoolItem>());
        SpannableString string = new SpannableString(AppUtils.getString2(R.string.guide_class_empty));
        // Colours the last two characters of the empty-list text, which assumes the string
        // resource has at least two characters.
        string.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.color_highlight)), string.length() - 2, string.length(), 0);
        schoolAdapter.setEmptyView(createEmptyView(schoolRecycler, string));
        // A child click toggles membership: a class with ct set is left, any other is joined, and
        // the answer arrives in joinOrExitClassSuccess or joinOrExitClassError.
        schoolAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            EntityService.AllSchoolItem item = (EntityService.AllSchoolItem) schoolAdapter.getData().get(position);
            if (item != null) {
                showLoadingDialog();
                if (item.ct) {
                    presenter.exitClass2(item.id, schoolId);
                } else {
                    presenter.joinClass2(item.id, item.n, schoolId);
                }
            }
        });

        // An empty class name is ignored; success reloads the class list, and a name clash goes to
        // createClassError, which offers to join the existing class.
        createClassButton.setOnClickListener(v -> {
            if (TextUtils.isEmpty(classNameEdit.getText())) {
                return;
            }
            showLoadingDialog();
            presenter.createClass2(schoolId, classNameEdit.getText().toString());
        });

        inputEdit.addTextChangedListener(inputWatcher);
        // One button advances the flow; its meaning depends on currentState.
        confirmButton.setOnClickListener(v -> {
            if (currentState == 0) {
                boolean canContinue = false;
                // The first joined class in adapter order becomes the target, and every joined
                // class is counted; for example [A not joined, B joined, C joined] picks B and
                // counts 2, which later shows inviteButton.
                for (EntityService.AllSchoolItem item : schoolAdapter.getData()) {
                    if (item.ct) {
                        if (!canContinue) {
                            className = item.n;
                            classId = item.id;
                            canContinue = true;
                        }
                        createdClassCount++;
                    }
                }
                if (canContinue) {
                    currentState = 1;
                    schoolGroup.setVisibility(View.GONE);
                    countGroup.setVisibility(View.GONE);
                    nameGroup.setVisibility(View.VISIBLE);
                    // classInfoText shows the chosen school and class before the presenter is
                    // asked for the class's current student count.
                    classInfoText.setText(AppUtils.getFormattedString(R.string.guide_school_class, schoolName, className));
                    confirmButton.setBackgroundResource(R.drawable.bg_button_disabled);
                    countEdit.addTextChangedListener(schoolNameWatcher);
                    if (createdClassCount > 1) {
                        inviteButton.setVisibility(View.VISIBLE);
                    } else {
                        inviteButton.setVisibility(View.GONE);
                    }
                    schoolSwitchView.setVisibility(View.GONE);
                    refreshLayout.setEnabled(false);
                    showLoadingDialog();
                    // The count arrives in loadChildCountSuccess, which prefills countEdit, or in
                    // loadChildCountError, which only opens the keyboard.
                    presenter.loadChildCount(classId);
                } else {
                    ToastHelper.getInstance().showShortToast(this, R.string.guide_join_class_first);
                }
            } else if (currentState == 1) {
                // Step 1 needs a count before moving on.
                if (TextUtils.isEmpty(countEdit.getText())) {
                    return;
                }

                AppUtils.hideKeyboard(countEdit);
                currentState = 2;
                setTitle(R.string.guide_add_students_title);
                updateName();
                refreshLayout.setEnabled(true);

                // The layout switch runs 200 ms after the keyboard hide request; showCountStep
                // also loads the class's students.
                countEdit.postDelayed(() -> showCountStep(), 200);
            } else if (currentState == 2 || currentState == 3) {
                // Checks run in order: there must be at least one existing or pending student, no
                // unparsed text left in the input, and no pending name flagged as repeated.
                if (CollectionUtils.isEmpty(classInfoAdapter.getData()) && CollectionUtils.isEmpty(addChildAdapter.getData())) {
                    ToastHelper.getInstance().showShortToast(this, R.string.guide_no_students);
                    return;
                }
                if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                    ToastHelper.getInstance().showShortToast(this, R.string.guide_input_not_added);
                    return;
                }
                boolean hasRepeat = false;
                for (EntityService.AddChildItem item : addChildAdapter.getData()) {
                    if (item.repeated) {
                        hasRepeat = true;
                        break;
                    }
                }
                if (hasRepeat) {
                    ToastHelper.getInstance().showShortToast(this, R.string.guide_name_repeated);
                    return;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(R.string.guide_confirm_save);
                // With nothing pending, the dialog just finishes with RESULT_OK; otherwise it
                // uploads the pending names, and the answer arrives in addChildSuccess or
                // addChildRepeated.
                builder.setPositiveButton(R.string.guide_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    if (CollectionUtils.isEmpty(addChildAdapter.getData())) {
                        finishWithResult();
                        return;
                    }

                    showLoadingDialog();
                    List<String> names = new ArrayList<>();
                    for (EntityService.AddChildItem item : addChildAdapter.getData()){
                        names.add(item.name);
                    }

                    presenter.addChildren(classId, names);
                });
                builder.setNegativeButton(R.string.guide_cancel, (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        });

        // WhitespaceInputFilter is applied to the class name field.
        classNameEdit.setFilters(new InputFilter[]{new WhitespaceInputFilter()});

        // While a finger is down on the input, the parent is told not to intercept touch events so
        // the edit text keeps the gesture; returning false lets the edit text still handle the
        // event itself.
        inputEdit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });

        // Focusing the name input switches the presenter to TYPE_EDIT_NAME, so confirmClassButton
        // then only hides the keyboard.
        inputEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                presenter.setStudentCount(TYPE_EDIT_NAME);
            }
        });

        photoButton.setOnClickListener(this::onInviteClick);

        refreshLayout.setOnRefreshListener(this::onRefresh);

        // In TYPE_EDIT_MODIFY mode, presenter.getClassCount() is used as an index into the
        // existing students, and that index is bounds-checked before use.
        confirmClassButton.setOnClickListener(v -> {
            if (presenter.getStudentCount() != TYPE_EDIT_MODIFY) {
                AppUtils.hideKeyboard(inputEdit);
                return;
            }
            if (presenter.getClassCount() >= classInfoAdapter.getData().size()) {
                return;
            }
            EntityService.ClassItem child = classInfoAdapter.getData().get(presenter.getClassCount());
            // An empty name, or a name n equal to t, sends nothing and only hides the keyboard.
            if (TextUtils.isEmpty(child.n) || TextUtils.equals(child.n, child.t)) {
                AppUtils.hideKeyboard(inputEdit);
                return;
            }
            // A name longer than 15 characters is refused with the repeated-name toast, the same
            // limit checkDuplicates applies.
            if (child.n.length() > 15) {
                ToastHelper.getInstance().showShortToast(this, R.string.guide_name_repeated);
                return;
            }
            done(child.id, child.n);
        });

        // Empty input only hides the keyboard; otherwise the presenter splits the text, and the
        // items come back in addNameListSuccess.
        addNamesButton.setOnClickListener(v -> {
            if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                AppUtils.hideKeyboard(inputEdit);
                return;
            }
            presenter.parseNameList(inputEdit.getText().toString());
        });

        bottomButton.setOnClickListener(this::showHelpDialog);

        schoolSwitchView.setOnClickListener(this::showSchoolPicker);

        inviteButton.setOnClickListener(this::showInviteDialog);

        clearInputImage.setOnClickListener(this::clearInput);

        schoolRecycler.setAdapter(schoolAdapter);

        // Existing students are shown in a three-column grid, with an empty view that triggers a
        // reload when tapped.
        classRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        classInfoAdapter = new ClassInfoAdapter(new ArrayList<EntityService.ClassItem>(), presenter);
        SpannableString string1 = new SpannableString(AppUtils.getString2(R.string.guide_student_empty));
        string1.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.color_highlight)), string1.length() - 2, string1.length(), 0);
        classInfoAdapter.setEmptyView(createEmptyView(classRecycler, string1));
        classRecycler.setAdapter(classInfoAdapter);

        addChildRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        addChildAdapter = new AddChildAdapter(new ArrayList<EntityService.AddChildItem>(), presenter);
        // Removing a pending name re-runs checkDuplicates with no new items, so the flags, toast
        // and totals are recomputed for what remains.
        addChildAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            addChildAdapter.getData().remove(position);
            checkDuplicatesAsync(new ArrayList<>());
            AppUtils.hideKeyboard(inputEdit);
        });
        addChildRecycler.setAdapter(addChildAdapter);

        // Registers this activity for keyBoardShow and keyBoardHide, which swap the bottom
        // buttons.
        SoftKeyboardObserver.observe(this, this);
        showLoadingDialog();
        if (schoolCount <= 1) {
            schoolSwitchView.setVisibility(View.GONE);
        }
        // State 3 skips class selection: it asks for the school and class names and loads the
        // class's students at once.
        if (TextUtils.isEmpty(classId)) {
            currentState = 0;
            presenter.loadMyClasses(schoolId);
        } else {
            setTitle(R.string.guide_edit_students_title);
            currentState = 3;
            bottomButton.setVisibility(View.VISIBLE);
            nameGroup.setVisibility(View.GONE);
            schoolGroup.setVisibility(View.GONE);
            countGroup.setVisibility(View.VISIBLE);
            confirmButton.setText(R.string.guide_done);
            addChildRecycler.setVisibility(View.GONE);
            // countText starts as 0 out of classCount until loadClassInfoSuccess and
            // updateTotalCount run.
            countText.setText(AppUtils.getFormattedString(R.string.guide_student_count, 0, classCount));
            presenter.requestNames(schoolId, classId);
            presenter.loadClassInfo(classId, "");
        }
    }

    private void clearInput(View view) {
        inputEdit.setText("");
    }

    private void showInviteDialog(View view) {
        // Opens the class picker for the current class; the choice comes back through onDone.
        ClassPickerDialog dialog = ClassPickerDialog.newInstance(classId);
        dialog.setCallback(this);
        dialog.show(getSupportFragmentManager(), "");
    }

    private void showSchoolPicker(View view) {
        // The school picker receives only the current school as its list; a choice comes back
        // through onSelectSchool.
        List<NamePYItem> list = new ArrayList<>();
        NamePYItem item = new NamePYItem(schoolId, schoolName);
        list.add(item);
        schoolPickerDialog = new SchoolSelectDialog(this, this, list);
        schoolPickerDialog.show();
    }

    private void showHelpDialog(View view) {
        // Offers album (negative button) or camera (positive button); the picked image returns in
        // onActivityResult.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.guide_choose_photo);
        builder.setNegativeButton(R.string.guide_album, this::onAlbumPick);
        builder.setPositiveButton(R.string.guide_camera, this::onCameraPick);
        builder.show();
    }

    private void onInviteClick(View view) {
        // Opens the same class picker as showInviteDialog, with this activity as the callback.
        ClassPickerDialog dialog = ClassPickerDialog.newInstance(classId);
        dialog.setCallback(this);
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Switches the screen to the student list, takes the typed count as classCount and loads the
     * class's students.
     */
    private void showCountStep() {
        inviteButton.setVisibility(View.GONE);
        nameGroup.setVisibility(View.GONE);
        schoolGroup.setVisibility(View.GONE);
        countGroup.setVisibility(View.VISIBLE);
        schoolSwitchView.setVisibility(View.GONE);
        // An empty count leaves classCount at its previous value.
        if (!TextUtils.isEmpty(countEdit.getText().toString())) {
            classCount = Integer.parseInt(countEdit.getText().toString());
        }
        addChildRecycler.setVisibility(View.GONE);
        bottomButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.guide_done);
        countText.setText(AppUtils.getFormattedString(R.string.guide_student_count, 0, classCount));
        showLoadingDialog();
        currentState = 2;
        presenter.loadClassInfo(classId, "");
    }

    /**
     * Prefills the count and puts the cursor at its end; for example 32 becomes "32" with
     * selection 2, then the field is focused and the keyboard toggled.
     */
    private void fillCountAndFocus(int count) {
        countEdit.setText(String.valueOf(count));
        if (!TextUtils.isEmpty(countEdit.getText().toString())) {
            countEdit.setSelection(countEdit.getText().toString().length());
        }
        countEdit.setFocusable(true);
        countEdit.setFocusableInTouchMode(true);
        countEdit.requestFocus();
        AppUtils.toggleKeyboard(this, countEdit);
    }

    /**
     * Same focus and keyboard steps as fillCountAndFocus, without writing a value.
     */
    private void showCountKeyboard() {
        countEdit.setFocusable(true);
        countEdit.setFocusableInTouchMode(true);
        countEdit.requestFocus();
        AppUtils.toggleKeyboard(this, countEdit);
    }

    private void updateName() {
        schoolNameText.setText(schoolName);
        nameText.setText(className);
    }

    /**
     * Answers the class-exists dialog by joining the existing class under the name from the error.
     */
    private void retryCreateClass(String classId, String className, String schoolId, DialogInterface dialog, int which) {
        dialog.dismiss();
        showLoadingDialog();
        presenter.joinClass2(classId, className, schoolId);
    }

    /**
     * Marks success for the caller and stores classId as the account's current class before
     * closing.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        DataCenter.getAccountStorage().setCurrentClassId(classId);
        finish();
    }

    private View createEmptyView(RecyclerView recyclerView, SpannableString string) {
        // Inflated against the recycler's parent for layout params but not attached; the adapter
        // places it.
        View view = getLayoutInflater().inflate(R.layout.layout_empty_retry, (ViewGroup) recyclerView.getParent(), false);
        TextView textView = (TextView) view.findViewById(R.id.tv_empty);
        textView.setText(string);
        view.setOnClickListener(this::refreshData);
        return view;
    }

    /**
     * Tapping an empty view reloads whichever list the current step shows: the class list in state
     * 0, otherwise the class's students.
     */
    private void refreshData(View view) {
        if (isLoading) {
            return;
        }
        showLoadingDialog();
        isLoading = true;
        if (currentState == 0) {
            showLoadingDialog();
            presenter.loadMyClasses(schoolId);
        } else {
            showLoadingDialog();
            presenter.loadClassInfo(classId, "");
        }
    }

    /**
     * Pull-to-refresh reloads the list for the current step; state 1 has no branch here, and
     * refresh is disabled while in it.
     */
    private void onRefresh() {
        if (currentState == 2 || currentState == 3) {
            if (isLoading) {
                return;
            }
            isLoading = true;
            presenter.loadClassInfo(classId, "");
        } else if (currentState == 0) {
            if (isLoading) {
                return;
            }
            isLoading = true;
            presenter.loadMyClasses(schoolId);
        }
    }

    private void onCameraPick(DialogInterface dialog, int which) {
        photoPicker.openCamera(this);
    }

    private void onAlbumPick(DialogInterface dialog, int which) {
        photoPicker.openAlbum(this);
    }

    /**
     * Forwards permission results so PhotoPicker can continue a camera or album request that
     * needed a permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        photoPicker.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_guide_class_or_student);
        schoolTitleText = (TextView) this.findViewById(R.id.tv_school_title);
        schoolRecycler = (RecyclerView) this.findViewById(R.id.rv_class_list);
        classNameEdit = (EditText) this.findViewById(R.id.et_class_name);
        createClassButton = (TextView) this.findViewById(R.id.tv_create_class);
        confirmButton = (TextView) this.findViewById(R.id.tv_confirm);
        schoolGroup = (Group) this.findViewById(R.id.group_class);
        nameGroup = (Group) this.findViewById(R.id.group_name);
        classInfoText = (TextView) this.findViewById(R.id.tv_class_info);
        countEdit = (EditText) this.findViewById(R.id.et_count);
        countGroup = (Group) this.findViewById(R.id.group_count);
        countText = (TextView) this.findViewById(R.id.tv_count);
        inputEdit = (EditText) this.findViewById(R.id.et_input);
        addChildRecycler = (RecyclerView) this.findViewById(R.id.rv_add_child);
        classCountText = (TextView) this.findViewById(R.id.tv_class_count);
        classRecycler = (RecyclerView) this.findViewById(R.id.rv_class_info);
        bottomButton = (TextView) this.findViewById(R.id.tv_bottom);
        clearInputImage = (ImageView) this.findViewById(R.id.iv_clear_input);
        schoolSwitchView = (TextView) this.findViewById(R.id.tv_switch_school);
        inviteButton = (TextView) this.findViewById(R.id.tv_invite);
        confirmClassButton = (TextView) this.findViewById(R.id.tv_confirm_class);
        countLayoutView = this.findViewById(R.id.view_count_layout);
        keyboardAreaView = this.findViewById(R.id.view_keyboard_area);
        addNamesButton = (TextView) this.findViewById(R.id.tv_add_names);
        emptyAreaView = this.findViewById(R.id.view_empty_area);
        rootLayout = (ConstraintLayout) this.findViewById(R.id.cl_root);
        photoButton = (TextView) this.findViewById(R.id.tv_photo);
        schoolNameText = (TextView) this.findViewById(R.id.tv_school_name);
        nameText = (TextView) this.findViewById(R.id.tv_name);
        refreshLayout = (RefreshLayout) this.findViewById(R.id.refresh_layout);
        initToolbar();
    }

    @Override
    public void loadSchoolSuccess(String schoolName, String schoolId, String schoolPublicClassId) {

    }

    /**
     * Replaces the class list and derives the confirm button look from whether any class is
     * joined.
     */
    @Override
    public void loadClassSuccess(List<EntityService.AllSchoolItem> allClassList) {
        dismissLoadingDialog();
        // The toast appears only when the load came from a user refresh, signalled by isLoading.
        if (isLoading) {
            ToastHelper.getInstance().showShortToast(this, R.string.guide_refresh_success);
        }
        refreshLayout.setRefreshing(false);
        isLoading = false;
        schoolAdapter.setNewData(allClassList);
        schoolTitleText.setText(AppUtils.getFormattedString(R.string.guide_school_title, schoolName));
        // The confirm button looks enabled when any loaded class is joined.
        boolean anyJoined = false;
        if (!CollectionUtils.isEmpty(allClassList)) {
            for (EntityService.AllSchoolItem item : allClassList) {
                anyJoined |= item.ct;
            }
        }
        if (anyJoined) {
            confirmButton.setBackgroundResource(R.drawable.bg_button_enabled);
        } else {
            confirmButton.setBackgroundResource(R.drawable.bg_button_disabled);
        }
    }

    @Override
    public void loadClassError() {
        dismissLoadingDialog();
        refreshLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void createClassSuccess(String name) {
        ToastHelper.getInstance().showShortMessage(this, name);
        classNameEdit.setText("");
        presenter.loadMyClasses(schoolId);
    }

    @Override
    public void createClassError(String classId, String name, String schoolId) {
        dismissLoadingDialog();
        classNameEdit.setText("");
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.guide_class_exists);
        builder.setPositiveButton(R.string.guide_join_class, (dialog, which) -> retryCreateClass(classId, name, schoolId, dialog, which));
        builder.setNegativeButton(R.string.guide_not_join, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void joinOrExitClassSuccess(String msgText, boolean isJoin, String classId, String className) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, msgText);
        boolean canContinue = false;
        for (int i = 0; i < schoolAdapter.getData().size(); i++) {
            EntityService.AllSchoolItem item = (EntityService.AllSchoolItem) schoolAdapter.getData().get(i);
            if (TextUtils.equals(item.id, classId)) {
                item.ct = isJoin;
                schoolAdapter.notifyItemChanged(i, "");
            }
            if (item.ct && !canContinue) {
                canContinue = true;
            }
        }

        if (canContinue) {
            confirmButton.setBackgroundResource(R.drawable.bg_button_enabled);
        } else {
            confirmButton.setBackgroundResource(R.drawable.bg_button_disabled);
        }
    }

    @Override
    public void joinOrExitClassError(String msgText) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, msgText);
    }

    @Override
    public void loadClassInfoSuccess(List<EntityService.ClassItem> classItemList) {
        if (isLoading) {
            ToastHelper.getInstance().showShortToast(this, R.string.guide_refresh_success);
        }
        refreshLayout.setRefreshing(false);
        isLoading = false;
        classInfoAdapter.getData().clear();
        classInfoAdapter.getData().addAll(classItemList);
        checkDuplicatesAsync(new ArrayList<>());
        if (!CollectionUtils.isEmpty(classItemList)) {
            // classCount never drops below the loaded size; for example an expected 30 with 35
            // loaded becomes 35.
            if (classItemList.size() > classCount) {
                classCount = classItemList.size();
            }
            classCountText.setText(AppUtils.getFormattedString(R.string.guide_class_student_count, classItemList.size()));
        } else {
            classCountText.setText("");
        }

        dismissLoadingDialog();
    }

    @Override
    public void loadClassInfoError() {
        dismissLoadingDialog();
        refreshLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void addNameListSuccess(List<EntityService.AddChildItem> addChildItems) {
        checkDuplicatesAsync(addChildItems);
        inputEdit.setText("");
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
    }

    private void checkDuplicatesAsync(List<EntityService.AddChildItem> addChildItems) {
        // Runs checkDuplicates through runOnUiThread.
        runOnUiThread(() -> checkDuplicates(addChildItems));
    }

    // Counts every name among new, pending and existing children; a name seen more than once
    // or longer than 15 characters is marked as repeated.
    private void checkDuplicates(List<EntityService.AddChildItem> addChildItems) {
        // An AtomicBoolean is used because the flag is read inside the lambda posted at the end,
        // which needs an effectively final variable.
        final AtomicBoolean hasRepeated = new AtomicBoolean(false);
        Map<String, Integer> names = new HashMap<>();
        // Holds the names of the incoming batch only, used to detect clashes with names already
        // listed.
        Set<String> sets = new HashSet<>();
        for (EntityService.AddChildItem item : addChildItems) {
            sets.add(item.name);
            if (names.containsKey(item.name)) {
                Integer count = names.get(item.name);
                if (count != null) {
                    names.put(item.name, count + 1);
                }
            } else {
                names.put(item.name, 1);
            }
        }
        // Pending names are counted before the new items are added to that list, so each name is
        // counted once per list it appears in.
        for (EntityService.AddChildItem item : addChildAdapter.getData()) {
            if (names.containsKey(item.name)) {
                Integer count = names.get(item.name);
                if (count != null) {
                    names.put(item.name, count + 1);
                }
            } else {
                names.put(item.name, 1);
            }
        }
        for (EntityService.ClassItem item : classInfoAdapter.getData()) {
            if (names.containsKey(item.n)) {
                Integer count = names.get(item.n);
                if (count != null) {
                    names.put(item.n, count + 1);
                }
            } else {
                names.put(item.n, 1);
            }
        }
        // A pending name equal to a new one triggers the repeated toast.
        for (EntityService.AddChildItem item : addChildAdapter.getData()) {
            if (sets.contains(item.name) && !hasRepeated.get()){
                hasRepeated.set(true);
            }
        }
        // New items go to the front of the pending list, then every pending item gets its flag;
        // for example existing [A], pending [B] and new [A, C] give counts A=2, B=1, C=1, the
        // pending list [A, C, B], and A flagged in both lists.
        addChildAdapter.getData().addAll(0, addChildItems);
        for (EntityService.AddChildItem item : addChildAdapter.getData()) {
            Integer count = names.get(item.name);
            if (count != null && count > 1) {
                item.repeated = true;
            } else {
                // A name counted only once is still flagged when longer than 15 characters.
                item.repeated = item.name.length() > 15;
            }
        }
        for (EntityService.ClassItem item : classInfoAdapter.getData()) {
            Integer count = names.get(item.n);
            if (count != null && count > 1) {
                item.repeated = true;
            } else {
                item.repeated = item.n.length() > 15;
            }
            // An existing student named like a new item also triggers the toast; with an empty
            // batch the set is empty, so flags refresh without a toast.
            if (sets.contains(item.n) && !hasRepeated.get()){
                hasRepeated.set(true);
            }
        }
        // The adapter refresh, the toast and the totals are posted to the main thread.
        runOnUiThread(() -> {
            classInfoAdapter.notifyDataSetChanged();
            addChildAdapter.notifyDataSetChanged();
            if (hasRepeated.get()){
                ToastHelper.getInstance().showShortToast(this, R.string.guide_name_repeated);
            }
            updateTotalCount();
        });
    }

    private void updateTotalCount() {
        // Sums pending and existing students; the denominator is the larger of that total and
        // classCount, so 25 of 30 shows 25/30 and 35 against 30 shows 35/35.
        int totalCount = 0;
        if (!CollectionUtils.isEmpty(addChildAdapter.getData())) {
            totalCount += addChildAdapter.getData().size();
            // The pending area is visible only while names are pending.
            emptyAreaView.setVisibility(View.VISIBLE);
            addChildRecycler.setVisibility(View.VISIBLE);
        } else {
            emptyAreaView.setVisibility(View.GONE);
            addChildRecycler.setVisibility(View.GONE);
        }
        if (!CollectionUtils.isEmpty(classInfoAdapter.getData())) {
            totalCount += classInfoAdapter.getData().size();
        }
        if (totalCount > classCount) {
            countText.setText(AppUtils.getFormattedString(R.string.guide_student_count, totalCount, totalCount));
        } else {
            countText.setText(AppUtils.getFormattedString(R.string.guide_student_count, totalCount, classCount));
        }
        if (totalCount > 0) {
            confirmButton.setBackgroundResource(R.drawable.bg_button_enabled);
        } else {
            confirmButton.setBackgroundResource(R.drawable.bg_button_disabled);
        }
    }

    public void done(String id, String newChildName) {
        // Sends a new name for an existing student; the reply is handled by the presenter.
        showLoadingDialog();
        presenter.updateChild2(classId, id, newChildName);
    }

    @Override
    public void handImageSuccess(List<String> names) {
        dismissLoadingDialog();
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(name);
            builder.append(" ");
        }
        inputEdit.postDelayed(() -> appendRecognizedText(builder), 300);
    }

    @Override
    public void handleImageFail() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.guide_recognize_failed);
    }

    private void appendRecognizedText(StringBuilder builder) {
        // Appends rather than replaces, so text typed earlier is kept; the cursor moves to the end
        // and the keyboard is toggled.
        inputEdit.append(builder.toString());
        if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
            inputEdit.setSelection(inputEdit.getText().toString().length());
        }
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
        AppUtils.toggleKeyboard(this, inputEdit);
    }

    @Override
    public void addChildSuccess() {
        inputEdit.setText("");
        addChildAdapter.getData().clear();
        addChildAdapter.notifyDataSetChanged();
        presenter.loadClassInfo(classId, "");
        if (currentState == 3) {
            ToastHelper.getInstance().showShortToast(this, R.string.guide_add_success);
        }
        this.inputEdit.postDelayed(() -> finishWithResult(), 200);
    }

    @Override
    public void addChildRepeated(List<EntityService.AddChildItem> addChildItems) {
        presenter.loadClassInfo(classId, "");
        ToastHelper.getInstance().showShortToast(this, R.string.guide_name_repeated);
        for (EntityService.AddChildItem item : addChildItems){
            item.t = item.name;
        }
        addChildAdapter.setNewData(addChildItems);
    }

    @Override
    public void onSelectSchool(NamePYItem item) {
        if (item != null) {
            showLoadingDialog();
            schoolName = item.getName();
            schoolId = item.getId();
            schoolTitleText.setText(AppUtils.getFormattedString(R.string.guide_school_title, schoolName));
            presenter.loadMyClasses(schoolId);
        }
    }

    @Override
    public void keyBoardShow(int keyboardHeight) {
        bottomButton.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        keyboardAreaView.setVisibility(View.GONE);
        if (currentState == 2 || currentState == 3) {
            confirmClassButton.setVisibility(View.VISIBLE);
            countLayoutView.setVisibility(View.VISIBLE);
        } else if (currentState == 1) {
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    private void resetLayoutAfterKeyboardHide() {
        // Moves focus to the root layout, then restores the bottom buttons hidden by keyBoardShow.
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        if (currentState == 2 || currentState == 3) {
            bottomButton.setVisibility(View.VISIBLE);
            confirmClassButton.setVisibility(View.GONE);
            countLayoutView.setVisibility(View.GONE);
        }
        confirmButton.setVisibility(View.VISIBLE);
        keyboardAreaView.setVisibility(View.VISIBLE);
    }

    @Override
    public void keyBoardHide(int hiddenHeight) {
        // The restore runs 100 ms after the hide event.
        confirmButton.postDelayed(() -> resetLayoutAfterKeyboardHide(), 100);
    }

    @Override
    public void onDone(QuickSwitchClassItem classItem) {
        if (classItem != null) {
            schoolId = classItem.getSchoolId();
            schoolName = classItem.getSchoolName();
            classId = classItem.getClassId();
            className = classItem.getName();
            if (currentState == 2 || currentState == 3) {
                updateName();
                showLoadingDialog();
                presenter.loadClassInfo(classId, "");
            } else {
                classInfoText.setText(AppUtils.getFormattedString(R.string.guide_school_class, schoolName, className));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored; otherwise PhotoPicker gets the result first,
        // and the image path for the matching request goes to handleImage, answered by
        // handImageSuccess or handleImageFail.
        if (resultCode != RESULT_OK) {
            return;
        }
        photoPicker.onActivityResult(requestCode, resultCode, data);
        if (photoPicker.isCameraRequest(requestCode)) {
            showLoadingDialog();
            presenter.handleImage(photoPicker.getCameraImagePath());
        } else if (photoPicker.isAlbumRequest(requestCode)) {
            showLoadingDialog();
            presenter.handleImage(photoPicker.getAlbumImagePath());
        }
    }

    @Override
    public void loadChildCountSuccess(int childCount) {
        dismissLoadingDialog();
        countEdit.postDelayed(() -> fillCountAndFocus(childCount), 300);
    }

    @Override
    public void loadChildCountError() {
        dismissLoadingDialog();
        countEdit.postDelayed(() -> showCountKeyboard(), 300);

    }

    @Override
    public void getNameSuccess(String schoolName, String className) {
        this.className = className;
        this.schoolName = schoolName;
        updateName();
    }

    @Override
    public void onBackPressed() {
        if (currentState == 1) {
            nameGroup.setVisibility(View.GONE);
            schoolGroup.setVisibility(View.VISIBLE);
            countGroup.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
            currentState = 0;
            showLoadingDialog();
            countEdit.setText("");
            createdClassCount = 0;
            if (schoolCount > 1) {
                schoolSwitchView.setVisibility(View.VISIBLE);
            } else {
                schoolSwitchView.setVisibility(View.GONE);
            }
            refreshLayout.setEnabled(true);
            presenter.loadMyClasses(schoolId);
            return;
        }
        if (currentState == 2) {
            schoolSwitchView.setVisibility(View.GONE);
            if (createdClassCount > 1) {
                inviteButton.setVisibility(View.VISIBLE);
            } else {
                inviteButton.setVisibility(View.GONE);
            }
            refreshLayout.setEnabled(false);
            setTitle(R.string.guide_select_class_title);
            nameGroup.setVisibility(View.VISIBLE);
            schoolGroup.setVisibility(View.GONE);
            countGroup.setVisibility(View.GONE);
            addChildAdapter.getData().clear();
            inputEdit.setText("");
            confirmButton.setText(R.string.guide_next);
            bottomButton.setVisibility(View.GONE);
            addChildRecycler.setVisibility(View.GONE);
            emptyAreaView.setVisibility(View.GONE);
            currentState = 1;
            countEdit.setText("");
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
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
