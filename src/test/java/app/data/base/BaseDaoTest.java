/*
 * Exercises the local DAOs over a fresh common.db opened through CommonDatabaseHelper, plus
 * PublishDao over user.db opened through UserDatabase. setUp deletes common.db before opening the
 * helper so each test starts with no stored rows, and tearDown closes it. The tests cover several
 * areas: inserts, partial updates and change listeners; insert-or-update by uid; configs written
 * through a looper and closed during a write; adding a column; DateUtils2 formatting; an upgrade
 * from schema version 7; and per-tag counts in the word bank.
 */
package app.data.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.config2.UserDatabase;
import app.data.local.AccountDao;
import app.data.local.AccountInfo;
import app.data.local.CameraConfig;
import app.data.local.CommonDatabaseHelper;
import app.data.local.ResourceDao;
import app.data.local.ResourceInfo;
import app.data.local.SysConfigDao;
import app.data.local.WordBankDao;
import app.data.local.WordBankInfo;
import app.data.local.WordRecordDao;
import app.data.local.WordRecordInfo;

import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.DateUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {
    /**
     * Opened in setUp and closed in tearDown. The user.db tests open their own UserDatabase
     * instead, and the close test also builds its own slow helper.
     */
    private CommonDatabaseHelper helper;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting common.db first keeps rows and settings written by one test from showing up in
        // the next.
        context.deleteDatabase("common.db");
        helper = new CommonDatabaseHelper(context);
    }

    @After
    public void tearDown() {
        helper.close();
    }

    @Test
    public void resourceDaoInsertQueryUpdateRoundTrip() {
        ResourceDao dao = new ResourceDao(helper);
        List<String> events = new ArrayList<>();
        // Records each notification as "type:key:flag", so the order and content of the events can
        // be compared as plain strings.
        BaseDao.ChangeListener<String, ResourceInfo> listener = new BaseDao.ChangeListener<String, ResourceInfo>() {
            @Override
            public void onChanged(int type, String key, int flag) {
                events.add(type + ":" + key + ":" + flag);
            }
        };
        // The same listener is registered for types 0 and 2. The asserts below show that insert
        // reports type 0 and updateEntity reports type 2.
        dao.addChangeListener(0, listener);
        dao.addChangeListener(2, listener);

        // findById on an unknown id returns an object whose id is null rather than returning null
        // itself, so the check reads the id.
        assertNull(dao.findById("r1").getId());

        dao.insert(new ResourceInfo("r1", "frame", 3, "abc", "/data/r1", "p1"));
        ResourceInfo loaded = dao.findById("r1");
        assertEquals("frame", loaded.getName());
        assertEquals(3, loaded.getVersion());
        assertEquals("/data/r1", loaded.getPath());

        // Only id and version are set. The later check that the name is still "frame" shows the
        // unset name is not overwritten by the update.
        ResourceInfo change = new ResourceInfo();
        change.setId("r1");
        change.setVersion(4);
        assertEquals(1, dao.updateEntity(change));
        ResourceInfo updated = dao.findById("r1");
        assertEquals(4, updated.getVersion());
        assertEquals("frame", updated.getName());

        // Exactly two events: the insert with flag -1, then the update, whose type and key are
        // checked but whose flag is left open.
        assertEquals(2, events.size());
        assertEquals("0:r1:-1", events.get(0));
        assertTrue(events.get(1).startsWith("2:r1:"));

        // After the type-2 registration is removed, a further update adds no event, while the
        // type-0 registration stays in place.
        dao.removeChangeListener(2, listener);
        dao.updateEntity(change);
        assertEquals(2, events.size());
    }

    @Test
    public void accountDaoInsertOrUpdate() {
        AccountDao dao = new AccountDao(helper);
        AccountInfo account = new AccountInfo();
        account.setUid("u1");
        account.setNickname("Ann");
        // The second save uses the same uid, so it must replace the nickname rather than add a
        // row, as the lookup by uid shows.
        dao.saveAccount(account);
        AccountInfo rename = new AccountInfo();
        rename.setUid("u1");
        rename.setNickname("Anna");
        dao.saveAccount(rename);
        assertEquals("Anna", dao.findByUid("u1").getNickname());
    }

    @Test
    public void cameraConfigSavesAndReadsBack() {
        CameraConfig config = new CameraConfig(helper, Looper.getMainLooper());
        // Nothing is saved yet, so camera id 1 here, and the grid flag read later on the reopened
        // config, are the defaults.
        assertEquals(1, config.getCameraId());
        config.setCameraId(0);
        assertEquals(0, config.getCameraId());
        // Idling the main looper runs the write queued by setCameraId, so the second CameraConfig
        // reads the saved 0 from the database and not a default.
        shadowOf(Looper.getMainLooper()).idle();

        CameraConfig reopened = new CameraConfig(helper, Looper.getMainLooper());
        assertEquals(0, reopened.getCameraId());
        assertTrue(reopened.isGridEnabled());
    }

    @Test
    public void aCloseWaitsForTheWriteRunningOnTheConfigsLooper() throws Exception {
        // the forced logout closes the config on the main thread while its looper may be writing a commit
        CountDownLatch writing = new CountDownLatch(1);
        // writing signals that the writer thread is inside getWritableDatabase; resume lets it
        // continue, with a 5 second cap so a stuck test still ends.
        CountDownLatch resume = new CountDownLatch(1);
        // The override pauses only on the thread named "config writer", so the closing thread and
        // any other caller get the database at once.
        CommonDatabaseHelper slowHelper = new CommonDatabaseHelper(RuntimeEnvironment.getApplication()) {
            @Override
            public SQLiteDatabase getWritableDatabase() {
                SQLiteDatabase db = super.getWritableDatabase();
                if (Thread.currentThread().getName().equals("config writer")) {
                    writing.countDown();
                    try {
                        resume.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return db;
            }
        };
        SysConfigDao config = new SysConfigDao(slowHelper, Looper.getMainLooper());
        // A pending value gives flush something to write on the writer thread; the empty string is
        // the value checked after reopening.
        config.setString(1, "");
        List<Throwable> failures = new ArrayList<>();
        Thread writer = new Thread(() -> {
            try {
                config.flush();
            } catch (Throwable e) {
                failures.add(e);
            }
        }, "config writer");
        writer.start();
        // Waits until the writer is paused inside getWritableDatabase, so the steps below run
        // while a write is in progress.
        assertTrue(writing.await(5, TimeUnit.SECONDS));

        // This value is set after the flush has started, so the reopened config sees it only if
        // the close that follows writes it too.
        config.setInt(2, 1);
        Thread closer = new Thread(config::close);
        closer.start();
        // After 500 ms the closer must still be alive, which shows close waits for the paused
        // write instead of returning or closing the database under it.
        closer.join(500);
        assertTrue(closer.isAlive());
        // Releasing the writer lets flush finish and then lets close go on; both joins wait
        // without a timeout.
        resume.countDown();
        writer.join();
        closer.join();

        // Exceptions thrown by flush on the writer thread are collected in this list. It is read
        // only after join, which makes the writer's additions visible to this thread.
        assertTrue(failures.toString(), failures.isEmpty());
        // Reopens through the plain helper to read what the blocked flush and the close together
        // left in the database.
        SysConfigDao reopened = new SysConfigDao(helper, Looper.getMainLooper());
        assertEquals("", reopened.getString(1));
        assertEquals(1, reopened.getInt(2, -1));
    }

    @Test
    public void addColumnSkipsExistingColumn() {
        // The first call names a column the table has from its schema, and it must not fail; the
        // second call adds a new text column.
        BaseDatabaseHelper.addColumn(helper.getWritableDatabase(), "t_own_gallery", "motionSpeed", " real DEFAULT 0");
        BaseDatabaseHelper.addColumn(helper.getWritableDatabase(), "t_own_gallery", "extra", " text");
        // Selecting the new column succeeds only if addColumn created it, and the cursor then has
        // exactly one column.
        assertTrue(helper.getReadableDatabase().rawQuery("SELECT extra FROM t_own_gallery", null).getColumnCount() == 1);
    }

    @Test
    public void dateUtils2Formats() {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, milliseconds included, so the time is exact to the second
        // set next.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        long time = calendar.getTimeInMillis();
        assertEquals("2024-03-05", DateUtils2.formatDate(time));
        assertEquals("2024.03.05", DateUtils2.formatDotDate(time));
        // toDateLong packs the date as the digits of year, month and day in yyyyMMdd order into a
        // single number.
        assertEquals(20240305L, DateUtils2.toDateLong(time));
        assertEquals("1407", DateUtils2.formatHourMinute(time));
        assertEquals("2024年03月05日 14:07", DateUtils2.formatChineseDateTime(time));
        // An empty pattern falls back to the dash-separated date format, while a given pattern
        // such as dd/MM is applied as it is.
        assertEquals("2024-03-05", DateUtils2.formatDateOrDefault(time, ""));
        assertEquals("05/03", DateUtils2.formatDateOrDefault(time, "dd/MM"));
        assertTrue(DateUtils2.isSameDay(time, DateUtils2.getStartOfDay(time)));
        // One millisecond past the end of the day falls on the next day, so isSameDay turns false
        // there.
        assertFalse(DateUtils2.isSameDay(time, DateUtils2.getEndOfDay(time) + 1));
    }

    @Test
    public void publishDaoStoresTaskWithResources() {
        Context context = RuntimeEnvironment.getApplication();
        // user.db is deleted before UserDatabase opens it, so the test starts with the current
        // schema and no tasks.
        context.deleteDatabase("user.db");
        UserDatabase database = new UserDatabase(context);
        try {
            PublishDao dao = new PublishDao(database);
            List<String> events = new ArrayList<>();
            // Only type-2 events are recorded. Because events.get(0) is the state change, the
            // insert added nothing to this list.
            dao.addChangeListener(2, (type, key, flag) -> events.add(type + ":" + key + ":" + flag));

            PublishResource resource = new PublishResource();
            resource.setPath("/sdcard/a.jpg");
            resource.setMd5("m1");
            PublishTask task = new PublishTask();
            task.setType(8);
            task.setState(0);
            task.setClassId("c1");
            task.setChildIds(Arrays.asList("k1", "k2"));
            task.setContent("hello");
            task.setCreateTime(1234L);
            task.setResources(new ArrayList<>(Arrays.asList(resource)));
            // insert writes the generated id back onto the task, which the positive-id check
            // shows.
            dao.insert(task);
            assertTrue(task.getId() > 0);

            PublishTask loaded = dao.queryById(task.getId());
            assertEquals(8, loaded.getType());
            assertEquals("c1", loaded.getClassId());
            // Child ids and the resource list come back intact, so list fields survive storage and
            // the resources are stored with their task.
            assertEquals(Arrays.asList("k1", "k2"), loaded.getChildIds());
            assertEquals("hello", loaded.getContent());
            assertEquals(1234L, loaded.getCreateTime());
            assertEquals(1, loaded.getResources().size());
            assertEquals("m1", loaded.getResources().get(0).getMd5());

            dao.updateState(loaded, 3);
            assertEquals(3, dao.queryById(task.getId()).getState());
            // updateState reports through the type-2 listener, with the task id as key and flag
            // 64.
            assertEquals("2:" + task.getId() + ":64", events.get(0));
        } finally {
            database.close();
        }
    }

    @Test
    public void aVersion7UserDatabaseUpgradesAndGetsTheFullPublishTable() {
        // an install still on version 7, before t_publish existed, opens its user.db after the app update
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("user.db");
        // Builds a version-7 user.db by hand with no t_publish table, so opening it through
        // UserDatabase must run the upgrade path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("user.db"), null);
        old.execSQL("CREATE TABLE entities (uid text PRIMARY KEY, nickname text, avatarUrl text, type integer, "
                + "birthdate integer, fanscount integer, updatetime integer, isbanned integer, unpublish integer)");
        old.execSQL("CREATE TABLE userconfig (key integer PRIMARY KEY, value text)");
        old.execSQL("CREATE TABLE entityrelation (id text PRIMARY KEY, entitya text, entityb text, "
                + "relation_type integer, param_long1 integer, param_long2 integer, param_long3 integer)");
        old.execSQL("CREATE TABLE downloadtasks (id INTEGER PRIMARY KEY AUTOINCREMENT, type integer, state integer)");
        old.execSQL("CREATE TABLE memories (id text PRIMARY KEY)");
        old.execSQL("CREATE TABLE memoryrelation (id text PRIMARY KEY)");
        old.setVersion(7);
        old.close();

        // Opening the helper and calling getWritableDatabase runs the upgrade from version 7 to
        // the current version.
        UserDatabase database = new UserDatabase(context);
        try {
            Set<String> columns = new HashSet<>();
            try (Cursor cursor = database.getWritableDatabase().rawQuery("PRAGMA table_info(t_publish)", null)) {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
            // Checks all the listed columns, so the upgrade must create t_publish with every one
            // of them and not only the table itself.
            assertTrue(columns.toString(), columns.containsAll(Arrays.asList("state", "smart_id", "publish_to",
                    "publish_title", "group_id", "compress_retry_count", "net_retry_count")));
        } finally {
            database.close();
        }
    }

    @Test
    public void wordBankCountsOnlyTheRecordsOfEachTag() {
        WordBankDao bank = new WordBankDao(helper);
        bank.insert(new WordBankInfo("s1", "Played in the sun", "Outdoor", "tag-out"));
        bank.insert(new WordBankInfo("s2", "Ran a long way", "Outdoor", "tag-out"));
        bank.insert(new WordBankInfo("s3", "Painted a cat", "Art", "tag-art"));
        // Only s3, tagged tag-art, gets a record, so the counts must come out per tag: zero for
        // tag-out and one for tag-art.
        new WordRecordDao(helper).insert(new WordRecordInfo("c1", "o1", "k1", "s3", 0, 1));

        Map<String, Integer> ranks = new HashMap<>();
        // getAllWithCounts carries each tag's count in rank. Keying the map by tag id keeps the
        // checks independent of row order.
        for (WordBankInfo tag : bank.getAllWithCounts()) {
            ranks.put(tag.getTagId(), tag.getRank());
        }
        assertEquals(Integer.valueOf(0), ranks.get("tag-out"));
        assertEquals(Integer.valueOf(1), ranks.get("tag-art"));
    }
}
