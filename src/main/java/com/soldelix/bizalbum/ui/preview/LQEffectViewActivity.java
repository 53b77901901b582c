/*
 * Shows a preview of one album page and, when the done button is pressed, returns the page's edits
 * to the screen that launched it. A caller builds the launch intent with newIntent, which stores
 * the order, sheet, album, child and page ids plus the page's width and height as extras.
 * onInitData sets the layout and binds three views. onInitView reads the extras, sizes the preview
 * to the page's aspect ratio and, after a short delay, asks the presenter to load the scene. The
 * presenter answers through onRenderSceneReturn, which keeps the scene and hands it to the effect
 * view; done encodes the scene's page diff on a worker thread.
 */
package com.soldelix.bizalbum.ui.preview;

import com.soldelix.memory.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectView;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.util.AppUtils;
import album.storage.AlbumDatabaseManager;
import statusbar.util.StatusBarUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Previews an album page scene and returns the edited page diff as the activity result.
 */
@NBSInstrumented
public final class LQEffectViewActivity extends MvpActivity<LQEffectViewPresenter> implements RenderSceneCallback
{
    public static final String TAG = "LQEffectViewActivity";

    /**
     * A single shared factory instance. The null marker only selects the public constructor, which
     * delegates to the private one.
     */
    public static final IntentFactory Companion = new IntentFactory(null);

    public NBSTraceUnit _nbs_trace;

    /**
     * Ids start as empty strings and are overwritten in onInitView, where a missing extra also
     * becomes empty, so the presenter is never given null ids from this class.
     */
    private String orderId = "";
    private String childId = "";
    private String albumId = "";
    private String sheetId = "";
    private String pageId = "";
    /**
     * Bound in onInitData. Every read in this class checks for null and throws the Kotlin
     * uninitialized-property exception instead of dereferencing.
     */
    private LQEffectView effectView;
    private LinearLayout allLayout;

    private TextView doneView;
    /**
     * Set by onRenderSceneReturn, and only to a non-null scene. The done handler reads it on a
     * worker thread and finishes without a result while it is still null.
     */
    private LQAlbumScene scene;

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public IntentFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Width and height are stored as float extras; onInitView uses them only when both are
         * positive.
         */
        public final Intent buildIntent(Context context, String orderId, String sheetId,
                                        String albumId, String childId,
                                        String pageId, float width, float height) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, LQEffectViewActivity.class);
            intent.putExtra("order_id", orderId);
            intent.putExtra("sheet_id", sheetId);
            intent.putExtra("page_id", pageId);
            intent.putExtra("album_id", albumId);
            intent.putExtra("child_id", childId);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            return intent;
        }
    }

    /**
     * onLoad hides the loading dialog shown in onInitView whether or not loading succeeded; the
     * other three callbacks do nothing.
     */
    private final LQEffectControl.EffectListener effectListener = new LQEffectControl.EffectListener() {
        @Override
        public void onLoad(boolean success) {
            dismissLoadingDialog();
        }

        @Override
        public void onUnload(boolean finish) {
        }

        @Override
        public void onExportBegin() {
        }

        @Override
        public void onExportEnd(int ret) {
        }
    };

    @Override
    protected LQEffectViewPresenter onCreatePresenter() {
        // The presenter receives this activity, which implements the render-scene callback that
        // onRenderSceneReturn answers.
        return new LQEffectViewPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // Without an intent nothing is loaded and no click handlers are attached, so the screen
        // stays inert.
        if (getIntent() == null) {
            return;
        }
        String orderId = getIntent().getStringExtra("order_id");
        this.orderId = orderId == null ? "" : orderId;
        String childId = getIntent().getStringExtra("child_id");
        this.childId = childId == null ? "" : childId;
        String albumId = getIntent().getStringExtra("album_id");
        this.albumId = albumId == null ? "" : albumId;
        String sheetId = getIntent().getStringExtra("sheet_id");
        this.sheetId = sheetId == null ? "" : sheetId;
        String pageId = getIntent().getStringExtra("page_id");
        this.pageId = pageId == null ? "" : pageId;
        float width = getIntent().getFloatExtra("width", 0.0f);
        float height = getIntent().getFloatExtra("height", 0.0f);
        // Sizing is skipped unless both dimensions are positive, which also avoids dividing by a
        // zero width. Example: a 1000 by 1500 page on a 1080-pixel-wide screen gives a height of
        // 1.5 × 1080 = 1620 pixels, and the int cast drops any fraction.
        if (width > 0 && height > 0) {
            float screenWidth = AppUtils.getScreenWidth();
            LQEffectView sizedView = this.effectView;
            if (sizedView != null) {
                sizedView.getLayoutParams().height = (int) ((height / width) * screenWidth);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mLQEffectView");
                throw null;
            }
        }
        // The dialog stays up until the effect listener's onLoad, or a null scene in
        // onRenderSceneReturn, dismisses it.
        showLoadingDialog();
        LQEffectView previewView = this.effectView;
        if (previewView != null) {
            // Loading runs 200 ms after being posted to the view. The ids are read from the fields
            // when the task runs, not when it is posted.
            previewView.postDelayed(() -> {
                LQEffectView targetView = LQEffectViewActivity.this.effectView;
                if (targetView != null) {
                    LQEffectViewActivity.this.presenter.loadPreviewScene(targetView,
                            LQEffectViewActivity.this.orderId,
                            LQEffectViewActivity.this.sheetId,
                            LQEffectViewActivity.this.albumId,
                            LQEffectViewActivity.this.childId,
                            LQEffectViewActivity.this.pageId);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mLQEffectView");
                    throw null;
                }
            }, 200L);
            LinearLayout linearLayout = this.allLayout;
            if (linearLayout != null) {
                // Tapping the outer layout closes the preview without setting a result.
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The enter and exit calls bracket each click for the tracing
                        // instrumentation.
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        LQEffectViewActivity.this.finish();
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                TextView textView = this.doneView;
                if (textView != null) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // Encoding runs on a ThreadManager worker while the dialog covers the
                            // wait. Every branch below ends by dismissing the dialog and finishing
                            // on the UI thread.
                            LQEffectViewActivity.this.showLoadingDialog();
                            ThreadManager.getInstance().execute(() -> {
                                byte[] bytes;
                                LQAlbumScene albumScene = LQEffectViewActivity.this.scene;
                                if (albumScene != null) {
                                    LQWidgetDiff diff = null;
                                    try {
                                        diff = albumScene.pageDiff();
                                        if (diff != null) {
                                            bytes = diff.encode();
                                        } else {
                                            bytes = null;
                                        }
                                        // Bytes are decoded as UTF-8. A null diff or null bytes
                                        // give a null string, which TextUtils.isEmpty treats as
                                        // empty.
                                        String packString = bytes != null ? new String(bytes, Charsets.UTF_8) : null;
                                        // A result is set only for a non-empty diff that differs
                                        // from the presenter's extra data. An unchanged page
                                        // therefore finishes with no result, and the caller sees
                                        // the default cancel code.
                                        if (!TextUtils.isEmpty(packString) && !TextUtils.equals(packString, LQEffectViewActivity.this.presenter.getExtraData())) {
                                            Intent intent = new Intent();
                                            intent.putExtra("diff", packString);
                                            // The caller reads the
                                            // edited page from the "diff" extra.
                                            LQEffectViewActivity.this.setResult(Activity.RESULT_OK, intent);
                                        }
                                    } catch (Throwable throwable) {
                                        // On failure the diff is still released and the activity
                                        // still finishes before the throwable is rethrown on the
                                        // worker thread.
                                        if (diff != null) {
                                            diff.release();
                                        }
                                        LQEffectViewActivity.this.runOnUiThread(() -> {
                                            LQEffectViewActivity.this.dismissLoadingDialog();
                                            LQEffectViewActivity.this.finish();
                                        });
                                        throw throwable;
                                    }
                                    // The diff is released only after its bytes have been turned
                                    // into a String, so the result extra does not depend on it.
                                    if (diff != null) {
                                        diff.release();
                                    }
                                    LQEffectViewActivity.this.runOnUiThread(() -> {
                                        LQEffectViewActivity.this.dismissLoadingDialog();
                                        LQEffectViewActivity.this.finish();
                                    });
                                } else {
                                    // With no scene loaded yet, the screen just closes with no
                                    // result set.
                                    LQEffectViewActivity.this.runOnUiThread(() -> {
                                        LQEffectViewActivity.this.dismissLoadingDialog();
                                        LQEffectViewActivity.this.finish();
                                    });
                                }
                            });
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mTvDone");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mLlAll");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mLQEffectView");
            throw null;
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout is set here, so the views bound below are the ones onInitView later sizes and
        // wires up.
        setContentView(LayoutRes.activity_effect_view);
        StatusBarUtils.setStatusBarMode(this, true);
        // Each lookup is checked for null before the cast, so a missing view id fails at once with
        // its name rather than later in onInitView.
        View imageView = findViewById(ResourceIdsPrimary.image);
        Intrinsics.checkNotNullExpressionValue(imageView, "findViewById(R.id.image)");
        this.effectView = (LQEffectView) imageView;
        View allView = findViewById(ResourceIdsPrimary.all);
        Intrinsics.checkNotNullExpressionValue(allView, "findViewById(R.id.all)");
        this.allLayout = (LinearLayout) allView;
        View doneButton = findViewById(ResourceIdsPrimary.tv_done);
        Intrinsics.checkNotNullExpressionValue(doneButton, "findViewById(R.id.tv_done)");
        this.doneView = (TextView) doneButton;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(LQEffectViewActivity.class.getName());
        super.onCreate(bundle);
        // If the album relation data is not ready, the activity finishes immediately and never
        // shows the preview. The tracing end call runs on both paths.
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onRenderSceneReturn(LQAlbumScene scene) {
        // A null scene only dismisses the dialog. The preview then stays empty, and done finishes
        // without a result because scene is still unset.
        if (scene == null) {
            dismissLoadingDialog();
            return;
        }
        this.scene = scene;
        LQEffectView sceneView = this.effectView;
        if (sceneView != null) {
            sceneView.loadScene(scene, this.effectListener);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mLQEffectView");
            throw null;
        }
    }

    /**
     * Static entry point that forwards to the companion factory, with the arguments in the same
     * order.
     */
    public static final Intent newIntent(Context context, String orderId, String sheetId, String albumId, String childId,
                                         String pageId, float width, float height) {
        return Companion.buildIntent(context, orderId, sheetId, albumId, childId, pageId, width, height);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Reports the key press to the instrumentation and then defers to the normal handling, so
        // back still closes the screen.
        NBSActionInstrumentation.onKeyDownAction(keyCode, LQEffectViewActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        // The begin and end calls wrap the superclass lifecycle step so the instrumentation can
        // time it.
        NBSAppInstrumentation.activityRestartBeginIns(LQEffectViewActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(LQEffectViewActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // Marks the activity as started for the instrumentation's foreground tracking before the
        // normal start runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(LQEffectViewActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // Paired with the started call in onStart, so the activity is counted as stopped.
        NBSApplicationStateMonitor.getInstance().activityStopped(LQEffectViewActivity.class.getName());
        super.onStop();
    }
}
