package com.soldelix.bizteacher.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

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

import app.data.local.AccountInfo;
import com.soldelix.memory.R;
import app.util.AppProperties;

/** The smart time album (type 200): only the custom range shows the date pickers. */
@RunWith(RobolectricTestRunner.class)
public class SmartAlbumDetailsActivityTest {

    @Test
    public void theCustomRangeAloneShowsTheDatePickers() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        DataCenter.getInstance().init(context);
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-smart-album";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));

        SmartAlbumDetailsActivity activity = Robolectric.buildActivity(SmartAlbumDetailsActivity.class,
                SmartAlbumDetailsActivity.newIntent(context, 200, false))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View pickers = activity.findViewById(R.id.option_layout);
        assertNotNull(pickers);
        activity.findViewById(R.id.tab_custom).performClick();
        assertEquals(View.VISIBLE, pickers.getVisibility());
        activity.findViewById(R.id.tab_month).performClick();
        assertEquals(View.GONE, pickers.getVisibility());
    }
}
