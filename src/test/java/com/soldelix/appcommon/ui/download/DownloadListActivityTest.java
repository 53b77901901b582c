/*
 * Robolectric test of the downloads screen, running against the in-process test backend. setUp
 * prepares what a download needs: the download library's provider, a storage permission, a
 * connected Wi-Fi network and free-space stats for the external cache dir. It then signs in a
 * teacher. The single test stores a task with one resource, retries it from the first tab and
 * waits for the file to land. It then finds the task on the second tab, opens its detail, and
 * finally deletes it by ticking and deleting. The helpers page and list read each tab's widgets
 * through the ViewPager's adapter.
 */
package com.soldelix.appcommon.ui.download;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import app.cache.task.DownloadResource;
import app.cache.task.DownloadTask;
import app.cache.task.DownloadTaskDao;

/**
 * Me -> downloads: a failed download is started again from the downloading tab, lands in the downloaded
 * tab, and its detail shows the saved photo.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
    private Application app;

    /**
     * Order matters: the provider and the network, permission and storage stubs must be in place
     * before the activity starts in the test. The account is created last.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates the OkDownload provider under this authority, as the manifest would on a device,
        // so the library is set up before any task runs.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.soldelix.memory.com.liulishuo.okdownload");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Registers block counts of 1000 for the external cache dir, so a free-space query on it
        // returns a non-zero size.
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 1000, 1000, 1000);
        TeacherFixture.teacherWithClasses("Lotus");
    }

    @After
    public void tearDown() {
        // Clears the signed-in account so the next test starts without one.
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Puts four bytes at a photo URL on the test backend and returns that URL. The assertion on
     * 200 makes the test fail here, not later in the download, if the upload is refused.
     */
    private static String storedPhoto() throws Exception {
        String url = TestBackend.get().baseUrl() + "photos/class2/garden.jpg";
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        assertEquals(200, put.getResponseCode());
        return url;
    }

    /**
     * Returns the view of the fragment the pager's adapter gives for that position. Position 0 is
     * the downloading tab and 1 the downloaded tab in this test.
     */
    private static View page(DownloadListActivity activity, int page) {
        return ((androidx.fragment.app.FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager))
                .getAdapter()).getItem(page).getView();
    }

    private static RecyclerView list(DownloadListActivity activity, int page) {
        return page(activity, page).findViewById(R.id.recycler_view);
    }

    @Test
    public void aFailedDownloadIsRetriedAndItsPhotoShownInTheDetail() throws Exception {
        // The resource URL points at the four uploaded bytes, so the later size check of 4 ties
        // the saved file to this upload.
        DownloadResource resource = new DownloadResource();
        resource.setUrl(storedPhoto());
        DownloadTask failed = new DownloadTask();
        failed.setType(0);
        // The task is stored with state 3; the test expects the retry button on its row and, after
        // the retry, state 2.
        failed.setState(3);
        failed.setCreateDate(System.currentTimeMillis());
        failed.setResources(Collections.singletonList(resource));
        DownloadTaskDao tasks = DataCenter.getAccountStorage().getDownloadTaskDao();
        tasks.insert(failed);
        // The id is read back through getActiveTasks because insert gives no id here. The task
        // must be the first active one, so the stored data must hold no other active task.
        long id = tasks.getActiveTasks().get(0).getId();

        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class,
                new Intent(app, DownloadListActivity.class)).setup().visible().get();
        RecyclerView downloading = list(activity, 0);
        // The adapter may be set later than the activity setup, so both a non-null adapter and
        // exactly one row are awaited.
        await(() -> downloading.getAdapter() != null && downloading.getAdapter().getItemCount() == 1);
        View row = TeacherFixture.row(downloading, 0);
        TextView retry = row.findViewById(R.id.tv_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Clicking retry starts the download again; nothing below is checked until the task's
        // stored state changes.
        retry.performClick();

        await(() -> tasks.findById(id).getState() == 2);
        assertEquals(2, tasks.findById(id).getState());
        // The saved file comes from the local path written on the resource. A length of 4 matches
        // the four bytes uploaded by storedPhoto.
        File saved = new File(tasks.findById(id).getResources().get(0).getLocalPath());
        assertTrue(saved.getPath(), saved.length() == 4);
        // Once the task leaves the downloading state, its row must disappear from the first tab.
        await(() -> downloading.getAdapter().getItemCount() == 0);
        assertEquals(0, downloading.getAdapter().getItemCount());

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The second tab is read after switching the pager to it, and again awaited until it lists
        // the one finished task.
        RecyclerView downloaded = list(activity, 1);
        await(() -> downloaded.getAdapter() != null && downloaded.getAdapter().getItemCount() == 1);
        TeacherFixture.row(downloaded, 0).performClick();
        // A click on the finished row must start the detail screen; the started intent is reused
        // to build that screen.
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        DownloadDetailActivity detail = Robolectric.buildActivity(DownloadDetailActivity.class, detailIntent).setup().get();
        RecyclerView grid = detail.findViewById(R.id.recycler_view);
        // The detail grid lists one item, the single resource of the task, and its type label
        // reads the download_image string.
        await(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(detail.getString(R.string.download_image), ((TextView) detail.findViewById(R.id.tv_type)).getText().toString());

        // ticking the row and deleting it removes the task
        TeacherFixture.row(downloaded, 0).findViewById(R.id.cb_select).performClick();
        // The delete control sits on the downloaded tab's view and must be visible once a row is
        // ticked.
        View delete = page(activity, 1).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deletion is checked in storage: findById returning null means the task row is gone.
        await(() -> tasks.findById(id) == null);
        assertNull(tasks.findById(id));
    }
}
