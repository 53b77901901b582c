/*
 * Shows the current user's nickname and lets the user edit it in place, switching between a show
 * mode and an edit mode kept in the mode field. Views are bound in onInitData, then onInitView
 * wires the listeners and applies the starting show mode through updateViewVisibility. Tapping the
 * edit row enters edit mode, the back key leaves it, and the toolbar's right text sends a
 * non-blank name on a worker thread through TimelineService. On success the stored account
 * nickname is updated, a SetNameEvent is posted and the screen closes; on failure the submitting
 * flag is cleared so the user can try again.
 */
package com.soldelix.appcommon.ui.information;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.appcommon.model.SetNameEvent;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import org.greenrobot.eventbus.EventBus;

import app.data.local.AccountInfo;
import app.util.AppUtils;
import app.config.UrlBuilder;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

public class PersonInformationActivity extends AppActivity {
    /**
     * 修改前显示
     */
    public static final int MODE_SHOW = 0;
    /**
     * 修改中
     */
    public static final int MODE_EDIT = 1;
    private TextView hintView;
    private TextView nameView;
    private EditText nameEdit;
    private TextView helpButton;
    private View editButton;
    private ImageView clearIcon;
    /**
     * Holds MODE_SHOW or MODE_EDIT; enterEditMode and onBackPressed change it, and
     * updateViewVisibility reads it to decide which views to show.
     */
    private int mode;
    /**
     * Set before a rename request starts and cleared only in showModifyFailed or
     * onNameModifySuccess, so a second tap on save while a request runs just shows a toast.
     */
    private boolean submitting = false;

    public static Intent newIntent(Context context) {
        return new Intent(context, PersonInformationActivity.class);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Uses the view fields assigned in onInitData, so those must already be bound when this
        // runs.
        super.onInitView(savedInstanceState);
        mode = MODE_SHOW;
        // The save text is added hidden here; enterEditMode makes it visible and onBackPressed
        // hides it again.
        addRightTextView(false, AppUtils.getString(StringRes.save));
        editButton.setOnClickListener(v -> enterEditMode(v));
        // With an empty stored nickname the layout's default text is left in place.
        if (!TextUtils.isEmpty(DataCenter.getAccountStorage().getCurrentUser().getNickname())) {
            nameView.setText(DataCenter.getAccountStorage().getCurrentUser().getNickname());
        }
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the clear icon while the field is empty and shows it as soon as there is
                // text, so typing or clearing toggles it.
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    clearIcon.setVisibility(View.GONE);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        clearIcon.setOnClickListener(v -> clearName(v));
        helpButton.setOnClickListener(v -> openAddressHelp(v));
        updateViewVisibility();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activity_person_information);
        nameEdit = findViewById(ViewIds.et_name);
        editButton = findViewById(ViewIds.layout_edit_name);
        hintView = findViewById(ViewIds.tv_name_hint);
        nameView = findViewById(ViewIds.tv_name);
        helpButton = findViewById(ViewIds.tv_address);
        initToolbar();
        setToolbarTitle(getString(StringRes.person_information));
        clearIcon = findViewById(ViewIds.iv_clear);
    }


    private void enterEditMode(View v) {
        // Switches the views and toolbar before the nickname check, so edit mode is entered even
        // when there is no nickname to prefill.
        mode = MODE_EDIT;
        updateViewVisibility();
        setRightText(View.VISIBLE, AppUtils.getString(StringRes.save));
        setToolbarTitle(getString(StringRes.edit_name));
        // With no stored nickname the field is not filled and no focus is requested. Otherwise the
        // cursor goes to the end, e.g. after the fourth character of a four-character name.
        if (TextUtils.isEmpty(DataCenter.getAccountStorage().getCurrentUser().getNickname())) {
            return;
        }
        nameEdit.setText(DataCenter.getAccountStorage().getCurrentUser().getNickname());
        nameEdit.setFocusable(true);
        nameEdit.requestFocus();
        nameEdit.setSelection(DataCenter.getAccountStorage().getCurrentUser().getNickname().length());
    }

    private void clearName(View v) {
        nameEdit.setText("");
    }

    private void openAddressHelp(View v) {
        // The page is built by UrlBuilder and opened through the "/app/help" route with an empty
        // title.
        String url = UrlBuilder.buildUrl("/parent/index.html?pageType=addressEdit&type=user&edit=able");
        ARouter.getInstance().build("/app/help")
                .withString("url", url)
                .withString("title", "")
                .navigation(this);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back returns to show mode, hides the keyboard and the save text, and
        // leaves the screen open; only in show mode does it close the screen.
        if (mode == MODE_EDIT) {
            setToolbarTitle(getString(StringRes.person_information));
            mode = MODE_SHOW;
            AppUtils.hideKeyboard(nameEdit);
            setRightText(View.GONE, AppUtils.getString(StringRes.save));
            updateViewVisibility();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        // Blank or whitespace-only input is rejected, but the untrimmed text is what
        // modifyUserName sends and what gets stored.
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            ToastHelper.getInstance().showShortToast(this, StringRes.name_cannot_be_empty);
            return;
        }
        if (submitting) {
            ToastHelper.getInstance().showShortToast(this, StringRes.modifying_name);
            return;
        }
        // Set before the dialog and the request so that repeated taps are caught by the check
        // above.
        submitting = true;
        showLoadingDialog();
        requestModifyName();
    }

    @SuppressLint("CheckResult")
    private void requestModifyName() {
        TimelineService service = RetrofitClient.instance().createApiService(TimelineService.class);
        ThreadManager.getInstance().execute(() -> modifyUserName(service),
                e -> onNameModifyError(e));
    }

    /**
     * Runs on the ThreadManager worker and blocks until the first response is emitted. An
     * exception from the call is caught and leaves response null, which is reported the same way
     * as a non-zero errCode. Both outcomes are posted with runOnUiThread because they touch views.
     */
    private void modifyUserName(TimelineService service) {
        BaseResponse response = null;
        try {
            response = service.modifyUserName(new TimelineService.ModifyUserNameRequest(nameEdit.getText().toString())).blockingFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null || response.errCode != 0) {
            runOnUiThread(() -> showModifyFailed());
        } else {
            runOnUiThread(() -> onNameModifySuccess());
        }
    }

    /**
     * Covers errors that ThreadManager reports from outside modifyUserName, sending them down the
     * same failure path.
     */
    private void onNameModifyError(Exception e) {
        runOnUiThread(() -> showModifyFailed());
    }

    private void showModifyFailed() {
        submitting = false;
        ToastHelper.getInstance().showShortToast(this, StringRes.modify_name_failed);
        dismissLoadingDialog();
    }

    private void onNameModifySuccess() {
        ToastHelper.getInstance().showShortToast(this, StringRes.modify_name_success);
        dismissLoadingDialog();
        // Writes the new nickname into the account held by DataCenter and saves it through the
        // repository, so later reads of the current user see the change.
        AccountInfo accountInfo = DataCenter.getInstance().getAccount();
        accountInfo.setNickname(nameEdit.getText().toString());
        DataCenter.getAccountRepository().update(accountInfo);
        // Lets other components that listen on the default EventBus refresh the displayed name.
        EventBus.getDefault().post(new SetNameEvent());
        submitting = false;
        finish();
    }

    /**
     * Show mode shows the name text, its hint and the edit row; edit mode shows only the edit
     * field and the clear icon. The text watcher later toggles the clear icon depending on whether
     * the field has text.
     */
    private void updateViewVisibility() {
        nameEdit.setVisibility(mode == MODE_SHOW ? View.GONE : View.VISIBLE);
        clearIcon.setVisibility(mode == MODE_SHOW ? View.GONE : View.VISIBLE);
        editButton.setVisibility(mode == MODE_SHOW ? View.VISIBLE : View.GONE);
        nameView.setVisibility(mode == MODE_SHOW ? View.VISIBLE : View.GONE);
        hintView.setVisibility(mode == MODE_SHOW ? View.VISIBLE : View.GONE);
    }
}
