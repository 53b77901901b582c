package app.album.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldelix.growalbum.model.QueryTemplatItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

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
}
