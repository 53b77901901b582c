package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import album.storage.ElementRelationInfo;

/** The poster text editor with dictation, opened as the single poster editor opens it on a text element. */
@RunWith(RobolectricTestRunner.class)
public class TextInputDialogTest {

    @Test
    public void dictatedTextIsCheckedAgainstThePosterAndAnEmptyTextNeedsConfirming() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> confirmed = new ArrayList<>();
        TextInputDialog dialog = new TextInputDialog(host, confirmed::add);
        dialog.show();
        ElementRelationInfo element = new ElementRelationInfo();
        element.setAlbumId("poster-not-downloaded");
        element.setChildElementId("title");
        element.setEdited(1);
        element.setMd5("Sunny day");
        element.setHint("Title");
        dialog.setRelationInfo(element);
        EditText edit = dialog.findViewById(R.id.edit_text);
        assertEquals("Sunny day", edit.getText().toString());

        // a dictated slice is added to the text there was when dictation started
        dialog.onStartAudio();
        dialog.onSliceSuccess(" at the park");
        assertEquals("Sunny day at the park", edit.getText().toString());

        // the text is checked against its poster; a poster that is not on the device fails the check
        dialog.findViewById(R.id.tv_ok).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Text check failed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(confirmed.isEmpty());

        // cleared, the empty text is handed over only after a confirmation
        dialog.findViewById(R.id.iv_close).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, confirmed.size());
        assertEquals("", confirmed.get(0));
        assertFalse(dialog.isShowing());
    }
}
