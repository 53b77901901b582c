/*
 * Drives a photo download end to end. First, photos are stored on the test backend by HTTP PUT,
 * the help page opens in CommonWebViewActivity, and its JavaScript bridge is handed a
 * downLoadPhoto request. The resulting task is then watched in the account's DownloadTaskDao until
 * it reaches state 2, and the saved files are checked on disk and in the photo picker. setUp
 * grants storage permissions, fakes an active Wi-Fi connection, registers free space for the
 * external cache and signs a teacher in; tearDown clears the account.
 */
package app.download;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.soldelix.appcommon.common.CommonWebViewActivity;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.publish.ChooseImageActivity;
import com.soldelix.libphoto.ChooseImageAdapter;
import com.soldelix.memory.R;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.cache.task.DownloadTask;
import app.cache.task.DownloadTaskDao;

/** The help page's downLoadPhoto bridge call queues a download that writes the photos to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start; Robolectric only on demand.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.soldelix.memory.com.liulishuo.okdownload");
        // Storage permissions are granted up front, so saving into the gallery does not stop at a
        // runtime permission check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one, so code that checks connectivity
        // sees the device online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a device with room for the download
        ShadowStatFs.registerStats(app.getExternalCacheDir(), 1000, 1000, 1000);
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /** A class photo a parent's device put into the object store. */
    private static String storedPhoto(String name, byte[] data) throws Exception {
        // The address is built from the backend's base URL, so the later download fetches from the
        // same server that accepted the PUT.
        String url = TestBackend.get().baseUrl() + "photos/class1/" + name;
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(data);
        }
        // A 200 response confirms the backend accepted the bytes before any download asks for
        // them.
        assertEquals(200, put.getResponseCode());
        return url;
    }

    /**
     * Walks the view tree depth first and returns the first WebView it reaches, or null when there
     * is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void photosTheHelpPageAsksForAreDownloadedIntoTheGallery() throws Exception {
        byte[] data = {9, 8, 7, 6, 5};
        String first = storedPhoto("sports-day.jpg", data);
        String second = storedPhoto("garden.jpg", new byte[]{1, 2, 3});
        CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class,
                CommonWebViewActivity.newIntentWithUrl(app, "https://help.docs.example/#/photos"))
                .create().start().resume().get();
        // Takes the object the page registered under the name "android", which page scripts call;
        // the test invokes it directly in place of a script.
        CommonJs bridge = (CommonJs) shadowOf(findWebView(page.getWindow().getDecorView())).getJavascriptInterface("android");

        // The request lists three addresses with an empty one in the middle, and type 0, in the
        // JSON shape the page sends.
        bridge.downLoadPhoto("{\"res\":[\"" + first + "\",\"\",\"" + second + "\"],\"type\":0}");

        DownloadTaskDao tasks = DataCenter.getAccountStorage().getDownloadTaskDao();
        // Waits for the row with id 1, the first task of the fresh account, to reach state 2.
        // findById is checked for null first because the row exists only once the download is
        // queued.
        await(() -> tasks.findById(1L) != null && tasks.findById(1L).getState() == 2);
        DownloadTask task = tasks.findById(1L);
        assertEquals(2, task.getState());
        // The empty address was dropped; the photos landed in DCIM/Memory.
        assertEquals(2, task.getResources().size());
        File saved = new File(task.getResources().get(0).getPath());
        // The first file must sit in a folder named Memory and keep the .jpg extension, and its
        // bytes must match the first stored photo.
        assertTrue(saved.getPath(), saved.getParentFile().getName().equals("Memory") && saved.getName().endsWith(".jpg"));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

        // Both are in the device's media store: the publish screen's photo picker lists them.
        ChooseImageActivity picker = Robolectric.buildActivity(ChooseImageActivity.class,
                ChooseImageActivity.getPickPhotoIntent(app, new ArrayList<>(), 9)).setup().get();
        RecyclerView grid = picker.findViewById(R.id.photoList);
        await(() -> grid.getAdapter().getItemCount() == 2);
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TeacherFixture.row(grid, i);
            listed.add(((ChooseImageAdapter) grid.getAdapter()).getItem(i).getPath());
        }
        // The picker lists exactly the two saved paths, so both files reached the media store that
        // the picker reads.
        assertEquals(Set.of(task.getResources().get(0).getPath(), task.getResources().get(1).getPath()), listed);
    }
}
