/*
 * Drives the class chooser the way a user reaches it. openFromNotice signs in a teacher with three
 * classes and opens the notice screen. It waits for the notice's class field to name Maple, clicks
 * it, and builds the chooser from the intent the notice started for a result. The notice, the
 * chooser and that route intent are kept in fields the tests share. Each test then ticks or
 * unticks a row found by rowOf and presses the toolbar's right text, so openFromNotice must run
 * first.
 */
package com.soldelix.bizteacher.ui.chooseclass;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.notice.NoticeActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** /biz/chooseClass from the notice screen: the school's classes, the current one ticked; the picks go back to the notice. */
@RunWith(RobolectricTestRunner.class)
public class ChooseClassActivityTest {

    /**
     * Clears the signed-in account on the DataCenter singleton, so the teacher from one test is
     * not still signed in when the next begins.
     */
    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Set only by openFromNotice. A test that skips that call would find all three null.
     */
    private NoticeActivity notice;
    private ChooseClassActivity chooser;
    private Intent route;

    private void openFromNotice() {
        TeacherFixture.teacherWithClasses("Maple", "Pine", "Willow");
        notice = Robolectric.buildActivity(NoticeActivity.class, NoticeActivity.newIntent(TeacherFixture.context()))
                .setup().get();
        TextView classes = notice.findViewById(R.id.choose_class_tv);
        // The click is made only once the field names Maple. Maple is the class the tests expect
        // to start ticked, and it is the only tick.
        await(() -> classes.getText().toString().contains("Maple"));
        classes.performClick();
        // The intent the notice started for a result is kept as route. It builds the chooser, and
        // it is the request that receiveResult later answers.
        route = shadowOf(notice).getNextStartedActivityForResult().intent;
        chooser = Robolectric.buildActivity(ChooseClassActivity.class, route).setup().get();
        RecyclerView list = chooser.findViewById(R.id.classList);
        // All three school classes must be listed before any row is looked up by name.
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /**
     * Searches by the className text instead of a fixed index, so the tests do not depend on the
     * order the adapter lists classes. A name that is not listed fails the test with an
     * AssertionError naming it.
     */
    private int rowOf(String name) {
        RecyclerView list = chooser.findViewById(R.id.classList);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (name.equals(((TextView) TeacherFixture.row(list, i).findViewById(R.id.className)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no class " + name);
    }

    @Test
    public void addingAClassSendsBothToTheNotice() {
        openFromNotice();

        // Maple starts ticked, so ticking Pine leaves two picks while Willow stays unticked.
        TeacherFixture.row(chooser.findViewById(R.id.classList), rowOf("Pine")).performClick();
        chooser.findViewById(R.id.toolbar_right_text).performClick();

        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent to the notice under the same request intent,
        // as the system would deliver them.
        shadowOf(notice).receiveResult(route, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        String shown = ((TextView) notice.findViewById(R.id.choose_class_tv)).getText().toString();
        // The shown text is the assertion message, so a failure prints what the field actually
        // held.
        assertTrue(shown, shown.contains("Maple") && shown.contains("Pine") && !shown.contains("Willow"));
    }

    @Test
    public void withNothingTickedTheChooserStaysOpen() {
        openFromNotice();

        // Maple was the only tick, so after this click nothing is selected when confirm is
        // pressed.
        TeacherFixture.row(chooser.findViewById(R.id.classList), rowOf("Maple")).performClick(); // untick
        chooser.findViewById(R.id.toolbar_right_text).performClick();
        // Runs the pending main-looper tasks before the finishing state and the latest toast are
        // read.
        ShadowLooper.idleMainLooper();

        assertFalse(chooser.isFinishing());
        assertEquals(chooser.getString(R.string.noClassSelected), ShadowToast.getTextOfLatestToast());
        // A RESULT_CANCELED code means no success result was set, so the notice would receive
        // nothing to apply.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
