package album.theme.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.ui.edittext.EditTextActivity;
import com.soldelix.bizalbum.ui.singleedit.SingleEditActivityTest;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import album.storage.AlbumDatabaseManager;
import album.storage.OrderRecord;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * Voice input: the text editor's element opens the input sheet; recording reads the microphone (fed here
 * through ShadowAudioRecord), the app's recognition client streams it to the backend's speech route, and
 * the recognised text is added to the field; Done hands the text to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioInputDialogTest {
    private Application app;
    private MemoryBackend backend;

    @Before
    public void setUp() {
        backend = TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        TestBackend.signInTeacher(backend.createSchool("Elm School", "3 Elm Road", "555-0140"), "Ms Lin");
        AlbumDatabaseManager.INSTANCE.init("class-vo", false);
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        DataCenter.getInstance().clearAccount();
    }

    /** The microphone hears the words (as 16-bit little-endian PCM samples), then silence. */
    private static void speak(String words) {
        byte[] sound = words.getBytes(StandardCharsets.UTF_8);
        long[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] out, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at[0] += 2) {
                    int lo = at[0] < sound.length ? sound[(int) at[0]] & 0xff : 0;
                    int hi = at[0] + 1 < sound.length ? sound[(int) at[0] + 1] & 0xff : 0;
                    out[offset + i] = (short) (lo | hi << 8);
                }
                return size;
            }
        });
    }

    @Test
    public void dictationIsRecognisedIntoTheFieldAndDoneHandsTheTextToTheEditor() {
        List<SingleDetailItem> pages = Collections.singletonList(SingleEditActivityTest.savedPage("p1", "Hello"));
        Intent intent = EditTextActivity.Companion.createIntent(app, pages, 0, "", "class-vo");
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        ((LinearLayout) row(list, 1).findViewById(R.id.ll_desc)).getChildAt(0).performClick();
        AudioInputDialog dialog = (AudioInputDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edit_text);
        assertEquals("Hello", field.getText().toString());

        speak("，我们种了向日葵");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        dialog.findViewById(R.id.fl_record).performClick();
        await(() -> field.getText().toString().length() > 5);
        assertEquals("Hello，我们种了向日葵", field.getText().toString());
        // a second of recorded sound reached the speech route
        assertEquals(32000, backend.speechAudio().values().iterator().next().length);

        dialog.findViewById(R.id.tv_ok).performClick();
        await(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        // the editor writes the text into the page through the render engine, which holds no template
        // "tpl-1" here: the save stops there and the editor says so
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.str_save_failed), ShadowToast.getTextOfLatestToast());
    }
}
