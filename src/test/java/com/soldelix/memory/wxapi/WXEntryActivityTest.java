/*
 * Checks how WXEntryActivity handles a WeChat SendAuth response that is handed straight to onResp.
 * An ERR_OK answer starts WXLoginActivity with the auth code as its "code" extra. A user cancel
 * starts nothing and only shows a toast. In both cases the entry activity must finish.
 */
package com.soldelix.memory.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.soldelix.memory.plugin.external.weixin.WXLoginActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
    }

    /**
     * Builds a response as the WeChat SDK would deliver it, with state fixed at "login"; code may
     * be null, as it is for a cancel.
     */
    private static SendAuth.Resp authResponse(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "login";
        return resp;
    }

    @Test
    public void anAcceptedWeChatAuthOpensTheLoginWithItsCode() {
        // Only create() runs, since onResp is called directly rather than through the SDK's intent
        // handling.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();

        entry.onResp(authResponse(BaseResp.ErrCode.ERR_OK, "wxcode-42"));

        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(WXLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("wxcode-42", login.getStringExtra("code"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aCancelledWeChatAuthOnlyTellsTheUser() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();

        entry.onResp(authResponse(BaseResp.ErrCode.ERR_USER_CANCEL, null));

        // getNextStartedActivity returns null when nothing was started, which shows that no login
        // screen opened.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }
}
