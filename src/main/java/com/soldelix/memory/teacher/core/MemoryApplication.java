/*
 * Sets up the process-wide environment at application start: storage paths, logging, crash
 * reporting, the performance agent, routing, services, the account data center and analytics.
 * onCreate does this work only when the app and client type ids both equal 1, and it chooses steps
 * by process. The ':X5' process stops after logging and crash setup. The main process also gets
 * web view and screen setup. Processes other than the publish process get the router and a
 * force-offline EventBus receiver, and the publish process gets its own download instance instead.
 * Only the main and publish processes register services and restore the last login. Crash
 * callbacks attach memory figures and, on OutOfMemoryError, the newest heap report file, and a
 * release task runs when the whole app goes to background.
 */
package com.soldelix.memory.teacher.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.soldelix.appcommon.core.AppActivityLifecycleCallbacks;
import com.soldelix.appcommon.core.CrashHandler;
import com.soldelix.appcommon.core.ForceOfflineReceiver;
import com.soldelix.appcommon.core.ReleaseDataTask;
import com.soldelix.bizgroup.service.DiffSplitter;
import com.soldelix.libimage.GlideImageLoader;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.MiscUtils;
import com.soldelix.tonot.common.utils.ProcessUtils;
import com.soldelix.tonot.libmediaeffect.LQMediaEffect;
import com.soldelix.tonot.uibase.webview.X5Helper;
import com.liulishuo.okdownload.OkDownload;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.winom.olog.LogConfig;
import com.winom.olog.Logger;

import app.album.check.CheckAlbumService;
import app.album.check.PublishUserCallback;
import app.data.local.AccountInfo;
import app.lib.base.common.config.AppType;
import app.lib.base.common.config.ClientType;
import app.config.PathConfig;
import app.lib.base.common.provider.FileProviderConfig;
import app.util.AppProperties;
import app.util.AppUtils;
import app.screen.ScreenUtils;
import app.fentevia.AlbumGroupProvider;
import app.fentevia.FenteViaManager;
import app.fentevia.GroupDataManager;
import app.fentevia.PageDiffServiceImpl;
import app.fentevia.PublishUsersListener;
import app.group.NamedGroupService;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageConfig;
import app.service.refresh.Refreshable;
import app.update.DbUpdateChecker;
import com.alibaba.android.arouter.launcher.ARouter;

import e.a.a.a.r;
import e.a.a.a.s;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MemoryApplication extends Application {
    /**
     * Builds the multi-line header that initLogger logs: fixed build lines, then device model, SDK
     * level, OS release and the app's version name.
     */
    private static String getDeviceInfo() {
        return new StringBuilder().
                append("\n[branch ] ").append("develop").
                append("\n[rev    ] ").append("71bd1252d").
                append("\n[time   ] ").append("2021-12-01 17:08:41 +0800").
                append("\n[model  ] ").append(android.os.Build.MODEL).
                append("\n[sdk    ] ").append(android.os.Build.VERSION.SDK_INT).
                append("\n[version] ").append(android.os.Build.VERSION.RELEASE).
                append("\n[name   ] ").append(AppUtils.getVersionName(AppProperties.getInstance().getContext())).toString();
    }

    public static void bindTingYunUserIdentifier() {
        // Does nothing when the current uid is empty.
        if (!TextUtils.isEmpty(DataCenter.getInstance().getCurrentUid())) {
            NBSAppAgent.setUserIdentifier(DataCenter.getInstance().getCurrentUid());
        }
    }

    private String getStorageDirectory() {
        // getExternalFilesDir returns null when shared storage is unavailable, and the path then
        // falls back to a folder under the external storage root.
        File externalFileDir = getExternalFilesDir(null);
        if (externalFileDir != null) {
            return externalFileDir.getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tonot";
    }

    private byte[] getOomReportBytes() {
        // Returns the bytes of the newest file in the heap monitor's report dir, or null when the
        // dir is unset, missing, unlistable or empty, or when the read fails.
        String reportDir = com.kwai.koom.javaoom.KOOM.getInstance().getReportDir();
        if (reportDir != null) {
            File file = new File(reportDir);
            if (file.exists()) {
                File oomFile = null;
                long lastModifyTime = 0;
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        long modifyTime = f.lastModified();
                        // Keeps the file with the strictly largest modified time; e.g. times 100,
                        // 300, 300 pick the first file with 300, and a file reporting 0 is never
                        // chosen.
                        if (modifyTime > lastModifyTime) {
                            lastModifyTime = modifyTime;
                            oomFile = f;
                        }
                    }

                    if (oomFile != null) {
                        try {
                            Logger.info("LQApplication", "[getOOMReportBytes]file: " + oomFile.getAbsolutePath());
                            return FileUtils.readStream(new FileInputStream(oomFile));
                        } catch (IOException e) {
                            // Read errors are logged and fall through to null, so the crash
                            // callback uses its default extra data.
                            Logger.error("LQApplication", e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return null;
    }

    private void initRouter() {
        // Router debug mode and logging are on only when the provider is ready, the same condition
        // initLogger uses for verbose logging.
        if (AppProperties.getInstance().isProviderReady()) {
            ARouter.openDebug();
            ARouter.openLog();
        }
        // Route tables are registered with the app's class loader before ARouter.init.
        RouterTables.register(getClassLoader());
        ARouter.init(this);
    }

    private void initUmeng() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "", 1, null);
        // Pages are collected automatically, process events are on, SDK logs are off, and the
        // analytics SDK's own uncaught-exception capture is turned off, leaving crashes to the
        // handlers set up in initBugly.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setProcessEvent(true);
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    private void initBugly() {
        CrashReport.setIsDevelopmentDevice(this, false);
        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(this);
        userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                // Runs while the app is crashing: the crash is logged and the log flushed so it
                // reaches disk before the process dies, and any failure here is swallowed so the
                // memory map is still returned.
                try {
                    Logger.error("Bugly", "crashType: " + crashType + " errorType: " + errorType +
                            " errorMessage: " + errorMessage + " errorStack: " + errorStack);
                    Logger.error("Bugly", "crashing, finish write log");
                    Logger.flush();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The returned map adds max, total and free memory to the crash report as extra
                // key-value data.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("appMaxMemory_n", "" + MemoryUtils.getMaxMemory());
                map.put("appTotalMemory_n", "" + MemoryUtils.getTotalMemory());
                map.put("appFreeMemory_n", "" + MemoryUtils.getFreeMemory());
                return map;
            }

            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {

                try {
                    // on OOM, attach the latest heap report
                    if (errorType != null && errorType.contains("OutOfMemoryError")) {
                        Logger.info("LQApplication", "[onCrashHandleStart2GetExtraDatas]catch oom, report with koom");
                        byte[] bytes = getOomReportBytes();
                        if (bytes != null) {
                            return bytes;
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("LQApplication", e.getMessage(), e);
                }

                // Any other crash type, a missing report or an error here falls back to the
                // default extra data.
                return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
            }
        });
        userStrategy.setAppVersion(AppUtils.getVersionName(getApplicationContext()));
        userStrategy.setAppChannel(UMUtils.getChannelByXML(this));
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false, userStrategy);
        // The app's own crash handler is installed after the crash SDK is initialized.
        CrashHandler.getInstance().install();

        s.a();
        // Errors that RxJava cannot deliver to a subscriber go to handleRxError instead of the
        // default path, which hands them to the thread's uncaught-exception handler.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(throwable -> handleRxError(throwable));
    }

    private void initOomMonitor() {
        // Heap monitoring runs only up to Android 10 (API 29); on later versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            try {
                com.kwai.koom.javaoom.KOOM.init(this);
                com.kwai.koom.javaoom.KOOM oom = com.kwai.koom.javaoom.KOOM.getInstance();
                com.kwai.koom.javaoom.common.KConfig.KConfigBuilder oomConfig = new com.kwai.koom.javaoom.common.KConfig.KConfigBuilder();
                // The monitor gets an over-times count of 1 and a heap ratio of 80; any init error
                // is logged, so startup continues.
                oomConfig.heapOverTimes(1);
                oomConfig.heapRatio(80.0F);
                oom.setKConfig(oomConfig.build());
            } catch (Throwable e) {
                Logger.error("LQApplication", e.getMessage(), e);
            }
        }
    }

    private void initLogger() {
        // Log files go to PathConfig.logDir, which createDirectories made earlier in onCreate.
        Logger.init(new LogConfig(PathConfig.logDir, "mm", ".olog"));
        if (AppProperties.getInstance().isProviderReady()) {
            // Level 0 with console output is the verbose mode used when the provider is ready.
            Logger.setLevel(0);
            Logger.setConsoleEnabled(true);
            Logger.info("LQApplication", "have assist, log verbose message");
        } else {
            Logger.setConsoleEnabled(true);
            Logger.setConsoleEnabled(false);
        }
        Logger.info("LQApplication", getDeviceInfo());
    }

    private void initDataCenter() {
        // DataCenter.init runs before the listener registrations and restoreLastLogin, which both
        // go through DataCenter.
        DataCenter.getInstance().init(this);
        // Three listeners are registered under string keys: group data, service control and cloud
        // features.
        DataCenter.getInstance().registerListener("subcoregroup", GroupDataManager.getInstance());
        DataCenter.getInstance().registerListener("subcoreapp", ServiceController.getInstance());
        DataCenter.getInstance().registerListener("subcore_cloud_feature", FenteViaManager.getInstance());
        FileProviderConfig.init(this, "com.soldelix.memory", "external");
        restoreLastLogin();
    }

    private void registerServices() {
        ServiceManager.getInstance().register(ImageLoader.class, GlideImageLoader.class);
        // Each interface is bound to one implementation class; the image loader is fetched and
        // preloaded with the default config right after its binding.
        ServiceManager.getInstance().getService(ImageLoader.class).preload(this, ImageConfig.createDefault());
        ServiceManager.getInstance().register(CheckAlbumService.class, AlbumGroupProvider.class);
        ServiceManager.getInstance().register(PublishUserCallback.class, PublishUsersListener.class);
        ServiceManager.getInstance().register(DiffSplitter.class, PageDiffServiceImpl.class);
        ServiceManager.getInstance().register(Refreshable.class, NamedGroupService.class);
    }

    private void initWebView() {
        X5Helper x5Helper = new X5Helper();
        x5Helper.init(this, false, true);
    }

    private void initTingYunAgent() {
        // The agent starts with location on and its own crash reporting off, leaving crashes to
        // the crash SDK.
        NBSAppAgent.setLicenseKey("YOUR_TINGYUN_LICENSE_KEY")
                .withLocationServiceEnabled(true)
                .withCrashReportEnabled(false)
                .start(this.getApplicationContext());
    }

    private void handleRxError(Throwable throwable) throws Exception {
        // When the helper returns a non-null result, its text is logged; the throwable is then
        // posted as a caught exception and logged in full, and nothing is rethrown.
        r rError = r.d(throwable);
        if (rError != null) {
            Logger.error("LQApplication", rError.e());
        }
        CrashReport.postCatchedException(throwable);
        Logger.error("LQApplication", "RxJava Global Handler catch: ", throwable);
    }

    private void restoreLastLogin() {
        // Db key 2 stores a kick-off reason, with -1 meaning none; a stored reason such as 3 is
        // logged and nothing is restored.
        int reason = DataCenter.getDbWriter().getInt(2, -1);
        if (reason != -1) {
            Logger.infoFormat("LQApplication", "had been kick off, shouldn't load last login info. reason: %d", reason);
            return;
        }

        // Db key 1 holds the last logged-in uid.
        String uid = DataCenter.getDbWriter().getString(1);

        if (!TextUtils.isEmpty(uid)) {
            // While the user database needs an update, no account is restored.
            if (DbUpdateChecker.needsUserDbUpdate(this)) {
                return;
            }

            AccountInfo accountInfo = DataCenter.getAccountRepository().findByUid(uid);
            // An account without a token is not restored; after restoring, the crash reporter and
            // the agent get the uid and the first-install check runs.
            if (accountInfo != null && !TextUtils.isEmpty(accountInfo.getToken())) {
                DataCenter.getInstance().setAccount(accountInfo);
                Logger.infoFormat("LQApplication", "loaded last login info, uid: %s, nickname: %s", uid, accountInfo.getNickname());
                CrashReport.setUserId(DataCenter.getInstance().getCurrentUid());
                bindTingYunUserIdentifier();
                reportFirstInstall();
            }
        }
    }

    private void createDirectories() {
        IoUtils.mkdirs(PathConfig.baseDir);
        IoUtils.mkdirs(PathConfig.glideCacheDir);
        IoUtils.mkdirs(PathConfig.logDir);
    }

    private void reportFirstInstall() {
        // A fresh install, as opposed to an update, is marked by posting a synthetic exception
        // that carries the version name; this runs only after a login was restored.
        if (!AppUtils.isUpdated(getApplicationContext())) {
            Logger.info("LQApplication", "firstInstall");
            CrashReport.postCatchedException(new RuntimeException("firstInstall: " + AppUtils.getVersionName(getApplicationContext())));
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        NBSAppInstrumentation.attachBaseContextBeginIns(MemoryApplication.this);
        NBSAppInstrumentation.attachBaseContextEndIns();
        NBSAppInstrumentation.applicationCreateBeginIns();
        super.onCreate();
        // Nothing is initialized unless both type ids equal 1.
        if (AppType.typeId == ClientType.typeId && AppType.typeId == 1) {
            AppProperties.init(MemoryApplication.this, getStorageDirectory());
            // Directories are created before initLogger so the log dir exists, and crash reporting
            // is set up before the process split so the ':X5' process reports crashes too.
            createDirectories();
            initLogger();
            initBugly();
            LQMediaEffect.effectInit();
            initTingYunAgent();

            // The ':X5' process stops here and gets no router, services, data center, analytics or
            // heap monitor.
            if (ProcessUtils.isProcessNamed(this, ":X5")) {
                return;
            }

            boolean isMainProcess = ProcessUtils.isMainProcess();
            MiscUtils.seedRandom(System.currentTimeMillis());
            if (isMainProcess) {
                initWebView();
                ScreenUtils.init(this);
            }

            // The publish process skips the router and the force-offline receiver and builds its
            // own download instance instead.
            boolean isRemoteProcess = ProcessUtils.isPublishProcess();
            if (!isRemoteProcess) {
                initRouter();
                EventBus.getDefault().register(new ForceOfflineReceiver());
            } else {
                OkDownload.setSingletonInstance(new OkDownload.Builder(this).build());   //为进程初始化下载框架
            }
            // Only the main and publish processes get services and a restored account.
            if (isMainProcess || isRemoteProcess) {
                registerServices();
                initDataCenter();
            }
            // Analytics starts in every process that gets past the ':X5' check.
            initUmeng();

            registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplictionLifecyceObserver());

            NBSAppInstrumentation.applicationCreateEndIns();
            // Heap monitoring is set up last, after the create-end marker.
            initOomMonitor();
        }
    }

    /**
     * Observes the process lifecycle, so ON_STOP fires when the app as a whole goes to background,
     * not when a single activity stops.
     */
    private static class ApplictionLifecyceObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        @SuppressLint("CheckResult")
        public void onBackground() {
            // The release task runs on a computation thread; its result and its error both go to
            // empty consumers, so failures are dropped and never reach the global RxJava handler.
            io.reactivex.Observable.fromCallable(new ReleaseDataTask())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
        }
    }
}
