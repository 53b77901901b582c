/*
 * The first test opens the home screen's camera tab and presses the shutter, then checks that
 * nothing is stored. It then hands a synthetic 48×64 frame to ImageSaver.saveSnap on a worker
 * thread and checks the single stored photo's owner, file type, size and colour. The second test
 * binds a TemplateGroupAdapter to a plain RecyclerView and checks the first row's title and
 * background colour.
 */
package com.soldelix.camera.ui;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.camera.ui.template.TemplateGroup;
import com.soldelix.camera.ui.template.TemplateGroupAdapter;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.ui.TeacherActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import app.camera.capture.ImageSaver;
import app.data.local.OwnGalleryInfo;
import app.face.capture.SnapController;
import app.util.AppUtils;

/**
 * The home screen's camera tab. Its camera output surface comes from the effect view's GL surface, which
 * Robolectric never creates: the scene is bound but the camera is not opened and no frame is rendered,
 * so the shutter waits for a frame. The frame the renderer hands over is then saved as the screen does
 * it (ImageSaver.saveSnap on a worker): a JPEG is written and recorded as the teacher's own photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {

    /**
     * teacherWithClasses signs a teacher in, so the account is cleared after each test.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theShutterWaitsForARenderedFrameWhichIsSavedAsTheTeachersOwnPhoto() {
        TeacherFixture.teacherWithClasses("Maple");
        // Permissions are granted before the activity is built, so the camera tab finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The lifecycle is driven up to resume by hand; unlike setup(), this chain does not call
        // visible().
        TeacherActivity home = Robolectric.buildActivity(TeacherActivity.class,
                TeacherFixture.route("/app/home", null)).create().start().postCreate(null).resume().get();
        home.findViewById(R.id.tv_camera).performClick();
        // The camera tab's views appear after the click is handled, so the shutter view is waited
        // for.
        await(() -> home.findViewById(R.id.snap_hint) != null);
        home.findViewById(R.id.snap_hint).performClick();
        // Gives the app half a second of wall-clock time to store a photo, if it were going to,
        // before asserting that none exists.
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until);
        assertTrue("no frame, no picture", DataCenter.getUserStore().getAll().isEmpty());

        // the frame the renderer writes for a shot (captureSnapshot): RGBA, stride x rotation pixels
        SnapController.FrameBuffer frame = new SnapController.FrameBuffer();
        frame.timestamp = System.currentTimeMillis();
        // Stride and rotation carry the width and height, so the saved picture must be 48 wide and
        // 64 high, and the buffer holds 48 × 64 × 4 = 12288 bytes.
        frame.stride = 48;
        frame.rotation = 64;
        frame.pixelBuffer = ByteBuffer.allocateDirect(48 * 64 * 4);
        for (int i = 0; i < 48 * 64; i++) {
            frame.pixelBuffer.put((byte) 200).put((byte) 40).put((byte) 200).put((byte) 255); // magenta
        }
        // The puts advanced the buffer's position to its end, so it is rewound for the saver to
        // read from the start.
        frame.pixelBuffer.position(0);
        ThreadManager.getInstance().execute(() -> ImageSaver.getInstance().saveSnap(frame));
        await(() -> !DataCenter.getUserStore().getAll().isEmpty());

        List<OwnGalleryInfo> own = DataCenter.getUserStore().getAll();
        assertEquals(1, own.size());
        assertEquals(DataCenter.getAccountStorage().getAccount().getUid(), own.get(0).getTakenUser());
        assertTrue(new File(own.get(0).getPath()).getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(own.get(0).getPath());
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());
        int pixel = saved.getPixel(10, 10);
        // The written pixel is R 200, G 40, B 200. The loose bounds (red and blue above 150, green
        // below 90) leave room for JPEG compression, and the hex value is shown if the check
        // fails.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 90 && Color.blue(pixel) > 150);
    }

    @Test
    public void aTemplateGroupRowShowsTheGroupsNameOnTheUnselectedFill() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TemplateGroupAdapter adapter = new TemplateGroupAdapter() { };
        TemplateGroup group = new TemplateGroup();
        group.id = "spring";
        group.name = "Spring";
        adapter.addData(group);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);

        TextView title = TeacherFixture.row(list, 0).findViewById(R.id.title);
        assertEquals("Spring", title.getText().toString());
        // A row that is not selected uses the fill colour as a ColorDrawable background.
        assertEquals(AppUtils.getColor(R.color.fill), ((ColorDrawable) title.getBackground()).getColor());
    }
}
