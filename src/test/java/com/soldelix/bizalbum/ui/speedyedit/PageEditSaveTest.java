/*
 * Checks that UpdatePageTask writes an edited page back to its row in album storage. setUp signs
 * in account u7 with nickname "Ms Wang" and opens storage for class1. The test saves one page with
 * diff "old", looks up its row id, loads that row, gives it a new diff and runs the task. It then
 * reloads the same row and checks the new diff, state 1, the editor's nickname, a set modification
 * time and the unchanged keys.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.tonot.common.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.local.AccountInfo;
import app.util.AppProperties;

/** A page edited in the quick editor is saved through the album DAOs (album.db, t_page_relation). */
@RunWith(RobolectricTestRunner.class)
public class PageEditSaveTest {

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u7");
        account.setNickname("Ms Wang");
        // This nickname is what the task records as the last modifier, checked below.
        TestBackend.signIn(account);
        AlbumDatabaseManager.INSTANCE.init("class1", false);
    }

    @Test
    public void editedDiffIsWrittenToItsPageRowWithEditorAndModifiedState() {
        PageRelationDao dao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
        PageRelationInfo page = new PageRelationInfo();
        page.setOrderId("o1");
        page.setUserId("child1");
        page.setAlbumId("a1");
        page.setSheetId("s1");
        page.setPageId("p1");
        page.setDiff("old");
        // saveAll returns the number of rows saved, 1 for the single page.
        assertEquals(1, dao.saveAll(Collections.singletonList(page)));
        // The row id is looked up by the five keys and then used for both reads, so the test
        // compares one and the same row before and after the edit.
        long rowId = dao.getRowIdByKeys("o1", "child1", "a1", "s1", "p1");

        PageRelationInfo edited = dao.findByRowId(rowId);
        edited.setDiff("{\"w\":\"new text\"}");
        // run() is called directly on the test thread rather than handed to an executor, so the
        // row is written by the time it returns.
        new UpdatePageTask(edited).run();

        PageRelationInfo saved = dao.findByRowId(rowId);
        assertEquals("{\"w\":\"new text\"}", saved.getDiff());
        assertEquals(1, saved.getState());
        assertEquals("Ms Wang", saved.getLastModifiedUser());
        assertTrue(saved.getLastModifiedTime() > 0);
        // the other keys of the row are untouched
        assertEquals("child1", saved.getUserId());
        assertEquals("p1", saved.getPageId());
    }
}
