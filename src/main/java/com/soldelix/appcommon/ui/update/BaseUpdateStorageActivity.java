/*
 * Blocking splash screen that upgrades on-disk databases on a worker thread and then closes
 * itself. The progress bar runs on a fixed 60-second animation and does not reflect real progress.
 * migrateDatabases reads all three update flags first, then upgrades user databases, restores the
 * last login, runs the subclass hooks and upgrades the thumbnail database. It then posts
 * onMigrationFinished back to the UI thread. A failure reported by the thread manager just
 * finishes the activity.
 */
package com.soldelix.appcommon.ui.update;

import android.animation.ValueAnimator;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.AppActivity;

import app.config2.UserDatabase;
import app.data.local.AccountInfo;
import com.soldelix.memory.R;
import app.update.DbUpdateChecker;
import app.thumbcache.ThumbDbHelper;

import java.io.File;

public abstract class BaseUpdateStorageActivity extends AppActivity {

    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;
    private AccountInfo accountInfo;
    private ValueAnimator progressAnimator;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_update_storage);
        titleView = findViewById(R.id.tv_title);
        messageView = findViewById(R.id.tv_message);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (getIntent() != null) {
            // The extra key is spelled "accout", and senders must use that exact key. When it is
            // absent, restoreLastLogin falls back to a repository lookup.
            accountInfo = (AccountInfo) getIntent().getSerializableExtra("accout");
        }
        // The animation goes from 0 to 99 over 60000 ms, so the bar never shows 100 and stalls at
        // 99 if migration takes longer.
        ValueAnimator va = ValueAnimator.ofInt(0, 99).setDuration(60000L);
        va.addUpdateListener(this::updateProgress);
        progressAnimator = va;
        va.start();
        // Migration runs off the UI thread. The second argument receives a thrown exception, such
        // as the SQLException rethrown by upgradeUserDbs.
        ThreadManager.getInstance().execute(this::migrateDatabases, this::onMigrationError);
    }

    private void updateProgress(ValueAnimator value) {
        progressBar.setProgress((Integer) value.getAnimatedValue());
    }

    private void migrateDatabases() {
        // All three checks run before any upgrade, so each decision reflects the storage state on
        // entry.
        final boolean updateUserDb = DbUpdateChecker.needsUserDbUpdate(this);
        final boolean updateGalleryDb = DbUpdateChecker.needsGalleryDbUpdate(this);
        final boolean upgradeThumbDb = DbUpdateChecker.needsThumbDbUpdate(this);
        if (updateUserDb) {
            upgradeUserDbs();
        }
        // Login is restored after user databases are upgraded and before the gallery hook, which
        // may rely on the restored account.
        restoreLastLogin();
        if (updateGalleryDb) {
            onSecondaryMigrate();
        }
        if (upgradeThumbDb) {
            upgradeThumbDb();
        }
        onMigrationPrepared();
        // Reached only if nothing above threw, because errors skip to onMigrationError instead.
        postFinish();
    }

    protected void onMigrationPrepared() {
        // do nothing
    }

    protected void onSecondaryMigrate() {
        // do nothing
    }

    private void onMigrationError(Exception e) {
        finish();
    }

    /**
     * Runs on the UI thread through postFinish, since it touches views and calls finish.
     */
    private void onMigrationFinished() {
        titleView.setText(R.string.upgrade_title);
        messageView.setText(R.string.upgrade_message);
        onMigrationFinishing();
        finish();

        //取消默认的activity进入，退出动画
        overridePendingTransition(0, 0);
    }

    protected void onMigrationFinishing() {
        //do something before finish()
    }

    private void restoreLastLogin() {
        // A value other than -1 under key 2 records a kick-off reason, which blocks the automatic
        // login.
        final int kickOffReason = DataCenter.getDbWriter().getInt(2, -1);
        if (kickOffReason != -1) {
            // 被顶号，或其他原因的被踢，则不能加载上次登录信息
            com.winom.olog.Log.infoFormat("UpdateStorageActivity", "had been kick off, shouldn't load last login info. reason: %d", kickOffReason);
            return;
        }
        final String uid = DataCenter.getDbWriter().getString(1);
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // An account passed in the intent takes priority over the stored record for the saved uid.
        AccountInfo info = this.accountInfo != null ? this.accountInfo: DataCenter.getAccountRepository().findByUid(uid);
        if (info == null) return;
        // 存储全局AccountInfo对象
        DataCenter.getInstance().setAccount(info);
        com.winom.olog.Log.infoFormat("UpdateStorageActivity", "loaded last login info, uid: %s, nickname: %s", uid, info.getNickname());
    }

    private void postFinish() {
        titleView.post(() -> onMigrationFinished());
    }

    protected void upgradeThumbDb() {
        File thumbDbFile = getDatabasePath("thumb.db");
        if (thumbDbFile.exists()) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(thumbDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                if (db != null && db.getVersion() < 2) {
                    // The helper migrates from the current version, for example 1 to 2. Setting
                    // the version afterwards stops the upgrade from repeating on the next launch.
                    new ThumbDbHelper(this).onUpgrade(db, db.getVersion(), 2);
                    db.setVersion(2);
                }
            } catch (SQLException e) {
                // Thumbnail failures are only logged, so migration continues and the screen still
                // finishes normally.
                com.winom.olog.Log.exception("UpdateStorageActivity", "Thumb db Exception", e);
            } finally {
                IoUtils.closeQuietly(db);
            }
        }
    }

    protected void upgradeUserDbs() {
        File filesDir = getFilesDir();
        // 过滤掉隐藏文件夹，只检查目录
        File[] subDirs = filesDir.listFiles(pathname -> !pathname.isHidden() && pathname.isDirectory());
        if (subDirs != null) {
            for (File userDir : subDirs) {
                final File userDbFile = new File(userDir, "user.db");
                if (userDbFile.exists()) {
                    SQLiteDatabase db = null;
                    try {
                        // ENABLE_WRITE_AHEAD_LOGGING is the only flag passed, and with
                        // OPEN_READWRITE being 0 the database opens read-write.
                        db = SQLiteDatabase.openDatabase(userDbFile.getAbsolutePath(), null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
                        if (db != null && db.getVersion() < 18) {
                            // For a database at version 15, this runs onUpgrade(db, 15, 18) and
                            // then stamps 18.
                            new UserDatabase(this).onUpgrade(db, db.getVersion(), 18);
                            db.setVersion(18);
                        }
                    } catch (SQLException e) {
                        com.winom.olog.Log.exception("UpdateStorageActivity", "user db Exception", e);
                        // Unlike the thumbnail upgrade, a user database failure aborts the loop,
                        // so later user folders stay unmigrated and the error reaches
                        // onMigrationError.
                        throw e;
                    } finally {
                        IoUtils.closeQuietly(db);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 更新数据库这一段时间内不能退出当前页面
    }

    @Override
    protected boolean needsRestart() {
        return false;
    }

    @Override
    protected void onDestroy() {
        if (progressAnimator != null) {
            // Cancelling stops update callbacks from touching progressBar after the activity is
            // gone.
            progressAnimator.cancel();
        }
        super.onDestroy();
    }
}
