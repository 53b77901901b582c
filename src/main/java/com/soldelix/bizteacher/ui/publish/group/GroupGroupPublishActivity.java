/*
 * A group post composer: the user writes up to 3000 characters of text, typed or added by speech
 * to text, attaches photos handed over through StashHolder, and can attach an optional effect
 * item. onInitData inflates the layout, binds every view field and adds the toolbar publish
 * buttons; onInitView reads those fields, so it must run after onInitData. onInitView picks one of
 * three modes: a photo grid (no effect item), an EffectPreviewFragment (effect item with photos),
 * or a single image file preview (effect type 2). Publishing first goes through the presenter,
 * which builds the resource list off the main thread and returns it to onPublishResourceComplete.
 * That method then creates the PublishTask on an io thread, hands it to PublishBridgeManager and
 * closes the page. The publisher info that the presenter loads into publishInfo must arrive first;
 * until then a post is silently dropped.
 */
package com.soldelix.bizteacher.ui.publish.group;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.ui.select.SelectGroupPhotoActivity;
import com.soldelix.bizteacher.adapter.OverflowPhotoAdapter;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.PublishInfo;
import com.soldelix.bizteacher.ui.effect.EffectPreviewFragment;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.TextHelper;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import com.soldelix.memory.R;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片发布Activity
 */
@Route(path = "/biz/groupPublish")
@NBSInstrumented
public class GroupGroupPublishActivity extends MvpActivity<GroupPublishPresenter> implements PublishCallback, TextWatcher, AudioToTextLayout.Listener {
    // 图片选择后返回
    public static final int IMAGE_CHOOSE_RESULT = 1;
    // 图片预览后返回
    public static final int IMAGE_PREVIEW_RESULT = 2;
    // 一次发布最多的图片数量
    public static final int PUBLISH_PHOTO_MAX_COUNT = 30;
    public NBSTraceUnit _nbs_trace;
    private EditText inputEdit;
    // 已输入的字数 / 总字数
    private TextView wordCountView;
    //发布人名字
    private TextView nickNameView;
    // 发布人头像
    private BaseImageView headImageView;
    // 发布班级名字
    private TextView classNameView;
    // 发布的学校名称
    private TextView schoolNameView;
    // 相片预览列表
    private RecyclerView photoRecyclerView;
    // 选择小孩布局
    private RelativeLayout childSelectLayout;
    // 选择"全部"小孩布局
    private ConstraintLayout allClassLayout;
    /**
     * Container that onInitView hides on every start; no other shown code uses it.
     */
    private FrameLayout placeholderLayout;

    /**
     * Speech-to-text widget; this activity is its listener and stops or resets it on tap, clear,
     * copy, the text limit and destroy.
     */
    private AudioToTextLayout audioLayout;

    /**
     * Clear button; afterTextChanged shows it only while the input is non-empty.
     */
    private TextView clearView;

    /**
     * Bound to R.id.tv_copy and wired to onCopyClick, so it copies the input rather than clearing
     * it; it is shown and hidden together with clearView.
     */
    private TextView clearIconView;
    /**
     * Container R.id.fl_effect; in effect mode it holds either the EffectPreviewFragment or a
     * SubsamplingScaleImageView added by showImagePreview.
     */
    private FrameLayout effectImageLayout;

    /**
     * Read from the "group_id" extra and 0 when that extra is absent; it goes to the presenter and
     * to both photo screens.
     */
    private int groupId;
    // 选择的相片数据
    private ArrayList<PhotoFeatureItem> selectedPhotos = new ArrayList<>();
    // 预览的相片数据
    private List<PhotoFeatureItem> previewPhotos = new ArrayList<>();
    /**
     * Null until the presenter delivers it through onPublishComplete; onChildClick and
     * onPublishResourceComplete do nothing while it is null, and createPublishTask reads the class
     * id from it.
     */
    private PublishInfo publishInfo;
    // 选中的小孩ID
    private String selectedChildId;

    /**
     * 相册适配器
     */
    private OverflowPhotoAdapter photoAdapter;

    /**
     * Touch-down point on the input, which onInputTouch compares with the touch-up point to tell a
     * tap from a drag.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * Input text captured when speech starts or a segment ends; each slice result is written as
     * baseText plus the slice, so a newer interim slice replaces the older one instead of piling
     * up after it.
     */
    private String baseText;
    private ClipboardManager clipboardManager;
    /**
     * Taken from the "item" extra; when it is non-null the screen is in effect mode, which changes
     * the layout and the task type and source values.
     */
    private EffectItem effectItem;
    /**
     * The "type" extra, 0 when absent; 2 selects the single image file preview, and any value
     * above 0 keeps the chosen publish action in createPublishTask.
     */
    private int effectType;

    /**
     * 启动图片发布Activity
     *
     * @param context         上下文
     * @param selectedPhotos  照片数据
     * @return
     */
    public static Intent newIntent(Context context,int id, ArrayList<PhotoFeatureItem> selectedPhotos) {
        // The photo list goes through StashHolder, not the Intent; onInitView reads it back with
        // takeItems.
        Intent intent = new Intent(context, GroupGroupPublishActivity.class);
        intent.putExtra("group_id",id);
        StashHolder.stashItems(selectedPhotos);
        return intent;
    }
    /**
     * Same as above, and also adds the effect item and its type; when the type is 2 the photo list
     * must still be non-empty, or onInitView returns early.
     */
    public static Intent newIntent(Context context,int id, ArrayList<PhotoFeatureItem> selectedPhotos,EffectItem effectItem,int type) {
        Intent intent = new Intent(context, GroupGroupPublishActivity.class);
        intent.putExtra("group_id",id);
        StashHolder.stashItems(selectedPhotos);
        intent.putExtra("item",effectItem);
        intent.putExtra("type",type);
        return intent;
    }

    /**
     * Also carries an image file path, which onInitView uses only when the type is 2 and the file
     * exists.
     */
    public static Intent newIntent(Context context,int id, ArrayList<PhotoFeatureItem> selectedPhotos,EffectItem effectItem,int type,String imgPath) {
        Intent intent = new Intent(context, GroupGroupPublishActivity.class);
        intent.putExtra("group_id",id);
        StashHolder.stashItems(selectedPhotos);
        intent.putExtra("item",effectItem);
        intent.putExtra("type",type);
        intent.putExtra("path",imgPath);
        return intent;
    }
    /**
     * 初始化视图
     *
     * @param savedInstanceState
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        audioLayout.setListener(this);
        placeholderLayout.setVisibility(View.GONE);
        groupId = getIntent().getIntExtra("group_id",0);
        // 设置选中相片数据
        selectedPhotos = StashHolder.takeItems();
        // Every text change goes to afterTextChanged, which drives the clear and copy buttons and
        // the word counter.
        inputEdit.addTextChangedListener(this);
        childSelectLayout.setOnClickListener(this::onChildClick);
        allClassLayout.setOnClickListener(this::onAllClassClick);
        clearView.setOnClickListener(this::onClearClick);
        clearIconView.setOnClickListener(this::onCopyClick);
        photoRecyclerView.setNestedScrollingEnabled(false);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // With no stashed photos the method stops here, so the counter is not set, no publisher
        // info is requested and publishInfo stays null; nothing can be published from this state.
        if (null == selectedPhotos || selectedPhotos.size() == 0) {
            return;
        }
        wordCountView.setText(0 + "/" + 3000);
        effectItem = getIntent().getParcelableExtra("item");

        effectType = getIntent().getIntExtra("type",0);
        String path = getIntent().getStringExtra("path");
        if (null != effectItem){
            photoRecyclerView.setVisibility(View.GONE);
            effectImageLayout.setVisibility(View.VISIBLE);
            // Type 2 needs an existing file at the path; otherwise a toast is shown and the method
            // returns without requesting publisher info.
            if (effectType == 2){
                if(TextUtils.isEmpty(path) || !new File(path).exists()){
                    ToastHelper.getInstance().showShortToast(this, R.string.SelectPhoto_NoSelect);
                    return;
                }
                // Returns before the input touch listener is attached, so in this mode a tap on
                // the input does not reset speech.
                showImagePreview(path);
                presenter.requestPublishInfo(groupId);
                return;
            }
            // This task only feeds the preview fragment and is never uploaded. Only photos that
            // have a PhotoInfo are included, and they all share one groupIds list. The effect md5
            // goes at index 0; for example, two valid photos give [effect, photo1, photo2].
            PublishTask task = new PublishTask();
            List<PublishResource> publishResourceList = new ArrayList<>();
            List<Integer> groupIds = new ArrayList<>();
            groupIds.add(groupId);
            ArrayList<PhotoFeatureItem> features = this.selectedPhotos;
            for(PhotoFeatureItem item:features){
                if (item.getPhotoInfo() != null) {
                    PhotoInfo photoInfo = item.getPhotoInfo();
                    PublishResource resource = new PublishResource();
                    resource.setPath(photoInfo.getPath());
                    resource.setMd5(photoInfo.getMd5());
                    resource.setGroupId(groupIds);
                    publishResourceList.add(resource);
                }
            }
            // If no photo has a PhotoInfo, no fragment is added and the container stays empty.
            if (publishResourceList.size() > 0) {
                PublishResource resource = new PublishResource();
                resource.setMd5(effectItem.getMd5());
                publishResourceList.add(0, resource);
                task.setResources(publishResourceList);
                EffectPreviewFragment fragment = new EffectPreviewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", task);
                bundle.putInt("group_id",groupId);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_effect, fragment);
                transaction.commit();
            }
        }else {
            // Caps the selection at 30 by copying the first 30 into a new list, so 35 picked
            // photos become 30 plus a toast.
            if (selectedPhotos.size() > PUBLISH_PHOTO_MAX_COUNT){
                selectedPhotos = new ArrayList<>(selectedPhotos.subList(0, PUBLISH_PHOTO_MAX_COUNT));
                ToastHelper.getInstance().showShortToast(this, R.string.publish_max_tip);
            }
            // Three-column grid; the adapter receives the preview slice and the true total
            // separately.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            photoRecyclerView.setLayoutManager(layoutManager);
            // 当选择图片数量大于8时，显示前8张图片
            if (selectedPhotos.size() > 8) {
                // subList is a view of selectedPhotos and is refreshed whenever selectedPhotos is
                // replaced; for 12 photos the adapter shows 8 items with a total of 12.
                previewPhotos = selectedPhotos.subList(0, 8);
            } else {    // 显示全部图片
                previewPhotos = selectedPhotos;
            }

            photoAdapter = new OverflowPhotoAdapter();
            photoAdapter.setItems(previewPhotos);
            photoAdapter.setTotalCount(selectedPhotos.size());
            photoRecyclerView.setAdapter(photoAdapter);
            // Each tap passes an index and a flag; openPhotos sends isMore=true to the chooser and
            // false to the full preview.
            photoAdapter.setListener((index, isMore) -> {
                openPhotos(index, isMore);
            });
        }
        // 请求发布用户信息
        presenter.requestPublishInfo(groupId);
        // The touch listener is attached only in grid and effect fragment modes, because earlier
        // branches return first.
        inputEdit.setOnTouchListener(this::onInputTouch);
    }

    /**
     * A touch counts as a tap when the finger moves less than the system touch slop on both axes
     * between down and up (for example, a 3 px move against an 8 px slop). A tap cancels speech
     * recognition. Returning false lets the EditText still handle the touch for the cursor and
     * keyboard.
     */
    private boolean onInputTouch(View view, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if(MotionEvent.ACTION_UP == event.getAction()) {
            if(Math.abs(event.getX() - touchDownX) < ViewConfiguration.get(this).getScaledTouchSlop()
               && Math.abs(event.getY() - touchDownY) < ViewConfiguration.get(this).getScaledTouchSlop()) {
                audioLayout.resetUiAsync();
                audioLayout.releaseEngineAsync();
            }
        }
        return false;
    }

    /**
     * Setting empty text runs afterTextChanged, which hides both buttons and shows 0/3000.
     */
    private void clearInput() {
        inputEdit.setText("");
    }

    /**
     * Runs on an io thread. Values chosen: effect type 2 gives type 4 and source 8; any other
     * effect gives type 5 and source 5; no effect gives the passed type and source 3. The action
     * is the button's pubType except when an effect has type 0, where it is always 2. Returns true
     * unless something throws, and any exception goes to onSubmitFailed.
     */
    private Boolean createPublishTask(int filedCount, int type, List relationIds, String text, List publishResourceList) throws Exception {
        PublishTask task = new PublishTask();
        if (null != effectItem){
            if (effectType == 2){
                task.setType(4);
                task.setSourceType(8);
            }else{
                task.setSourceType(5);
                task.setType(5);
            }
            if (effectType > 0){
                task.setAction(filedCount);
            }else{
                task.setAction(2);
            }

        }else{
            task.setType(type);
            task.setSourceType(3);
            task.setAction(filedCount);
        }
        // publishInfo is non-null here because onPublishResourceComplete returns early while it is
        // null.
        task.setClassId(publishInfo.getClassId());
        task.setRelationIds(relationIds);
        task.setContent(text);
        task.setResources(publishResourceList);
        PublishBridgeManager.getInstance().addTaskAndUpload(task);
        // Sets the user-config flag from 0 to 1 once a task has been queued; a nonzero value is
        // left as it is.
        if (DataCenter.getAccountStorage().getUserConfig().getIntSetting10() == 0) {
            DataCenter.getAccountStorage().getUserConfig().setIntSetting10(1);
        }
        return true;
    }

    /**
     * Runs on the main thread after the task is queued; the page then closes through AppUtils.
     */
    private void onSubmitFinished(Boolean result) throws Exception {
        ToastHelper.getInstance().showShortToast(this, R.string.publish_success);
        AppUtils.closeEditPage();
    }

    /**
     * Only a toast; the page stays open, and the presenter's submitting flag was already cleared
     * once resource building finished, so the user can tap again.
     */
    private void onSubmitFailed(Throwable error) {
        ToastHelper.getInstance().showShortToast(this, R.string.publish_failed);
    }

    /**
     * 发布
     *
     * @param view
     */
    private void onPublishClick(View view) {
        // 调用发布，并执行发布逻辑
        submitPublish(0);
    }

    /**
     * 发布到班级相册
     *
     * @param view
     */
    private void onPublishAlbumClick(View view) {
        // 调用发布，并执行发布逻辑
        submitPublish(1);
    }

    // 调用发布
    private void submitPublish(int pubType) {
        // selectedPhotos is never empty when posting; the presenter then receives the effect item
        // as well so it can prepend the effect resource.
        if (selectedPhotos.size() == 0) {
            ToastHelper.getInstance().showShortToast(this, R.string.w_1_afterchoice_publish);
            return;
        }
        presenter.submitResources(selectedPhotos, pubType,effectItem);
    }

    /**
     * 打开照片
     *
     * @param index        相片的位置
     * @param isOpenChoose 是否打开相片选择，e.g. 选择相片界面等
     */
    private void openPhotos(int index, boolean isOpenChoose) {
        // Both screens get the current full selection, and their results come back in
        // onActivityResult under the matching request code.
        if (isOpenChoose) {
            startActivityForResult(SelectGroupPhotoActivity.newIntent(this, groupId,selectedPhotos), IMAGE_CHOOSE_RESULT);
        } else {
            startActivityForResult(ImgPreviewActivity.newIntent(this, index, selectedPhotos,groupId), IMAGE_PREVIEW_RESULT);
        }
    }

    /**
     * 相册选择界面返回
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only reached in grid mode, since only the grid adapter calls openPhotos, so photoAdapter
        // exists here. A cancel or null data keeps the old selection. Otherwise the returned list
        // is capped at 30 and split into the 8-item preview again, as in onInitView.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == IMAGE_CHOOSE_RESULT) {
                selectedPhotos = SelectGroupPhotoActivity.obtainResult(data);
            } else if (requestCode == IMAGE_PREVIEW_RESULT) {
                selectedPhotos = ImgPreviewActivity.obtainResult(data);
            }

            if (selectedPhotos.size() > PUBLISH_PHOTO_MAX_COUNT) {
                selectedPhotos = new ArrayList<>(selectedPhotos.subList(0, PUBLISH_PHOTO_MAX_COUNT));
                ToastHelper.getInstance().showShortToast(this, R.string.publish_max_tip);
            }
            // 当选择图片数量大于8时，显示前8张图片
            if (selectedPhotos.size() > 8) {
                previewPhotos = selectedPhotos.subList(0, 8);
            } else {    // 显示全部图片
                previewPhotos = selectedPhotos;
            }
            photoAdapter.setItems(previewPhotos);
            photoAdapter.setTotalCount(selectedPhotos.size());
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化
     *
     * @param saveInstance 回传数据
     */
    @Override
    protected void onInitData(Bundle saveInstance) {
        // Inflates the layout and binds views; initToolbar must come before addToolbarButtons,
        // which returns early when the toolbar field is null.
        super.onInitData(saveInstance);
        setContentView(R.layout.activity_group_publish);
        initToolbar();
        addToolbarButtons();
        inputEdit = (EditText) findViewById(R.id.et_input);
        wordCountView = findViewById(R.id.tv_word_count);
        nickNameView = findViewById(R.id.tv_nick_name);
        headImageView = findViewById(R.id.iv_head);
        classNameView = findViewById(R.id.tv_class_name);
        schoolNameView = findViewById(R.id.tv_school_name);
        photoRecyclerView = findViewById(R.id.rv_photos);
        childSelectLayout = findViewById(R.id.rl_child);
        allClassLayout = findViewById(R.id.cl_all_class);
        placeholderLayout = findViewById(R.id.fl_placeholder);
        audioLayout = findViewById(R.id.audio_to_text);
        clearView = findViewById(R.id.tv_clear);
        clearIconView = findViewById(R.id.tv_copy);
        effectImageLayout = findViewById(R.id.fl_effect);
    }

    @Override
    protected GroupPublishPresenter onCreatePresenter() {
        // The activity is passed as the presenter's PublishCallback, so presenter results arrive
        // in onPublishComplete and onPublishResourceComplete.
        return new GroupPublishPresenter(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the speech widget after the base teardown.
        audioLayout.stop();
    }

    /**
     * 显示选择"全部"按钮
     *
     * @param view 选中的View
     */
    private void onAllClassClick(View view) {
        // An empty child id means no relation id is attached to the post, which is the "all class"
        // choice.
        selectedChildId = "";
        allClassLayout.setBackgroundResource(R.drawable.bg_publish_selected);
        childSelectLayout.setBackgroundResource(R.drawable.bg_publish_unselected);
    }

    /**
     * 点击清除按钮；清除文本信息
     *
     * @param view 清除文本View
     */
    private void onClearClick(View view) {
        //清空时，强制取消语音识别
        audioLayout.releaseEngineAsync();
        audioLayout.resetUiAsync();
        // The release and reset calls are asynchronous; the text is cleared 200 ms later through
        // the clear view's message queue.
        clearView.postDelayed(this::clearInput, 200);
    }

    // 拷贝
    private void onCopyClick(View view) {
        audioLayout.releaseEngineAsync();
        audioLayout.resetUiAsync();
        // Copies the whole input as plain text under the label "text", after speech has been
        // stopped.
        ClipData clip = ClipData.newPlainText("text", inputEdit.getText().toString());
        clipboardManager.setPrimaryClip(clip);
        ToastHelper.getInstance().showShortToast(this, R.string.app_copy_succeed);
    }

    /**
     * 显示选择"小孩"按钮
     *
     * @param view 选中的View
     */
    private void onChildClick(View view) {
        // Does nothing until publisher info has loaded; the child id comes from publishInfo, which
        // the presenter fills with the member's user id.
        if (null == publishInfo) {
            return;
        }
        selectedChildId = publishInfo.getChildId();
        childSelectLayout.setBackgroundResource(R.drawable.bg_publish_selected);
        allClassLayout.setBackgroundResource(R.drawable.bg_publish_unselected);
    }

    @Override
    public void onPublishComplete(PublishInfo publishInfo) {
        // 保存发布用户信息
        this.publishInfo = publishInfo;
        // By default the post targets the child; a type 1 account hides the child option and
        // switches to "all class" with an empty id.
        selectedChildId = publishInfo.getChildId();
        // 赋值
        nickNameView.setText(publishInfo.getNickName());
        classNameView.setText(publishInfo.getClassName());
        schoolNameView.setText(publishInfo.getSchoolName());
        //这个账号本身就是apk用户，不需要显示是否是"小孩"
        if (publishInfo.getType() == 1) {
            childSelectLayout.setVisibility(View.GONE);
            selectedChildId = "";
            allClassLayout.setBackgroundResource(R.drawable.bg_publish_selected);
        }
        // 初始化头像
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        // Loads the head image from publishInfo's headImg value into headImageView, cropped to a
        // circle.
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(publishInfo.getHeadImg());
        ImageDisplayOptions imgOpt = new ImageDisplayOptions();
        imgOpt.setCircle(true);
        builder.setTransformation(imgOpt);
        builder.setTarget(headImageView);
        imageLoader.display(builder.build());
    }

    @SuppressLint("CheckResult")
    @Override
    public void onPublishResourceComplete(List<PublishResource> publishResourceList, int action) {
        // 数据不能为空
        if (null == publishInfo || null == selectedPhotos) {
            return;
        }
        // 输入的文字
        final String text = inputEdit.getText().toString();
        // Two or more photos give type 3 and a single photo gives type 1; for example, 5 photos
        // give 3. createPublishTask ignores this value in effect mode.
        int type = selectedPhotos.size() > 1 ? 3 : 1;

        // Holds one entry, the child id, or none for "all class"; the raw List type matches the
        // createPublishTask parameter.
        List relationIds = new ArrayList();
        if (!TextUtils.isEmpty(selectedChildId)) {
            relationIds.add(selectedChildId);
        }
        // Task creation and the upload hand-off run on io; the success toast or failure toast
        // comes back on the main thread.
        io.reactivex.Observable.fromCallable(() -> createPublishTask(action, type, relationIds, text, publishResourceList))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::onSubmitFinished, this::onSubmitFailed);
    }

    /**
     * 文本变化后的回调
     *
     * @param editable
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Both buttons show only while there is text, so clear and copy are never offered on an
        // empty field.
        if(!TextUtils.isEmpty(inputEdit.getText().toString())) {
            clearView.setVisibility(View.VISIBLE);
            clearIconView.setVisibility(View.VISIBLE);
        } else {
            clearView.setVisibility(View.GONE);
            clearIconView.setVisibility(View.GONE);
        }
        // 设置字数
        wordCountView.setText(editable.length() + "/3000");
        // At 3000 characters or more, speech is stopped and a toast warns the user; appended
        // speech goes through TextHelper.setTextLimited.
        if (editable.length() >= 3000) {
            audioLayout.releaseEngineAsync();
            audioLayout.resetUiAsync();
            ToastHelper.getInstance().showShortToast(this, R.string.publish_text_max_tip);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }


    /**
     * No action is taken for this speech event.
     */
    @Override
    public void onAudioNext() {
    }

    /**
     * Ignores the argument and captures the current input, so the next slices are added after the
     * finished segment.
     */
    @Override
    public void onSegmentSuccess(String baseText) {
        this.baseText = inputEdit.getText().toString();
    }

    /**
     * The container's parent must use LinearLayout params for the cast to work. The container is
     * sized to 190 by 335 dp and filled with a zoomable view of the file at path.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showImagePreview(String path) {
        effectImageLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) effectImageLayout.getLayoutParams();
        layoutParams.width = AppUtils.dpToPx(190);
        layoutParams.height = AppUtils.dpToPx(335);
        effectImageLayout.setLayoutParams(layoutParams);
        SubsamplingScaleImageView scaleImageView = new SubsamplingScaleImageView(this);
        scaleImageView.setImage(ImageSource.uri(path));
        scaleImageView.setOnTouchListener((view , motionEvent) -> onPreviewTouch(path, view, motionEvent));
        effectImageLayout.addView(scaleImageView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onSliceSuccess(String text) {
        // Each slice result is added on top of the latest baseText, not on top of the current
        // input.
        appendSpeech(text);
    }

    @Override
    public void onStartAudio() {
        // Captures the text already typed so speech results are appended after it.
        this.baseText = inputEdit.getText().toString();
    }

    /**
     * Empty slices are ignored. runOnUiThread runs the update now when already on the UI thread
     * and posts it otherwise. With baseText "Hi " and slices "we" then "we go", the input shows
     * "Hi we" and then "Hi we go".
     */
    private void appendSpeech(String text) {
        if (!TextUtils.isEmpty(text)) {
            String finalRet = TextUtils.isEmpty(baseText) ? text : baseText + text;
            runOnUiThread(() -> insertText(finalRet));
        }
    }

    private void insertText(String content) {
        TextHelper.setTextLimited(inputEdit, content);
    }


    /**
     * Without a toolbar no publish button exists. The publish button (87 by 36 dp, action 0) is
     * always added; the album button (95 by 36 dp, action 1) is added only when the user config
     * enables album publishing.
     */
    private void addToolbarButtons() {
        if (null == toolbar) {
            return;
        }
        TextView publishView = new TextView(this);
        publishView.setTextSize(14);
        publishView.setTextColor(AppUtils.getColor(R.color.publish_button_text));
        publishView.setText(getString(R.string.publish));
        publishView.setBackgroundResource(R.drawable.bg_publish_button);
        publishView.setGravity(Gravity.CENTER);
        publishView.setOnClickListener(this::onPublishClick);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        layoutParams.setMarginEnd(AppUtils.dpToPx(15));
        layoutParams.width = AppUtils.dpToPx(87);
        layoutParams.height = AppUtils.dpToPx(36);
        publishView.setLayoutParams(layoutParams);

        toolbar.addView(publishView);
        if (DataCenter.getAccountStorage().getUserConfig().isAlbumPublishEnabled()) {
            TextView publishAlbumView = new TextView(this);
            publishAlbumView.setTextSize(14);
            publishAlbumView.setTextColor(AppUtils.getColor(R.color.publish_button_text));
            publishAlbumView.setText(getString(R.string.publish_to_album));
            publishAlbumView.setBackgroundResource(R.drawable.bg_publish_button);
            publishAlbumView.setGravity(Gravity.CENTER);
            publishAlbumView.setOnClickListener(this::onPublishAlbumClick);
            Toolbar.LayoutParams layoutParamsAlbum = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParamsAlbum.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            layoutParamsAlbum.setMarginEnd(AppUtils.dpToPx(10));
            layoutParamsAlbum.width = AppUtils.dpToPx(95);
            layoutParamsAlbum.height = AppUtils.dpToPx(36);
            publishAlbumView.setLayoutParams(layoutParamsAlbum);

            toolbar.addView(publishAlbumView);
        }
    }

    /**
     * Every ACTION_UP on the preview opens the preview route with the image path and type 5, and
     * returns true to consume it; other actions return false.
     */
    private boolean onPreviewTouch(String path,View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP){
            ARouter.getInstance().build("/appcommon/previewVideo")
                    .withString("imageurl", path)
                    .withInt("type", 5)
                    .navigation(this);
            return true;
        }
        return false;
    }

    /**
     * Trace calls wrap super.onCreate; super must stay between the start and end calls.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press, then lets the base class handle it as usual.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Restart is bracketed by begin and end trace calls around super.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        // Resume is bracketed by begin and end trace calls around super.
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // Reports the start to the app state monitor before super, then marks the end after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // Reports the stop before the base class handles it.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
