/*
 * Seeds the test backend with three scripts under two tags, signs in through the WeChat login call
 * and opens the word bank. The test waits until the synced scripts are listed, checks the local DB
 * rows, then picks the Art script and confirms it. The picked script is read back from
 * StashHolder, and the result intent carries the type.
 */
package com.soldelix.bizteacher.ui.wordbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.data.local.AccountInfo;
import app.data.local.WordBankInfo;
import app.resource.IdRes;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** The word bank: scripts the backend serves are synced into the local DB and listed by tag; the picked one goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class WordBankActivityTest {

    /**
     * Each test starts with the scripts added to the backend and an account in DataCenter, so the
     * activity's sync has a signed-in user to fetch for.
     */
    @Before
    public void setUp() {
        MemoryBackend backend = TestBackend.get();
        backend.addScript("tag-out", "Outdoor", "Played in the sun");
        backend.addScript("tag-out", "Outdoor", "Ran a long way");
        backend.addScript("tag-art", "Art", "Painted a cat");
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-word-bank";
        // blockingFirst makes the login finish before setUp returns, so the account is set before
        // any activity is built.
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
    }

    @Test
    public void syncedScriptsAreListedUnderTheirTagsAndThePickedOneIsReturned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WordBankActivity activity = Robolectric.buildActivity(WordBankActivity.class,
                WordBankActivity.newIntent(context, 2)).setup().get();
        RecyclerView tags = activity.findViewById(IdRes.recycler_view);
        RecyclerView scripts = activity.findViewById(IdRes.rv_content);
        // Polls at most 1500 times with a 20 ms sleep, about 30 seconds, idling the main looper
        // each round so posted sync results reach the adapter. It stops as soon as all three
        // scripts are listed.
        for (int i = 0; i < 1500 && scripts.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two tags are tag-out and tag-art, and the three scripts are all those added in
        // setUp.
        assertEquals(2, tags.getAdapter().getItemCount());
        assertEquals(3, scripts.getAdapter().getItemCount());
        Set<String> texts = new HashSet<>();
        // Reading the local DAO by tag checks that the sync actually stored the rows, not just
        // that they were displayed.
        for (WordBankInfo info : DataCenter.getWordBankDao().getByTagId("tag-out")) {
            texts.add(info.getScript());
        }
        assertTrue(texts.contains("Played in the sun"));
        assertTrue(texts.contains("Ran a long way"));

        // The Art script's position in the adapter is searched for, so the test does not depend on
        // the listing order.
        int cat = 0;
        while (!"Painted a cat".equals(((WordBankContentAdapter) scripts.getAdapter()).getData().get(cat).getScript())) {
            cat++;
        }
        // Select the row, press apply, then confirm the dialog's positive button; the activity
        // only finishes after that confirmation.
        TeacherFixture.row(scripts, cat).performClick();
        activity.findViewById(IdRes.tv_apply).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.soldelix.memory.R.id.tvPositive).performClick();

        assertTrue(activity.isFinishing());
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("type", -1));
        // The picked items travel through StashHolder, not through the result intent; takeItems
        // returns the single chosen script.
        List<WordBankInfo> picked = StashHolder.takeItems();
        assertEquals(1, picked.size());
        assertEquals("Painted a cat", picked.get(0).getScript());
    }
}
