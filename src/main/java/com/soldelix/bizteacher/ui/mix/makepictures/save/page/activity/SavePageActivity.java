/*
 * Opens the save-page screen, whose view module is built with the shared photo cache. The launcher
 * writes the photo list into the cache before returning the intent, so the list reaches the screen
 * through the cache rather than through intent extras. The lifecycle overrides only wrap the
 * superclass calls with NBS tracing and state-monitor hooks, keeping each hook's begin and end
 * around the super call.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.cache.PhotoPageCache;
import com.soldelix.bizteacher.ui.mix.makepictures.save.page.view.SavePageView;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public final class SavePageActivity extends AppBaseViewDelegateActivity<SavePageView> {
    /**
     * Launcher's constructor is private, so this field is the only Launcher instance.
     */
    public static final Launcher Companion = new Launcher();
    public NBSTraceUnit _nbs_trace;

    @Override // com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity
    protected SavePageView provideVModule() {
        // Passes the same cache singleton the launcher filled, so the view sees the photos stored
        // in createIntent.
        return new SavePageView(this.mContext, PhotoPageCache.Companion.getInstance());
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate so the whole creation, including view module setup,
        // falls inside the trace; the end marker follows it.
        NBSTraceEngine.startTracing(SavePageActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Records the key press, then defers entirely to the superclass for the result.
        NBSActionInstrumentation.onKeyDownAction(keyCode, SavePageActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override // android.app.Activity
    public void onRestart() {
        // Begin and end markers bracket super.onRestart so the restart work is measured between
        // them.
        NBSAppInstrumentation.activityRestartBeginIns(SavePageActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override // android.app.Activity
    public void onResume() {
        // Same bracketing as onRestart, applied to the resume step.
        NBSAppInstrumentation.activityResumeBeginIns(SavePageActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override // android.app.Activity
    public void onStart() {
        // The monitor is told of the start before super.onStart, and the end marker is recorded
        // after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(SavePageActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override // android.app.Activity
    public void onStop() {
        // Only the stop is reported to the monitor; unlike onStart there is no end marker.
        NBSApplicationStateMonitor.getInstance().activityStopped(SavePageActivity.class.getName());
        super.onStop();
    }

    public static final class Launcher {
        private Launcher() {
        }

        // Stores the photos in the cache slot for the given type (1, 2 or 3) and builds the intent.
        public final Intent createIntent(Context context, List<GalleryPhotoItem> galleryPhotoItemList, int type) {
            // Mapping: 1 calls setPhotos, 2 setSelectedPhotos, 3 setEditedPhotos. Any other type
            // writes nothing to the cache, yet an intent is still returned.
            if (type != 1) {
                if (type != 2) {
                    if (type == 3) {
                        PhotoPageCache.Companion.getInstance().setEditedPhotos(galleryPhotoItemList);
                    }
                } else {
                    PhotoPageCache.Companion.getInstance().setSelectedPhotos(galleryPhotoItemList);
                }
            } else {
                PhotoPageCache.Companion.getInstance().setPhotos(galleryPhotoItemList);
            }
            Intent intent = new Intent(context, SavePageActivity.class);
            // setFlags replaces all flags, so it must run before addFlags or it would wipe them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Together with CLEAR_TOP an existing SavePageActivity on the stack is reused instead of
            // recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }
    }
}
