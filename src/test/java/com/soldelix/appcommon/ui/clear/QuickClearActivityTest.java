/*
 * Checks the quick clear tool: photos from different days are listed under day rows, and selecting
 * one day and confirming deletes only that day's files. storePhoto writes a three-byte file into
 * the app's external files directory and saves a matching PhotoInfo, so the list and the deletion
 * have both a file and a database row to act on. After the confirmation the test waits for the
 * deleted photo's state to become 1, then checks that its file and path are gone while the other
 * photo keeps both. Finally it waits for the delete button to hide again.
 */
package com.soldelix.appcommon.ui.clear;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Tool -> quick clear: the photos of a chosen day are deleted from the device and marked gone. */
@RunWith(RobolectricTestRunner.class)
public class QuickClearActivityTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private File storePhoto(String md5, long time) throws IOException {
        // The file is named after the md5 plus ".jpg", so each md5 gets its own file.
        File file = new File(app.getExternalFilesDir(null), md5 + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        PhotoInfo info = new PhotoInfo();
        info.setMd5(md5);
        info.setPath(file.getAbsolutePath());
        info.setTime(time);
        info.setType(0);
        StorageManager.getInstance().getPhotoDao().saveOrUpdate(info);
        return file;
    }

    @Test
    public void thePhotosOfTheSelectedDayAreDeletedAndTheOthersKept() throws IOException {
        long now = System.currentTimeMillis();
        File today = storePhoto("md5-today", now);
        // Three days back puts the older photo under a separate day row from today's.
        File older = storePhoto("md5-older", now - 3 * DAY);
        QuickClearActivity screen = Robolectric.buildActivity(QuickClearActivity.class, QuickClearActivity.newIntent(app))
                .create().start().resume().visible().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // header, today's day row, its photo, the older day row, its photo
        await(() -> list.getAdapter().getItemCount() == 5 && list.findViewHolderForAdapterPosition(3) != null);
        // Item 3 is the older photo's day row; its type is asserted so the tap below hits a day's
        // select button and not a photo.
        assertTrue(((com.soldelix.tonot.uibase.TypedItemList) list.getAdapter()).getItems().get(3) instanceof EditDateItem);

        // Selecting the day row is what makes the delete button visible.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_select).performClick();
        View delete = screen.findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming in the dialog starts the deletion, whose results are awaited below.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PhotoDao photos = StorageManager.getInstance().getPhotoDao();
        // The deleted photo's row is kept, with state 1 and a null path, while today's photo keeps
        // both its file and its path.
        await(() -> photos.findByMd5("md5-older").getState() == 1);
        assertFalse(older.exists());
        assertNull(photos.findByMd5("md5-older").getPath());
        assertTrue(today.exists());
        assertEquals(today.getAbsolutePath(), photos.findByMd5("md5-today").getPath());
        // The delete button goes back to GONE once the deletion is done, so this is awaited as
        // well.
        await(() -> delete.getVisibility() == View.GONE);
        assertEquals(View.GONE, delete.getVisibility());
    }
}
