/*
 * Robolectric tests of the personal-information screen against the test backend, with a teacher
 * "Miss Wang" signed in before each test. The open helper starts the screen the way the Me page
 * does, and saveButton finds the toolbar's save text among the app bar's touchable views. One test
 * changes the nickname and checks the backend and the local account both hold the new name. The
 * other enters only spaces and checks that a toast refuses it while the screen stays open and the
 * backend name is unchanged.
 */
package com.soldelix.appcommon.ui.information;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/** Me -> personal info: the nickname edited here is saved on the backend and in the local account. */
@RunWith(RobolectricTestRunner.class)
public class PersonInformationActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh school and teacher are created on the backend for each test, so both tests start
        // from the nickname "Miss Wang".
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Runs the lifecycle up to visible, so clicks and touchable lookups work on laid-out views.
     */
    private PersonInformationActivity open() {
        // MineFragment opens the screen with a plain intent.
        return Robolectric.buildActivity(PersonInformationActivity.class,
                new Intent(app, PersonInformationActivity.class)).create().start().resume().visible().get();
    }

    /**
     * Scans the app bar's touchable views for a TextView whose text equals the save string. If
     * several match the last one wins; if none match it returns null and the caller's click
     * throws.
     */
    private static View saveButton(PersonInformationActivity screen) {
        TextView found = null;
        for (View v : screen.findViewById(R.id.appbar).getTouchables()) {
            if (v instanceof TextView && screen.getString(R.string.save).contentEquals(((TextView) v).getText())) {
                found = (TextView) v;
            }
        }
        return found;
    }

    @Test
    public void anEditedNicknameIsSavedOnTheServerAndInTheAccount() {
        PersonInformationActivity screen = open();
        assertEquals("Miss Wang", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

        // The edit field shows the current nickname once the name row is clicked, so the row click
        // must come before the field is read.
        screen.findViewById(R.id.layout_edit_name).performClick();
        EditText field = screen.findViewById(R.id.et_name);
        assertEquals("Miss Wang", field.getText().toString());
        field.setText("Miss Lin");
        saveButton(screen).performClick();

        // Saving finishes the screen once the backend answers; the nickname is checked only after
        // that.
        await(screen::isFinishing);
        assertTrue(screen.isFinishing());
        String uid = DataCenter.getInstance().getCurrentUid();
        // The nickname is checked in two places: the backend record for the signed-in uid and the
        // locally held account.
        assertEquals("Miss Lin", TestBackend.get().account(uid).get("nickname").getAsString());
        assertEquals("Miss Lin", DataCenter.getInstance().getAccount().getNickname());
    }

    /**
     * Three spaces count as blank here: the refusal has to come from a check on the text, not from
     * an empty string.
     */
    @Test
    public void aBlankNicknameIsRefusedWithoutAsking() {
        PersonInformationActivity screen = open();
        screen.findViewById(R.id.layout_edit_name).performClick();
        ((EditText) screen.findViewById(R.id.et_name)).setText("   ");

        saveButton(screen).performClick();

        // No wait precedes these checks, so the toast and the refusal must happen directly in the
        // click.
        assertEquals(app.getString(R.string.name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        String uid = DataCenter.getInstance().getCurrentUid();
        // The backend still holds the old name, so no save request changed it.
        assertEquals("Miss Wang", TestBackend.get().account(uid).get("nickname").getAsString());
    }
}
