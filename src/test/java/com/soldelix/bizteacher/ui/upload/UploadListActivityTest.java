/*
 * Checks that the upload list splits publish tasks by state across two tabs. Tasks are written
 * directly into the publish table with one small file each, and the activity is opened on its
 * first page. fragmentsByType repeatedly idles the main looper and collects the
 * UploadListFragments that have views, keyed by their type argument, until the wanted tab has
 * rows. Tab type 1 must show the one failed task, and after the pager moves to its second page,
 * tab type 2 must show both sent tasks.
 */
package com.soldelix.bizteacher.ui.upload;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** The upload list: unfinished (failed) tasks on the first tab, sent ones on the second. */
@RunWith(RobolectricTestRunner.class)
public class UploadListActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // Signing in first gives DataCenter the account storage that the task helper writes into.
        TestBackend.get();
        context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("t-upload");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * The create time doubles as the file name and md5 suffix, for example upload-<time>.jpg and
     * md5-<time>, so tasks with different times never share a file.
     */
    private void task(int state, String content, long time) throws Exception {
        File file = new File(context.getCacheDir(), "upload-" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        PublishResource resource = new PublishResource();
        resource.setPath(file.getAbsolutePath());
        resource.setMd5("md5-" + time);
        PublishTask task = new PublishTask();
        task.setType(3);
        task.setState(state);
        task.setContent(content);
        task.setCreateTime(time);
        task.setResources(new ArrayList<>(Collections.singletonList(resource)));
        DataCenter.getAccountStorage().getPublishDao().insert(task);
    }

    private static int rows(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // A fragment whose adapter is not set yet counts as zero rows, which keeps the polling
        // loop going.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static Map<Integer, Fragment> fragmentsByType(UploadListActivity activity, int wanted) throws Exception {
        Map<Integer, Fragment> tabs = new HashMap<>();
        // Stops as soon as the wanted tab has a view and at least one row, or after 500 rounds of
        // at least 20 ms each.
        for (int i = 0; i < 500 && (tabs.get(wanted) == null || rows(tabs.get(wanted)) == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Only fragments with a created view are kept, because rows reads from getView().
                if (fragment instanceof UploadListFragment && fragment.getView() != null) {
                    // Fragments are keyed by their type argument, so a later round overwrites the
                    // same key rather than adding a duplicate.
                    tabs.put(fragment.getArguments().getInt("type"), fragment);
                }
            }
        }
        return tabs;
    }

    @Test
    public void failedTasksWaitOnTheFirstTabAndSentOnesAreOnTheSecond() throws Exception {
        long now = System.currentTimeMillis();
        // State 3 is the failed task and state 2 the two sent ones, and their times differ so each
        // task gets its own file.
        task(3, "Failed upload", now - 2000);
        task(2, "Sent to parents", now - 1000);
        task(2, "Sent earlier", now - 3000);

        UploadListActivity activity = Robolectric.buildActivity(UploadListActivity.class,
                UploadListActivity.newIntent(context, 0)).setup().get();
        Map<Integer, Fragment> tabs = fragmentsByType(activity, 1);
        // Only the single state 3 task is listed on the type 1 tab.
        assertEquals(1, rows(tabs.get(1)));
        // The sent tab loads when it is shown.
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // A fresh scan waits for the type 2 fragment to exist and fill.
        tabs = fragmentsByType(activity, 2);
        // Both state 2 tasks are listed, the earlier one included.
        assertEquals(2, rows(tabs.get(2)));
    }
}
