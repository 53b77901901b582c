/*
 * Edit screen for one album page. The presenter loads the page data, and loadSuccess builds a
 * description row for each editable element and starts rendering the scene into the effect view;
 * onRenderSceneReturn stores that scene. Edits from the photo panel and from the date, option and
 * text dialogs are turned into render items and a page diff on a worker thread. The result is
 * stored on the presenter's page info and saved element by element. The scene diff is saved again
 * on back and on stop, the scene is unloaded on stop and reloaded on the next start, and the right
 * text action commits the page.
 */
package com.soldelix.bizalbum.ui.singleedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.ShareAlbumPageItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.preview.PreViewActivity;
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
import com.winom.olog.Logger2;
import org.greenrobot.eventbus.EventBus;

import com.soldelix.memory.R;
import album.theme.dialog.AlbumSelectDialog;
import album.theme.dialog.AudioInputDialog;
import album.theme.dialog.OptionPickerDialog;
import album.theme.dialog.TimePickerDialog;
import album.image.AlbumRenderManager;
import album.image.AlbumResourceItem;
import app.album.label.AlbumViewHelper;
import app.album.label.Zodiac;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppProperties;
import app.util.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@NBSInstrumented
@Route(path = "/album/singleEdit")
public final class SingleEditActivity extends MvpActivity<SingleEditPresenter> implements SingleEditView, LQAlbumSceneListener {
    /**
     * Page type values. onInitView reads the type extra with a default of 1 and treats 1 as the
     * list-detail case; every other value takes the page-relation case.
     */
    public static final int TYPE_STUDENT = 0;
    public static final int TYPE_SPEED = 1;
    public static final int TYPE_SPECIAL = 2;
    public NBSTraceUnit _nbs_trace;
    private TextView tvProgress;
    private TextView tvText;
    private TextView tvPhoto;

    private TextView tvUpdate;
    private TextView tvPreview;
    SingleSelectPhotoLayout selectPhotoView;
    LQEffectView avatarView;

    private TextView tvTheme;
    private LinearLayout descLayout;
    private TextView tvEmpty;
    private TextView tvInviteEdit;
    /**
     * Lets onStart skip the queued reload on the first start, when loading is started from
     * onInitView instead.
     */
    private boolean firstStart = true;
    public static final String TAG = "SingleEditActivity";
    /**
     * One callback instance serves both loading and unloading, and onStop and UnloadSceneTask pass
     * it to unLoadScene.
     */
    final EffectCallback effectCallback = new EffectCallback(this);

    /**
     * Static entry point that forwards to IntentBuilder.createIntent.
     */
    public static final Intent newIntent(Context context, int type, boolean isCommon, String classId, int editOrSave) {
        return Companion.createIntent(context, type, isCommon, classId, editOrSave);
    }

    /**
     * Request code for the switch-class screen; SwitchClassListener and onActivityResult use the
     * literal 101.
     */
    public static final int SWITCH_CLASS = 101;
    /**
     * Created lazily by PhotoSelectListener.onBack and then kept, so onActivityResult can pass it
     * the class chosen on the switch-class screen. It stays null until the first back action on
     * the photo panel.
     */
    AlbumSelectDialog switchClassDialog;

    public static final IntentBuilder Companion = new IntentBuilder(null);

    public static final class IntentBuilder {
        private IntentBuilder() {
        }

        /**
         * Packs the extras that onInitView reads: type, is_common, classId and edit_or_save. A
         * null context or class id fails at once through the Kotlin parameter checks.
         */
        public final Intent createIntent(Context context, int type, boolean isCommon, String classId, int editOrSave) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intent it = new Intent(context, SingleEditActivity.class);
            it.putExtra("type", type);
            it.putExtra("is_common", isCommon);
            it.putExtra("classId", classId);
            it.putExtra("edit_or_save", editOrSave);
            return it;
        }

        /**
         * Constructor used by the Companion field; the marker argument is ignored.
         */
        public IntentBuilder(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Returns the effect view, throwing the Kotlin uninitialized-property exception under the name
     * mIvAvatar when the field is null.
     */
    public static final LQEffectView access$getMIvAvatar$p(SingleEditActivity activity) {
        LQEffectView lQEffectView = activity.avatarView;
        if (lQEffectView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIvAvatar");
            throw null;
        }
        return lQEffectView;
    }

    /**
     * Gives helper classes in this package the presenter, with no null check.
     */
    public static final SingleEditPresenter access$getMPresenter$p(SingleEditActivity activity) {
        return activity.presenter;
    }

    /**
     * Returns the photo panel, throwing the Kotlin uninitialized-property exception when it is
     * null; SwitchClassListener reads the panel through this method.
     */
    public static final SingleSelectPhotoLayout access$getMSelectPhotoView$p(SingleEditActivity activity) {
        SingleSelectPhotoLayout singleSelectPhotoLayout = activity.selectPhotoView;
        if (singleSelectPhotoLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
            throw null;
        }
        return singleSelectPhotoLayout;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (getIntent() == null) {
            return;
        }
        initToolbar();
        // Photo picks and the panel's back action go to PhotoSelectListener. Touches on the effect
        // view stop the parent from intercepting gestures.
        selectPhotoView.setListener(new PhotoSelectListener(this));
        avatarView.setOnTouchListener(TouchInterceptListener.INSTANCE);
        // Preview encodes the scene diff on a worker thread and opens PreViewActivity back on the
        // UI thread.
        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                ThreadManager.getInstance().execute(new Runnable() {
                    @Override
                    public final void run() {
                        // With no loaded scene, the preview opens with the diff already stored on
                        // the page info.
                        if (SingleEditActivity.this.presenter.getAlbumScene() == null) {
                            SingleEditActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    SingleEditActivity singleEditActivity = SingleEditActivity.this;
                                    PreViewActivity.IntentFactory intentFactory = PreViewActivity.Companion;
                                    String orderId = singleEditActivity.presenter.getDetailItem().getOrderId();
                                    Intrinsics.checkNotNullExpressionValue(orderId, "mPresenter.item.orderId");
                                    String sheetId = SingleEditActivity.this.presenter.getDetailItem().getSheetId();
                                    Intrinsics.checkNotNullExpressionValue(sheetId, "mPresenter.item.sheetId");
                                    String albumId = SingleEditActivity.this.presenter.getDetailItem().getAlbumId();
                                    Intrinsics.checkNotNullExpressionValue(albumId, "mPresenter.item.albumId");
                                    String childId = SingleEditActivity.this.presenter.getDetailItem().getChildId();
                                    Intrinsics.checkNotNullExpressionValue(childId, "mPresenter.item.childId");
                                    singleEditActivity.startActivity(intentFactory.createIntent(singleEditActivity, orderId, sheetId, albumId, childId, SingleEditActivity.this.presenter.getDetailItem().getPageInfo().getPageId(), SingleEditActivity.this.presenter.getDetailItem().getPageInfo().getDiff()));
                                }
                            });
                            return;
                        }
                        LQAlbumScene al = SingleEditActivity.this.presenter.getAlbumScene();
                        if (al != null) {
                            byte[] mData = null;
                            LQWidgetDiff diff = null;
                            try {
                                // pageDiff may return null, and so may encode; in either case no
                                // preview opens.
                                diff = al.pageDiff();
                                if (diff != null) {
                                    mData = diff.encode();
                                }
                                if (mData != null) {
                                    String diffStr = new String(mData, Charsets.UTF_8);
                                    // An empty encoded diff also opens nothing. A non-empty one
                                    // replaces the stored diff and sets state 1 before the preview
                                    // reads it back; unlike saveSceneDiff, this path neither
                                    // compares with the stored diff nor calls updatePageInfo.
                                    if (!TextUtils.isEmpty(diffStr)) {
                                        SingleEditActivity.this.presenter.getDetailItem().getPageInfo().setState(1);
                                        SingleEditActivity.this.presenter.getDetailItem().getPageInfo().setDiff(diffStr);
                                        SingleEditActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                SingleEditActivity singleEditActivity3 = SingleEditActivity.this;
                                                PreViewActivity.IntentFactory intentFactory2 = PreViewActivity.Companion;
                                                String orderId2 = singleEditActivity3.presenter.getDetailItem().getOrderId();
                                                Intrinsics.checkNotNullExpressionValue(orderId2, "mPresenter.item.orderId");
                                                String sheetId2 = SingleEditActivity.this.presenter.getDetailItem().getSheetId();
                                                Intrinsics.checkNotNullExpressionValue(sheetId2, "mPresenter.item.sheetId");
                                                String albumId2 = SingleEditActivity.this.presenter.getDetailItem().getAlbumId();
                                                Intrinsics.checkNotNullExpressionValue(albumId2, "mPresenter.item.albumId");
                                                String childId2 = SingleEditActivity.this.presenter.getDetailItem().getChildId();
                                                Intrinsics.checkNotNullExpressionValue(childId2, "mPresenter.item.childId");
                                                singleEditActivity3.startActivity(intentFactory2.createIntent(singleEditActivity3, orderId2, sheetId2, albumId2, childId2, SingleEditActivity.this.presenter.getDetailItem().getPageInfo().getPageId(), SingleEditActivity.this.presenter.getDetailItem().getPageInfo().getDiff()));
                                            }
                                        });
                                    }
                                }
                            } finally {
                                // The diff is released even when encoding throws.
                                if (diff != null) {
                                    diff.release();
                                }
                            }
                        }
                    }
                });
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Opens the update record screen with the page's identifiers, the common flag and the page
        // number.
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                SingleEditActivity singleEditActivity = SingleEditActivity.this;
                singleEditActivity.startActivity(UpdateRecordActivity.Companion.createIntent(singleEditActivity, singleEditActivity.presenter.getDetailItem().getOrderId(), SingleEditActivity.this.presenter.getDetailItem().getAlbumId(), SingleEditActivity.this.presenter.getDetailItem().getChildId(), SingleEditActivity.this.presenter.getDetailItem().getSheetId(), SingleEditActivity.this.presenter.getDetailItem().getPageInfo().getPageId(), Boolean.valueOf(SingleEditActivity.this.presenter.isCommon()), SingleEditActivity.this.presenter.getPageNumber()));
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The edit_or_save extra becomes the page number, and a value of 0 later adds the Next
        // text action in loadSuccess. Missing extras default to 0, type 1, false and an empty
        // class id.
        this.presenter.setPageNumber(getIntent().getIntExtra("edit_or_save", 0));
        this.presenter.setPageType(getIntent().getIntExtra("type", 1));
        this.presenter.setCommon(getIntent().getBooleanExtra("is_common", false));
        SingleEditPresenter singleEditPresenter = this.presenter;
        String stringExtra = getIntent().getStringExtra("classId");
        singleEditPresenter.setThemeId(stringExtra != null ? stringExtra : "");
        // Type 1 expects ListDetailItem entries in the stash, and other types expect
        // PageRelationInfo. For type 1 the method returns here whether or not items were found, so
        // the invite-edit button below is wired and shown only for other types, and an empty stash
        // shows no toast.
        if (this.presenter.getPageType() == 1) {
            ArrayList<ListDetailItem> takeItems = StashHolder.takeItems();
            if (!(takeItems == null || takeItems.isEmpty())) {
                // The loading dialog shown here is dismissed by loadSuccess, by loadError or by
                // the scene load callbacks.
                showLoadingDialog();
                this.presenter.loadDetailList(takeItems);
            }
            return;
        }
        ArrayList<PageRelationInfo> takeItems2 = StashHolder.takeItems();
        if (!(takeItems2 == null || takeItems2.isEmpty())) {
            showLoadingDialog();
            this.presenter.loadPageInfoList(takeItems2);
        } else {
            // Without stashed page items only a toast is shown, but the invite-edit button is
            // still wired below.
            ToastHelper.getInstance().showShortToast(this, R.string.str_camera_info_gather_failed);
        }
        tvInviteEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Sharing shows the loading dialog, which shareSuccess or shareError dismisses.
                SingleEditActivity.this.showLoadingDialog();
                SingleEditActivity.this.presenter.sharePage();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        tvInviteEdit.setVisibility(View.VISIBLE);
    }

    @Override
    protected SingleEditPresenter onCreatePresenter() {
        // The presenter is given this activity as its view.
        return new SingleEditPresenter(this);
    }

    @Override
    public void onRenderSceneReturn(LQAlbumScene albumScene) {
        if (albumScene == null) {
            dismissLoadingDialog();
            return;
        }
        this.presenter.setAlbumScene(albumScene);
        this.avatarView.loadScene(this.presenter.getAlbumScene(), this.effectCallback);
    }

    /**
     * Shows the loading dialog and asks the presenter to build the scene into the effect view; the
     * result arrives in onRenderSceneReturn.
     */
    private final void initScene(SingleDetailItem item) {
        showLoadingDialog();
        SingleEditPresenter singleEditPresenter = this.presenter;
        LQEffectView lQEffectView = this.avatarView;
        if (lQEffectView != null) {
            singleEditPresenter.loadItemScene(item, lQEffectView, this);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mIvAvatar");
            throw null;
        }
    }

    @Override
    public void updateSuccess(PageRelationInfo pageRelationInfo) {
        if (!this.presenter.isCommitting() && !this.presenter.isReady()) {
            Collection<ElementRelationInfo> elementRelationInfos = this.presenter.getDetailItem().getElementRelationInfos();
            if (!(elementRelationInfos == null || elementRelationInfos.isEmpty())) {
                // initScene runs before loadDetailItems, the same order loadSuccess uses.
                initScene(this.presenter.getDetailItem());
                this.presenter.loadDetailItems();
                return;
            }
            return;
        }
    }

    @Override
    public void loadSuccess(String name, int position) {
        Intrinsics.checkNotNullParameter(name, "name");
        setToolbarTitle(name);
        if (!this.presenter.isCommon()) {
            // The subtitle shows a one-based position, so position 0 appears as 1.
            setToolbarSubtitle(AppUtils.getFormattedString(R.string.str_student_pager_tip, Integer.valueOf(position + 1)));
        }
        SingleDetailItem item = this.presenter.getDetailItem();
        if (item != null) {
            String themeName = item.getPageInfo().getName();
            if (themeName == null) {
                themeName = "";
            }
            this.tvTheme.setText(themeName);
            // The view height is the page height divided by the page width, times the screen
            // width.
            this.avatarView.getLayoutParams().height = (int) (item.getPageInfo().getHeight() / item.getPageInfo().getWidth() * AppUtils.getScreenWidth());
            initScene(item);
            this.presenter.loadDetailItems();
            Collection<ElementRelationInfo> elementRelationInfos = item.getElementRelationInfos();
            if (!(elementRelationInfos == null || elementRelationInfos.isEmpty())) {
                // group the elements by element id, keeping the original order
                LinkedHashMap<String, List<ElementRelationInfo>> linkedHashMap = new LinkedHashMap<>();
                for (ElementRelationInfo elementRelationInfo : item.getElementRelationInfos()) {
                    // For non-common pages, the filter ends up set to the user id of the last type
                    // 1 element in the list.
                    if (!this.presenter.isCommon() && elementRelationInfo.getType() == 1) {
                        this.selectPhotoView.setFilter(elementRelationInfo.getUserId());
                    }
                    // A later element whose element id is already known joins the existing group;
                    // the first one creates the list, so a group is never empty.
                    if (linkedHashMap.containsKey(elementRelationInfo.getElementId())) {
                        List<ElementRelationInfo> list = linkedHashMap.get(elementRelationInfo.getElementId());
                        if (!(list == null || list.isEmpty())) {
                            list.add(elementRelationInfo);
                        }
                        continue;
                    }
                    List<ElementRelationInfo> arrayList = new ArrayList<>();
                    arrayList.add(elementRelationInfo);
                    linkedHashMap.put(elementRelationInfo.getElementId(), arrayList);
                }
                // Rows come out grouped by element id, in the order each id first appears, with
                // elements in their original order inside each group.
                for (List<ElementRelationInfo> infos : linkedHashMap.values()) {
                    for (ElementRelationInfo elementRelationInfo2 : infos) {
                        // Full-type elements get no row.
                        if (elementRelationInfo2.isFullType()) {
                            continue;
                        }
                        // Each row is followed by a divider line. The type decides the click
                        // target (content editor, date picker or option picker), matching
                        // onItemClicked; any other type gets no row.
                        switch (elementRelationInfo2.getType()) {
                            case 100:
                            case 101:
                            case 103:
                            case 104:
                            case 112:
                            case 113: {
                                AlbumEditView albumEditView = new AlbumEditView(this, elementRelationInfo2);
                                albumEditView.setOnClickListener(new AlbumEditClickListener(elementRelationInfo2, this));
                                this.descLayout.addView(albumEditView);
                                this.descLayout.addView(new AlbumLineView(this));
                                break;
                            }
                            case 102:
                            case 105:
                            case 107:
                            case 110:
                            case 111: {
                                AlbumTextView albumTextView2 = new AlbumTextView(this, elementRelationInfo2);
                                albumTextView2.setOnClickListener(new AlbumTextClickListener(elementRelationInfo2, this));
                                this.descLayout.addView(albumTextView2);
                                this.descLayout.addView(new AlbumLineView(this));
                                break;
                            }
                            case 106:
                            case 108:
                            case 109: {
                                AlbumTextView albumTextView3 = new AlbumTextView(this, elementRelationInfo2);
                                albumTextView3.setOnClickListener(new AlbumTextInputListener(elementRelationInfo2, this));
                                this.descLayout.addView(albumTextView3);
                                this.descLayout.addView(new AlbumLineView(this));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            // The empty hint shows only when no rows were added.
            this.tvEmpty.setVisibility(this.descLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
        }
        // This runs even when the detail item is null, in which case no scene load starts.
        dismissLoadingDialog();
        // Page number 0, taken from the edit_or_save extra, adds the Next right text action
        // handled in onRightTextAction.
        if (this.presenter.getPageNumber() == 0) {
            showRightTextSized(true, AppUtils.getString(R.string.str_next), R.color.right_text_color, 12);
        }
    }

    @Override
    public void loadError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.str_load_failed);
    }

    /**
     * Stores the element id as the presenter theme, which PhotoSelectListener and PhotoUpdateTask
     * match against. The panel is filled only when it goes from INVISIBLE to VISIBLE. When the
     * panel is already shown, only the theme changes.
     */
    private final void showElementPhoto(String theme, String mainElementId) {
        this.presenter.setTheme(theme);
        if (this.selectPhotoView.getVisibility() == View.INVISIBLE) {
            this.selectPhotoView.setVisibility(View.VISIBLE);
            SingleDetailItem item = this.presenter.getDetailItem();
            if (!this.presenter.isCommon()) {
                for (ElementRelationInfo info : item.getElementRelationInfos()) {
                    // For non-common pages, the filter comes from the first type 1 element here,
                    // while loadSuccess uses the last one.
                    if (info.getType() == 1) {
                        this.selectPhotoView.setFilter(info.getUserId());
                        break;
                    }
                }
            }
            for (ElementRelationInfo info2 : item.getElementRelationInfos()) {
                // The panel is pointed at the full-type element whose child id is the tapped one,
                // together with the presenter's progress; if nothing matches, the panel keeps its
                // previous item.
                if (TextUtils.equals(info2.getChildElementId(), mainElementId) && info2.isFullType()) {
                    this.selectPhotoView.updateItem(info2, this.presenter.getProgress());
                    return;
                }
            }
        }
    }

    /**
     * Opens a date picker for the element's type. Both callbacks build a map from child element id
     * to render item and pass it to applyElementChanges.
     */
    final void pickDate(final ElementRelationInfo target) {
        new TimePickerDialog(this, target.getType(), new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onRetain() {
                Collection<ElementRelationInfo> elementRelationInfos = SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos();
                if (elementRelationInfos == null || elementRelationInfos.isEmpty()) {
                    return;
                }
                HashMap<String, AlbumResourceItem> hashMap = new HashMap<>();
                for (ElementRelationInfo elementRelationInfo : SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos()) {
                    // Only the first element with the target's child id is used.
                    if (Intrinsics.areEqual(elementRelationInfo.getChildElementId(), target.getChildElementId())) {
                        AlbumResourceItem item = new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), "", null, 0, 24, null);
                        hashMap.put(elementRelationInfo.getChildElementId(), item);
                        break;
                    }
                }
                SingleEditActivity.this.applyElementChanges(hashMap);
            }

            @Override
            public void onDateSelected(Date date) {
                // A null date is ignored.
                if (date != null) {
                    Collection<ElementRelationInfo> elementRelationInfos = SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos();
                    if (!(elementRelationInfos == null || elementRelationInfos.isEmpty())) {
                        HashMap<String, AlbumResourceItem> hashMap = new HashMap<>();
                        boolean isBirthday = false;
                        for (ElementRelationInfo elementRelationInfo : SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos()) {
                            if (Intrinsics.areEqual(elementRelationInfo.getChildElementId(), target.getChildElementId())) {
                                // isBirthday is true when the matched element has type 107, and
                                // the date is formatted with that element's own format.
                                isBirthday = elementRelationInfo.getType() == 107;
                                AlbumResourceItem item = new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), DateUtils2.formatDateOrDefault(date.getTime(), elementRelationInfo.getFormat()), null, 0, 24, null);
                                hashMap.put(elementRelationInfo.getChildElementId(), item);
                                break;
                            }
                        }
                        if (isBirthday) {
                            // a new birthday also fills the empty date-derived elements
                            for (ElementRelationInfo elementRelationInfo2 : SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos()) {
                                // Types 106, 108 and 109 take the age, the zodiac and the Chinese
                                // zodiac from Zodiac. An entry is added only when the element's
                                // md5 is empty and the computed text is not, and a later entry for
                                // the same child id replaces an earlier one in the map.
                                switch (elementRelationInfo2.getType()) {
                                    case 106: {
                                        CharSequence mU = elementRelationInfo2.getMd5();
                                        if (mU == null || mU.length() == 0) {
                                            String ss = Zodiac.companion.getAge(date);
                                            if (ss.length() > 0) {
                                                AlbumResourceItem item2 = new AlbumResourceItem(elementRelationInfo2.getChildElementId(), elementRelationInfo2.isFullType(), ss, null, 0, 24, null);
                                                hashMap.put(elementRelationInfo2.getChildElementId(), item2);
                                            }
                                        }
                                        break;
                                    }
                                    case 108: {
                                        CharSequence mU2 = elementRelationInfo2.getMd5();
                                        if (mU2 == null || mU2.length() == 0) {
                                            String ss2 = Zodiac.companion.getZodiac(date);
                                            if (ss2.length() > 0) {
                                                AlbumResourceItem item3 = new AlbumResourceItem(elementRelationInfo2.getChildElementId(), elementRelationInfo2.isFullType(), ss2, null, 0, 24, null);
                                                hashMap.put(elementRelationInfo2.getChildElementId(), item3);
                                            }
                                        }
                                        break;
                                    }
                                    case 109: {
                                        CharSequence mU3 = elementRelationInfo2.getMd5();
                                        if (mU3 == null || mU3.length() == 0) {
                                            String ss3 = Zodiac.companion.getChineseZodiac(date);
                                            if (ss3.length() > 0) {
                                                AlbumResourceItem item4 = new AlbumResourceItem(elementRelationInfo2.getChildElementId(), elementRelationInfo2.isFullType(), ss3, null, 0, 24, null);
                                                hashMap.put(elementRelationInfo2.getChildElementId(), item4);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // applyElementChanges still runs when no element matched, with an empty
                        // map.
                        SingleEditActivity.this.applyElementChanges(hashMap);
                    }
                }
            }
        }).show();
    }

    /**
     * Opens an option picker for the element's type; the chosen text is applied the same way a
     * picked date is.
     */
    final void showInputDialog(final ElementRelationInfo target) {
        new OptionPickerDialog(this, target.getType(), new OptionPickerDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text) {
                Intrinsics.checkNotNullParameter(text, "text");
                Collection<ElementRelationInfo> elementRelationInfos = SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos();
                if (elementRelationInfos == null || elementRelationInfos.isEmpty()) {
                    return;
                }
                HashMap<String, AlbumResourceItem> hashMap = new HashMap<>();
                boolean isAge = false;
                for (ElementRelationInfo elementRelationInfo : SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos()) {
                    if (Intrinsics.areEqual(elementRelationInfo.getChildElementId(), target.getChildElementId())) {
                        // isAge is true when the matched element has type 106.
                        isAge = elementRelationInfo.getType() == 106;
                        AlbumResourceItem item = new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), text, null, 0, 24, null);
                        hashMap.put(elementRelationInfo.getChildElementId(), item);
                        break;
                    }
                }
                if (isAge) {
                    // an age entry also fills the empty birthday elements
                    for (ElementRelationInfo elementRelationInfo2 : SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos()) {
                        if (elementRelationInfo2.getType() != 107) {
                            continue;
                        }
                        CharSequence mU = elementRelationInfo2.getMd5();
                        if (mU == null || mU.length() == 0) {
                            String string = AppUtils.getString(R.string.str_replace_age);
                            Intrinsics.checkNotNullExpressionValue(string, "AppUtils.getString(R.string.str_replace_age)");
                            // Only text that contains the str_replace_age string becomes a
                            // birthday, and only for type 107 elements whose md5 is empty.
                            if (StringsKt.contains(text, string, false)) {
                                try {
                                    String string2 = AppUtils.getString(R.string.str_replace_age);
                                    Intrinsics.checkNotNullExpressionValue(string2, "AppUtils.getString(R.string.str_replace_age)");
                                    // That string is removed and the rest must parse as an
                                    // integer. Any failure, such as leftover characters, is
                                    // logged, and that element is skipped.
                                    int age = Integer.parseInt(StringsKt.replace(text, string2, "", false));
                                    Calendar instance = Calendar.getInstance();
                                    // An age of 5 gives January 1 of the year five years before the current
                                    // one.
                                    instance.set(Calendar.getInstance().get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
                                    Intrinsics.checkNotNullExpressionValue(instance, "date");
                                    Date time = instance.getTime();
                                    Intrinsics.checkNotNullExpressionValue(time, "date.time");
                                    AlbumResourceItem item2 = new AlbumResourceItem(elementRelationInfo2.getChildElementId(), elementRelationInfo2.isFullType(), DateUtils2.formatDateOrDefault(time.getTime(), elementRelationInfo2.getFormat()), null, 0, 24, null);
                                    hashMap.put(elementRelationInfo2.getChildElementId(), item2);
                                } catch (Exception e) {
                                    Logger2.info("SingleEditActivity", text + " toInt error");
                                }
                            }
                        }
                    }
                }
                SingleEditActivity.this.applyElementChanges(hashMap);
            }
        }).show();
    }

    /**
     * Opens the text dialog for one element. Unlike the pickers, every element that shares the
     * target's child id gets the confirmed text. A null element list still calls
     * applyElementChanges with an empty map, which then returns at once.
     */
    final void showContentEditor(final ElementRelationInfo target) {
        AudioInputDialog dialog = new AudioInputDialog(this, new AudioInputDialog.OnTextConfirmListener() {
            @Override
            public void onTextConfirmed(String content) {
                Intrinsics.checkNotNullParameter(content, "content");
                HashMap<String, AlbumResourceItem> hashMap = new HashMap<>();
                Iterable<ElementRelationInfo> elementRelationInfos = SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos();
                if (elementRelationInfos != null) {
                    for (ElementRelationInfo elementRelationInfo : elementRelationInfos) {
                        if (TextUtils.equals(target.getChildElementId(), elementRelationInfo.getChildElementId())) {
                            AlbumResourceItem item = new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), content, null, 0, 24, null);
                            hashMap.put(elementRelationInfo.getChildElementId(), item);
                        }
                    }
                }
                SingleEditActivity.this.applyElementChanges(hashMap);
            }
        });
        dialog.show();
        dialog.bindElementInfo(target);
    }

    /**
     * Encodes the scene's current diff and stores it only when it is non-empty and differs from
     * the stored diff, then saves the page info. onBackPressed and BackgroundSaveTask call this
     * from worker threads, and the diff is released in every case.
     */
    final void saveSceneDiff(LQAlbumScene scene) {
        byte[] data = null;
        LQWidgetDiff diff = null;
        try {
            diff = scene.pageDiff();
            if (diff != null) {
                data = diff.encode();
            }
            if (data != null) {
                String diffStr = new String(data, Charsets.UTF_8);
                if (!TextUtils.isEmpty(diffStr) && !TextUtils.equals(diffStr, this.presenter.getDetailItem().getPageInfo().getDiff())) {
                    this.presenter.getDetailItem().getPageInfo().setState(1);
                    this.presenter.getDetailItem().getPageInfo().setDiff(diffStr);
                    this.presenter.updatePageInfo();
                }
            }
        } finally {
            if (diff != null) {
                diff.release();
            }
        }
    }

    /**
     * Turns a map from child element id to render item into a page diff on a worker thread, then
     * updates the matching elements, stores the diff and refreshes the rows. An empty element list
     * skips all of it, and unlike PhotoUpdateTask, no loading dialog is dismissed here.
     */
    private final void applyElementChanges(final HashMap<String, AlbumResourceItem> map) {
        Collection<ElementRelationInfo> elementRelationInfos = this.presenter.getDetailItem().getElementRelationInfos();
        if (!(elementRelationInfos == null || elementRelationInfos.isEmpty())) {
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    // With no loaded scene, for example after UnloadSceneTask has run, the result
                    // is only a toast.
                    if (SingleEditActivity.this.presenter.getAlbumScene() == null) {
                        SingleEditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ToastHelper.getInstance().showShortToast(SingleEditActivity.this, R.string.got_it);
                            }
                        });
                        return;
                    }
                    // The map's values become the item list; its keys serve only to match elements
                    // below.
                    ArrayList<AlbumResourceItem> list = new ArrayList<>(map.values());
                    AlbumRenderManager albumRenderManager = AlbumRenderManager.INSTANCE;
                    LQAlbumScene albumScene = SingleEditActivity.this.presenter.getAlbumScene();
                    Intrinsics.checkNotNull(albumScene);
                    String childId = SingleEditActivity.this.presenter.getDetailItem().getChildId();
                    Intrinsics.checkNotNullExpressionValue(childId, "mPresenter.item.childId");
                    // Group id -1 is passed, the same value PhotoUpdateTask uses when no album is
                    // selected.
                    String diff = albumRenderManager.buildPageDiff(albumScene, childId, list, false, -1);
                    // An empty or null diff leaves the elements and the page info unchanged.
                    if (TextUtils.isEmpty(diff)) {
                        SingleEditActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ToastHelper.getInstance().showShortToast(SingleEditActivity.this, R.string.got_it);
                            }
                        });
                        return;
                    }
                    for (ElementRelationInfo elementInfo : SingleEditActivity.this.presenter.getDetailItem().getElementRelationInfos()) {
                        // Every element whose child id is in the map is saved, but only
                        // non-full-type elements take the new text into md5 and are marked edited.
                        if (map.containsKey(elementInfo.getChildElementId())) {
                            AlbumResourceItem albumResourceItem = map.get(elementInfo.getChildElementId());
                            if (albumResourceItem != null && !elementInfo.isFullType()) {
                                elementInfo.setMd5(albumResourceItem.getMd5());
                                elementInfo.setEdited(1);
                            }
                            SingleEditActivity.this.presenter.updateElement(elementInfo, String.valueOf(SingleEditActivity.this.presenter.getDetailItem().getPageInfo().getTheme()));
                        }
                    }
                    // The page diff and state 1 are written after the elements.
                    SingleEditActivity.this.presenter.getDetailItem().getPageInfo().setDiff(diff);
                    SingleEditActivity.this.presenter.getDetailItem().getPageInfo().setState(1);
                    SingleEditActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The loop runs i from 0 to childCount inclusive. The last index
                            // returns null from getChildAt and is skipped by the null check, and
                            // divider lines, which are neither row type, are skipped too.
                            int childCount = SingleEditActivity.this.descLayout.getChildCount();
                            if (childCount >= 0) {
                                int i = 0;
                                while (true) {
                                    View view = SingleEditActivity.this.descLayout.getChildAt(i);
                                    if (view != null) {
                                        if (view instanceof AlbumEditView) {
                                            ((AlbumEditView) view).refresh();
                                        } else if (view instanceof AlbumTextView) {
                                            ((AlbumTextView) view).refresh();
                                        }
                                    }
                                    if (i == childCount) {
                                        return;
                                    }
                                    i++;
                                }
                            }
                        }
                    });
                    // Here updatePageInfo runs on the worker thread, while PhotoUpdateTask posts
                    // it to the UI thread.
                    SingleEditActivity.this.presenter.updatePageInfo();
                }
            });
        }
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        if (this.presenter.isCommitting()) {
            ToastHelper.getInstance().showShortToast(this, R.string.str_upload_processing);
            return;
        }
        LQAlbumScene scene = this.presenter.getAlbumScene();
        if (scene != null) {
            showLoadingDialog();
            if (this.presenter.isCommon()) {
                this.presenter.commitCommonEdit(scene);
            } else {
                this.presenter.commitEdit(scene);
            }
        }
    }

    @Override
    public void commitError() {
        ToastHelper.getInstance().showShortToast(this, R.string.bind_fail);
        dismissLoadingDialog();
    }

    @Override
    public void commitSuccess(ArrayList<PublishTask> publishInfos) {
        Intrinsics.checkNotNullParameter(publishInfos, "publishInfos");
        dismissLoadingDialog();
        if (publishInfos.isEmpty()) {
            this.presenter.setCommitting(false);
            ToastHelper.getInstance().showShortToast(this, R.string.str_no_changes);
            return;
        }
        ToastHelper.getInstance().showShortToast(this, R.string.tips_upload_succes);
        finish();
    }

    @Override
    public void udateProgress(ArrayList<ElementRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        AlbumViewHelper albumViewHelper = AlbumViewHelper.INSTANCE;
        TextView textView = this.tvProgress;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvProgress");
            throw null;
        }
        TextView textView2 = this.tvPhoto;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvPhoto");
            throw null;
        }
        TextView textView3 = this.tvText;
        if (textView3 != null) {
            AlbumViewHelper.updateProgressText$default(albumViewHelper, textView, textView2, textView3, list, false, 16, null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mTvText");
            throw null;
        }
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SingleEditActivity.class.getName());
        super.onStart();
        this.presenter.setReady(false);
        this.avatarView.onResume();
        if (this.firstStart) {
            this.firstStart = false;
            NBSAppInstrumentation.activityStartEndIns();
            return;
        }
        // The runnable passes through the effect view's own event queue before it reaches the UI
        // thread.
        this.avatarView.queueEvent(new Runnable() {
            @Override
            public final void run() {
                SingleEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        SingleEditActivity.this.updateSuccess(null);
                    }
                });
            }
        });
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onBackPressed() {
        showLoadingDialog();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                final LQAlbumScene al = SingleEditActivity.this.presenter.getAlbumScene();
                if (al != null) {
                    SingleEditActivity.this.saveSceneDiff(al);
                }
                SingleEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        SingleEditActivity.this.dismissLoadingDialog();
                        SingleEditActivity.super.onBackPressed();
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SingleEditActivity.class.getName());
        super.onStop();
        this.presenter.setReady(true);
        if (isFinishing()) {
            // The scene is unloaded, with the same callback it was loaded with, before the
            // presenter's reference is cleared.
            final LQAlbumScene scene = this.presenter.getAlbumScene();
            if (scene != null) {
                this.avatarView.unLoadScene(scene, this.effectCallback);
                this.presenter.setAlbumScene(null);
            }
            this.avatarView.onPause();
            return;
        }
        // BackgroundSaveTask reads the scene again on the worker thread, so a scene cleared in
        // between is simply skipped.
        ThreadManager.getInstance().execute(new BackgroundSaveTask(this));
    }

    @Override
    public void shareSuccess(String code, PageRelationInfo info, byte[] thumb, String from) throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter(code, "code");
        dismissLoadingDialog();
        if (info != null) {
            ShareItem shareItem = new ShareItem();
            // The title combines the presenter's title with the sender name passed in, and the
            // thumbnail bytes go in unchanged.
            shareItem.title = AppUtils.getFormattedString(R.string.str_share_wx_title, this.presenter.getTitle(), from);
            shareItem.desc = AppUtils.getString(R.string.str_share_wx_sub_title);
            shareItem.thumbData = thumb;
            shareItem.type = "WXWebpageObject";
            shareItem.to = "session";
            String redirectUrl = "https://www.share-host.example/friend/index.html";
            AppProperties instance = AppProperties.getInstance();
            Intrinsics.checkNotNullExpressionValue(instance, "AppProperties.getInstance()");
            String appIdKey = "WECHAT_APP_ID";
            // Test mode switches both the redirect address and the app id key.
            if (instance.isTestMode()) {
                redirectUrl = "https://apitest2.share-host.example/static/friend/index.html";
                appIdKey = "WECHAT_TEST_APP_ID";
            }
            String pageId = info.getPageId();
            String orderId = info.getOrderId();
            int version = info.getVersion();
            // Fills an OAuth authorize URL with the app id key, the redirect address and a state
            // value. The state joins page id, order id, version and share code as a query string
            // and is URL-encoded, so its own ampersands stay inside the state parameter.
            String format = String.format("https://open.weixin.qq.com/connect/oauth2/authorize?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_userinfo&state=%s#wechat_redirect", Arrays.copyOf(new Object[]{appIdKey, redirectUrl, URLEncoder.encode("page_id=" + pageId + "&order_id=" + orderId + "&version=" + version + "&share_code=" + code + "&page=sendword", "UTF-8")}, 3));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
            Logger2.info(TAG, format);
            Gson gson = GsonUtils.getGson();
            ShareAlbumPageItem albumPage = new ShareAlbumPageItem(format, null, null, 6, null);
            // The instrumented Gson path is taken whenever the instance is a Gson, and plain
            // toJson otherwise.
            shareItem.params = !(gson instanceof Gson) ? gson.toJson(albumPage) : NBSGsonInstrumentation.toJson(gson, albumPage);
            EventBus.getDefault().post(shareItem);
        }
    }

    @Override
    public void shareError(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && data != null) {
            String classId = data.getStringExtra("classId");
            if (classId != null) {
                AlbumSelectDialog albumSelectDialog = this.switchClassDialog;
                if (albumSelectDialog != null) {
                    albumSelectDialog.setClassId(classId, true);
                }
            }
        }
    }

    @Override
    public void onItemClicked(String key) {
        Intrinsics.checkNotNullParameter(key, "childElementId");
        Collection<ElementRelationInfo> elementRelationInfos = this.presenter.getDetailItem().getElementRelationInfos();
        if (!(elementRelationInfos == null || elementRelationInfos.isEmpty())) {
            for (ElementRelationInfo elementRelationInfo : this.presenter.getDetailItem().getElementRelationInfos()) {
                if (Intrinsics.areEqual(elementRelationInfo.getChildElementId(), key)) {
                    switch (elementRelationInfo.getType()) {
                        case 0:
                        case 1:
                        case 2:
                            showElementPhoto(elementRelationInfo.getElementId(), key);
                            break;
                        case 100:
                        case 101:
                        case 103:
                        case 104:
                        case 112:
                        case 113:
                            Intrinsics.checkNotNullExpressionValue(elementRelationInfo, "elementRelationInfo");
                            showContentEditor(elementRelationInfo);
                            break;
                        case 102:
                        case 105:
                        case 107:
                        case 110:
                        case 111:
                            Intrinsics.checkNotNullExpressionValue(elementRelationInfo, "elementRelationInfo");
                            pickDate(elementRelationInfo);
                            break;
                        case 106:
                        case 108:
                        case 109:
                            Intrinsics.checkNotNullExpressionValue(elementRelationInfo, "elementRelationInfo");
                            showInputDialog(elementRelationInfo);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(SingleEditActivity.class.getName());
        super.onCreate(savedInstanceState);
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_single_edit);
        View findViewById = findViewById(R.id.tv_photo);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tv_photo)");
        this.tvPhoto = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.tv_text);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tv_text)");
        this.tvText = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.tv_progress);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.tv_progress)");
        this.tvProgress = (TextView) findViewById3;
        View findViewById4 = findViewById(R.id.tv_preview);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.tv_preview)");
        this.tvPreview = (TextView) findViewById4;
        View findViewById5 = findViewById(R.id.tv_update);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.tv_update)");
        this.tvUpdate = (TextView) findViewById5;
        View findViewById6 = findViewById(R.id.select_photo);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.select_photo)");
        this.selectPhotoView = (SingleSelectPhotoLayout) findViewById6;
        View findViewById7 = findViewById(R.id.iv_avatar);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(R.id.iv_avatar)");
        this.avatarView = (LQEffectView) findViewById7;
        View findViewById8 = findViewById(R.id.tv_invite_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(R.id.tv_invite_edit)");
        this.tvInviteEdit = (TextView) findViewById8;
        View findViewById9 = findViewById(R.id.ll_desc);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(R.id.ll_desc)");
        this.descLayout = (LinearLayout) findViewById9;
        View findViewById10 = findViewById(R.id.tv_theme);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(R.id.tv_theme)");
        this.tvTheme = (TextView) findViewById10;
        View findViewById11 = findViewById(R.id.tv_empty_text);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(R.id.tv_empty_text)");
        this.tvEmpty = (TextView) findViewById11;
    }

    @Override
    public void onResume() {
        // onResume and onRestart only wrap the default behavior with monitoring calls.
        NBSAppInstrumentation.activityResumeBeginIns(SingleEditActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SingleEditActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(i, SingleEditActivity.class.getName());
        return super.onKeyDown(i, keyEvent);
    }
}
