/*
 * Collects diagnostic files into one zip in the app cache directory and offers it through the
 * system share chooser. exportLogs builds the file list and zips it on an RxJava IO thread. On the
 * main thread it then either passes the same path to shareZip or shows a failure toast. shareZip
 * exposes the zip through a FileProvider content URI.
 */
package app.logs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.FilePathUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.winom.olog.Log;
import app.config.PathConfig;
import app.data.base.BaseConfig;
import app.config2.DbPathContext;
import app.util.AppProperties;
import app.ui.res.StringRes;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogExporter {

    @Deprecated
    @SuppressLint("CheckResult")
    public static void exportLogs(String dbName) {
        // The zip always goes to the same cache path, so each export overwrites the previous
        // archive.
        String zipPath = FilePathUtils.concat(AppProperties.getInstance().getContext().getCacheDir().getAbsolutePath(), "App_rom_log.zip");
        Observable.fromCallable(() -> {
            List<String> logs = new ArrayList<>();
            File logDir = new File(PathConfig.logDir);
            // listFiles returns null when the log directory is missing or unreadable, and then no
            // log entries are added.
            File[] logFiles = logDir.listFiles();
            if (logFiles != null) {
                for (File file : logFiles) {
                    logs.add(file.getAbsolutePath());
                }
            }
            BaseConfig config = DataCenter.getDbWriter();
            Context context = AppProperties.getInstance().getContext();
            // Database files are added only when setting 7 reads false (its default is true) and a
            // current uid exists. Otherwise the zip holds only the log directory's entries.
            if (!config.getBoolean(7, true)) {
                String uid = DataCenter.getInstance().getCurrentUid();
                if (!TextUtils.isEmpty(uid)) {
                    DbPathContext dbPathContext = new DbPathContext(context, IoUtils.getUserDir(context, uid));
                    logs.add(dbPathContext.getDatabasePath(dbName).getAbsolutePath());
                    // The -shm and -wal siblings are SQLite's write-ahead-log companions. They are
                    // included so that changes not yet checkpointed into the main file travel with
                    // it.
                    logs.add(dbPathContext.getDatabasePath(dbName).getAbsolutePath() + "-shm");
                    logs.add(dbPathContext.getDatabasePath(dbName).getAbsolutePath() + "-wal");

                    logs.add(dbPathContext.getDatabasePath("user.db").getAbsolutePath());
                    logs.add(dbPathContext.getDatabasePath("user.db").getAbsolutePath() + "-shm");
                    logs.add(dbPathContext.getDatabasePath("user.db").getAbsolutePath() + "-wal");
                }
            }
            // subscribeOn runs the zipping on an IO thread, and the toast and share chooser run on
            // the main thread. Any exception thrown while listing or zipping reaches the error
            // handler.
            IoUtils.zipFiles(logs.toArray(new String[0]), zipPath);
            return true;
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> {
                    Log.info("LogUtils", "logs compress succeed");
                    shareZip(zipPath);
                }, e -> {
                    Log.exception("LogUtils", "logs compress failed ", e);
                    Context context = AppProperties.getInstance().getContext();
                    ToastHelper.getInstance().showShortToast(context,
                            StringRes.logCompressFailed);
                });
    }


    public static void shareZip(final String zipPath) {
        File zipFile = new File(zipPath);
        // If the zip is missing, nothing is shared and no message is shown.
        if (!zipFile.exists()) {
            return;
        }
        // The authority packageName + ".provider" must match a manifest FileProvider whose paths
        // cover the cache directory, or getUriForFile throws.
        final Context context = AppProperties.getInstance().getContext();
        //由文件得到uri
        Uri shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", zipFile);
        //创建分享意图
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);//添加文件uri
        shareIntent.setType("application/zip");//分享类型为zip类型
        //弹窗
        Intent intent = Intent.createChooser(shareIntent, context.getResources().getString(StringRes.shareTitle));
        // The context here may not be an Activity, and starting an activity from a non-Activity
        // context without FLAG_ACTIVITY_NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
