/*
 * Shows the smart album menu and opens a target screen when one of its boxes is tapped. onInitData
 * sets the content view and toolbar, and onInitView looks views up and wires their clicks, so
 * those lookups need the layout to be in place by then. Each box starts SmartAlbumDetailsActivity
 * or StoryAlbumActivity with a mode code: the time album code, with a false or true flag, or one
 * of the story codes or the literal 3. The lifecycle and key overrides only wrap the base calls
 * with NBS trace and state hooks.
 */
package com.soldelix.bizteacher.ui.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.soldelix.tonot.common.utils.StringUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

@NBSInstrumented
public class SmartAlbumActivity extends AppActivity {
    /**
     * Mode codes handed to the target activities through their newIntent factories. This screen
     * passes 200, 201, 203 and 204, plus the plain value 3.
     */
    public static final int SMART_TIME_ALBUM = 200;

    public static final int SMART_STORY_ALBUM = 201;
    public static final int SMART_GROUP_ALBUM = 202;
    public static final int SMART_STORY_LONGPIC = 203;
    public static final int SMART_STORY_PIC = 204;
    /**
     * Trace unit slot for the NBS instrumentation; nothing in this class reads it.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Identical to openTimeAlbumWithFlag except for the third argument, false here and true there.
     */
    private void openTimeAlbum(View view) {
        startActivity(SmartAlbumDetailsActivity.newIntent(view.getContext(), SMART_TIME_ALBUM, false));
    }

    private void openTimeAlbumWithFlag(View view) {
        startActivity(SmartAlbumDetailsActivity.newIntent(view.getContext(), SMART_TIME_ALBUM, true));
    }

    private void openStoryLongPic(View view) {
        startActivity(StoryAlbumActivity.newIntent(view.getContext(), SMART_STORY_LONGPIC));
    }

    private void openStoryPic(View view) {
        startActivity(StoryAlbumActivity.newIntent(view.getContext(), SMART_STORY_PIC));
    }

    private void openStoryAlbum(View view) {
        startActivity(StoryAlbumActivity.newIntent(view.getContext(), SMART_STORY_ALBUM));
    }

    /**
     * Carries no extras; the menu needs no input.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SmartAlbumActivity.class);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        setToolbarTitle(AppUtils.getString2(StringIds.smart_album_title));
        // Each drawable gets bounds equal to its minimum width and height, since a Drawable needs
        // bounds before it can be drawn; neither is attached to a view in this method.
        Drawable timeAlbumDrawable = getResources().getDrawable(DrawableIds.ic_smart_album_time);
        timeAlbumDrawable.setBounds(0, 0, timeAlbumDrawable.getMinimumWidth(), timeAlbumDrawable.getMinimumHeight());
        Drawable groupAlbumDrawable = getResources().getDrawable(DrawableIds.ic_smart_album_group);
        groupAlbumDrawable.setBounds(0, 0, groupAlbumDrawable.getMinimumWidth(), groupAlbumDrawable.getMinimumHeight());

        final View timeAlbumBox = findViewById(IdRes.time_album_box);
        final View timeAlbumBoxWithFlag = findViewById(IdRes.time_album_box_with_flag);
        final View storyLongPicBox = findViewById(IdRes.story_long_pic_box);
        final View storyPicBox = findViewById(IdRes.story_pic_box);
        final View storyAlbumBox = findViewById(IdRes.story_album_box);
        final View storyTypeBox = findViewById(IdRes.story_type_box);

        TextView time_album_title = findViewById(IdRes.time_album_title);
        TextView time_album_desc = findViewById(IdRes.time_album_desc);

        // Tints part of each string with the color #24bbc6; the title passes 2 and 18, the
        // description 2 and 14.
        StringUtils.setColorSpan(time_album_title, AppUtils.getString2(StringIds.smart_album_time_title), "#24bbc6", 2, 18);
        StringUtils.setColorSpan(time_album_desc, AppUtils.getString2(StringIds.smart_album_time_desc), "#24bbc6", 2, 14);

        // Each handler uses the tapped view's context to build its intent.
        timeAlbumBox.setOnClickListener(v -> openTimeAlbum(v));
        timeAlbumBoxWithFlag.setOnClickListener(v -> openTimeAlbumWithFlag(v));
        storyLongPicBox.setOnClickListener(v -> openStoryLongPic(v));
        storyPicBox.setOnClickListener(v -> openStoryPic(v));
        storyAlbumBox.setOnClickListener(v -> openStoryAlbum(v));
        // The story type box has no named constant and passes 3 directly as its mode.
        storyTypeBox.setOnClickListener(v -> openStoryAlbumTypeThree(v));
    }

    /**
     * Same path as the other story boxes, but with mode 3 instead of a SMART_STORY_ code.
     */
    private void openStoryAlbumTypeThree(View view) {
        startActivity(StoryAlbumActivity.newIntent(view.getContext(), 3));
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The content view is set here, not in onInitView, and initToolbar runs after it, so the
        // toolbar it sets up must already exist in this layout.
        this.setContentView(ResourceIds.activity_smart_album);
        this.initToolbar();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the base class's creation work falls inside the
        // trace, and the end hook runs after it.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Begin and end hooks bracket super.onRestart, as they also do for onResume below.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // The state monitor is told first, then the start end hook runs after super.onStart.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // Only the state monitor hook runs here, before super.onStop; there is no end hook.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
