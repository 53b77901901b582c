/*
 * Launches CommonWebViewActivity with intents built by newIntentWithUrl and inspects the shadow
 * WebView. A URL on the app's own host gets source=android plus the account's uid and token.
 * Another host gets only source=android. Every loaded page has CommonJs attached under the name
 * "android". That bridge's navigate starts another CommonWebViewActivity for the help route and
 * starts nothing for the notice route.
 */
package com.soldelix.appcommon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soldelix.memory.teacher.common.mine.CommonJs;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.UrlBuilder;
import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class CommonWebViewActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        AccountInfo account = new AccountInfo();
        // This is the uid the first test expects to find in the loaded URL.
        account.setUid("u400");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * A depth-first search of the view tree that returns the first WebView found, checking a
     * parent before its children and the children in index order. It returns null if there is
     * none.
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
    public void theHelpPageLoadsItsUrlWithTheJsBridge() {
        // Built with UrlBuilder, so the URL is on the app's own host and receives the session
        // parameters.
        String url = UrlBuilder.buildUrl("/teacher/index.html");
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class,
                CommonWebViewActivity.newIntentWithUrl(app, url))
                .create().start().resume().get();

        WebView webView = findWebView(page.getWindow().getDecorView());
        assertFalse(page.isFinishing());
        // Returns the URL last passed to loadUrl. The assertions below pass it as the message, so
        // a failure shows the whole URL.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // The app's own page gets the signed-in session appended.
        assertTrue(loaded, loaded.startsWith(url + "?source=android"));
        assertTrue(loaded, loaded.contains("uid=u400")
                && loaded.contains("token=" + DataCenter.getInstance().getAccount().getToken()));
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof CommonJs);
    }

    @Test
    public void aPageOnAnotherHostGetsNoSession() {
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class,
                CommonWebViewActivity.newIntentWithUrl(app, "https://help.docs.example/#/help7-memory"))
                .create().start().resume().get();

        String loaded = shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl();
        // Exact equality shows that no uid or token was added. The query is appended after the
        // fragment, so it ends up inside "#/help7-memory".
        assertEquals("https://help.docs.example/#/help7-memory?source=android", loaded);
    }

    @Test
    public void aPageNavigatesToTheHelpPageButToNoOtherScreen() {
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class,
                CommonWebViewActivity.newIntentWithUrl(app, "https://help.docs.example/#/help7-memory"))
                .create().start().resume().get();
        CommonJs bridge = (CommonJs) shadowOf(findWebView(page.getWindow().getDecorView())).getJavascriptInterface("android");
        shadowOf(page).clearNextStartedActivities(); // the page's permission request

        // The notice route is ignored, so no activity is started.
        bridge.navigate("memory://biz/notice?classId=c1");
        assertNull(shadowOf(page).getNextStartedActivity());

        // The url parameter is percent-encoded and arrives decoded in the "url" extra, with %3A,
        // %2F and %23 becoming ":", "/" and "#".
        bridge.navigate("memory://app/help?url=https%3A%2F%2Fhelp.docs.example%2F%23%2Fhelp8-memory");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CommonWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://help.docs.example/#/help8-memory", next.getStringExtra("url"));
    }
}
