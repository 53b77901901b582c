package com.soldelix.appcommon.ui.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // The backend is obtained before AppProperties.init and sign-in run.
        TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u300");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private PaymentActivity open(String url) {
        Intent intent = new Intent(app, PaymentActivity.class);
        intent.putExtra("url", url);
        // Runs create, start and resume only; the checks need the WebView and finishing state, not
        // a visible window.
        return Robolectric.buildActivity(PaymentActivity.class, intent).create().start().resume().get();
    }

    /**
     * Depth-first search: returns the first WebView found, trying each child in index order, or
     * null when the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aPaymentWithWeChatAbsentEndsUnpaid() {
        PaymentActivity page = open("https://pay.service.example/order?id=42");
        WebView webView = findWebView(page.getWindow().getDecorView());
        assertNotNull(webView);
        // The page must load exactly the address given in the extra.
        assertEquals("https://pay.service.example/order?id=42", shadowOf(webView).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // No activity answers weixin:// when the WeChat app is absent.
        shadowOf(app).checkActivities(true);
        // The client's shouldOverrideUrlLoading is called directly, as the WebView would call it
        // for a link the page opens.
        boolean handled = shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=wx42");

        // With no app to open the link, the client returns false and the page finishes.
        assertFalse(handled);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPageWithoutAWebUrlClosesBeforeLoading() {
        PaymentActivity page = open("weixin://wap/pay?prepayid=wx42");

        assertTrue(page.isFinishing());
    }
}
