/*
 * Edits a sequence of album pages one at a time: the current page is rendered into an effect view,
 * and its editable elements are listed as rows below it. Edits from row dialogs, scene taps or the
 * photo picker become resource items, are turned into a page diff on a worker thread, and are
 * stored on the page and its sheet through the presenter; the rows are then refreshed on the UI
 * thread. Moving to another page, going back, stopping and submitting first save the scene's
 * current page diff through savePageDiff. The presenter's selectIndex, data list, scene and
 * committing/ready flags are shared by all of these paths.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.soldelix.bizalbum.model.ShareAlbumPageItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.edittext.EditTextActivity;
import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout;
import com.soldelix.bizalbum.ui.updaterecord.UpdateRecordActivity;
import com.soldelix.bizalbum.widget.AlbumEditView;
import com.soldelix.bizalbum.widget.AlbumLineView;
import com.soldelix.bizalbum.widget.AlbumTextView;
import com.soldelix.tonot.common.model.ShareItem;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQEffectView;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumSceneListener;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resources.ids.ColorIds;
import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.theme.dialog.AlbumSelectDialog;
import album.theme.dialog.AudioInputDialog;
import album.theme.dialog.OptionPickerDialog;
import album.theme.dialog.TimePickerDialog;
import app.album.label.AlbumViewHelper;
import app.album.label.TypeMappersKt;
import app.album.label.Zodiac;
import album.image.AlbumRenderManager;
import album.image.AlbumResourceItem;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppProperties;
import app.util.AppUtils;

import com.winom.olog.Logger2;

import org.greenrobot.eventbus.EventBus;

import kotlin.text.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves both as the presenter's view and as the scene listener: onRenderSceneReturn receives the
 * rendered scene and onItemClicked receives taps on page elements.
 */
@NBSInstrumented
public final class MultiEditActivity extends MvpActivity<MultiEditPresenter> implements MultiEditView,
        LQAlbumSceneListener {

    public static final String TAG = "MultiEditActivity";
    /**
     * Request code for the class-switch screen that SwitchClassListener opens; onActivityResult
     * matches it as the literal 101.
     */
    public static final int SWITCH_CLASS = 101;

    /**
     * Shared intent builder; newIntent delegates to it.
     */
    public static final IntentFactory Companion = new IntentFactory();
    public NBSTraceUnit _nbs_trace;

    /**
     * Lets onStart skip the refresh on the first start, when onInitView has only just begun
     * loading the pages.
     */
    private boolean firstStart = true;

    private TextView mTvProgress;
    private TextView mTvPhoto;
    private TextView mTvText;
    private TextView mTvNext;
    private TextView mTvLast;
    private TextView mTvCurrentProgress;
    private TextView mTvPreview;
    private TextView mTvUpdate;
    SingleSelectPhotoLayout mSelectPhotoView;
    LQEffectView mIvAvatar;
    private TextView mTvInviteEdit;
    private TextView mTvTheme;
    private TextView mTvEmpty;
    LinearLayout mLlDesc;
    /**
     * Set while a page move is in flight. nextPage ignores taps until PageChangeUiTask clears it,
     * so rapid taps move one page at a time.
     */
    AtomicBoolean nextToLast = new AtomicBoolean(false);
    /**
     * Created lazily by PhotoSelectListener.onBack and reused afterwards; onActivityResult passes
     * a returned class id into it.
     */
    AlbumSelectDialog mSwitchClassDialog;
    private TextView mTvTips;
    /**
     * Forward page moves since the tips were last closed; showTipsAfterClicks shows the tips at
     * three.
     */
    private int clickNextCount;
    private TextView mTvClose;

    /**
     * One listener for every scene load and unload, so that a finished load always closes the
     * loading dialog.
     */
    final EffectLoadListener effectListener = new EffectLoadListener(this);

    // Gives the helper tasks of this package access to the inherited presenter
    final MultiEditPresenter getEditPresenter() {
        return presenter;
    }

    @Override
    protected MultiEditPresenter onCreatePresenter() {
        return new MultiEditPresenter(this);
    }

    @Override
    public void commitError() {
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.str_commit_failed);
        dismissLoadingDialog();
    }

    @Override
    public void commitSuccess(ArrayList<PublishTask> publishInfos) {
        // An empty publish list means nothing was submitted, so committing is cleared to allow
        // another submit. Otherwise the screen closes after the success toast.
        dismissLoadingDialog();
        if (publishInfos.isEmpty()) {
            presenter.setCommitting(false);
            ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.str_commit_empty);
        } else {
            ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.str_commit_success);
            finish();
        }
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * onInitView reads the extras back: index becomes the selected page, classId the user id,
         * nickname the share code and toolbar title, and edit_or_save the position, where 0 adds
         * the submit action.
         */
        public final Intent createIntent(Context context, int index, String classId, String name, int type) {
            Intent intent = new Intent(context, MultiEditActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("classId", classId);
            intent.putExtra("nickname", name);
            intent.putExtra("edit_or_save", type);
            return intent;
        }

    }

    public static final Intent newIntent(Context context, int index, String classId, String name, int type) {
        return Companion.createIntent(context, index, classId, name, type);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // Without an intent, no listener is wired and no page is loaded.
        Intent i = getIntent();
        if (i == null) {
            return;
        }
        initToolbar();
        // The listeners below use the view fields that onInitData assigns, so those must already
        // be bound when this runs.
        mSelectPhotoView.setListener(new PhotoSelectListener(this));
        mIvAvatar.setOnTouchListener(InterceptTouchListener.INSTANCE);
        mTvPreview.setOnClickListener(new PreviewClickListener(this));
        mTvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Opens the update-record screen for the selected page. The boolean argument is
                // true when the page tag is positive; an out-of-range index does nothing.
                if (presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem single = item;
                    startActivity(UpdateRecordActivity.Companion.createIntent(MultiEditActivity.this, single.getOrderId(), single.getAlbumId(), single.getChildId(), single.getSheetId(), single.getPageInfo().getPageId(), single.getPageInfo().getTag() > 0, presenter.getPosition()));
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mTvTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Opens the text editing screen with all pages, and this screen finishes. The
                // theme stays empty when the index is out of range.
                String theme = "";
                if (presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem single = item;
                    theme = single != null ? String.valueOf(single.getPageInfo().getTheme()) : "";
                }
                startActivity(EditTextActivity.Companion.createIntent(MultiEditActivity.this, presenter.getData(), 1, theme, presenter.getUserId()));
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Resets the forward-move counter, so the tips need three more forward moves to
                // reappear.
                clickNextCount = 0;
                mTvClose.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mTvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Moves forward only when another page follows; with 5 pages, index 4 shows the
                // no-next-page toast instead.
                if (presenter.getSelectIndex() < presenter.getData().size() - 1) {
                    nextPage(true);
                } else {
                    ToastHelper.getInstance().showShortToast(MultiEditActivity.this, ResourceIdsSecondary.str_no_next_page);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Index 0 has no previous page, so it shows a toast and does not move.
                if (presenter.getSelectIndex() <= 0) {
                    ToastHelper.getInstance().showShortToast(MultiEditActivity.this, ResourceIdsSecondary.str_no_last_page);
                } else {
                    nextPage(false);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Missing extras fall back to position 0, empty strings and page index 0.
        presenter.setPosition(getIntent().getIntExtra("edit_or_save", 0));
        String stringExtra = getIntent().getStringExtra("classId");
        if (stringExtra == null) {
            stringExtra = "";
        }
        presenter.setUserId(stringExtra);
        String stringExtra2 = getIntent().getStringExtra("nickname");
        if (stringExtra2 == null) {
            stringExtra2 = "";
        }
        presenter.setShareCode(stringExtra2);
        presenter.setSelectIndex(getIntent().getIntExtra("index", 0));
        // Takes the pages the caller handed over through the stash and appends them to the
        // presenter's list before loading.
        ArrayList list = StashHolder.takeItems();
        presenter.getData().addAll(list);
        // Only position 0 gets the submit action, which is handled in onRightTextAction.
        if (presenter.getPosition() == 0) {
            showRightTextSized(true, AppUtils.getString(ResourceIdsSecondary.str_submit), ColorRes.toolbar_action, 12);
        }
        mTvInviteEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Shares the selected page only when it has page info; shareSuccess or shareError
                // closes the loading dialog.
                if (presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem single = item;
                    if (single.getPageInfo() != null) {
                        showLoadingDialog();
                        presenter.sharePage(single);
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The dialog stays up until loadSuccess, loadError or the scene load callback dismisses
        // it.
        showLoadingDialog();
        setToolbarTitle(presenter.getShareCode());
        presenter.loadPages();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and binds every view field that the listeners and bindCurrentPage
        // use.
        setContentView(LayoutRes.activityMultiEdit);
        View viewById = findViewById(ResourceIdsPrimary.tv_photo);
        mTvPhoto = (TextView) viewById;
        View viewById2 = findViewById(ResourceIdsPrimary.tv_text);
        mTvText = (TextView) viewById2;
        View viewById3 = findViewById(ResourceIdsPrimary.tv_progress);
        mTvProgress = (TextView) viewById3;
        View viewById4 = findViewById(ResourceIdsPrimary.tv_preview);
        mTvPreview = (TextView) viewById4;
        View viewById5 = findViewById(ResourceIdsPrimary.tv_update);
        mTvUpdate = (TextView) viewById5;
        View viewById6 = findViewById(ResourceIdsPrimary.tv_current_progress);
        mTvCurrentProgress = (TextView) viewById6;
        View viewById7 = findViewById(ResourceIdsPrimary.select_photo);
        mSelectPhotoView = (SingleSelectPhotoLayout) viewById7;
        View viewById8 = findViewById(ResourceIdsPrimary.iv_avatar);
        mIvAvatar = (LQEffectView) viewById8;
        View viewById9 = findViewById(ResourceIdsPrimary.tv_invite_edit);
        mTvInviteEdit = (TextView) viewById9;
        View viewById10 = findViewById(ResourceIdsPrimary.tv_last);
        mTvLast = (TextView) viewById10;
        View viewById11 = findViewById(ResourceIdsPrimary.tv_next);
        mTvNext = (TextView) viewById11;
        View viewById12 = findViewById(ResourceIdsPrimary.ll_desc);
        mLlDesc = (LinearLayout) viewById12;
        View viewById13 = findViewById(ResourceIdsPrimary.tv_theme);
        mTvTheme = (TextView) viewById13;
        View viewById14 = findViewById(ResourceIdsPrimary.tv_empty_text);
        mTvEmpty = (TextView) viewById14;
        View viewById15 = findViewById(ResourceIdsPrimary.tv_tips);
        mTvTips = (TextView) viewById15;
        View viewById16 = findViewById(ResourceIdsPrimary.tv_close);
        mTvClose = (TextView) viewById16;
    }

    public void loadError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.str_load_failed);
    }

    @Override
    public void loadSuccess() {
        // Binds the selected page, then starts the background count of edited elements for the
        // toolbar subtitle.
        dismissLoadingDialog();
        bindCurrentPage();
        updateProgressDisplay();
    }

    /**
     * Redraws the page at selectIndex: renders it into the effect view, sets its name, sizes the
     * view, updates the counters and rebuilds the element rows. An out-of-range index, including
     * an empty page list, leaves the screen unchanged. It is called after loading, after each page
     * move, and from updateSuccess.
     */
    final void bindCurrentPage() {
        if (presenter.getSelectIndex() < presenter.getData().size()) {
            // Old rows are removed first, so rebinding after an edit or a page move does not stack
            // duplicate rows.
            mLlDesc.removeAllViews();
            SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
            SingleDetailItem single = item;
            presenter.renderPage(single, mIvAvatar, this);

            String e = single.getPageName();
            mTvTheme.setText(e != null ? e : "");
            // The invite button is hidden for pages of type 0.
            mTvInviteEdit.setVisibility(single.getPageInfo().getType() == 0 ? View.GONE : View.VISIBLE);
            // The height is the page's height-to-width ratio times the screen width, so the page
            // keeps its shape at full width.
            mIvAvatar.getLayoutParams().height = (int) (single.getPageInfo().getHeight() / single.getPageInfo().getWidth() * AppUtils.getScreenWidth());
            AlbumViewHelper.INSTANCE.updateProgressText(mTvProgress, mTvPhoto, mTvText, single.getElementRelationInfos(), false);
            // The counter is one-based: selectIndex 2 of 5 pages is shown with 3 and 5.
            mTvCurrentProgress.setText(AppUtils.getFormattedString(ResourceIdsSecondary.str_page_index, Integer.valueOf(presenter.getSelectIndex() + 1), Integer.valueOf(presenter.getData().size())));

            // Group the elements by element id; the first of each group is stored as a copy
            LinkedHashMap<String, List<ElementRelationInfo>> linkedHashMap = new LinkedHashMap<>();
            for (ElementRelationInfo it : single.getElementRelationInfos()) {
                // Each type-1 element sets the photo picker filter to its user id, so the last one
                // in the list wins.
                if (it.getType() == 1) {
                    mSelectPhotoView.setFilter(it.getUserId());
                }
                // A later element joins its group only when the group is non-empty, and it is
                // added as the original object rather than a copy.
                if (linkedHashMap.containsKey(it.getElementId())) {
                    Collection<ElementRelationInfo> collection = linkedHashMap.get(it.getElementId());
                    if ((collection == null || collection.isEmpty()) == false) {
                        List<ElementRelationInfo> list = linkedHashMap.get(it.getElementId());
                        if (list != null) {
                            list.add(it);
                        }
                    }
                } else {
                    ArrayList<ElementRelationInfo> arrayList = new ArrayList<>();
                    arrayList.add(new ElementRelationInfo(it));
                    linkedHashMap.put(it.getElementId(), arrayList);
                }
            }
            // Each group member is rebuilt into a fresh ElementRelationInfo, so the rows and their
            // listeners hold objects separate from the page's element list.
            Collection<List<ElementRelationInfo>> collection2 = linkedHashMap.values();
            for (List<ElementRelationInfo> it2 : collection2) {
                ArrayList<ElementRelationInfo> cloneList = new ArrayList<>();
                for (ElementRelationInfo it3 : it2) {
                    cloneList.add(new ElementRelationInfo(it3));
                }
                for (ElementRelationInfo it4 : cloneList) {
                    // Full-type elements get no row. Types outside the three groups below fall
                    // through to the default branch and are skipped.
                    if (!it4.isFullType()) {
                        // The type groups match onItemClicked: text types open the text editor,
                        // date types the date picker, and 106, 108 and 109 the option picker. Each
                        // row is followed by a separator line.
                        switch (it4.getType()) {
                            case 100:
                            case 101:
                            case 103:
                            case 104:
                            case 112:
                            case 113: {
                                TextView textView = new AlbumEditView(this, it4);
                                textView.setOnClickListener(new TextEditClickListener(it4, this));
                                mLlDesc.addView(textView);
                                mLlDesc.addView(new AlbumLineView(MultiEditActivity.this));
                                continue;
                            }
                            case 102:
                            case 105:
                            case 107:
                            case 110:
                            case 111: {
                                TextView textView = new AlbumTextView(this, it4);
                                textView.setOnClickListener(new DateEditClickListener(it4, this));
                                mLlDesc.addView(textView);
                                mLlDesc.addView(new AlbumLineView(MultiEditActivity.this));
                                continue;
                            }
                            case 106:
                            case 108:
                            case 109: {
                                TextView textView = new AlbumTextView(this, it4);
                                textView.setOnClickListener(new AgeEditClickListener(it4, this));
                                mLlDesc.addView(textView);
                                mLlDesc.addView(new AlbumLineView(MultiEditActivity.this));
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                }
            }
            // The empty hint shows only when no row at all was added.
            mTvEmpty.setVisibility(mLlDesc.getChildCount() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // While a commit is in flight, submit only shows a toast. Otherwise the current page diff
        // is saved and all pages are committed on a worker thread, and commitSuccess or
        // commitError closes the dialog. Without a scene nothing is submitted and the dialog
        // closes at once.
        if (presenter.isCommitting()) {
            ToastHelper.getInstance().showShortToast(this, ResourceIdsSecondary.str_committing);
        } else {
            showLoadingDialog();
            LQAlbumScene scene = presenter.getScene();
            if (scene != null) {
                ThreadManager.getInstance().execute(new SaveSceneTask(scene, this));
            } else {
                dismissLoadingDialog();
            }
        }
    }

    @Override
    public void shareError(String message) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, message);
    }

    @Override
    public void shareSuccess(String code, PageRelationInfo pageInfo, byte[] thumbData, String pageName) throws UnsupportedEncodingException {
        dismissLoadingDialog();
        // A null page info only closes the dialog.
        if (pageInfo != null) {
            ShareItem shareItem = new ShareItem();
            shareItem.title = AppUtils.getFormattedString(ResourceIdsSecondary.str_share_title, presenter.getShareCode(), pageName);
            shareItem.desc = AppUtils.getString(ResourceIdsSecondary.str_share_desc);
            shareItem.thumbData = thumbData;
            shareItem.type = "WXWebpageObject";
            shareItem.to = "session";
            AppProperties prop = AppProperties.getInstance();
            // Test mode switches both the redirect page and the app id key used below.
            String redirectUrl = prop.isTestMode() ? "https://test.app.example/static/friend/index.html" : "https://www.app.example/friend/index.html";
            AppProperties prop2 = AppProperties.getInstance();
            String appIdKey = prop2.isTestMode() ? "WECHAT_TEST_APP_ID" : "WECHAT_APP_ID";
            String pageId = pageInfo.getPageId();
            String orderId = pageInfo.getOrderId();
            int version = pageInfo.getVersion();
            // The state parameter packs the page id, order id, version, share code and target
            // page. It is URL-encoded as UTF-8 so that its ampersands survive inside the outer
            // authorize link.
            String format = String.format("https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=%s#wechat_redirect", Arrays.copyOf(new Object[]{appIdKey, redirectUrl, URLEncoder.encode("page_id=" + pageId + "&order_id=" + orderId + "&version=" + version + "&share_code=" + code + "&page=sendword", "UTF-8")}, 3));
            Logger2.log("MultiEditActivity", format);
            Gson gson = GsonUtils.getGson();
            ShareAlbumPageItem pageItem = new ShareAlbumPageItem(format, null, null, 6, null);
            // A Gson instance goes through the monitoring agent's toJson wrapper; the resulting
            // JSON becomes the share parameters.
            shareItem.params = !(gson instanceof Gson) ? gson.toJson(pageItem) : NBSGsonInstrumentation.toJson(gson, pageItem);
            // The share item is posted on the event bus for whichever subscriber performs the
            // actual share.
            EventBus.getDefault().post(shareItem);
        }
    }

    /**
     * PageChangeTask saves the current diff off the UI thread, and PageChangeUiTask then moves the
     * index and rebinds. A tap that arrives while nextToLast is set is dropped without showing a
     * dialog.
     */
    private final void nextPage(boolean forward) {
        if (!nextToLast.get()) {
            showLoadingDialog();
            nextToLast.set(true);
            ThreadManager.getInstance().execute(new PageChangeTask(this, forward));
        }
    }

    /**
     * On a worker thread, counts the elements of all pages and those marked edited, then shows the
     * ratio as a percentage subtitle on the UI thread. For example, 3 edited out of 4 gives 0.75.
     * Full progress switches the subtitle to the done colour.
     */
    private final void updateProgressDisplay() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // One-element arrays let the posted UI runnable read the counts that were taken on
                // the worker thread.
                final float[] total = {0};
                final float[] done = {0};
                for (SingleDetailItem item : presenter.getData()) {
                    for (ElementRelationInfo info : item.getElementRelationInfos()) {
                        total[0] = total[0] + 1;
                        if (info.getEdited() == 1) {
                            done[0] = done[0] + 1;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        float progress = 0;
                        // With no elements, both counts are 0 and progress stays 0 instead of
                        // dividing by zero.
                        if (done[0] + total[0] > 0) {
                            progress = done[0] / total[0];
                        }
                        if (toolbar != null) {
                            if (progress >= 1) {
                                toolbar.setSubtitleTextColor(AppUtils.getColor(ColorIds.progress_done));
                            } else {
                                toolbar.setSubtitleTextColor(AppUtils.getColor(ColorIds.progress_pending));
                            }
                        }
                        setToolbarSubtitle(AppUtils.getFormattedString(ResourceIdsSecondary.str_edit_progress, TypeMappersKt.formatPercent(progress)));
                    }
                });
            }
        });
    }

    @Override
    public void updateSuccess(PageRelationInfo pageInfo) {
        // Skipped while committing, or while the screen is stopped: onStop sets ready and onStart
        // clears it. The page info argument is not read.
        if ((presenter.isCommitting() || presenter.isReady()) == false) {
            updateProgressDisplay();
            bindCurrentPage();
        }
    }

    @Override
    public void onBackPressed() {
        showLoadingDialog();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                LQAlbumScene scene = presenter.getScene();
                if (scene != null) {
                    savePageDiff(scene);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        dismissLoadingDialog();
                        MultiEditActivity.super.onBackPressed();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the class-switch request that carry a class id reach the dialog, and
        // only if it has already been created.
        if (requestCode == 101 && data != null) {
            String classId = data.getStringExtra("classId");
            if (classId != null && mSwitchClassDialog != null) {
                AlbumSelectDialog dialog = mSwitchClassDialog;
                if (dialog != null) {
                    dialog.setClassId(classId, true);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(MultiEditActivity.class.getName());
        super.onCreate(savedInstanceState);
        // When the album relation store is not ready, the activity finishes.
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onItemClicked(String childElementId) {
        if (presenter.getSelectIndex() < presenter.getData().size()) {
            SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
            for (ElementRelationInfo it : item.getElementRelationInfos()) {
                if (TextUtils.equals(it.getChildElementId(), childElementId)) {
                    switch (it.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            selectPhotoElement(it.getElementId(), childElementId);
                            return;
                        case 100:
                        case 101:
                        case 103:
                        case 104:
                        case 112:
                        case 113:
                            showTextEditor(it);
                            return;
                        case 102:
                        case 105:
                        case 107:
                        case 110:
                        case 111:
                            showDateEditor(it);
                            return;
                        case 106:
                        case 108:
                        case 109:
                            showAgeEditor(it);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Opens the text input dialog for an element. On confirm, every element of the selected page
     * with the same child element id is given the typed text. The map is keyed by child element
     * id, so duplicates collapse into one resource item. saveEditedElements then applies the map.
     */
    final void showTextEditor(final ElementRelationInfo elementRelationInfo) {
        AudioInputDialog textDialog = new AudioInputDialog(this, new AudioInputDialog.OnTextConfirmListener() {
            @Override
            public void onTextConfirmed(String text) {
                if (presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem singleDetailItem = item;
                    HashMap hashMap = new HashMap();
                    Iterator<ElementRelationInfo> it = singleDetailItem.getElementRelationInfos().iterator();
                    while (it.hasNext()) {
                        ElementRelationInfo info = it.next();
                        if (TextUtils.equals(elementRelationInfo.getChildElementId(), info.getChildElementId())) {
                            String childElementId = info.getChildElementId();
                            boolean isFullType = info.isFullType();
                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, text, null, 0, 24, null);
                            hashMap.put(info.getChildElementId(), albumResourceItem);
                        }
                    }
                    saveEditedElements(singleDetailItem, hashMap);
                }
            }
        });
        // The dialog is shown first and bound to the element after that.
        textDialog.show();
        textDialog.bindElementInfo(elementRelationInfo);
    }

    // Stores the scene's current page diff on the selected page when it changed
    final void savePageDiff(LQAlbumScene scene) {
        // Called on worker threads by page moves, back, stop and submit. The diff is read from
        // whatever page the scene currently shows and stored on the page at selectIndex.
        LQWidgetDiff widgetDiff = null;
        try {
            widgetDiff = scene.pageDiff();
            byte[] encodedData = widgetDiff != null ? widgetDiff.encode() : null;
            if (encodedData != null) {
                String diffData = new String(encodedData, Charsets.UTF_8);
                // Empty or unchanged diffs are not stored, so revisiting a page without changes
                // writes nothing. A changed diff marks the page state 1 and is persisted through
                // updatePage.
                if ((TextUtils.isEmpty(diffData) ^ true) && presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem detailItem = item;
                    if (!TextUtils.equals(diffData, detailItem.getPageInfo().getDiff())) {
                        detailItem.getPageInfo().setState(1);
                        detailItem.getPageInfo().setDiff(diffData);
                        presenter.updatePage(detailItem.getPageInfo());
                    }
                }
            }
        } catch (Exception exception) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dismissLoadingDialog();
                }
            });
        } finally {
            // The diff object is released on every path, including failures.
            if (widgetDiff != null) {
                widgetDiff.release();
            }
        }
    }

    /**
     * Opens the date picker for an element, configured by its type. onRetain clears the element's
     * value with an empty text. onDateSelected stores the date in the element's own format. Both
     * then go through saveEditedElements.
     */
    final void showDateEditor(final ElementRelationInfo elementRelationInfo) {
        new TimePickerDialog(this, elementRelationInfo.getType(), new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onRetain() {
                if (presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem single = item;
                    HashMap resourceMap = new HashMap();
                    Iterator it = single.getElementRelationInfos().iterator();
                    while (it.hasNext()) {
                        ElementRelationInfo e = (ElementRelationInfo) it.next();
                        if (TextUtils.equals(e.getChildElementId(), elementRelationInfo.getChildElementId())) {
                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(e.getChildElementId(), e.isFullType(), "", null, 0, 24, null);
                            resourceMap.put(e.getChildElementId(), albumResourceItem);
                            break;
                        }
                    }
                    saveEditedElements(single, resourceMap);
                }
            }

            @Override
            public void onDateSelected(Date date) {
                // A null date does nothing. Only the first element with the matching child id is
                // used, and a type-107 match counts as a birthday.
                if (date != null && presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem single = item;
                    HashMap resourceMap = new HashMap();
                    boolean updateBirth = false;
                    for (ElementRelationInfo else_info : single.getElementRelationInfos()) {
                        if (TextUtils.equals(else_info.getChildElementId(), elementRelationInfo.getChildElementId())) {
                            if (else_info.getType() == 107) {
                                updateBirth = true;
                            }
                            String childElementId = else_info.getChildElementId();
                            boolean isFullType = else_info.isFullType();
                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, DateUtils2.formatDateOrDefault(date.getTime(), else_info.getFormat()), null, 0, 24, null);
                            resourceMap.put(else_info.getChildElementId(), albumResourceItem);
                            break;
                        }
                    }
                    // A new birthday also fills the derived elements that have no value yet
                    if (updateBirth) {
                        for (ElementRelationInfo else_info : single.getElementRelationInfos()) {
                            // The derived values come from the Zodiac helper: age for 106, zodiac
                            // for 108 and Chinese zodiac for 109. An empty result leaves that
                            // element out, and elements that already have a value keep it.
                            switch (else_info.getType()) {
                                case 106:
                                    if (else_info.getMd5() == null || else_info.getMd5().length() == 0) {
                                        String ageText = Zodiac.companion.getAge(date);
                                        if (ageText.length() > 0) {
                                            String childElementId = else_info.getChildElementId();
                                            boolean isFullType = else_info.isFullType();
                                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, ageText, null, 0, 24, null);
                                            resourceMap.put(else_info.getChildElementId(), albumResourceItem);
                                        }
                                    }
                                    break;
                                case 108:
                                    if (else_info.getMd5() == null || else_info.getMd5().length() == 0) {
                                        String constellation = Zodiac.companion.getZodiac(date);
                                        if (constellation.length() > 0) {
                                            String childElementId = else_info.getChildElementId();
                                            boolean isFullType = else_info.isFullType();
                                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, constellation, null, 0, 24, null);
                                            resourceMap.put(else_info.getChildElementId(), albumResourceItem);
                                        }
                                    }
                                    break;
                                case 109:
                                    if (else_info.getMd5() == null || else_info.getMd5().length() == 0) {
                                        String chineseZodiac = Zodiac.companion.getChineseZodiac(date);
                                        if (chineseZodiac.length() > 0) {
                                            String childElementId = else_info.getChildElementId();
                                            boolean isFullType = else_info.isFullType();
                                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, chineseZodiac, null, 0, 24, null);
                                            resourceMap.put(else_info.getChildElementId(), albumResourceItem);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    saveEditedElements(single, resourceMap);
                }
            }
        }).show();
    }

    /**
     * Opens the option picker for an element. The chosen text is stored for the first element with
     * the matching child id, and the map is saved through saveEditedElements.
     */
    final void showAgeEditor(final ElementRelationInfo elementRelationInfo) {
        new OptionPickerDialog(this, elementRelationInfo.getType(), new OptionPickerDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text) {
                if (presenter.getSelectIndex() < presenter.getData().size()) {
                    SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                    SingleDetailItem single = item;
                    HashMap resourceMap = new HashMap();
                    boolean updateBirth = false;
                    for (ElementRelationInfo else_info : single.getElementRelationInfos()) {
                        if (TextUtils.equals(else_info.getChildElementId(), elementRelationInfo.getChildElementId())) {
                            // Only a type-106 match goes on to fill birthdays.
                            updateBirth = else_info.getType() == 106;
                            String childElementId = else_info.getChildElementId();
                            boolean isFullType = else_info.isFullType();
                            AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, text, null, 0, 24, null);
                            resourceMap.put(else_info.getChildElementId(), albumResourceItem);
                            break;
                        }
                    }
                    // A chosen age fills an empty birthday element with January 1st of the birth year
                    if (updateBirth) {
                        for (ElementRelationInfo else_info : single.getElementRelationInfos()) {
                            // This applies to every type-107 element that has no value yet, and
                            // only when the chosen text contains the age suffix string.
                            if (else_info.getType() == 107 && (else_info.getMd5() == null || else_info.getMd5().length() == 0) && kotlin.text.StringsKt.contains(text, AppUtils.getString(ResourceIdsSecondary.str_replace_age), false)) {
                                try {
                                    // The suffix is removed and the rest is parsed as the age. For
                                    // example, 5 plus the suffix gives January 1st of the current
                                    // year minus 5. Text that does not parse is logged, and that
                                    // birthday is left out.
                                    String ageNumber = kotlin.text.StringsKt.replace(text, AppUtils.getString(ResourceIdsSecondary.str_replace_age), "", false);
                                    int age = Integer.parseInt(ageNumber);
                                    Calendar date = Calendar.getInstance();
                                    date.set(Calendar.getInstance().get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
                                    String childElementId = else_info.getChildElementId();
                                    boolean isFullType = else_info.isFullType();
                                    Date time = date.getTime();
                                    AlbumResourceItem albumResourceItem = new AlbumResourceItem(childElementId, isFullType, DateUtils2.formatDateOrDefault(time.getTime(), else_info.getFormat()), null, 0, 24, null);
                                    resourceMap.put(else_info.getChildElementId(), albumResourceItem);
                                } catch (Exception e) {
                                    Logger2.log(TAG, text + " toInt error");
                                }
                            }
                        }
                    }
                    saveEditedElements(single, resourceMap);
                }
            }
        }).show();
    }

    /**
     * Applies a map from child element id to resource item on a worker thread. The scene builds a
     * diff for the page's child with group -1. With no scene, or an empty diff, a failure toast
     * shows and nothing is stored. It does not close the loading dialog.
     */
    private final void saveEditedElements(SingleDetailItem item, HashMap<String, AlbumResourceItem> elementMap) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                if (presenter.getScene() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ToastHelper.getInstance().showShortToast(MultiEditActivity.this, ResourceIdsSecondary.str_edit_failed);
                        }
                    });
                } else {
                    ArrayList diffElementList = new ArrayList<>(elementMap.values());
                    AlbumRenderManager albumRenderManager = AlbumRenderManager.INSTANCE;
                    LQAlbumScene scene = presenter.getScene();
                    String childId = item.getChildId();
                    // The diff covers the whole page, so it replaces the page's stored diff below
                    // rather than being merged with it.
                    String elementDiff = albumRenderManager.buildPageDiff(scene, childId, diffElementList, false, -1);
                    if (TextUtils.isEmpty(elementDiff)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ToastHelper.getInstance().showShortToast(MultiEditActivity.this, ResourceIdsSecondary.str_edit_failed);
                            }
                        });
                    } else {
                        // Each matching element that is not full-type takes the item's md5 and is
                        // marked edited, which counts toward progress. Every matching element is
                        // written back through updateSheet.
                        for (ElementRelationInfo it : item.getElementRelationInfos()) {
                            if (elementMap.containsKey(it.getChildElementId())) {
                                AlbumResourceItem info = elementMap.get(it.getChildElementId());
                                if (info != null && !it.isFullType()) {
                                    it.setMd5(info.getMd5());
                                    it.setEdited(1);
                                }
                                presenter.updateSheet(it);
                            }
                        }
                        item.getPageInfo().setDiff(elementDiff);
                        item.getPageInfo().setState(1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The index runs from 0 through childCount inclusive. At the last
                                // index, getChildAt is past the end and returns null, which the
                                // null check skips.
                                int childCount = mLlDesc.getChildCount();
                                if (0 <= childCount) {
                                    int i = 0;
                                    while (true) {
                                        View child = mLlDesc.getChildAt(i);
                                        if (child != null) {
                                            if (child instanceof AlbumEditView) {
                                                ((AlbumEditView)child).refresh();
                                            } else if (child instanceof AlbumTextView) {
                                                ((AlbumTextView)child).refresh();
                                            }
                                        }
                                        if (i != childCount) {
                                            i++;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        // This runs on the worker thread while the row refresh is posted, so the
                        // two can happen in either order.
                        presenter.updatePage(item.getPageInfo());
                    }
                }
            }
        });
    }

    /**
     * Called after each forward page move. The third move since the last close shows the tips and
     * close buttons, and later moves keep them visible.
     */
    final void showTipsAfterClicks() {
        clickNextCount++;
        if (clickNextCount >= 3) {
            mTvTips.setVisibility(View.VISIBLE);
            mTvClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the element id as the presenter title, which PhotoSelectListener and SavePhotoTask
     * match elements against.
     */
    private final void selectPhotoElement(String element, String childElementId) {
        presenter.setTitle(element);
        // The picker is prepared only while it is INVISIBLE: it is shown, filtered by the first
        // type-1 element's user id, and loaded with the matching full-type element at the
        // presenter's zoom scale. If it is already visible, only the title changes.
        if (mSelectPhotoView.getVisibility() == View.INVISIBLE) {
            mSelectPhotoView.setVisibility(View.VISIBLE);
            if (presenter.getSelectIndex() < presenter.getData().size()) {
                SingleDetailItem item = presenter.getData().get(presenter.getSelectIndex());
                SingleDetailItem single = item;
                Iterator it = single.getElementRelationInfos().iterator();
                while (it.hasNext()) {
                    ElementRelationInfo info = (ElementRelationInfo) it.next();
                    if (info.getType() == 1) {
                        mSelectPhotoView.setFilter(info.getUserId());
                        break;
                    }
                }
                Iterator it2 = single.getElementRelationInfos().iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    ElementRelationInfo element_info = (ElementRelationInfo) it2.next();
                    if (TextUtils.equals(element_info.getChildElementId(), childElementId) && element_info.isFullType()) {
                        mSelectPhotoView.updateItem(element_info, presenter.getZoomScale());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(MultiEditActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(MultiEditActivity.class.getName());
        super.onStart();
        // Clearing ready lets updateSuccess work again, and the effect view resumes.
        presenter.setReady(false);
        mIvAvatar.onResume();
        if (firstStart) {
            firstStart = false;
        } else {
            // On later starts, a refresh through updateSuccess(null) is routed through the effect
            // view's event queue and then back to the UI thread.
            mIvAvatar.queueEvent(new Runnable() {
                @Override
                public final void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            updateSuccess(null);
                        }
                    });
                }
            });
        }
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(MultiEditActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(MultiEditActivity.class.getName());
        super.onStop();
        // Setting ready makes updateSuccess ignore updates while the screen is stopped.
        presenter.setReady(true);
        // A finishing activity unloads and drops the scene here without saving a diff. Otherwise
        // StopSceneTask saves the diff unless a commit is running, then unloads the scene on the
        // UI thread.
        if (isFinishing()) {
            LQAlbumScene scene = presenter.getScene();
            if (scene != null) {
                mIvAvatar.unLoadScene(scene, effectListener);
                presenter.setScene(null);
            }
            mIvAvatar.onPause();
        } else {
            ThreadManager.getInstance().execute(new StopSceneTask(this));
        }
    }

    @Override
    public void onRenderSceneReturn(LQAlbumScene scene) {
        // A null scene only ends the loading state.
        if (scene == null) {
            dismissLoadingDialog();
            return;
        }
        // The scene becomes the shared one that savePageDiff, previews and edits use; the load
        // callback then closes the dialog.
        presenter.setScene(scene);
        mIvAvatar.loadScene(presenter.getScene(), effectListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, MultiEditActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }
}
