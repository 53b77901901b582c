/*
 * Shows one full-screen zoomable image of an album page or photo, and a tap anywhere closes it.
 * onInitView picks one of three image sources: a PhotoInfo extra, a stashed publish task whose
 * JSON content names the page, or the id extras set by IntentFactory. The view field is bound in
 * onInitData, and onInitView relies on it already being set. A loading dialog covers album page
 * loads and is dismissed from the load callbacks or right after display starts. Failures show a
 * centred placeholder, and the lifecycle overrides add instrumentation hooks around the superclass
 * calls.
 */
package com.soldelix.bizalbum.ui.preview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.ZoomableImageView;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import album.image.AlbumImageLoader;
import album.image.AlbumImageLoader2;
import album.image.AlbumImageRequest;
import album.image.DefaultAlbumImageRequest;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.LoadCallback;
import app.service.image.options.DisplayOptions;

import statusbar.util.StatusBarUtils;

import java.util.ArrayList;

/**
 * Reachable through the router by the /album/preview path, as well as by the intents built below.
 */
@Route(path = "/album/preview")
@NBSInstrumented
public final class PreViewActivity extends AppActivity {
    public static final String TAG = "PreViewActivity";
    /**
     * Shared builder for launch intents; newIntent delegates to it.
     */
    public static final IntentFactory Companion = new IntentFactory();
    /**
     * Every load path below targets this view and posts to it to get back to the UI thread.
     */
    private ZoomableImageView zoomableImageView;
    /**
     * Trace handle for the instrumentation agent; nothing in this class reads it.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Builds the intent whose extras onInitView reads back, so the key names here must match the
     * getStringExtra calls there.
     */
    public static final class IntentFactory {
        private  IntentFactory() {

        }

        // Fills in the defaults for the arguments flagged in mask.
        public static Intent createIntent$default(IntentFactory factory, Context context, String orderId, String sheetId, String albumId, String childId, String pageId, String diff, int mask, Object marker) {
            // Each set bit in mask blanks one argument: 2 makes orderId, 4 sheetId, 8 albumId and
            // 0x10 childId empty strings, and 0x40 makes diff null. pageId and context pass
            // through unchanged. For example, mask 0x44 keeps orderId, albumId and childId but
            // sends an empty sheetId and a null diff. The marker argument is ignored.
            return factory.createIntent(context, (mask & 2) != 0 ? "" : orderId, (mask & 4) != 0 ? "" : sheetId, (mask & 8) != 0 ? "" : albumId, (mask & 0x10) != 0 ? "" : childId, pageId, (mask & 0x40) != 0 ? null : diff);
        }

        /**
         * No argument is checked here; empty or null ids make onInitView fall back to a shorter
         * load path or a placeholder.
         */
        public final Intent createIntent(Context context, String orderId, String sheetId, String albumId, String childId, String pageId, String diff) {
            Intent intent = new Intent(context, PreViewActivity.class);
            intent.putExtra("order_id", orderId);
            intent.putExtra("sheet_id", sheetId);
            intent.putExtra("page_id", pageId);
            intent.putExtra("album_id", albumId);
            intent.putExtra("child_id", childId);
            intent.putExtra("diff", diff);

            return intent;
        }
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // Without an intent there are no extras to choose a source from, so the view is left
        // empty.
        if (getIntent() == null) {
            return;
        }

        ZoomableImageView zoomableImageView = this.zoomableImageView;
        zoomableImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                PreViewActivity.this.finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // A photo extra takes precedence: when present, the id extras and the stash are not read
        // at all.
        PhotoInfo photoInfo = (PhotoInfo) getIntent().getParcelableExtra("photo");
        if (photoInfo != null) {
            String path;
            CharSequence originUrl = photoInfo.getOriginUrl();
            // Picks the first non-empty of original URL, URL and local path. For example, an empty
            // original URL with url set yields the url. If all three are missing, the tag is an
            // empty string.
            if (originUrl == null || originUrl.length() == 0) {
                CharSequence url = photoInfo.getUrl();
                if (url == null || url.length() == 0) {
                    path = photoInfo.getPath();
                    if (path == null) {
                        path = "";
                    }
                } else {
                    path = photoInfo.getUrl();
                }
            } else {
                path = photoInfo.getOriginUrl();
            }
            ServiceManager instance = ServiceManager.getInstance();
            ImageLoader imageLoader = instance.getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // The chosen source goes in as the tag of the display options.
            builder.setTag(path);
            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.setCallback(new LoadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    // View and dialog changes are posted to the view so they run on its UI thread,
                    // whichever thread calls back.
                    PreViewActivity.this.zoomableImageView.post(new Runnable() {
                        @Override
                        public final void run() {
                            PreViewActivity.this.dismissLoadingDialog();
                            // The placeholder is centred rather than scaled to fit.
                            PreViewActivity.this.zoomableImageView.setScaleType(ImageView.ScaleType.CENTER);
                            PreViewActivity.this.zoomableImageView.setImageResource(ColorRes.placeholder);
                        }
                    });
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    PreViewActivity.this.zoomableImageView.post(new Runnable() {
                        @Override
                        public final void run() {
                            PreViewActivity.this.dismissLoadingDialog();
                        }
                    });
                }
            });
            ZoomableImageView zoomableImageView2 = this.zoomableImageView;
            builder.setTarget(zoomableImageView2);
            imageLoader.load(builder.build());
            return;
        }
        String order_id = getIntent().getStringExtra("order_id");
        String cloudChildId = getIntent().getStringExtra("child_id");
        final String albumId = getIntent().getStringExtra("album_id");
        final String sheetId = getIntent().getStringExtra("sheet_id");
        final String pageId = getIntent().getStringExtra("page_id");
        final String diff = getIntent().getStringExtra("diff");
        // The dialog stays up until one of the branches below dismisses it.
        showLoadingDialog();
        // A stashed publish task wins over the id extras, and only its first element is used.
        ArrayList<PublishTask> items = StashHolder.takeItems();
        if (items == null || items.isEmpty()) {
            // Album, sheet and page ids must all be non-empty to show anything; order and child
            // ids then choose between the two loaders.
            if (!(albumId == null || albumId.length() == 0)) {
                if (!(sheetId == null || sheetId.length() == 0)) {
                    if (!(pageId == null || pageId.length() == 0)) {
                        if (!(order_id == null || order_id.length() == 0)) {
                            if (!(cloudChildId == null || cloudChildId.length() == 0)) {
                                final String orderId = order_id;
                                final String childId = cloudChildId;
                                // With all five ids present, the bitmap file path is resolved on a
                                // worker thread and then handed back to the UI thread for the
                                // actual load.
                                ThreadManager.getInstance().execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        AlbumImageRequest request = new AlbumImageRequest(PreViewActivity.this.zoomableImageView, orderId, albumId, sheetId, pageId, childId, null, null, null, 0, 0, null, 4032, null);
                                        request.setDiff(diff);
                                        // The file path is computed from the request, including
                                        // diff, before any view work happens.
                                        final String bitmapFilePath = AlbumImageLoader.INSTANCE.getBitmapFilePath(request);
                                        // Posting returns to the UI thread before the image
                                        // service is used and the target view is set.
                                        PreViewActivity.this.zoomableImageView.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                ServiceManager instance = ServiceManager.getInstance();
                                                ImageLoader imageLoader = instance.getService(ImageLoader.class);
                                                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                                                builder.setTag(bitmapFilePath);
                                                builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                builder.setCallback(new LoadCallback() {
                @Override
                public void onStart() {
                }

                                                    @Override
                                                    public void onSuccess(final Bitmap bitmap) {
                                                        PreViewActivity.this.zoomableImageView.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                PreViewActivity.this.dismissLoadingDialog();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        PreViewActivity.this.zoomableImageView.post(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                PreViewActivity.this.dismissLoadingDialog();
                                                                PreViewActivity.this.zoomableImageView.setScaleType(ImageView.ScaleType.CENTER);
                                                                PreViewActivity.this.zoomableImageView.setImageResource(ColorRes.placeholder);
                                                            }
                                                        });
                                                    }
                                                });
                                                builder.setTarget(PreViewActivity.this.zoomableImageView);
                                                imageLoader.load(builder.build());
                                            }
                                        });
                                    }
                                });
                                return;
                            }
                        }
                        // Here order or child id is missing, so the page is shown through the
                        // second loader from album, sheet and page ids alone.
                        this.zoomableImageView.post(new Runnable() {
                            @Override
                            public final void run() {
                                DefaultAlbumImageRequest request = new DefaultAlbumImageRequest(PreViewActivity.this.zoomableImageView, albumId, sheetId, pageId, 0, 0, 48, null);
                                request.setDiff(diff);
                                AlbumImageLoader2.INSTANCE.display(request, true);
                            }
                        });
                        // The dialog is dismissed at once, without waiting for the posted display
                        // to run.
                        dismissLoadingDialog();
                        return;
                    }
                }
            }
            // Reached when the stash is empty and any of the album, sheet or page ids is missing.
            this.zoomableImageView.setScaleType(ImageView.ScaleType.CENTER);
            this.zoomableImageView.setImageResource(ColorRes.placeholder);
            dismissLoadingDialog();
            return;
        }
        // The task content is JSON for an album item that supplies the order, album, sheet and
        // page ids and diff; the child id comes from the task's first child id instead.
        PublishTask info = (PublishTask) items.get(0);
        if (info != null) {
            if (!TextUtils.isEmpty(info.getContent())) {
                try {
                    Gson gson = GsonUtils.getGson();
                    String content = info.getContent();
                    // When the helper returns a Gson instance, parsing goes through the
                    // instrumentation wrapper.
                    PublishAlbumItem item = (PublishAlbumItem) (!(gson instanceof Gson) ? gson.fromJson(content, PublishAlbumItem.class) : NBSGsonInstrumentation.fromJson(gson, content, PublishAlbumItem.class));
                    if (item != null) {
                        ZoomableImageView zoomableImageView6 = this.zoomableImageView;
                        AlbumImageRequest request = new AlbumImageRequest(zoomableImageView6, item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), (String) info.getChildIds().get(0), null, null, null, 0, 0, null, 4032, null);
                        request.setDiff(item.getDiff());
                        // Display is started here, and the dialog is closed below without waiting
                        // for it.
                        AlbumImageLoader.INSTANCE.display(request, false);
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed JSON shows the placeholder instead of a page.
                    e.printStackTrace();
                    dismissLoadingDialog();
                    this.zoomableImageView.setScaleType(ImageView.ScaleType.CENTER);
                    this.zoomableImageView.setImageResource(ColorRes.placeholder);
                }
            }
        }
        // Reached for every stash outcome, including a null task, empty content or a null parsed
        // item, so the dialog is closed in each of these cases.
        dismissLoadingDialog();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Binds the layout and the image view before onInitView dereferences the field.
        setContentView(LayoutRes.previewLayout);
        StatusBarUtils.setStatusBarTinted(this, true);
        View findViewById = findViewById(ResourceIdsPrimary.image);
        this.zoomableImageView = (ZoomableImageView) findViewById;
    }

    /**
     * Static shortcut to Companion.createIntent with the same argument order.
     */
    public static final Intent newIntent(Context context, String orderId, String sheetId, String albumId, String childId, String pageId, String diff) {
        return Companion.createIntent(context, orderId, sheetId, albumId, childId, pageId, diff);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This and the lifecycle overrides below wrap the superclass call in instrumentation
        // hooks, with begin and end calls bracketing the superclass work.
        NBSTraceEngine.startTracing(PreViewActivity.class.getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,PreViewActivity.class.getName());
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(PreViewActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(PreViewActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(PreViewActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // Stop is reported before the superclass call, and no end hook follows.
        NBSApplicationStateMonitor.getInstance().activityStopped(PreViewActivity.class.getName());
        super.onStop();
    }
}
