package com.soldelix.bizteacher.ui.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import app.util.AppProperties;

/** Picking device media: the grid lists MediaStore's files, taps pick up to the cap, finish returns them. */
@RunWith(RobolectricTestRunner.class)
public class ChooseImageActivityTest {

    /** The device's media store: the files the test put on the device, newest first. */
    public static class DeviceMedia extends ContentProvider {
        static List<File> files;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                cursor.addRow(new Object[]{file.hashCode(), file.getAbsolutePath(), "image/jpeg", file.length(), 0L});
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        return file;
    }

    @Test
    public void pickedPhotosUpToTheCapComeBackOnFinish() throws Exception {
        AppProperties.init(TeacherFixture.context(), "test");
        File root = TeacherFixture.context().getExternalFilesDir(null);
        File a = jpeg(new File(root, "DCIM/Camera"), "a.jpg");
        File b = jpeg(new File(root, "DCIM/Camera"), "b.jpg");
        File c = jpeg(new File(root, "Pictures/School"), "c.jpg");
        DeviceMedia.files = Arrays.asList(a, b, c);
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        shadowOf((android.app.Application) TeacherFixture.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ChooseImageActivity activity = Robolectric.buildActivity(ChooseImageActivity.class,
                TeacherFixture.route("/biz/chooseMedias", p -> p.withInt("max", 2).withInt("to", 2)
                        .withBoolean("media", true))).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photoList);
        TeacherFixture.await(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, grid.getAdapter().getItemCount());

        for (int i = 0; i < 3; i++) { // the third is over the cap of 2
            TeacherFixture.row(grid, i).findViewById(R.id.selected).performClick();
            ShadowLooper.idleMainLooper();
        }
        activity.findViewById(R.id.finish).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> picked = ChooseImageActivity.obtainResult(shadowOf(activity).getResultIntent());
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), picked);
    }
}
