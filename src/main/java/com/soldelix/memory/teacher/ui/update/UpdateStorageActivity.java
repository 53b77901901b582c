/*
 * Handles the app-specific steps of the storage update screen at route /app/update by overriding
 * hooks of BaseUpdateStorageActivity. onMigrationPrepared touches the group repository's database.
 * onSecondaryMigrate first moves a legacy gallery.db from the app's database directory into the
 * current user's directory. It then upgrades the gallery.db in each visible subdirectory of the
 * files directory to schema version 18. onMigrationFinishing picks the next screen from login
 * state, account type and an update flag. The lifecycle overrides only add NBS monitoring calls
 * around the superclass calls.
 */
package com.soldelix.memory.teacher.ui.update;

import android.app.ActivityOptions;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.appcommon.ui.update.BaseUpdateStorageActivity;
import com.soldelix.bizteacher.ui.guide.NoviceguideActivity;
import com.soldelix.memory.plugin.external.WeixinManager;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CursorUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.winom.olog.Logger2;

import app.fentevia.GalleryDatabase;
import app.fentevia.GroupDataManager;
import app.util.AppUtils;

import java.io.File;

@Route(path = "/app/update")
@NBSInstrumented
public class UpdateStorageActivity extends BaseUpdateStorageActivity {
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onMigrationPrepared() {
        // Only opens the group repository's readable database. The returned handle is not kept.
        // Signed out there is no repository yet (it comes with the first account).
        if (GroupDataManager.getInstance().getRepo() != null) {
            GroupDataManager.getInstance().getRepo().getReadableDatabase();
        }
    }

    @Override
    protected void onMigrationFinishing() {
        // A user counts as logged in only with an account whose token is non-empty; an account
        // with an empty token goes down the signed-out branch.
        boolean isLogin = DataCenter.getInstance().getAccount() != null && !TextUtils.isEmpty(DataCenter.getInstance().getAccount().getToken());

        // These options name no enter or exit animation resource. They are passed to every
        // navigation below except the invite route for type 0 accounts, which keeps the default
        // transition.
        Bundle bundle = ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle();
        if (!isLogin) {
            // Signed-out users without WeChat installed go to the invite route; users with WeChat
            // installed go to the login route.
            if (!WeixinManager.getInstance().isWeixinInstalled()) {
                ARouter.getInstance().build("/app/invite")
                    .with(bundle)
                    .navigation(this);
            } else {
                ARouter.getInstance().build("/app/login")
                    .with(bundle)
                    .navigation(UpdateStorageActivity.this);
            }
        } else if (DataCenter.getInstance().getAccount().getType() == 0) {
            ARouter.getInstance().build("/app/invite")
                .navigation(this);
        } else {
            // Other logged-in accounts see the guide screen while AppUtils.isUpdated reports
            // false, and TeacherActivity otherwise.
            if (!AppUtils.isUpdated(this)) {
                startActivity(new Intent(UpdateStorageActivity.this, NoviceguideActivity.class), bundle);
            } else {
                startActivity(new Intent(UpdateStorageActivity.this, TeacherActivity.class), bundle);
            }
        }
    }

    @Override
    protected void onSecondaryMigrate() {
        // The move runs before the upgrade scan, so a legacy file moved into a directory that the
        // scan covers is upgraded in the same pass.
        moveLegacyGroupDbIfNeeded();
        upgradeAllGroupDbs();
    }

    private void moveLegacyGroupDbIfNeeded() {
        // Move the legacy gallery.db into the current user's directory, or delete it if one is there already
        File galleryDb = getDatabasePath("gallery.db");
        // When there is no legacy file, nothing is moved or deleted.
        if (galleryDb.exists()) {
            // The destination directory is keyed by the uid that
            // DataCenter.getDbWriter().getString(1) returns.
            String currentUid = DataCenter.getDbWriter().getString(1);
            File teacherDb = new File(IoUtils.getUserDir(this, currentUid), "gallery.db");
            String destPath = teacherDb.getAbsolutePath();
            // An existing destination file wins: the legacy copy is deleted rather than written
            // over it.
            if (!new File(destPath).exists()) {
                // The checkpoint runs before the rename because only the main gallery.db file is
                // renamed; any WAL sidecar stays at the old path.
                CursorUtils.checkpointWalDatabase(galleryDb.getAbsolutePath());
                IoUtils.rename(galleryDb.getAbsolutePath(), destPath);
            } else {
                IoUtils.deleteFile(galleryDb.getAbsolutePath());
            }
        }
    }

    private void upgradeAllGroupDbs() {
        // Upgrade every gallery.db found in the visible sub directories to version 18
        File[] groupDirs = getFilesDir().listFiles(
                pathname -> !pathname.isHidden() && pathname.isDirectory()
        );
        // listFiles returns null when the files directory cannot be listed; there is then nothing
        // to upgrade.
        if (groupDirs == null) {
            return;
        }
        for (File dir : groupDirs) {
            File galleryDb = new File(dir, "gallery.db");
            if (galleryDb.exists()) {
                SQLiteDatabase db = null;
                try {
                    // The file is known to exist, so it is opened read-write with write-ahead
                    // logging and without a create flag.
                    db = SQLiteDatabase.openDatabase(galleryDb.getAbsolutePath(), null,
                            SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                    // Example: a file at version 15 gets onUpgrade(db, 15, 18) and is then stamped
                    // 18. A file already at 18 or above is left alone.
                    if (db != null && db.getVersion() < 18) {
                        GalleryDatabase helper = new GalleryDatabase(this);
                        helper.onUpgrade(db, db.getVersion(), 18);
                        // The version is written only after onUpgrade returns, so a failed upgrade
                        // leaves the old version and the file is tried again on the next run.
                        db.setVersion(18);
                    }
                } catch (SQLException e) {
                    Logger2.d("UpdateStorageActivity", "group db Exception", e);
                    // Rethrowing stops the loop, so the directories after a failing database are
                    // not upgraded in this run.
                    throw e;
                } finally {
                    // The database is closed on success and on failure, including when db is still
                    // null because opening threw.
                    IoUtils.closeQuietly(db);
                }
            }
        }
    }

    /**
     * Each lifecycle override calls the NBS begin hook before super and the end hook after it, so
     * the monitoring wraps the superclass work.
     */
    @Override
    public void onCreate(Bundle bundle) {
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
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
