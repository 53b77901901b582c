/*
 * Settings dialog with three mutually exclusive publish-mode options and two boolean switches.
 * onCreate inflates the views in initViews and then loads the stored values in initData. Clicks
 * change only the in-memory fields selectedOption, iconChecked and flagChecked. Confirm writes the
 * three values back, tells the DiffSplitter service if it is present, posts a NetworkStatusEvent,
 * calls the confirm listener and then dismisses. Close dismisses without writing anything.
 */
package com.soldelix.bizgroup.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.memory.R;
import com.soldelix.bizgroup.service.DiffSplitter;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import app.config2.UserConfig;
import app.service.ServiceManager;
import app.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public class GroupConfigDialog extends AlertDialog implements View.OnClickListener {
    private UserConfig config;
    private GroupConfigDao configDao;
    /**
     * Publish mode as stored: option1 is 1, option2 is 0 and option3 is 2.
     */
    private int selectedOption = 1;
    private Context context;
    /**
     * onConfirmClick calls this unconditionally, so setConfirmListener has to be called before
     * confirm is pressed.
     */
    private OnConfirmListener confirmListener;
    private TextView secondOption;
    private TextView firstOption;
    private TextView thirdOption;
    private ToggleButton toggle;
    /**
     * iconChecked is loaded from the stored setting28 in initData on every open.
     */
    private boolean iconChecked = true;
    /**
     * Mirrors the toggle's checked state through onCheckedChanged and is written to setting26 on
     * confirm.
     */
    private boolean flagChecked = false;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public GroupConfigDialog(Context context) {
        super(context, R.style.ListenerDialog2);
        this.context = context;
    }

    /**
     * Uses toggle and the option views, so it must run after initViews.
     */
    private void initData() {
        configDao = StorageManager.getInstance().getConfigDao();
        config = DataCenter.getAccountStorage().getUserConfig();
        selectedOption = configDao.getPublishMode();
        iconChecked = config.isSetting28();
        TextView toggleIcon = findViewById(R.id.text_icon);
        toggleIcon.setCompoundDrawables(AppUtils.getDrawable(iconChecked ? R.drawable.ic_option_selected :
                R.drawable.ic_option_unselected), null, null, null);
        // The listener is attached before setChecked, so restoring a stored true value also sets
        // flagChecked. In the reverse order, flagChecked would stay false and confirm would write
        // false back.
        toggle.setOnCheckedChangeListener((v, isChecked) -> onCheckedChanged(v, isChecked));
        toggle.setChecked(config.isSetting26());
        // A stored mode outside 0 to 2 highlights no option, and selectedOption keeps that value
        // until an option is clicked.
        switch (selectedOption) {
            case 0:
                selectOption(secondOption);
                break;
            case 1:
                selectOption(firstOption);
                break;
            case 2:
                selectOption(thirdOption);
                break;
        }
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_group_config, null);
        setContentView(view);
        firstOption = findViewById(R.id.text_option1);
        secondOption = findViewById(R.id.text_option2);
        thirdOption = findViewById(R.id.text_option3);
        TextView confirmText = findViewById(R.id.text_apply);
        TextView toggleIcon = findViewById(R.id.text_icon);
        ImageView closeView = findViewById(R.id.image_close);
        toggle = findViewById(R.id.btn_group);

        firstOption.setOnClickListener(this);
        secondOption.setOnClickListener(this);
        thirdOption.setOnClickListener(this);
        confirmText.setOnClickListener(v -> onConfirmClick(v));
        toggleIcon.setOnClickListener(v -> onToggleIconClick(toggleIcon, v));
        closeView.setOnClickListener(v -> onCloseClick(v));
        try {
            // Width is 85% of the screen. A failure here is printed and setup continues.
            getWindow().setLayout((int) (AppUtils.getScreenWidth() * 0.85f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * configDao.commit runs after all three setters and before the DiffSplitter, EventBus and
     * listener notifications.
     */
    private void onConfirmClick(View view) {
        config.setSetting28(iconChecked);
        configDao.setPublishMode(selectedOption);
        config.setSetting26(flagChecked);
        configDao.commit();
        DiffSplitter service = ServiceManager.getInstance().getService(DiffSplitter.class);
        if (service != null) {
            service.onError(selectedOption);
        }
        EventBus.getDefault().post(new NetworkStatusEvent(true));
        confirmListener.onConfirm();
        dismiss();
    }

    /**
     * Flips iconChecked and redraws the icon. Nothing is stored until confirm.
     */
    private void onToggleIconClick(TextView toggleIcon, View view) {
        iconChecked = !iconChecked;
        int res = iconChecked ? R.drawable.ic_option_selected :
                R.drawable.ic_option_unselected;
        toggleIcon.setCompoundDrawables(AppUtils.getDrawable(res),
                null, null, null);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        flagChecked = isChecked;
    }

    /**
     * Clears the selected drawable from all three options and then marks the given one, so exactly
     * one option looks selected.
     */
    private void selectOption(TextView options) {
        firstOption.setCompoundDrawables(AppUtils.getDrawable(R.drawable.ic_option_unselected),
                null, null, null);
        secondOption.setCompoundDrawables(AppUtils.getDrawable(R.drawable.ic_option_unselected),
                null, null, null);
        thirdOption.setCompoundDrawables(AppUtils.getDrawable(R.drawable.ic_option_unselected),
                null, null, null);
        options.setCompoundDrawables(AppUtils.getDrawable(R.drawable.ic_option_selected),
                null, null, null);
    }

    @Override
    public void onClick(View v) {
        // The instrumentation enter and exit calls bracket the handling. An id that is not one of
        // the three options changes nothing.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.text_option1) {
            selectOption(firstOption);
            selectedOption = 1;
        } else if (id == R.id.text_option2) {
            selectOption(secondOption);
            selectedOption = 0;
        } else if (id == R.id.text_option3) {
            selectOption(thirdOption);
            selectedOption = 2;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

}
