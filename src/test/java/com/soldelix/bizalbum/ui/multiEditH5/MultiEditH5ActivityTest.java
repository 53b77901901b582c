/*
 * Tests for the photo picker inside MultiEditH5Activity. Photos are inserted into the local photo
 * table with times offset from MONDAY; the editor is then opened on a single EditShareAlbumPage,
 * and pickerItems polls the picker's adapter for its loaded items. The items list mixes String day
 * headers, formatted with DateUtils2.formatChineseDate, with PhotoInfo rows. The second test calls
 * SelectPhotoPresenter.findPhotoIndex directly on the loaded items and watches for toasts.
 */
package com.soldelix.bizalbum.ui.multiEditH5;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.soldelix.bizalbum.model.EditShareAlbumPage;
import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoPresenter;
import com.soldelix.bizalbum.ui.selectphoto.SingleSelectPhotoLayout;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.widget.AutoLoadRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** Editing one H5 album page: the photo picker lists the teacher's local photos by day. */
@RunWith(RobolectricTestRunner.class)
public class MultiEditH5ActivityTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final long MONDAY = 1767600000000L; // 2026-01-05 08:00 UTC

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("t-h5edit");
        TestBackend.signIn(account);
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Inserts one photo row. The md5 doubles as the identity the assertions compare, and the path
     * is built from it.
     */
    private static PhotoInfo photo(String md5, long time) {
        PhotoInfo info = new PhotoInfo();
        info.setMd5(md5);
        info.setPath("/sdcard/DCIM/" + md5 + ".jpg");
        info.setTime(time);
        StorageManager.getInstance().getPhotoDao().insert(info);
        return info;
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 s), while the adapter has no items, idling the
     * main looper between tries. It returns whatever is present, so a timeout shows up as a size
     * mismatch.
     */
    private static List<Object> pickerItems(SingleSelectPhotoLayout picker) throws InterruptedException {
        AutoLoadRecyclerView list = picker.findViewById(R.id.photo_list);
        TypedItemList adapter = (TypedItemList) list.getAutoLoadRecyclerViewAdapter();
        for (int i = 0; i < 1000 && adapter.getItemCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return (List<Object>) adapter.getItems();
    }

    /**
     * Builds the editor at index 0 over a one-page list, with the page sized 600 by 900, and
     * returns its embedded picker view.
     */
    private SingleSelectPhotoLayout openEditor() {
        EditShareAlbumPage page = new EditShareAlbumPage("album-1", "sheet-1", "page-1", null);
        page.setWidth(600f);
        page.setHeight(900f);
        MultiEditH5Activity editor = Robolectric.buildActivity(MultiEditH5Activity.class,
                MultiEditH5Activity.newIntent(RuntimeEnvironment.getApplication(), 0, Collections.singletonList(page)))
                .setup().get();
        return editor.findViewById(R.id.select_photo);
    }

    @Test
    public void pickerShowsLocalPhotosNewestFirstUnderADayHeader() throws InterruptedException {
        // Photos a and b fall on the same day, one hour apart; photo c falls a day later.
        photo("h5-a", MONDAY);
        photo("h5-b", MONDAY + 3600_000L);
        photo("h5-c", MONDAY + DAY);

        SingleSelectPhotoLayout picker = openEditor();
        List<Object> items = pickerItems(picker);

        // Five items are two day headers and three photos: the later day's header, c, then
        // MONDAY's header, b, a. So days and photos within a day both run newest first.
        assertEquals(5, items.size());
        assertEquals(DateUtils2.formatChineseDate(MONDAY + DAY), items.get(0));
        assertEquals("h5-c", ((PhotoInfo) items.get(1)).getMd5());
        assertEquals(DateUtils2.formatChineseDate(MONDAY), items.get(2));
        assertEquals(Arrays.asList("h5-b", "h5-a"),
                Arrays.asList(((PhotoInfo) items.get(3)).getMd5(), ((PhotoInfo) items.get(4)).getMd5()));
        // the rows are drawn: each day's header row shows its date
        RecyclerView list = picker.findViewById(R.id.photo_list);
        // The headers are also checked as bound views: each header row's date text equals its
        // String item.
        assertEquals(items.get(2), ((TextView) TeacherFixture.row(list, 2).findViewById(R.id.tv_date)).getText().toString());
        assertEquals(items.get(0), ((TextView) TeacherFixture.row(list, 0).findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void aDayWithoutPhotosIsNotFound() throws InterruptedException {
        // Only MONDAY has a photo, so the list holds just that day's header and photo.
        photo("h5-d", MONDAY);
        SingleSelectPhotoLayout picker = openEditor();
        List<Object> items = pickerItems(picker);

        // A separate presenter over the same picker is enough to exercise the lookup against the
        // given items.
        SelectPhotoPresenter presenter = new SelectPhotoPresenter(picker);
        // Two days after MONDAY has no header in the items, so the lookup shows the not-found
        // toast.
        presenter.findPhotoIndex(MONDAY + 2 * DAY, items);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.photo_not_found),
                ShadowToast.getTextOfLatestToast());

        // a day with a photo scrolls to its header instead of telling
        ShadowToast.reset();
        presenter.findPhotoIndex(MONDAY, items);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
