/*
 * Screen for writing a notice with a title, body text, up to three photos and a set of classes,
 * then submitting it through NoticePresenter. onInitData inflates the layout and finds the views,
 * and onInitView either restores a NoticeInfo saved as JSON on an earlier back press or asks the
 * presenter for a default class. Text edits, photo picks, previews and class choices all write
 * into the shared infoBean, which is what gets saved on back. Speech results from
 * AudioToTextLayout go into whichever field isEditStatus selects, with baseContent as the prefix
 * and userEdited stopping further overwrites once the user touches a field.
 */
package com.soldelix.bizteacher.ui.notice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.NoticeInfo;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.bizteacher.ui.publish.ChooseImageActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;

import app.statistics.StatisticsUploader;
import com.soldelix.memory.R;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Route(path = "/biz/notice")
public class NoticeActivity extends MvpActivity<NoticePresenter> implements NoticeView, PhotoSelectAdapter.OnPhotoActionListener, AudioToTextLayout.Listener, TextWatcher {
    private PhotoSelectAdapter photoAdapter;
    private LinearLayoutManager layoutManager;
    private EditText titleEdit;
    private EditText contentEdit;
    private RecyclerView recyclerView;
    private TextView startNum;
    private TextView endNum;
    private TextView classTv;
    private AudioToTextLayout sttLayout;
    /**
     * Photo list used when nothing is restored. It starts with one empty item, and an empty item
     * is kept at index 0 while fewer than three photos exist; onLook and onRightTextAction
     * recognise it by its null photo info and drop it.
     */
    private List<PhotoFeatureItem> itemsList = new ArrayList<>();
    /**
     * Chosen classes; nameList holds their uids in the same order, and that uid list is what
     * submitUpload receives.
     */
    private List<EntityInfo> entityInfoList = new ArrayList<>();
    private List<String> nameList = new ArrayList<>();
    /**
     * Taken from the first entry of the loaded classes or from the restored NoticeInfo, and passed
     * to the class chooser.
     */
    private String schoolId;
    /**
     * Mirror of the form (title, content, photos, classes, school), serialized as a whole when the
     * user saves on back.
     */
    private NoticeInfo infoBean = new NoticeInfo();
    // 正在编辑的那个输入框的初始内容（开始录音时快照），用于录音结果的拼接基底
    private String baseContent;
    /**
     * True while the content field has focus; both the text watcher and the speech callbacks use
     * it to pick between content and title.
     */
    private boolean isEditStatus;
    // 用户触摸过输入框后，识别结果不再覆盖输入框
    private boolean userEdited = false;

    public static Intent newIntent(Context context) {
        return new Intent(context, NoticeActivity.class);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // Without a current entity id neither the class load nor the form can be set up.
        String relations = DataCenter.getAccountStorage().getCurrentEntityId();
        if (TextUtils.isEmpty(relations)) {
            ToastHelper.getInstance().showShortToast(this, R.string.get_class_failed);
            // Returning here leaves the adapter, speech listener and text watchers unset, so the
            // screen is closed.
            finish();
            return;
        }
        sttLayout.setListener(this);//设置语音转文字监听
        photoAdapter = new PhotoSelectAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(photoAdapter);

        // User-config slot 12 holds the JSON that onBackPressed writes when the user chooses to
        // save.
        String bean = DataCenter.getAccountStorage().getUserConfig().getString(12);
        endNum.setText("0/3000");
        if (!TextUtils.isEmpty(bean)) {
            Gson gson = GsonUtils.getGson();
            Type type = new TypeToken<NoticeInfo>() {
            }.getType();
            infoBean = gson.fromJson(bean, type);
            schoolId = infoBean.getSchoolId();
            entityInfoList = infoBean.getEntityInfos();
            titleEdit.setText(infoBean.getTitle());
            contentEdit.setText(infoBean.getContent());
            if (!TextUtils.isEmpty(infoBean.getTitle())) {
                startNum.setText(infoBean.getTitle().length() + "/50");
            }
            if (!TextUtils.isEmpty(infoBean.getContent())) {
                endNum.setText(infoBean.getContent().length() + "/3000");
            }
            // A restored NoticeInfo may carry no photos, so the placeholder item is added to give
            // the adapter its first slot.
            if (infoBean.getPhotoFeatureItems() == null) {
                itemsList.add(new PhotoFeatureItem());
                this.photoAdapter.setPhotoList(itemsList);
            } else {
                this.photoAdapter.setPhotoList(infoBean.getPhotoFeatureItems());
            }
            if (infoBean.getEntityInfos() != null) {
                // Nicknames are joined with a full-width comma, and the trailing separator is cut
                // by the substring below, e.g. "A，B，" becomes "A，B".
                StringBuffer stringBuffer = new StringBuffer();
                for (EntityInfo info : infoBean.getEntityInfos()) {
                    stringBuffer.append(info.getNickname() + "，");
                    nameList.add(info.getUid());
                }
                classTv.setText(getString(R.string.publish_choose_class) + stringBuffer.substring(0, stringBuffer.length() - 1));
            }
            // Clearing the slot after reading means a saved form is restored only once.
            DataCenter.getAccountStorage().getUserConfig().putString(12, "");
        } else {
            presenter.loadClass(relations);
            itemsList.add(new PhotoFeatureItem());
            this.photoAdapter.setPhotoList(itemsList);
        }
        // Switching focus stops any running recognition and resets its UI, so speech text meant
        // for one field is not written into the other.
        contentEdit.setOnFocusChangeListener((v, hasFocus) -> {
            isEditStatus = hasFocus;
            sttLayout.releaseEngineAsync();
            sttLayout.resetUiAsync();
        });
        // 触摸输入框即视为用户手动编辑
        titleEdit.setOnTouchListener((v, event) -> {
            userEdited = true;
            return false;
        });
        contentEdit.setOnTouchListener((v, event) -> {
            userEdited = true;
            return false;
        });
        // One watcher serves both fields; afterTextChanged uses isEditStatus to tell which one
        // changed.
        titleEdit.addTextChangedListener(this);
        contentEdit.addTextChangedListener(this);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // onInitView dereferences the views found here, so they must be assigned before it runs.
        setContentView(R.layout.biz_activity_notice);
        initToolbar();
        showRightText(true, getString(R.string.upload_send), R.drawable.check_selector);
        recyclerView = findViewById(R.id.photo_recycler_view);
        titleEdit = findViewById(R.id.title_edit);
        contentEdit = findViewById(R.id.content_edit);
        startNum = findViewById(R.id.start_num);
        endNum = findViewById(R.id.end_num);
        classTv = findViewById(R.id.choose_class_tv);
        sttLayout = findViewById(R.id.audio_recorder);
        //点击班级
        classTv.setOnClickListener(view -> {
            // The current selection is handed to the chooser through StashHolder, and the new one
            // comes back under request code 102.
            StashHolder.stashItems(entityInfoList);
            ARouter.getInstance().build("/biz/chooseClass").withString("schoolId", schoolId).navigation(this, 102);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 100:
                List<String> photos = ChooseImageActivity.obtainResult(data);
                // The picker result is capped at three paths. With two picks the list becomes
                // [empty, p1, p2]; with three no empty slot is added.
                if (photos.size() > 3) {
                    photos = photos.subList(0, 3);
                }
                List<PhotoFeatureItem> chooseItem = new ArrayList<>();
                for (String str : photos) {
                    PhotoFeatureItem item = new PhotoFeatureItem();
                    PhotoInfo info = new PhotoInfo();
                    info.setPath(str);
                    item.setPhotoInfo(info);
                    chooseItem.add(item);
                }
                if (photos.size() < 3) {
                    chooseItem.add(0, new PhotoFeatureItem());
                }
                infoBean.setPhotoFeatureItems(chooseItem);
                photoAdapter.setPhotoList(chooseItem);
                photoAdapter.notifyDataSetChanged();
                break;
            case 102:
                entityInfoList.clear();
                nameList.clear();
                // The stashed list from the chooser replaces the old selection, and the uid list
                // and label are rebuilt from it.
                entityInfoList = StashHolder.takeItems();
                infoBean.setEntityInfos((ArrayList) entityInfoList);
                StringBuffer stringBuffer = new StringBuffer();
                for (EntityInfo info : entityInfoList) {
                    stringBuffer.append(info.getNickname() + "，");
                    nameList.add(info.getUid());
                }
                classTv.setText(getString(R.string.publish_choose_class_notice) + stringBuffer.substring(0, stringBuffer.length() - 1));
                break;
            case 101:
                // The preview may return fewer items after removals, so the empty slot is put back
                // at the front when fewer than three remain.
                List<PhotoFeatureItem> items = ImgPreviewActivity.obtainResult(data);
                if (items.size() < 3) {
                    items.add(0, new PhotoFeatureItem());
                }
                infoBean.setPhotoFeatureItems(items);
                photoAdapter.setPhotoList(items);
                photoAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The content counter allows up to 3000 characters and the title counter up to 50;
        // reaching the limit stops recognition and shows a toast.
        if (isEditStatus) {
            infoBean.setContent(contentEdit.getText().toString());
            endNum.setText(s.length() + "/3000");
            if (s.length() >= 3000) {
                sttLayout.releaseEngineAsync();
                sttLayout.resetUiAsync();
                ToastHelper.getInstance().showShortToast(this, R.string.article_max_length_margin);
            }
        } else {
            infoBean.setTitle(titleEdit.getText().toString());
            startNum.setText(s.length() + "/50");
            if (s.length() >= 50) {
                sttLayout.releaseEngineAsync();
                sttLayout.resetUiAsync();
                ToastHelper.getInstance().showShortToast(this, R.string.title_max_length_margin);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onAdd() {
        ArrayList<String> paths = new ArrayList<>();
        // Index 0 is skipped as the empty slot, so only real photo paths are sent to the picker as
        // the existing selection.
        for (PhotoFeatureItem item : photoAdapter.getPhotoList().subList(1, photoAdapter.getItemCount())) {
            paths.add(item.getPhotoInfo().getPath());
        }
        // The picker receives the current paths and a limit of 3, and its result arrives under
        // request code 100.
        startActivityForResult(ChooseImageActivity.getPickPhotoIntent(this, paths, 3), 100);
    }

    @Override
    public void onLook(int pos) {
        ArrayList<PhotoFeatureItem> selectItems = new ArrayList<>(photoAdapter.getPhotoList());
        // When the empty slot is present, it is removed and the tapped position shifted: for
        // [empty, a, b], tapping b at 2 opens the preview of [a, b] at 1.
        if (photoAdapter.getItemCount() <= 3 && photoAdapter.getPhotoList().get(0).getPhotoInfo() == null) {
            selectItems.remove(0);
            pos--;
        }
        startActivityForResult(ImgPreviewActivity.newIntent(this, pos, selectItems, -1), 101);
    }

    @Override
    public void onPublishSuccess() {
        dismissLoadingDialog();
        // The success screen is started and this one finished, so back does not return to the
        // submitted form.
        startActivity(NoticeSuccessActivity.newIntent(this));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The save prompt appears only when infoBean is not empty by its own check and at least
        // one text field has text; otherwise back acts normally.
        if (!infoBean.isNUll()) {
            if (!TextUtils.isEmpty(contentEdit.getText()) || !TextUtils.isEmpty(titleEdit.getText())) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.publish_notice_save))
                        .setPositiveButton(R.string.save, (dialog, which) -> {
                            // The whole infoBean is stored as JSON in the slot that onInitView
                            // reads on the next visit.
                            DataCenter.getAccountStorage().getUserConfig().putString(12, GsonUtils.getGson().toJson(infoBean));
                            dialog.dismiss();
                            finish();
                        })
                        .setNegativeButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        })
                        .show();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The speech layout is stopped when the activity is destroyed.
        sttLayout.stop();
    }

    @Override
    public void onFail() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, getString(R.string.publish_fail));
    }

    @Override
    public void onLoadClass(List<EntityInfo> entityInfos) {
        // At least two entries are needed: the first supplies the school id and the second becomes
        // the default selected class.
        if (entityInfos != null && entityInfos.size() >= 2) {
            schoolId = entityInfos.get(0).getUid();
            entityInfoList.add(entityInfos.get(1));
            nameList.add(entityInfos.get(1).getUid());
            classTv.setText(getString(R.string.publish_choose_class) + entityInfos.get(1).getNickname());
            infoBean.setSchoolId(schoolId);
            infoBean.setEntityInfos(entityInfoList);
        }
    }

    @Override
    protected NoticePresenter onCreatePresenter() {
        return new NoticePresenter(this);
    }

    @Override
    protected void onRightTextAction(View v) {
        // Both title and content must be non-empty before anything is uploaded.
        if (TextUtils.isEmpty(titleEdit.getText().toString()) || TextUtils.isEmpty(contentEdit.getText().toString())) {
            ToastHelper.getInstance().showShortToast(this, R.string.publish_title_content_tips);
        } else {
            showLoadingDialog();
            List<PhotoFeatureItem> list;
            // The same rule as onLook strips the empty slot, so only real photos are uploaded and
            // counted.
            if (photoAdapter.getItemCount() <= 3 && photoAdapter.getPhotoList().get(0).getPhotoInfo() == null) {
                list = photoAdapter.getPhotoList().subList(1, photoAdapter.getItemCount());
            } else {
                list = photoAdapter.getPhotoList();
            }
            presenter.submitUpload(list, titleEdit.getText().toString(), contentEdit.getText().toString(), nameList);
            // The statistics event records the content length and the number of uploaded photos.
            Map<String, String> params = new HashMap<>();
            params.put("event", "NoticePublish");
            params.put("value0", String.valueOf(contentEdit.getText().toString().length()));
            params.put("value1", String.valueOf(list.size()));
            StatisticsUploader.INSTANCE.logParams(params);
        }
    }

    @Override
    public void onSegmentSuccess(String result) {
        // 快照当前输入框内容作为拼接基底
        baseContent = (isEditStatus ? contentEdit : titleEdit).getText().toString();
    }

    @Override
    public void onSliceSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        // 基底 + 识别文本，即"原文 + 语音内容"
        final String text = TextUtils.isEmpty(baseContent) ? result : baseContent + result;
        // The callback may arrive off the main thread, and views must be changed on it.
        runOnUiThread(() -> {
            if (userEdited) {
                return; // 用户已手动编辑，不再覆盖
            }
            String value = text;
            if (isEditStatus) {
                // Text past the limit is cut (3000 for content, 50 for title), and the cursor is
                // moved to the end of what was written.
                if (value.length() > 3000) {
                    value = value.substring(0, 3000);
                }
                contentEdit.setText(value);
                contentEdit.setSelection(value.length());
            } else {
                if (value.length() > 50) {
                    value = value.substring(0, 50);
                }
                titleEdit.setText(value);
                titleEdit.setSelection(value.length());
            }
        });
    }

    @Override
    public void onAudioNext() {

    }

    @Override
    public void onStartAudio() {
        // 开始录音时清除用户编辑标记
        userEdited = false;
        // 快照当前输入框内容作为识别结果的拼接基底（即"原文"）
        baseContent = (isEditStatus ? contentEdit : titleEdit).getText().toString();
    }

}
