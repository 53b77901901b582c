package com.soldelix.memory.teacher.entry;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import app.data.local.AccountInfo;
import app.model2.RouteTarget;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat sign-in (UpdateStorageActivity sends users here when WeChat is installed). The button posts
 * RouteTarget, which Plugin turns into a WeChat auth request naming this screen as the target;
 * WXLoginActivity brings the login back here under "accout", which becomes the account before
 * /app/update routes on.
 */
@Route(path = "/app/login")
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.btn_login_weixin).setOnClickListener(v -> requestLogin());
        onLogin(getIntent());
    }

    private void requestLogin() {
        RouteTarget target = new RouteTarget();
        target.activity = this;
        target.targetClass = LoginActivity.class;
        EventBus.getDefault().post(target);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        onLogin(intent);
    }

    private void onLogin(Intent intent) {
        AccountInfo account = intent == null ? null : (AccountInfo) intent.getSerializableExtra("accout");
        if (account == null) {
            return;
        }
        // a new sign-in ends a forced logout's mark (sysconfig key 2), so later starts restore it
        DataCenter.getDbWriter().putInt(2, -1);
        DataCenter.getInstance().setAccount(account);
        ARouter.getInstance().build("/app/update").navigation(this);
        finish();
    }
}
