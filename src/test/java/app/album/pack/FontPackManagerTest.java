/*
 * Runs FontPackManager against the test backend with OkDownload and resolves fonts by name, one at
 * a time through getFontByName or as a list through getFonts. setUp registers the OkDownload
 * provider, reports free space for the files directory and signs a teacher in, and tearDown clears
 * the account so later tests start signed out. Each font is offered as a single-entry zip built in
 * memory. fontByName drives the main looper while a background thread waits for the font.
 */
package app.album.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A font an album page names is fetched from the backend, unpacked, and then served from the cache. */
@RunWith(RobolectricTestRunner.class)
public class FontPackManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start; Robolectric only on demand.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.soldelix.memory.com.liulishuo.okdownload");
        // Robolectric's StatFs reports nothing for a path unless stats are registered, so space
        // checks against the files directory see free blocks only because of this call.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Builds an in-memory zip with one entry, the form in which the backend is given each font;
     * closing the stream at the end of the try block writes the zip's directory before toByteArray
     * reads the bytes.
     */
    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The render thread blocks in getFontByName while the download reports on the main thread. */
    private static FontItem fontByName(String name) throws Exception {
        CompletableFuture<FontItem> font = CompletableFuture.supplyAsync(() -> FontPackManager.getInstance().getFontByName(name));
        // Polls up to 1500 times with a 10 ms sleep, about 15 seconds. Each pass idles the main
        // looper so download callbacks posted there run; otherwise they would stay queued while
        // the worker thread waits in getFontByName.
        for (int i = 0; i < 1500 && !font.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // If the loop ran out, get() still blocks until the future completes, and any exception
        // thrown by getFontByName comes out wrapped in an ExecutionException.
        return font.get();
    }

    @Test
    public void aFontNamedByAPageIsDownloadedUnpackedAndThenCached() throws Exception {
        byte[] ttf = {0, 1, 0, 0, 42};
        TestBackend.get().addFont("KaiTi", zip("kai.ttf", ttf), 1);

        FontItem font = fontByName("KaiTi");

        assertTrue(font.isSucceed());
        // getAbsolutePath yields a collection of paths. The first is taken as the unpacked file,
        // and its name must match the zip entry "kai.ttf".
        File unpacked = new File(font.getAbsolutePath().iterator().next());
        assertEquals("kai.ttf", unpacked.getName());
        assertArrayEquals(ttf, Files.readAllBytes(unpacked.toPath()));
        // The second lookup returns the very same instance, so the cache served it rather than a
        // new download.
        assertSame(font, fontByName("KaiTi"));
        // A name the backend doesn't know gives no font.
        assertNull(fontByName("NoSuchFont"));
    }

    @Test
    public void fontsOfAPageComeOnceEachWhenSomeAreAlreadyCached() throws Exception {
        TestBackend.get().addFont("HeiTi", zip("hei.ttf", new byte[]{0, 1, 0, 0, 1}), 1);
        TestBackend.get().addFont("SongTi", zip("song.ttf", new byte[]{0, 1, 0, 0, 2}), 1);
        // A page drew with HeiTi before, so it is cached; SongTi is not.
        fontByName("HeiTi");

        // The result keeps the order of the names asked for, even though HeiTi comes from the
        // cache and SongTi from a new download.
        List<FontItem> fonts = FontPackManager.getInstance().getFonts(Arrays.asList("HeiTi", "SongTi"));

        assertEquals(2, fonts.size());
        assertEquals("HeiTi", fonts.get(0).getName());
        assertEquals("SongTi", fonts.get(1).getName());
    }
}
