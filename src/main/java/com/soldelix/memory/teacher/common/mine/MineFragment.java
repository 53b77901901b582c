/*
 * Shows the signed-in user's profile screen: avatar, nickname, a role label, the user id, a
 * new-message dot and a setting-tips badge, plus rows that open upload, download, help, settings,
 * personal information and messages. onViewCreated binds the views, wires the click handlers,
 * registers with EventBus and calls loadUserInfo, which fills everything from DataCenter's account
 * and user config. Two EventBus handlers refresh the nickname and re-run the delayed tips check.
 * onDestroyView unregisters, so events stop arriving once the views are gone. The NBS calls in the
 * lifecycle methods bracket the super calls for the instrumentation agent.
 */
package com.soldelix.memory.teacher.common.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.appcommon.common.SettingActivity;
import com.soldelix.appcommon.model.SetNameEvent;
import com.soldelix.appcommon.ui.download.DownloadListActivity;
import com.soldelix.appcommon.ui.information.PersonInformationActivity;
import com.soldelix.bizteacher.ui.upload.UploadListActivity;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.message.MessageActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.StringUtils;
import com.soldelix.tonot.uibase.PageFragment;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import app.config2.UserConfig;
import app.data.local.AccountInfo;
import app.lib.base.common.event.SettingTipsEvent;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.device.DeviceInfo;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import com.alibaba.android.arouter.launcher.ARouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class MineFragment extends PageFragment implements View.OnClickListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView rolesView;
    private TextView idView;
    private View uploadView;
    private View downloadView;
    private View helpView;
    private View settingView;
    private ImageView settingTipsView;
    private TextView personalInfoView;
    private View messageView;
    private ImageView newMessageView;
    /**
     * User config captured by loadUserInfo; onClick writes the message-seen flag back to it, which
     * works because loadUserInfo already ran in onViewCreated before any click can happen.
     */
    private UserConfig accountInfo;
    /**
     * Stays null when the fragment had no activity in onViewCreated; copyIdToClipboard then copies
     * nothing.
     */
    private ClipboardManager clipboardManager;
    private ClipData clipData;

    private void postSettingTipsCheck() {
        // Defers updateSettingTips by 500 ms through the badge view's queue, so it runs on the
        // main thread whether it is called from loadUserInfo or from the EventBus handler.
        settingTipsView.postDelayed(this::updateSettingTips, 500);
    }

    private void loadUserInfo() {
        accountInfo = DataCenter.getAccountStorage().getUserConfig();
        AccountInfo userInfo = DataCenter.getInstance().getAccount();
        // Setting 20 acts as a message-seen flag: 0 shows the new-message dot and any other value
        // hides it; onClick stores 1.
        newMessageView.setVisibility(accountInfo.getIntSetting20() == 0 ? View.VISIBLE : View.GONE);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The https form of the avatar URL is passed as the tag; a failed load shows the default
        // avatar, and corners are rounded with radius 8.
        builder.setTag(StringUtils.toHttps(userInfo.getAvatarUrl()));
        builder.setErrorResId(R.drawable.ic_avatar_default);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCornerRadius(8.0F);
        builder.setTransformation(imageDisplayOptions);
        builder.setTarget(avatarView);
        imageLoader.display(builder.build());
        nicknameView.setText(userInfo.getNickname());
        if (!CollectionUtils.isEmpty(userInfo.getRoles())) {
            // Roles are copied before sorting so the account's own list is not reordered; the sort
            // is by string order, e.g. ["105", "101"] becomes ["101", "105"] and role 101 is
            // picked.
            List<String> roles = new ArrayList<>(userInfo.getRoles());
            Collections.sort(roles);
            if (!CollectionUtils.isEmpty(roles)) {
                String firstRole = roles.get(0);
                // Teacher is the default label: any first role other than 101, 102, 103 or 105
                // keeps it, and with no roles the view keeps its inflated text.
                String role = AppUtils.getString2(R.string.mine_techer);
                if (TextUtils.equals(String.valueOf(101), firstRole)) {
                    role = AppUtils.getString2(R.string.mine_master);
                } else if (TextUtils.equals(String.valueOf(102), firstRole)) {
                    role = AppUtils.getString2(R.string.mine_operations);
                } else if (TextUtils.equals(String.valueOf(103), firstRole)) {
                    role = AppUtils.getString2(R.string.mine_principal);
                } else if (TextUtils.equals(String.valueOf(105), firstRole)) {
                    role = AppUtils.getString2(R.string.mine_parent);
                }
                rolesView.setText(role);
            }
        }
        // With an empty uid the id view keeps its inflated text.
        if (!TextUtils.isEmpty(userInfo.getUid())) {
            idView.setText(AppUtils.getFormattedString(R.string.mine_id, userInfo.getUid()));
        }
        postSettingTipsCheck();
    }

    private void updateSettingTips() {
        // Re-reads the config instead of using accountInfo, so a change made after loadUserInfo is
        // seen.
        int settingCheckUpdateTips = DataCenter.getAccountStorage().getUserConfig().getIntSetting8();
        boolean showSettingTips = (settingCheckUpdateTips != 1);
        // The badge is visible only when setting 8 equals 1; a value of 0 or 2 hides it.
        settingTipsView.setVisibility(showSettingTips ? View.GONE : View.VISIBLE);
    }

    /**
     * Long-click handler for the id view: copies the current uid as plain text and shows a toast.
     * It returns true even when no clipboard was obtained, so the long press is consumed either
     * way.
     */
    private boolean copyIdToClipboard(View view) {
        if (clipboardManager != null) {
            clipData = ClipData.newPlainText("text", DataCenter.getInstance().getAccount().getUid());
            clipboardManager.setPrimaryClip(clipData);
            ToastHelper.getInstance().showShortToast(view.getContext(), R.string.edit_copy_id);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Enter and exit instrumentation wrap the whole switch; each branch breaks so that the
        // exit call is reached.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        Context context = getContext();
        switch (v.getId()) {
            case R.id.tv_upload:
                startActivity(new Intent(context, UploadListActivity.class));
                break;
            case R.id.tv_download:
                startActivity(new Intent(context, DownloadListActivity.class));
                break;
            case R.id.tv_help:
                StatisticsUploader.reportUmengEvent("MineHelp");
                // Help opens through a router path with the support URL and type 0 instead of an
                // explicit activity class.
                ARouter.getInstance().build("/app/help")
                        .withString("url", DeviceInfo.supportUrl)
                        .withInt("type", 0)
                        .navigation(context);
                break;
            case R.id.tv_setting:
                startActivity(new Intent(context, SettingActivity.class));
                break;
            case R.id.tv_personal_information:
                startActivity(new Intent(context, PersonInformationActivity.class));
                break;
            case R.id.view_message:
                startActivity(MessageActivity.newIntent(getActivity()));
                // Opening messages hides the dot at once and stores 1 in setting 20, so the dot
                // stays hidden the next time loadUserInfo runs.
                newMessageView.setVisibility(View.GONE);
                accountInfo.setIntSetting20(1);
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.soldelix.memory.teacher.common.mine.MineFragment", container);
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.soldelix.memory.teacher.common.mine.MineFragment");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated, so handlers stop touching views after the
        // view hierarchy is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SetNameEvent event) {
        // The nickname is read from account storage, not from the event, and is applied only when
        // non-empty, so a blank name keeps the current text.
        String nickName = DataCenter.getAccountStorage().getAccount().getNickname();
        if (!TextUtils.isEmpty(nickName)) {
            nicknameView.setText(DataCenter.getAccountStorage().getAccount().getNickname());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.iv_avatar);
        nicknameView = view.findViewById(R.id.tv_nickname);
        rolesView = view.findViewById(R.id.tv_roles);
        uploadView = view.findViewById(R.id.tv_upload);
        downloadView = view.findViewById(R.id.tv_download);
        helpView = view.findViewById(R.id.tv_help);
        settingView = view.findViewById(R.id.tv_setting);
        settingTipsView = view.findViewById(R.id.iv_setting_tips);
        personalInfoView = view.findViewById(R.id.tv_personal_information);
        messageView = view.findViewById(R.id.view_message);
        newMessageView = view.findViewById(R.id.iv_new);
        idView = view.findViewById(R.id.tv_id);

        uploadView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        personalInfoView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        if (getActivity() != null) {
            // The clipboard service is obtained only while the fragment is attached to an
            // activity.
            clipboardManager = (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        }
        idView.setOnLongClickListener(v -> copyIdToClipboard(v));
        // Registration comes after the views are bound because both handlers write to views.
        EventBus.getDefault().register(this);
        loadUserInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingTipsEvent event) {
        // Re-checks the tips badge after the same 500 ms delay.
        postSettingTipsCheck();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the agent's timing covers it.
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
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.soldelix.memory.teacher.common.mine.MineFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.soldelix.memory.teacher.common.mine.MineFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.soldelix.memory.teacher.common.mine.MineFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.soldelix.memory.teacher.common.mine.MineFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }
}
