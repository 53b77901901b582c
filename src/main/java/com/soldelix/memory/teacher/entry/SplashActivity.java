package com.soldelix.memory.teacher.entry;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;

/**
 * The launcher, and where TeacherActivity sends a user without a uid. It goes straight on to
 * /app/update (UpdateStorageActivity), which upgrades the databases, restores the login and picks
 * the next screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ARouter.getInstance().build("/app/update").navigation(this);
        finish();
        overridePendingTransition(0, 0);
    }
}
