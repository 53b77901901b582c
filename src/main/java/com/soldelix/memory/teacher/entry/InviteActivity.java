package com.soldelix.memory.teacher.entry;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.type.InviteCodeService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.ErrorCode;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.winom.olog.Logger2;

import app.data.local.AccountInfo;

/**
 * Sign-in with a teacher invite code (UpdateStorageActivity sends users here when WeChat is missing,
 * or when the signed-in user's type is 0). The code and a name go to
 * /v2/manage/invite/teacher/verify; the login that comes back becomes the account, and /app/update
 * routes on from there.
 */
@Route(path = "/app/invite")
public class InviteActivity extends AppCompatActivity {
    private EditText nicknameView;
    private EditText codeView;
    private io.reactivex.disposables.Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        nicknameView = findViewById(R.id.et_invite_nickname);
        codeView = findViewById(R.id.et_invite_code);
        findViewById(R.id.btn_invite_confirm).setOnClickListener(v -> verify());
    }

    private void verify() {
        InviteCodeService.InviteCodeRequest request = new InviteCodeService.InviteCodeRequest();
        request.nickname = nicknameView.getText().toString().trim();
        request.inviteCode = codeView.getText().toString().trim();
        disposable = RetrofitClient.instance().createApiService(InviteCodeService.class)
                .verifyInviteCode(request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onVerified, this::onVerifyFailed);
    }

    private void onVerified(InviteCodeService.InviteCodeResponse response) {
        // a new sign-in ends a forced logout's mark (sysconfig key 2), so later starts restore it
        DataCenter.getDbWriter().putInt(2, -1);
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(response.loginResponse));
        ARouter.getInstance().build("/app/update").navigation(this);
        finish();
    }

    private void onVerifyFailed(Throwable t) {
        Logger2.info("InviteActivity", "invite code verify failed, " + t);
        int reason = R.string.login_failed;
        if (t instanceof OtherErrorCodeException
                && ((OtherErrorCodeException) t).getErrorCode() == ErrorCode.ERR_INVALID_INVITE_CODE) {
            reason = R.string.invite_code_error;
        }
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
