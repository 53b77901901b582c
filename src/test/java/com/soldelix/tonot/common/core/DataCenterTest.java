/*
 * Checks DataCenter's account lifecycle against the loopback test backend. setAccount marks the
 * center logged in, writes the uid under key 1 of the db writer and saves the full row to the
 * account repository. clearAccount empties that key and drops the token but keeps the row for the
 * uid.
 */
package com.soldelix.tonot.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.tonot.common.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {

    @Before
    public void setUp() {
        // Starting the backend first sets memory.api.baseUrl before any app code reads it.
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
    }

    @Test
    public void accountSavedBySetAccountIsRestoredFromItsStorageUntilLogout() throws Exception {
        AccountInfo account = new AccountInfo();
        account.setUid("u100");
        account.setToken("t100");
        account.setNickname("Ms Li");
        DataCenter dataCenter = DataCenter.getInstance();
        dataCenter.setAccount(account);
        assertTrue(dataCenter.isLoggedIn());
        assertEquals("u100", DataCenter.getAccountStorage().getAccount().getUid());

        // What the app start reads back: the uid under key 1, then the account row (saved on a
        // worker thread).
        String uid = DataCenter.getDbWriter().getString(1);
        assertEquals("u100", uid);
        AccountInfo restored = DataCenter.getAccountRepository().findByUid(uid);
        // The row is saved on a worker thread, so the lookup is retried every 20 ms, up to 100
        // times (about two seconds). getUid() is read on each result, so this relies on findByUid
        // returning a non-null account before the row exists.
        for (int i = 0; i < 100 && restored.getUid() == null; i++) {
            Thread.sleep(20);
            restored = DataCenter.getAccountRepository().findByUid(uid);
        }
        assertEquals("t100", restored.getToken());
        assertEquals("Ms Li", restored.getNickname());

        dataCenter.clearAccount();
        assertFalse(dataCenter.isLoggedIn());
        assertEquals("", DataCenter.getDbWriter().getString(1));
        AccountInfo afterLogout = DataCenter.getAccountRepository().findByUid("u100");
        assertEquals("u100", afterLogout.getUid());
        assertNull(afterLogout.getToken());
    }
}
