/*
 * Shows a horizontal, page-at-a-time carousel of photos handed over through StashHolder, with the
 * sender's nickname and a circular avatar above it. Callers build the launch Intent with
 * newIntent, which stashes the photo list and puts nickname, avatar path and start index in
 * extras. onInitView then takes the stashed list back, reads those extras and scrolls to the start
 * index. onInitView uses the views that onInitData looks up, so onInitData has to have run first.
 * The lifecycle overrides only wrap the base calls with NBS agent tracing.
 */
package com.soldelix.bizteacher.ui.publish.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.SingleFaceRecyclerView;
import com.soldelix.bizteacher.adapter.UploadPreviewAdapter;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@NBSInstrumented
public final class UploadPreviewActivity extends AppActivity {
    /**
     * Single holder for the Intent factory, reached through newIntent.
     */
    public static final Companion Companion = new Companion();
    public static final String TAG = "UploadPreviewActivity";
    public NBSTraceUnit _nbs_trace;
    private UploadPreviewAdapter adapter;
    private ImageView avatarView;
    private TextView nameText;
    /**
     * Page to show first, read from the "index" extra; 0 when the extra is absent.
     */
    private int position;
    private SingleFaceRecyclerView recyclerView;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        // The snap helper makes each fling stop on exactly one photo, so the horizontal list
        // behaves like a pager.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        // The photo list does not travel in the Intent; it is taken from StashHolder, where
        // createIntent put it just before launch.
        ArrayList<PhotoInfo> items = StashHolder.takeItems();
        adapter = new UploadPreviewAdapter(items);
        recyclerView.setAdapter(adapter);
        position = getIntent().getIntExtra("index", 0);
        String path = getIntent().getStringExtra("path");
        String nickname = getIntent().getStringExtra("nickname");
        // A missing or empty nickname leaves the name view as the layout set it.
        if (nickname != null && nickname.length() != 0) {
            nameText.setText(nickname);
        }
        if (path != null && path.length() != 0) {
            // The avatar is loaded only when a path was given; the path serves as the request tag,
            // and the image is cropped to a circle before it goes into avatarView.
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(path);
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setCircleCrop(true);
            builder.setTransformation(transformation);
            builder.setTarget(avatarView);
            imageLoader.display(builder.build());
        }
        // Scroll the list to the item that was opened
        Collection data = adapter.getData();
        int size = data.size();
        // Only an index equal to position scrolls, so an in-range start index lands at the left
        // edge with offset 0. For example, index 2 with 5 photos brings the third photo into view,
        // while index 7 with 5 photos matches nothing and the list stays on the first photo.
        for (int index = 0; index < size; index++) {
            if (index == position) {
                manager.scrollToPositionWithOffset(index, 0);
            }
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        // Inflates the layout and looks up the three views that onInitView later configures.
        setContentView(ResourceIds.activity_upload_preview);
        recyclerView = (SingleFaceRecyclerView) findViewById(IdRes.recycler_view);
        nameText = (TextView) findViewById(IdRes.tv_name);
        avatarView = (ImageView) findViewById(IdRes.iv_avatar);
    }

    /**
     * Static entry point that delegates to Companion.createIntent.
     */
    public static final Intent newIntent(Context context, List<? extends PhotoInfo> list, String nickname, String path, int index) {
        return Companion.createIntent(context, list, nickname, path, index);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // This and the other lifecycle overrides report timings to the NBS agent around the
        // unchanged base behaviour.
        NBSTraceEngine.startTracing(UploadPreviewActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, UploadPreviewActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(UploadPreviewActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(UploadPreviewActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(UploadPreviewActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(UploadPreviewActivity.class.getName());
        super.onStop();
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent createIntent(Context context, List<? extends PhotoInfo> list, String nickname, String path, int index) {
            // The list is stashed when the Intent is built, so it is held before the activity
            // starts; the extra keys here must match the ones read in onInitView.
            StashHolder.stashItems(list);
            Intent intent = new Intent(context, UploadPreviewActivity.class);
            intent.putExtra("nickname", nickname);
            intent.putExtra("path", path);
            intent.putExtra("index", index);
            return intent;
        }
    }
}
