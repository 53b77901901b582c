package com.soldelix.tonot.uibase.webview;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the X5 web core's set-up, which LoadX5Service does in its own ":X5" process: whether it
 * broadcasts the result, and whether the core may download without Wi-Fi.
 */
public class X5Helper {

    public void init(Context context, boolean sendResult, boolean downloadWithoutWifi) {
        Intent intent = new Intent(context, LoadX5Service.class);
        intent.putExtra(LoadX5Constants.Companion.getKeySendResult(), sendResult);
        intent.putExtra(LoadX5Constants.Companion.getKeyDownloadWithoutWifi(), downloadWithoutWifi);
        context.startService(intent);
    }
}
