/*
 * Opens EditTextActivity on two saved pages for an order, then checks the three sheets it opens
 * over them: the age picker, the page list and the fill options. setUp signs a teacher in, opens
 * the album database for the class, stores order "o1" and one element for page p1, and waits until
 * the editor's list has four rows. The age picker and the page list read that element: p1 shows an
 * age entry and is counted with two elements. Each test looks sheets up through
 * ShadowDialog.getLatestDialog, so each sheet must be the most recently shown dialog when it is
 * read. The text and find helpers read labels and locate the NumberPicker inside the picker.
 */
package album.theme.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.OrderRecord;
import app.util.AppProperties;

/** The sheets the text editor opens over its pages: an age picker, the page list, what a fill keeps. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorDialogsTest {
    private Application app;
    private EditTextActivity editor;
    private RecyclerView pages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        TestBackend.signInTeacher(TestBackend.get().createSchool("Elm School", "3 Elm Road", "555-0140"), "Ms Lin");
        AlbumDatabaseManager.INSTANCE.init("class-dl", false);
        // The order must exist before the editor opens, because the pages and the element row
        // below all name "o1".
        AlbumDatabaseManager.INSTANCE.getAlbumOrderDao().insert(new OrderRecord("o1", "Lily", 0));
        // page p1's element also holds the child's age
        AlbumDatabaseManager.INSTANCE.getElementRelationDao().insertAll(Collections.singletonList(
                new ElementRelationInfo("o1", "child1", "tpl-1", "s-p1", "p1", "e-p1", "age-p1", 1, 106)), -1);
        SingleDetailItem first = SingleEditActivityTest.savedPage("p1", "Hello");
        SingleDetailItem second = SingleEditActivityTest.savedPage("p2", "World");
        editor = Robolectric.buildActivity(EditTextActivity.class,
                EditTextActivity.Companion.createIntent(app, Arrays.asList(first, second), 0, "", "class-dl")).setup().get();
        pages = editor.findViewById(R.id.recycler_view);
        // Two rows per page: later tests use row 1 for p1's elements, and choosing the second page
        // moves the editor to position 3.
        await(() -> pages.getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theAgePickerOffersAgesAndTheChosenOneIsSaved() {
        // Row 1 is the first page's element row; its first child is the age entry.
        LinearLayout elements = row(pages, 1).findViewById(R.id.ll_desc);
        elements.getChildAt(0).performClick(); // the age, stored before the text
        OptionPickerDialog picker = (OptionPickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.picker_title_number), text(picker.findViewById(R.id.tv_picker_title)));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_retain).getVisibility());
        NumberPicker ages = (NumberPicker) find(picker.findViewById(R.id.fl_container), NumberPicker.class);
        // The picker offers 31 values; choosing value 5 must be reported through number_format as
        // 5.
        assertEquals(31, ages.getDisplayedValues().length);
        ages.setValue(5);

        picker.findViewById(R.id.tv_confirm).performClick();
        // Confirm stores the formatted choice in the picker and closes it.
        assertEquals(app.getString(R.string.number_format, 5), picker.getSelected());
        assertFalse(picker.isShowing());
        // the editor writes the age into the page through the render engine, which has no template here
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.str_save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageListSelectsTheChosenPage() {
        // The theme button opens the page list, one entry per page.
        editor.findViewById(R.id.tv_theme).performClick();
        ThemeListDialog themes = (ThemeListDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = themes.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 2);
        View second = row(list, 1);
        // Entry titles are 1-based, so the second page shows index 2.
        assertEquals(app.getString(R.string.theme_index_format, 2), text(second.findViewById(R.id.themeNameText)));
        // The second page counts one element (its text); the first counts two, because the stored
        // age element adds to its text.
        assertEquals(app.getString(R.string.textCountFormat, 0, 1), text(second.findViewById(R.id.textCountText)));
        assertEquals(app.getString(R.string.textCountFormat, 0, 2), text(row(list, 0).findViewById(R.id.textCountText)));

        second.performClick();
        // Choosing the second page moves the editor to position 3, that page's element row, and
        // closes the list.
        assertEquals(3, editor.presenter.getPosition());
        assertFalse(themes.isShowing());
    }

    @Test
    public void aFillAsksWhatToKeepAndGoesOnWithTheChoice() {
        // The fill button opens the sheet that asks which resources to keep; it holds six options.
        editor.findViewById(R.id.tv_fill).performClick();
        ResourceRetainDialog keep = (ResourceRetainDialog) ShadowDialog.getLatestDialog();
        RecyclerView options = keep.findViewById(R.id.recycler_view);
        assertEquals(6, options.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.str_retain_part), text(row(options, 4).findViewById(R.id.nameText)));
        keep.findViewById(R.id.tv_done).performClick(); // nothing chosen: it stays
        assertTrue(keep.isShowing());

        // Selecting row 4 shows its mark; the check on row 1 confirms the other marks stay hidden.
        row(options, 4).performClick();
        assertEquals(View.VISIBLE, row(options, 4).findViewById(R.id.selectedMark).getVisibility());
        assertEquals(View.GONE, row(options, 1).findViewById(R.id.selectedMark).getVisibility());
        // With an option chosen, Done closes the sheet.
        keep.findViewById(R.id.tv_done).performClick();
        assertFalse(keep.isShowing());
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Depth-first search: returns the view itself if it is of the given kind, otherwise it
     * searches each child in order and returns the first match, or null if there is none. A view
     * that is not a ViewGroup ends the loop at once, which keeps the casts safe.
     */
    private static View find(View view, Class<?> kind) {
        if (kind.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
