/*
 * Runs X5 browser core initialisation inside a service and reports the result. onStartCommand
 * reads two boolean extras and, if no initialisation is running, starts one through QbSdk with
 * this service as the callback. onViewInitFinished is reached either from the SDK or from an
 * exception in initX5. It re-allows initialisation, broadcasts the outcome when the intent asked
 * for it, and stops the service. onDestroy then kills the whole process.
 */
package com.soldelix.tonot.uibase.webview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.tencent.smtt.sdk.QbSdk;
import com.winom.olog.Log;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class LoadX5Service extends Service implements QbSdk.PreInitCallback {
    /**
     * False while an initialisation runs, so start commands in that time only refresh the two
     * extras.
     */
    private boolean canInit;
    private boolean downloadWithoutWifi;
    private int initAttempts;
    private boolean sendResultBroadcast;
    private final String tag;

    public LoadX5Service() {
        this.tag = "LoadX5Service";
        this.downloadWithoutWifi = true;
        this.canInit = true;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // TBS settings are applied in onCreate, before any start command reaches
        // initX5Environment.
        Pair[] tbsSettings = new Pair[]{TuplesKt.to("use_speedy_classloader", Boolean.valueOf(true)), TuplesKt.to("use_dexloader_service", Boolean.valueOf(true))};
        QbSdk.initTbsSettings(MapsKt.hashMapOf(tbsSettings));
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.debug(this.tag, "--> onStartCommand() isCanDoInitWork = " + this.canInit);
        handleIntent(intent);
        // 2 is START_NOT_STICKY, so the service is not recreated after its process dies unless a
        // new start intent arrives.
        return 2;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            LoadX5Constants.Companion keys = LoadX5Constants.Companion;
            this.sendResultBroadcast = intent.getBooleanExtra(keys.getKeySendResult(), false);
            // Download over non-Wi-Fi networks stays allowed unless the intent sets this extra to
            // false.
            this.downloadWithoutWifi = intent.getBooleanExtra(keys.getKeyDownloadWithoutWifi(), true);
            if (this.canInit) {
                initX5();
            }
        }
    }

    private void initX5() {
        this.canInit = false;
        this.initAttempts++;
        QbSdk.setDownloadWithoutWifi(this.downloadWithoutWifi);
        try {
            QbSdk.initX5Environment(getApplication(), this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(this.tag, "-->initX5Module() occur:", e);
            // A synchronous failure goes through the same callback. That restores canInit, sends
            // the failure broadcast if one was requested, and stops the service.
            onViewInitFinished(false);
        }
    }

    public void onViewInitFinished(boolean isInitOk) {
        this.canInit = true;
        String miniQBVersion = QbSdk.getMiniQBVersion(getApplicationContext());
        Log.info(this.tag, "--> onViewInitFinished() isInitOk = " + isInitOk + ", x5MinVer = " + miniQBVersion + ", tbsVer: " + QbSdk.getTbsVersion(getApplicationContext()));
        try {
            if (this.sendResultBroadcast) {
                Intent intent = new Intent(LoadX5Constants.Companion.getActionInitFinished());
                intent.putExtra(LoadX5Constants.Companion.getKeyInitOk(), isInitOk);
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }

    public void onCoreInitFinished() {
        String miniQBVersion = QbSdk.getMiniQBVersion(getApplicationContext());
        Log.info(this.tag, "--> onCoreInitFinished()  x5MiniVer = " + miniQBVersion);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.info(this.tag, "--> onDestroy()");
        // Ends the entire current process, not only this service, once it is destroyed.
        Process.killProcess(Process.myPid());
    }
}
