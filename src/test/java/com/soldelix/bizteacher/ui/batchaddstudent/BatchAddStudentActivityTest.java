/*
 * Robolectric tests for BatchAddStudentActivity, opened through the /biz/addStudent route for a
 * class that already has one child. Names come either from the input field, one per line, or from
 * OCR lines the TestBackend returns after a photo is picked from the album. Typed names are sent
 * to the backend and listed. A name already in the class, or typed twice, stops the send and is
 * moved to the top of the input. Backend membership is read back through EntityService to confirm
 * what was actually added.
 */
package com.soldelix.bizteacher.ui.batchaddstudent;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** /biz/addStudent: typed or photographed names are checked against the class and added on the backend. */
@RunWith(RobolectricTestRunner.class)
public class BatchAddStudentActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Set by open and used by namesOnTheBackend, so open must run first in each test.
     */
    private String classId;

    /**
     * Creates the class Maple with one child, opens the screen with that class id and waits until
     * the list shows that child.
     */
    private BatchAddStudentActivity open() {
        classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        TeacherFixture.addChildren(classId, "王小明");
        BatchAddStudentActivity activity = Robolectric.buildActivity(BatchAddStudentActivity.class,
                TeacherFixture.route("/biz/addStudent", p -> p.withString("classId", classId))).setup().get();
        RecyclerView list = activity.findViewById(R.id.m0);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        return activity;
    }

    /**
     * Asks the backend for the class's children and returns their names in the order the backend
     * gives them.
     */
    private List<String> namesOnTheBackend() {
        List<String> names = new ArrayList<>();
        for (EntityService.ClassItem child : RetrofitClient.instance().createApiService(EntityService.class)
                .getClassInfo(new EntityService.MyClassRequest(classId)).blockingFirst().data.cs) {
            names.add(child.n);
        }
        return names;
    }

    @Test
    public void typedNamesAreAddedToTheClassAndListed() {
        BatchAddStudentActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.m0);
        EditText input = activity.findViewById(R.id.Z0);

        input.setText("李小红\n张大伟");
        activity.findViewById(R.id.z4).performClick();
        // The list grows from 1 to 3 once both names are added, and the input is expected to be
        // cleared afterwards.
        await(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("", input.getText().toString());
        List<String> names = namesOnTheBackend();
        assertTrue(names.toString(), names.containsAll(Arrays.asList("王小明", "李小红", "张大伟")));
    }

    @Test
    public void aNameAlreadyInTheClassOrTypedTwiceIsMarkedAndNothingIsSent() {
        BatchAddStudentActivity activity = open();
        EditText input = activity.findViewById(R.id.Z0);

        // 李小红 is typed twice and 王小明 is already in the class.
        input.setText("李小红\n王小明\n李小红");
        activity.findViewById(R.id.z4).performClick();
        ShadowLooper.idleMainLooper();

        // the repeats come first (marked red), then the names that can go
        assertEquals("王小明\n李小红\n李小红", input.getText().toString());
        // Only the original child is left on the backend, so the whole batch was held back, not
        // just the repeated names.
        assertEquals(Arrays.asList("王小明"), namesOnTheBackend());
    }

    @Test
    public void namesReadFromAPhotoOfTheListFillTheInput() throws Exception {
        BatchAddStudentActivity activity = open();
        // OCR returns a heading line, a line with two names separated by a space, and a single
        // name. The test expects the two names on the middle line to end up on separate lines.
        TestBackend.get().setOcrLines(Arrays.asList("大一班名单", "王小明 李小红", "张大伟"));
        PhotoInfo photo = TeacherFixture.photo("class-list", 1000L);

        // This button opens a chooser dialog, and its positive button picks from the album.
        activity.findViewById(R.id.v3).performClick();
        AlertDialog choose = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // from the album
        ShadowLooper.idleMainLooper();
        // The pick intent is captured, and receiveResult feeds back a file URI for the stored
        // photo as if the user had chosen it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(pick.toString(), Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(photo.getPath()))));
        EditText input = activity.findViewById(R.id.Z0);
        // OCR and filling the input happen asynchronously, so the test waits until the last name
        // appears.
        await(() -> input.getText().toString().contains("张大伟"));

        List<String> lines = Arrays.asList(input.getText().toString().split("\n"));
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("李小红", "张大伟")));
        assertEquals("王小明", lines.get(0)); // already in the class: marked first
    }
}
