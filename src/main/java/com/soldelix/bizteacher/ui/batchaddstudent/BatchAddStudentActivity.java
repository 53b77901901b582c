/*
 * Lets a teacher type several student names, one per line, check them, and send them to the
 * presenter as new members of a class. The presenter loads the class title and its current
 * members; those members fill a letter-indexed list, and their nicknames are what validateNames
 * checks new names against. Names can also come from a photo: the picker result goes to the
 * presenter for text recognition, and the recognized words are merged into the text box. Most
 * presenter callbacks dismiss the loading dialog that was shown before the matching request.
 */
package com.soldelix.bizteacher.ui.batchaddstudent;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizteacher.adapter.BatchNameAdapter;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.ClassSwitchDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Route(path = "/biz/addStudent")
public class BatchAddStudentActivity extends MvpActivity<BatchAddStudentPresenter> implements BatchAddStudentView, View.OnClickListener, ClassSwitchDialog.ClassSelectListener {

    /**
     * 姓名输入框
     */
    private EditText nameInput;

    /**
     * Shows the "grade·class" title from the presenter; tapping it opens the class switch dialog.
     */
    private TextView nameLabel;

    private LinearLayoutManager layoutManager;

    /**
     * Holds the class's current members; their nicknames are the set that new names must not
     * repeat.
     */
    private BatchNameAdapter adapter;

    /**
     * Letter index beside the list; its letters come from loadStudentListComplete and touches call
     * scrollToLetter.
     */
    private SideBar sideBar;

    private PhotoPicker photoPicker;

    /**
     * Recreated on every tap of the class label.
     */
    private ClassSwitchDialog classDialog;

    /**
     * 校验输入的内容
     * @param allName  全部的名字
     * @param update 是否更新
     * @return 校验后的名字
     */
    private List<String> validateNames(List<String> allName, boolean update) {
        // Holds each non-empty name seen so far, valid or not, in input order; it catches repeats
        // within the input and is the list returned when nothing is wrong.
        List<String> allNames = new ArrayList<>();

        List<String> invalidList = new ArrayList<>();
        List<String> validList = new ArrayList<>();

        Set<String> nicknameSet = new HashSet<>();
        for (BatchNameItem item : adapter.getItems()) {
            nicknameSet.add(item.getNickName());
        }

        for (String name : allName) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            // A name is rejected if it repeats an earlier line, matches an existing member's
            // nickname, or has more than 15 characters; the first copy of a repeat stays valid.
            // Example: input Amy, Bob, Amy with member Bob gives Amy valid, Bob invalid and the
            // second Amy invalid.
            if (allNames.contains(name) || nicknameSet.contains(name) || name.length() > 15) {
                invalidList.add(name);
            }
            else {
                validList.add(name);
            }
            allNames.add(name);
        }

        com.winom.olog.Log.info("BatchAddStudentActivity", "allName: " + allName);
        com.winom.olog.Log.info("BatchAddStudentActivity", "valid: " + validList);
        com.winom.olog.Log.info("BatchAddStudentActivity", "invalid: " + invalidList);

        // 如果不需要更新, 且没有非法的名字, 直接转发后台
        if (!update && invalidList.isEmpty()) {
            return allNames;
        }

        // Otherwise the text box is rewritten with invalid names first, then valid ones, and null
        // is returned, which callers take as "do not submit".
        StringBuilder sb = new StringBuilder();
        for (String str : invalidList) {
            sb.append(str).append("\n");
        }

        // End of the invalid block without its last newline, or -1 when no name is invalid. Trace:
        // invalid Bob and Amy give "Bob\nAmy\n" and len 7; after valid Amy is added and the final
        // newline dropped, the text is "Bob\nAmy\nAmy" and chars 0 to 7 turn red.
        int len = sb.length() - 1;
        for (String str : validList) {
            sb.append(str).append("\n");
        }
        // Guarded because both lists are empty when every line was blank.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        SpannableString ss = new SpannableString(sb);
        // Positive exactly when some name is invalid, since every name has at least one character.
        if (len > 0) {
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        nameInput.setText(ss);
        // Puts the cursor after the red block so the names to fix are at hand; with no invalid
        // names it goes to the end.
        nameInput.setSelection(len > 0 ? len : ss.length());

        if (!invalidList.isEmpty()) {
            ToastHelper.getInstance().show(this, StringIds.d0);
        }

        return null;
    }

    /**
     * Treats an empty first letter as "#", the same default the presenter assigns, and scrolls to
     * the first match only; nothing happens if no item matches.
     */
    private void scrollToLetter(String pinyin) {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            BatchNameItem item = adapter.getItems().get(i);
            String item_letter = TextUtils.isEmpty(item.getFirstLetter()) ? "#" : item.getFirstLetter();
            if (item_letter.equals(pinyin)) {
                layoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    /**
     * Negative-button handler of the photo chooser; the picture comes back in onActivityResult.
     */
    private void onTakePhotoClick(DialogInterface dialogInterface, int which) {
        photoPicker.takePhoto(this);
    }

    private void onPickAlbumClick(DialogInterface dialogInterface, int which) {
        photoPicker.pickFromAlbum(this);
    }

    /**
     * Blank lines from the split are dropped by validateNames; the loading dialog and the request
     * only happen when every name passes.
     */
    private void submitNames(View view) {
        String nameText = nameInput.getText().toString();
        if (TextUtils.isEmpty(nameText)) {
            ToastHelper.getInstance().show(this, StringIds.Ga);
            return;
        }
        String[] names = nameText.split("\n");
        List<String> allNames = Arrays.asList(names);
        List<String> valid = validateNames(allNames, false);
        if (valid == null) {
            return;
        }
        showLoadingDialog();
        presenter.submitStudents(valid);
    }

    @Override
    protected BatchAddStudentPresenter onCreatePresenter() {
        return new BatchAddStudentPresenter(this);
    }

    @Override
    public void addStudentFail() {
        dismissLoadingDialog();
        ToastHelper.getInstance().show(this, StringIds.c0);
    }

    /**
     * Called after the presenter has put a fresh member list into the adapter, so re-checking with
     * update=true paints the names that now clash with members in red.
     */
    @Override
    public void addStudentRepeat() {
        dismissLoadingDialog();
        String nameText = nameInput.getText().toString();
        List<String> allNames = Arrays.asList(nameText.split("\n"));
        validateNames(allNames, true);
        ToastHelper.getInstance().show(this,  StringIds.d0);
    }

    /**
     * The member list refreshes separately, because the presenter reloads class data after a
     * successful add.
     */
    @Override
    public void addStudentSuccess() {
        dismissLoadingDialog();
        nameInput.setText("");
        ToastHelper.getInstance().show(this, StringIds.f0);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        setTitle(StringIds.e0);
        // With no "classId" extra the presenter falls back to the stored current class.
        String classId = null;
        if (getIntent() != null) {
            classId = getIntent().getStringExtra("classId");
        }
        showLoadingDialog();
        presenter.loadClassData(classId);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.f);
        initToolbar();

        nameInput = findViewById(IdRes.Z0);
        nameLabel = findViewById(IdRes.Y4);
        photoPicker = PhotoPicker.getInstance();

        findViewById(IdRes.v3).setOnClickListener(this);
        nameLabel.setOnClickListener(this);

        RecyclerView recyclerView = findViewById(IdRes.m0);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BatchNameAdapter();
        recyclerView.setAdapter(adapter);

        sideBar = findViewById(IdRes.N4);
        TextView letterHint = findViewById(IdRes.u8);

        sideBar.setOnTouchingLetterChangedListener(pinyin -> scrollToLetter(pinyin));

        sideBar.setTextView(letterHint);

        findViewById(IdRes.z4).setOnClickListener(this::submitNames);
    }

    /**
     * Recognized words come first and the existing lines are added after them, so an existing line
     * repeating a recognized word is the one marked. update=true means this path never submits.
     * Example: recognized Amy with box "Amy\nBob" gives Amy, Amy, Bob, and the second Amy turns
     * red.
     */
    @Override
    public void handImageSuccess(List<String> words) {
        // 添加原有的姓名
        String nameText = nameInput.getText().toString();
        if (!TextUtils.isEmpty(nameText)) {
            List<String> allNames = Arrays.asList(nameText.split("\n"));
            words.addAll(allNames);
        }
        validateNames(words, true);
        dismissLoadingDialog();
    }

    @Override
    public void handleImageFail() {
        dismissLoadingDialog();
        ToastHelper.getInstance().show(this, StringIds.n6);
    }

    @Override
    public void loadDataFail() {
        dismissLoadingDialog();
    }

    @Override
    public void loadNameComplete(String name) {
        nameLabel.setText(name);
    }

    @Override
    public void loadStudentListComplete(List<BatchNameItem> list) {
        dismissLoadingDialog();
        // Letters are deduplicated in the order the items arrive, so the side bar follows the
        // list's sort order.
        List<String> letters = new ArrayList<>();
        for (BatchNameItem item : list) {
            if (!letters.contains(item.getFirstLetter())) {
                letters.add(item.getFirstLetter());
            }
        }
        sideBar.setPyData(letters.toArray(new String[letters.size()]));
        sideBar.invalidate();
        adapter.setItems(list);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns before photoPicker sees it, so no recognition starts.
        if (resultCode != RESULT_OK) {
            return;
        }
        photoPicker.onActivityResult(requestCode, resultCode, data);
        // Camera and album results use different URIs from the picker; any other request code is
        // ignored here.
        if (photoPicker.isCaptureRequest(requestCode)) {
            showLoadingDialog();
            presenter.recognizeImage(photoPicker.getCaptureUri());
        }
        else if (photoPicker.isAlbumRequest(requestCode)) {
            showLoadingDialog();
            presenter.recognizeImage(photoPicker.getAlbumUri());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.v3) {
            // Chooser with take-photo as the negative button and album as the positive one.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.r6)
                    .setNegativeButton(StringIds.M2, this::onTakePhotoClick)
                    .setPositiveButton(StringIds.N2, this::onPickAlbumClick)
                    .show();

        }
        else if (v.getId() == IdRes.Y4){
            // Opens the dialog with the current class preselected, using the presenter's classId
            // and className.
            List<QuickSwitchClassItem> items = new ArrayList<>();
            QuickSwitchClassItem item = new QuickSwitchClassItem();
            item.setClassId(presenter.classId);
            item.setName(presenter.className);
            item.setType(2);
            items.add(item);
            classDialog = new ClassSwitchDialog(this, this, true);
            classDialog.setPreselected(items);
            classDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        photoPicker.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onSelectClass(List<QuickSwitchClassItem> selected, boolean gradeChanged, List<QuickSwitchClassItem> removed) {
        // Only the first selected class is used; storing it as the current class means later loads
        // without an id fall back to it.
        if (!CollectionUtils.isEmpty(selected)) {
            String classId = selected.get(0).getClassId();
            DataCenter.getAccountStorage().setCurrentClassId(classId);
            presenter.loadClassData(classId);
        }
    }
}
