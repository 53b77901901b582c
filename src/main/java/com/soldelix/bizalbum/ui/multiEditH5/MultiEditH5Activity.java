/*
 * Edits one album page by putting a picked photo into a tapped element and rendering the result in
 * an effect view. The caller stashes a list and passes an index in the Intent. onInitView takes
 * the list back, picks the page at that index, sizes the effect view and wires the photo picker,
 * class-switch dialog and preview button. onInitData must run first, because onInitView throws
 * when the views it finds are still null. Picking a photo merges it into the page's diff on a
 * worker thread and then calls showImage, which also runs on every onStart and asks the presenter
 * to render; the scene comes back through onRenderSceneReturn. On back, the scene's diff is
 * encoded and set as the activity result before the activity closes.
 */
package com.soldelix.bizalbum.ui.multiEditH5;

import com.soldelix.memory.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldelix.bizalbum.model.EditShareAlbumPage;
import com.soldelix.bizalbum.ui.preview.PreViewActivity;
import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectView;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumSceneListener;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.winom.olog.Logger2;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.util.AppUtils;

import album.image.AlbumImageLoader2;
import album.image.AlbumResourceItem;
import album.theme.dialog.AlbumSelectDialog;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public final class MultiEditH5Activity extends MvpActivity<MultiEditH5Presenter> implements MultiEditH5View, LQAlbumSceneListener {

    /**
     * Holds the static createIntent helper; newIntent delegates to it.
     */
    public static final IntentFactory Companion = new IntentFactory(null);
    /**
     * Request code for the class-switch screen. onActivityResult matches on it, and onClassChanged
     * passes the same value as the literal 101.
     */
    public static final int SWITCH_CLASS = 101;
    public static final String TAG = "MultiEditH5Activity";
    /**
     * Trace unit field used by the NBS instrumentation calls in the lifecycle methods.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Effect view that displays the rendered page; found in onInitData and sized in onInitView.
     */
    private LQEffectView avatarView;

    /**
     * Page being edited, picked from the stashed list. Its diff is replaced after each successful
     * photo merge and is read by each render and by preview.
     */
    private EditShareAlbumPage albumPage;

    /**
     * Id passed to the last onItemClicked call; the next picked photo is attached to this element.
     * It stays empty until the first call.
     */
    private String elementId = "";

    /**
     * Photo picker panel; onItemClicked makes it visible, and its selections trigger a diff merge.
     */
    private SingleSelectPhotoLayout selectPhotoView;

    /**
     * Button that opens the preview screen with the page's current diff.
     */
    private TextView previewText;

    /**
     * Built on the picker's first onBack and reused afterwards, so onActivityResult can push a
     * switched class into it. It stays null until then.
     */
    private AlbumSelectDialog switchClassDialog;

    /**
     * Last non-null scene delivered by the presenter; back encodes its diff. A null scene from the
     * presenter never overwrites it.
     */
    private LQAlbumScene scene;

    public static final class IntentFactory {

        private IntentFactory() {
        }

        /**
         * The list travels through StashHolder, not the Intent; only the index is stored, as the
         * "index" extra. onInitView takes the records back.
         */
        public final Intent createIntent(Context context, int index, List<?> list) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(list, "list");
            StashHolder.stashRecords(list);
            Intent intent = new Intent(context, MultiEditH5Activity.class);
            intent.putExtra("index", index);
            return intent;
        }

        public IntentFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final Intent newIntent(Context context, int index, List<?> list) {
        return Companion.createIntent(context, index, list);
    }

    @Override
    protected MultiEditH5Presenter onCreatePresenter() {
        return new MultiEditH5Presenter(this);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // Setup happens only with an Intent and a non-empty stashed list. Otherwise the toolbar,
        // picker and preview button stay unwired.
        if (getIntent() != null) {
            ArrayList arrayList = StashHolder.takeRecords();
            // The index defaults to 0 when the extra is absent.
            int intExtra = getIntent().getIntExtra("index", 0);
            if (arrayList != null && !arrayList.isEmpty()) {
                Object obj = arrayList.get(intExtra);
                // An entry of another type leaves albumPage null. Sizing is then skipped and
                // showImage only dismisses its loading dialog.
                if (obj instanceof EditShareAlbumPage) {
                    albumPage = (EditShareAlbumPage) obj;
                }
                initToolbar();
                setTitle(ResourceIdsSecondary.multi_edit_title);
                EditShareAlbumPage editShareAlbumPage = this.albumPage;
                if (editShareAlbumPage != null) {
                    LQEffectView effectView = this.avatarView;
                    if (effectView != null) {
                        // keep the page's aspect ratio at full screen width
                        ViewGroup.LayoutParams layoutParams = effectView.getLayoutParams();
                        // For example, a page of height 2000 and width 1000 on a 1080px-wide
                        // screen gives 2000 / 1000 × 1080 = 2160px.
                        layoutParams.height = (int) (editShareAlbumPage.getHeight() / editShareAlbumPage.getWidth() * AppUtils.getScreenWidth());
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mIvAvatar");
                        throw null;
                    }
                }
                SingleSelectPhotoLayout singleSelectPhotoLayout = this.selectPhotoView;
                if (singleSelectPhotoLayout != null) {
                    singleSelectPhotoLayout.setListener(new SingleSelectPhotoLayout.SingleSelectionListener() {

                        @Override
                        public void onPhotoSelected(PhotoInfo photoInfo, CheckAlbumItem checkAlbumItem) {
                            // Holds at most one item, the picked photo bound to the last element
                            // id. A null photo leaves it empty, and the empty list is still
                            // merged.
                            final ArrayList elements = new ArrayList();
                            if (photoInfo != null) {
                                elements.add(new AlbumResourceItem(elementId, true, photoInfo.getMd5(), photoInfo.getPath(), 0, 16, null));
                            }
                            // mergeDiff runs on a worker thread and the new diff is stored there.
                            // Only showImage, which touches views, is posted back to the UI
                            // thread.
                            ThreadManager.getInstance().execute(new Runnable() {
                                @Override
                                public final void run() {
                                    EditShareAlbumPage editShareAlbumPage = albumPage;
                                    if (editShareAlbumPage != null) {
                                        String newDiff = AlbumImageLoader2.INSTANCE.getRequestQueue().mergeDiff(editShareAlbumPage.getAlbumId(), editShareAlbumPage.getSheetId(), editShareAlbumPage.getPageId(), elements, editShareAlbumPage.getDiff());
                                        // A null merge result keeps the old diff and skips the
                                        // redraw; only an error is logged.
                                        if (newDiff == null) {
                                            Logger2.error(MultiEditH5Activity.TAG, "newDiff is null");
                                            return;
                                        }
                                        editShareAlbumPage.setDiff(newDiff);
                                        MultiEditH5Activity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                MultiEditH5Activity.this.showImage();
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void onBack() {
                            // The dialog is created once; later onBack calls reuse it and show it
                            // again.
                            if (switchClassDialog == null) {
                                switchClassDialog = new AlbumSelectDialog(MultiEditH5Activity.this, new AlbumSelectDialog.OnAlbumSelectListener() {

                                    @Override
                                    public void onClassChanged(String classId) {
                                        Intrinsics.checkNotNullParameter(classId, "classId");
                                        // Opens the class-switch route for a result. The chosen
                                        // class comes back in onActivityResult under request code
                                        // 101 and is pushed into this dialog.
                                        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/switchClass").withString("classId", classId).navigation(MultiEditH5Activity.this, 101);
                                    }

                                    @Override
                                    public void onItemSelected(CheckAlbumItem checkAlbumItem, String name) {
                                        Intrinsics.checkNotNullParameter(checkAlbumItem, "item");
                                        Intrinsics.checkNotNullParameter(name, "name");
                                        // Points the picker at the album chosen in the dialog.
                                        selectPhotoView.setAlbum(checkAlbumItem, name);
                                    }
                                });
                                AlbumSelectDialog albumSelectDialog = switchClassDialog;
                                if (albumSelectDialog != null) {
                                    AccountStorage accountStorage = DataCenter.getAccStg();
                                    Intrinsics.checkNotNullExpressionValue(accountStorage, "DataCenter.getAccStg()");
                                    String currentClassId = accountStorage.getCurrentClassId();
                                    Intrinsics.checkNotNullExpressionValue(currentClassId, "DataCenter.getAccStg().currentClassIdValue");
                                    // The dialog starts with the account's current class id.
                                    albumSelectDialog.setClassId(currentClassId, false);
                                }
                            }
                            Dialog dialog = switchClassDialog;
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    });
                    TextView textView = this.previewText;
                    if (textView != null) {
                        textView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public final void onClick(View view) {
                                NBSActionInstrumentation.onClickEventEnter(view, this);
                                EditShareAlbumPage editShareAlbumPage = albumPage;
                                if (editShareAlbumPage != null) {
                                    // Preview receives the page's sheet, album and page ids and
                                    // its current diff, so merged photos show before anything is
                                    // returned.
                                    startActivity(PreViewActivity.IntentFactory.createIntent$default(PreViewActivity.Companion, MultiEditH5Activity.this, null, editShareAlbumPage.getSheetId(), editShareAlbumPage.getAlbumId(), null, editShareAlbumPage.getPageId(), editShareAlbumPage.getDiff(), 18, null));
                                }
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvPreview");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                    throw null;
                }
            }
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(LayoutRes.multi_edit_h5_activity);
        View findViewById = findViewById(ResourceIdsPrimary.tv_preview);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tv_preview)");
        this.previewText = (TextView) findViewById;
        View findViewById2 = findViewById(ResourceIdsPrimary.select_photo);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.select_photo)");
        this.selectPhotoView = (SingleSelectPhotoLayout) findViewById2;
        View findViewById3 = findViewById(ResourceIdsPrimary.iv_avatar);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.iv_avatar)");
        this.avatarView = (LQEffectView) findViewById3;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles only the class-switch request with a "classId" extra, and the result code is not
        // checked. If the dialog does not exist yet, the id is dropped.
        if (requestCode == SWITCH_CLASS && intent != null) {
            String stringExtra = intent.getStringExtra("classId");
            if (stringExtra != null) {
                AlbumSelectDialog albumSelectDialog = this.switchClassDialog;
                if (albumSelectDialog != null) {
                    albumSelectDialog.setClassId(stringExtra, true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Encoding the diff runs on a worker thread. Without a rendered scene, back proceeds at
        // once with no result.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // The scene field is read from the worker thread; it was last written on the UI
                // thread by onRenderSceneReturn.
                if (MultiEditH5Activity.this.scene != null) {
                    byte[] bytes = null;
                    LQWidgetDiff widgetDiff = null;
                    try {
                        LQAlbumScene albumScene = MultiEditH5Activity.this.scene;
                        Intrinsics.checkNotNull(albumScene);
                        widgetDiff = albumScene.pageDiff();
                        if (widgetDiff != null) {
                            // encode may return null, and then no result is set before closing.
                            bytes = widgetDiff.encode();
                        }
                        if (bytes != null) {
                            // The page diff's bytes are decoded as UTF-8. Only a non-empty string
                            // is returned as the "diff" extra with RESULT_OK.
                            String diff = new String(bytes, kotlin.text.Charsets.UTF_8);
                            if (!TextUtils.isEmpty(diff)) {
                                Intent intent = new Intent();
                                intent.putExtra("diff", diff);
                                MultiEditH5Activity.this.setResult(Activity.RESULT_OK, intent);
                            }
                        }
                    } finally {
                        // Because this runs in finally, the diff is released and back is still
                        // posted to the UI thread even if pageDiff or encode throws.
                        if (widgetDiff != null) {
                            widgetDiff.release();
                        }
                        MultiEditH5Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // Calls the superclass directly, since calling this class's
                                // onBackPressed would start another encode pass.
                                MultiEditH5Activity.super.onBackPressed();
                            }
                        });
                    }
                } else {
                    MultiEditH5Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            MultiEditH5Activity.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onItemClicked(String elementId) {
        Intrinsics.checkNotNullParameter(elementId, "elementId");
        this.elementId = elementId;
        SingleSelectPhotoLayout singleSelectPhotoLayout = this.selectPhotoView;
        if (singleSelectPhotoLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
            throw null;
        } else if (singleSelectPhotoLayout.getVisibility() == View.INVISIBLE) {
            SingleSelectPhotoLayout singleSelectPhotoLayout2 = this.selectPhotoView;
            if (singleSelectPhotoLayout2 != null) {
                singleSelectPhotoLayout2.setVisibility(View.VISIBLE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                throw null;
            }
        }
    }

    @Override // com.soldelix.bizalbum.ui.multiEditH5.MultiEditH5View
    public void onRenderSceneReturn(LQAlbumScene scene) {
        // A null scene means nothing to show, so the loading dialog is dismissed here and any
        // earlier scene is kept.
        if (scene == null) {
            dismissLoadingDialog();
            return;
        }
        this.scene = scene;
        LQEffectView effectView = this.avatarView;
        if (effectView != null) {
            // The loading dialog stays up until effectListener.onLoad fires for this scene.
            effectView.loadScene(scene, this.effectListener);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mIvAvatar");
            throw null;
        }
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(MultiEditH5Activity.class.getName());
        super.onStart();
        // Rendering on every onStart reloads the page after returning from preview or the class
        // switch, and shows the loading dialog each time.
        showImage();
        NBSAppInstrumentation.activityStartEndIns();
    }

    public final void showImage() {
        // Every call shows the loading dialog. It is dismissed by onLoad after a render, by
        // onRenderSceneReturn on a null scene, or below when there is no page.
        showLoadingDialog();
        LQEffectView effectView = this.avatarView;
        if (effectView != null) {
            // The presenter call is posted to the effect view's handler and runs on the UI thread
            // after 200 ms.
            effectView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    EditShareAlbumPage editShareAlbumPage = albumPage;
                    if (editShareAlbumPage != null) {
                        presenter.loadMultiEditScene(avatarView, editShareAlbumPage, MultiEditH5Activity.this);
                    } else {
                        dismissLoadingDialog();
                    }
                }
            }, 200L);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mIvAvatar");
            throw null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before the superclass call so it covers the whole creation.
        NBSTraceEngine.startTracing(MultiEditH5Activity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, MultiEditH5Activity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(MultiEditH5Activity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(MultiEditH5Activity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(MultiEditH5Activity.class.getName());
        super.onStop();
    }

    /**
     * Only onLoad acts: it ends the loading dialog shown by showImage. Unload and export events
     * are ignored.
     */
    private final LQEffectControl.EffectListener effectListener = new LQEffectControl.EffectListener() {

        @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
        public void onUnload(boolean unloaded) {
        }

        @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
        public void onLoad(boolean loaded) {
            dismissLoadingDialog();
        }

        @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
        public void onExportBegin() {
        }

        @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
        public void onExportEnd(int code) {
        }
    };

}
