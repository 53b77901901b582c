/*
 * Signs in with a trial WeChat login against TestBackend and stores the resulting account. It then
 * starts NoviceguideActivity and waits for its class list to fill. The checks are one class named
 * 体验班 in the adapter and a school title containing 体验幼儿园. The controller is then paused, stopped
 * and destroyed, so the activity is torn down inside the test.
 */
package com.soldelix.bizteacher.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.adapter.MyClassAdapter;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class NoviceguideActivityTest {

    @Test
    public void firstRunGuideListsTheTeachersSchoolAndItsClassesFromTheBackend() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        // A trial login gives the teacher one school with one class on the backend.
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-novice-1";
        request.onTrial = true;
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));

        ActivityController<NoviceguideActivity> controller =
                Robolectric.buildActivity(NoviceguideActivity.class).setup();
        NoviceguideActivity activity = controller.get();
        RecyclerView classList = activity.findViewById(R.id.rv_class);
        MyClassAdapter adapter = (MyClassAdapter) classList.getAdapter();
        // Schools, then the school's classes, load on worker threads and post back to the main looper.
        for (int i = 0; i < 1500 && adapter.getData().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown as an AssertionError, because the test method declares
                // no checked exceptions.
                throw new AssertionError(e);
            }
        }

        TextView schoolName = activity.findViewById(R.id.tv_school_name);
        // The message carries the school text, so a failed count also shows what the title read.
        assertEquals("school text: " + schoolName.getText(), 1, adapter.getData().size());
        assertEquals("体验班", adapter.getData().get(0).n);
        assertTrue(schoolName.getText().toString().contains("体验幼儿园"));
        controller.pause().stop().destroy();
    }
}
