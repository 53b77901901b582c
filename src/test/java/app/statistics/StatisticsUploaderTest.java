/*
 * Tests StatisticsUploader against the in-process backend, whose received events the tests read
 * back. Accounts come from a real login request through RetrofitClient, so they carry
 * server-issued tokens. Uploads run on a pool, so awaitEvent polls the backend until an event with
 * the wanted name appears. The first test checks how caller properties, account fields, the error
 * code and message, and extras are merged into one posted event. The second test checks that an
 * account with an empty log token sends nothing.
 */
package app.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.data.local.AccountInfo;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUploaderTest {

    /**
     * The backend instance from setUp, kept so that tests can list the statistics events it
     * received.
     */
    private MemoryBackend backend;

    @Before
    public void setUp() {
        backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
    }

    /**
     * Sends the login code through the login API and blocks on the first response with
     * blockingFirst. The response becomes an AccountInfo. Each test passes a distinct code, so
     * each gets its own account.
     */
    private AccountInfo login(String code) {
        LoginRequest request = new LoginRequest();
        request.loginCode = code;
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        return AccountInfo.fromLoginResponse(login);
    }

    /**
     * Polls up to 250 times, sleeping 20 ms between passes, so it gives up after about 5 seconds.
     * It returns the first event whose "event" key equals the name, or null on timeout so that the
     * caller can assert with a message.
     */
    private Map<String, String> awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            List<Map<String, String>> events = backend.statisticsEvents();
            for (Map<String, String> e : events) {
                if (event.equals(e.get("event"))) {
                    return e;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void eventIsPostedWithTheAccountBaseFieldsErrorAndContent() throws Exception {
        AccountInfo account = login("wx-stat-1");
        DataCenter.getInstance().setAccount(account);

        JSONObject props = new JSONObject();
        props.put("uid", "caller-uid");
        props.put("photoCount", 3);
        JSONObject extras = new JSONObject();
        extras.put("size", 1024);
        // The arguments are the event name, error code 7, message "slow", properties merged into
        // the top-level fields, and extras that arrive as the "content" field.
        StatisticsUploader.INSTANCE.logEvent("publishUpload", 7, "slow", props, extras);

        Map<String, String> event = awaitEvent("publishUpload");
        assertTrue("event reached the pipeline", event != null);
        // The account's uid replaces a caller key of the same name.
        assertEquals(account.getUid(), event.get("uid"));
        // Event values arrive as strings, so the integer property 3 comes back as "3".
        assertEquals("3", event.get("photoCount"));
        assertEquals("7", event.get("errCode"));
        assertEquals("slow", event.get("errMsg"));
        assertEquals("android", event.get("osName"));
        // content is a JSON string, so it is parsed back before the size of 1024 is read.
        assertEquals(1024, new JSONObject(event.get("content")).getInt("size"));
    }

    @Test
    public void nothingIsSentForAnAccountWithoutLogToken() throws Exception {
        AccountInfo account = login("wx-stat-2");
        // An empty log token is the case under test, set on an account that is otherwise logged
        // in.
        account.setLogToken("");
        DataCenter.getInstance().setAccount(account);
        StatisticsUploader.report("noTokenEvent");
        // The account is read when the pool runs the upload, so let it run before switching.
        Thread.sleep(500);

        // A later event from a logged-in account arrives, the one before it never did.
        DataCenter.getInstance().setAccount(login("wx-stat-3"));
        // A second event, reported from a logged-in account after the switch, shows that the
        // upload path still works once a token is present.
        StatisticsUploader.report("afterTokenEvent");
        assertTrue(awaitEvent("afterTokenEvent") != null);
        // A single lookup with no waiting is used, since the later event has already been seen.
        assertEquals(null, awaitEventNow("noTokenEvent"));
    }

    /**
     * Makes one pass over the events received so far, with no sleeping, and returns the matching
     * event or null.
     */
    private Map<String, String> awaitEventNow(String event) {
        for (Map<String, String> e : backend.statisticsEvents()) {
            if (event.equals(e.get("event"))) {
                return e;
            }
        }
        return null;
    }
}
