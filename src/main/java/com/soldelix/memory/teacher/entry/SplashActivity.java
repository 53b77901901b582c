package com.soldelix.memory.teacher.entry;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;

import app.ui.res.dialog.UserProtocolDialog;
import app.util.SpUtils;

/**
 * The launcher, and where TeacherActivity sends a user without a uid. Until the user protocol is
 * agreed to (sp "user_protocol") it shows UserProtocolDialog first; then it goes on to /app/update
 * (UpdateStorageActivity), which upgrades the databases, restores the login and picks the next screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SpUtils.getBoolean("user_protocol", false)) {
            goOn();
            return;
        }
        UserProtocolDialog dialog = new UserProtocolDialog(this);
        dialog.setAgreeListener((d, which) -> goOn());
        dialog.show();
    }

    private void goOn() {
        ARouter.getInstance().build("/app/update").navigation(this);
        finish();
        overridePendingTransition(0, 0);
    }
}
