/*
 * Seeds scripts under two tags, signs in and opens the album word bank with two text slots and the
 * tag tag-sun. The test reads the scripts back from its own slot objects, so it relies on the
 * activity filling those same instances. It then edits the first slot through its sheet and opens
 * the word bank from that row.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.WordBankItem;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.wordbank.WordBankActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.album.download.AlbumEditDialog;
import app.data.local.AccountInfo;
import app.resource.IdRes;
import app.util.AppProperties;

/** The word bank album: the album's text slots are filled, in order, with the chosen tag's scripts. */
@RunWith(RobolectricTestRunner.class)
public class WordBankAlbumActivityTest {

    @Test
    public void slotsAreFilledWithTheScriptsOfTheChosenTagAndOneIsRewrittenInItsSheet() {
        Context context = TeacherFixture.context();
        AppProperties.init(context, "test");
        TestBackend.get().addScript("tag-sun", "Sunny", "Played in the sun");
        TestBackend.get().addScript("tag-sun", "Sunny", "Ran a long way");
        TestBackend.get().addScript("tag-art", "Art", "Painted a cat");
        AccountInfo account = new AccountInfo();
        account.setUid("t-word-album");
        TestBackend.signIn(account);
        // The two slots share class, order, album and child, and differ only in sheet, page and
        // element ids.
        List<WordBankItem> slots = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            WordBankItem slot = new WordBankItem();
            slot.setClassId("album-1");
            slot.setOrderId("order-1");
            slot.setAlbumId("album-1");
            slot.setSheetId("sheet-" + i);
            slot.setPageId("page-" + i);
            slot.setChildId("child-1");
            slot.setElementId("el-" + i);
            slots.add(slot);
        }

        WordBankAlbumActivity activity = Robolectric.buildActivity(WordBankAlbumActivity.class,
                WordBankAlbumActivity.newIntent(context, slots, "tag-sun")).setup().get();
        // The second slot gets its script last, so waiting on it waits for both.
        TeacherFixture.await(() -> slots.get(1).getScript() != null);

        RecyclerView tags = activity.findViewById(IdRes.rv_tag);
        // Both backend tags, Sunny and Art, are listed, while the rows show only the two slots.
        assertEquals(2, tags.getAdapter().getItemCount());
        RecyclerView rows = activity.findViewById(IdRes.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The slots take the Sunny scripts in the order they were added to the backend.
        assertEquals("Played in the sun", slots.get(0).getScript());
        assertEquals("Ran a long way", slots.get(1).getScript());
        // A script taken from the bank carries its id. After a manual edit the id is emptied, as
        // asserted below, so the text is no longer tied to a bank script.
        assertNotNull(slots.get(0).getScriptId());

        // a slot's script opens its edit sheet, whose text replaces the script
        TeacherFixture.row(rows, 0).findViewById(IdRes.tv_word).performClick();
        AlbumEditDialog sheet = (AlbumEditDialog) ShadowDialog.getLatestDialog();
        EditText field = sheet.findViewById(R.id.edit_text);
        assertEquals("Played in the sun", field.getText().toString());
        // The sheet shows its copy-to-same option for this slot.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.fl_copy_to_same).getVisibility());
        field.setText("Flew a kite");
        sheet.findViewById(R.id.tv_ok).performClick();
        // The slot is only read after the sheet has closed, since the write happens on confirm.
        TeacherFixture.await(() -> !sheet.isShowing());
        assertEquals("Flew a kite", slots.get(0).getScript());
        assertEquals("", slots.get(0).getScriptId());
        assertEquals("Flew a kite", ((TextView) TeacherFixture.row(rows, 0).findViewById(IdRes.tv_word)).getText().toString());

        // the row's word bank button opens the word bank to pick a script for that slot
        TeacherFixture.row(rows, 0).findViewById(IdRes.tv_upload).performClick();
        // The started intent's component shows the row's button opens WordBankActivity; the test
        // does not build it.
        assertEquals(WordBankActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
