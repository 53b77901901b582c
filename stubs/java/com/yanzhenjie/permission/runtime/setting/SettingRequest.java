// Stand-in for AndPermission's setting request: opens this app's system settings page.
package com.yanzhenjie.permission.runtime.setting;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.yanzhenjie.permission.source.Source;

public class SettingRequest {
    private final Source source;

    public SettingRequest(Source source) {
        this.source = source;
    }

    /** Opens the app details settings; the result comes back to the caller with requestCode. */
    public void start(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", source.getContext().getPackageName(), null));
        source.startActivityForResult(intent, requestCode);
    }
}
