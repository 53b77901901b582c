package app.album.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.album.pack.FontPackManager;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.tonot.common.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportProgressDialogTest {

    private static QueryTemplatItem.LlOrBlItem unzipped(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        dir.mkdirs();
        QueryTemplatItem.LlOrBlItem item = new QueryTemplatItem.LlOrBlItem();
        item.setZipFile(new File(dir.getPath() + ".zip"));
        item.setUnZipPath(dir.getPath());
        return item;
    }

    /** A package that finished unzipping while another's success was being saved keeps the dialog open until it is saved too. */
    @Test
    public void closesOnlyOnceEveryUnzippedPackageIsSaved() {
        QueryTemplatItem.LlOrBlItem saved = unzipped("a");
        saved.setHasSave(true);
        QueryTemplatItem.LlOrBlItem unsaved = unzipped("b");
        ImportProgressDialog dialog = new ImportProgressDialog(RuntimeEnvironment.getApplication(),
                Arrays.asList(saved, unsaved), Collections.emptyList());
        assertTrue(unsaved.isSucceed());

        dialog.onLoadUpdated();
        assertFalse(dialog.getFinished());
        unsaved.setHasSave(true);
        dialog.onLoadUpdated();
        assertTrue(dialog.getFinished());
    }

    /** While one package is done and another still downloads, the dialog counts one finished item, not two. */
    @Test
    public void progressCountsOnlyTheFinishedItems() {
        QueryTemplatItem.LlOrBlItem done = unzipped("c");
        done.setPs(1000);
        QueryTemplatItem.LlOrBlItem pending = new QueryTemplatItem.LlOrBlItem();
        pending.setPs(1000);
        ImportProgressDialog dialog = new ImportProgressDialog(RuntimeEnvironment.getApplication(),
                Arrays.asList(done, pending), Collections.emptyList());

        dialog.refreshProgress();
        assertEquals(1, dialog.getSucceedCount());
    }

    /** More fonts than the five that download at once: each finished font frees its slot, so the sixth starts and the import finishes. */
    @Test
    public void sixPendingFontsAllDownloadAndTheImportFinishes() throws Exception {
        TeacherFixture.downloadsOnWifi();
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
        try {
            List<String> names = new ArrayList<>();
            Random random = new Random(6);
            for (int i = 1; i <= 6; i++) {
                // about 8 KB each, so the catalog gives each font a size (0.01 MB) and the dialog downloads it
                byte[] ttf = new byte[8 * 1024];
                random.nextBytes(ttf);
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("font" + i + ".ttf"));
                    out.write(ttf);
                    out.closeEntry();
                }
                names.add("ImportFont" + i);
                TestBackend.get().addFont("ImportFont" + i, zip.toByteArray(), 1);
            }
            List<FontItem> fonts = FontPackManager.getInstance().getFonts(names);
            assertEquals(6, fonts.size());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ImportProgressDialog dialog = new ImportProgressDialog(activity, Collections.emptyList(), fonts);

            dialog.show();
            // bounded: a stalled download fails here instead of blocking the run
            TeacherFixture.await(dialog::getFinished);
            assertEquals("fonts downloaded", 6, fonts.stream().filter(FontItem::isSucceed).count());
            assertTrue("the import finished", dialog.getFinished());
        } finally {
            TeacherFixture.signOut();
        }
    }
}
