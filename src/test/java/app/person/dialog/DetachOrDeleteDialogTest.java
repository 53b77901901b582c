/*
 * Robolectric tests of DetachOrDeleteDialog over a single photo whose state each test sets. On
 * confirmText the dialog opens a second dialog whose message depends on the choice, and only
 * tapping that dialog's tvPositive triggers the callback. The callback appends "delete" for
 * onConfirm and "detach" for onDetach to calls. This lets tests assert that nothing fired before
 * the second confirmation and exactly one call after it.
 */
package app.person.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class DetachOrDeleteDialogTest {

    private Activity activity;
    /**
     * Starts empty for every test because JUnit creates a new instance per test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialised from the built activity's application, so the activity must exist first.
        AppProperties.init(activity.getApplication(), "test");
    }

    /**
     * Builds the dialog for one photo with the given state, records callbacks into calls, shows it
     * and runs the posted work.
     */
    private DetachOrDeleteDialog open(int photoState) {
        PhotoInfo photo = new PhotoInfo();
        photo.setState(photoState);
        DetachOrDeleteDialog dialog = new DetachOrDeleteDialog(activity, true, Collections.singletonList(photo));
        dialog.setCallback(new DetachOrDeleteDialog.Callback() {
            @Override
            public void onConfirm() {
                calls.add("delete");
            }

            @Override
            public void onDetach() {
                calls.add("detach");
            }
        });
        dialog.show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /**
     * The latest shown dialog is the second confirmation; its positive button is tapped and the
     * resulting work run.
     */
    private Dialog confirmAgain() {
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvPositive).performClick();
        ShadowLooper.idleMainLooper();
        return confirm;
    }

    @Test
    public void deletingLocallyAsksAgainWithTheUnpublishedMessageThenDeletes() {
        // A photo in state 0 with the local option chosen leads to the deleteStateZeroMessage
        // confirmation.
        DetachOrDeleteDialog dialog = open(0);
        dialog.findViewById(R.id.localOption).performClick();
        dialog.findViewById(R.id.confirmText).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.deleteStateZeroMessage),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        // The first confirm alone triggers no callback.
        assertEquals(Collections.emptyList(), calls);

        confirmAgain();
        assertEquals(Collections.singletonList("delete"), calls);
    }

    @Test
    public void confirmingWithoutChoosingDetachesAfterTheSecondConfirm() {
        // State 2 and no option chosen: confirming leads to the detach message, then onDetach.
        DetachOrDeleteDialog dialog = open(2);
        dialog.findViewById(R.id.confirmText).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.detachConfirmMessage),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());

        confirmAgain();
        assertEquals(Collections.singletonList("detach"), calls);
    }
}
