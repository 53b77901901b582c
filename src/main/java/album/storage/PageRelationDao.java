/*
 * Reads and writes page rows of the t_page_relation table as PageRelationInfo entities, keyed by
 * SQLite rowid through the base DAO. Each read builds a selection or raw SQL and runs it through
 * the instrumentation helper. It then either hands the cursor to the base converters or walks it
 * directly, closing it with closeFinally. Join queries against t_album_relation, t_album_order and
 * t_element_relation select page rows, and the ones grouped by a.order_id keep one page per order.
 * Most bulk writes collect the affected rowids in a HashSet, apply per-row updates or deletes
 * inside a transaction, and afterwards pass that set to notifyRowsChanged. The diff-storing
 * methods write state 1, markPagesUnsynced writes 0, and several readers filter or test state
 * against 1.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;
import app.data.base.ConvertException;
import app.data.local.AccountInfo;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Page database access object.
 */
@NBSInstrumented
public final class PageRelationDao extends BaseDao<Long, PageRelationInfo> {

    /**
     * Tag given to the logger when findSyncedPages skips a row that fails to convert; it is set
     * once in the constructor and never changes.
     */
    private final String logTag;

    /**
     * Passes t_page_relation as the table and rowid as the key column to the base DAO;
     * getTableName is used throughout this class to name the table. Java requires the super call
     * first, so the null check on helper runs only after the base constructor has received it.
     */
    public PageRelationDao(SQLiteOpenHelper helper) {
        super("t_page_relation", "rowid", helper);

        Intrinsics.checkNotNullParameter(helper, "helper");
        logTag = "PageRelationDao";
    }

    /**
     * Get all entities.
     */
    public final List<PageRelationInfo> getAll() {
        // SQLite leaves rowid out of "*" unless the table aliases it with an INTEGER PRIMARY KEY,
        // so it is listed explicitly to give each entity its key.
        String[] projection = {"*", "rowid"};
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        String groupBy = null;
        String having = null;

        // Read methods fetch the database from the open helper on every call instead of holding it
        // in a field.
        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        // Because db is declared as SQLiteDatabase, the instanceof test holds for any non-null
        // database, so the query runs through the instrumentation helper with the same arguments.
        // The same pattern recurs for most queries, updates and deletes below.
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        // cursorToEntities from the base DAO turns the rows into entities; the following check
        // throws if it returns null, so callers receive a list or an exception.
        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Get pages that have tag set, one per theme.
     */
    public final List<PageRelationInfo> getTaggedPages() {
        String[] projection = {"*", "rowid"};
        // With "0" bound, only rows whose tag compares above 0 are kept; a NULL tag never matches,
        // since the comparison yields NULL.
        String selection = "tag > ?";
        String[] selectionArgs = new String[]{"0"};
        // GROUP BY theme with no aggregate collapses each theme's tagged rows into one, and SQLite
        // fills the other columns from one row of the group without saying which. With three
        // tagged pages in theme T, exactly one of them is returned for T.
        String groupBy = "theme";
        String having = null;
        // The sort applies to the grouped rows, so themes come back ordered by the position of
        // whichever row stood for them.
        String sortOrder = "position ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Returns the pages of one theme in ascending position, at most one per distinct position.
     */
    public final List<PageRelationInfo> findByTheme(String theme) {
        Intrinsics.checkNotNullParameter(theme, "theme");

        String[] projection = {"*", "rowid"};
        String selection = "theme = ?";
        String[] selectionArgs = new String[]{theme};
        // Grouping by position keeps one row per position within the theme, so two pages that both
        // sit at position 3 come back as a single entity with column values from one of them.
        String groupBy = "position";
        String having = null;
        String sortOrder = "position ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Returns every page matching the order, user and album ids together, ordered by album_index;
     * the three ids are bound as arguments, not spliced into the SQL text.
     */
    public final List<PageRelationInfo> findByOrderUserAlbum(String orderId, String userId, String albumId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(albumId, "albumId");

        String[] projection = new String[]{"rowid", "*"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // Locale.ENGLISH pins the formatting so the column names substitute the same way whatever
        // the device locale is.
        Locale locale = Locale.ENGLISH;
        String format = "%s = ? AND %s = ? AND %s = ?";
        Object[] args = new Object[]{"order_id", "user_id", "album_id"};
        // Yields "order_id = ? AND user_id = ? AND album_id = ?", whose placeholders take
        // selectionArgs in the same order: orderId, userId, albumId.
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{orderId, userId, albumId};
        String groupBy = null;
        String having = null;
        String sortOrder = "album_index ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Same filter as findByOrderUserAlbum plus a condition on diff, so only pages of that order,
     * user and album that carry a non-blank diff come back, sorted by album_index.
     */
    public final List<PageRelationInfo> findNonEmptyDiffPages(String orderId, String userId, String albumId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(albumId, "albumId");

        String[] projection = new String[]{"rowid", "*"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        // trim(diff) != '' drops blank and NULL diffs. A diff of "   " trims to '' and fails. A
        // NULL diff makes the comparison NULL, which SQLite treats as not matching.
        String format = "%s = ? AND %s = ? AND %s = ? AND trim(%s) != ''";
        Object[] args = new Object[]{"order_id", "user_id", "album_id", "diff"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{orderId, userId, albumId};
        String groupBy = null;
        String having = null;
        String sortOrder = "album_index ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Collects each distinct theme name into a list sorted by album_index and closes the cursor
     * before returning.
     */
    public final List<String> getThemes() {
        // DISTINCT(theme) is aliased back to theme so that getColumnIndex("theme") finds the
        // column.
        String[] projection = new String[]{"DISTINCT(theme) as theme"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // A theme present at several album_index values is still listed once, and the query does
        // not fix which of those indexes decides its place.
        String sortOrder = "album_index";

        List<String> themes = new ArrayList<>();
        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        // failure records any throwable from the loop so that closeFinally attaches a close error
        // to it as suppressed instead of replacing it; on normal exit the cursor is simply closed.
        Throwable failure = null;
        try {
            // moveToFirst returns false on an empty result, which skips the do-while and leaves
            // the list empty.
            if (cursor.moveToFirst()) {
                do {
                    String theme = cursor.getString(cursor.getColumnIndex("theme"));
                    // DISTINCT keeps NULL as one value, so a NULL theme makes getString return
                    // null and this check throw; the method needs every row to carry a theme.
                    Intrinsics.checkNotNullExpressionValue(theme, "it.getString(it.getColumnIndex(\"theme\"))");
                    themes.add(theme);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return themes;
    }

    /**
     * orderId names the order to leave out: the query returns, for each other order in the given
     * album, one page at position 0 of a sheet whose album relation has type 1.
     */
    public final List<PageRelationInfo> findByAlbumAndOrder(String albumId, String orderId) {
        Intrinsics.checkNotNullParameter(albumId, "albumId");
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // Formatted, this reads SELECT a.*,a.rowid FROM t_page_relation a INNER JOIN
        // t_album_relation b WHERE a.album_id = b.album_id AND a.sheet_id = b.sheet_id AND
        // a.position = ? AND b.type = ? AND b.album_id = ? AND a.order_id != ? GROUP BY
        // a.order_id.
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = ? AND b.%s = ? AND b.%s = ? AND a.%s != ? GROUP BY a.%s";
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_relation", "album_id", "album_id", "sheet_id", "sheet_id", "position", "type", "album_id", "order_id", "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        // The bind values line up with the four placeholders: position 0, type 1, the album id and
        // the excluded order id. With orders A, B and C in the album and orderId B, the list holds
        // one page for A and one for C.
        List<PageRelationInfo> list = getRawQueryEntities(sql, new String[]{"0", String.valueOf(1), albumId, orderId});
        Intrinsics.checkNotNullExpressionValue(list, "getRawQueryEntities(sql,\u2026ing(), albumId, orderId))");
        return list;
    }

    /**
     * Same join as findByAlbumAndOrder without album or order filters: one position-0 page on a
     * type-1 sheet for each order that has one, across the whole table.
     */
    public final List<PageRelationInfo> findRelatedPages() {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = %d AND b.%s = %d GROUP BY a.%s";
        // The numbers 0 and 1 are written into the SQL text through %d, so the raw query needs no
        // bind arguments and passes null.
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_relation", "album_id", "album_id", "sheet_id", "sheet_id", "position", Integer.valueOf(0), "type", Integer.valueOf(1), "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> list = getRawQueryEntities(sql, (String[]) null);
        Intrinsics.checkNotNullExpressionValue(list, "getRawQueryEntities(sql, null)");
        return list;
    }

    /**
     * Three-way join: the page must match a t_album_relation row on album and sheet with type 1,
     * and a t_album_order row on order whose state equals the argument; position must be 0. One
     * page per order comes back.
     */
    public final List<PageRelationInfo> findByOrderState(int state) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b INNER JOIN %s c WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = c.%s AND a.%s = %d AND b.%s = %d AND c.%s = %d GROUP BY a.%s";
        // The seventeen arguments fill the seventeen placeholders in order. state is formatted
        // with %d under Locale.ENGLISH, so a value such as 2 becomes the ASCII digit 2 whatever
        // the device locale; Java's formatter would otherwise use the locale's digits.
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_relation", "t_album_order", "album_id", "album_id", "sheet_id", "sheet_id", "order_id", "order_id", "position", Integer.valueOf(0), "type", Integer.valueOf(1), "state", Integer.valueOf(state), "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> list = getRawQueryEntities(sql, (String[]) null);
        Intrinsics.checkNotNullExpressionValue(list, "getRawQueryEntities(sql, null)");
        return list;
    }

    /**
     * Returns the position-0 page of a type-1 sheet for the given order, or null when the order
     * has none; GROUP BY a.order_id leaves at most one row for a single order, so get(0) is that
     * row.
     */
    public final PageRelationInfo findFirstByOrder(String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = %d AND b.%s = %d AND a.%s = ? GROUP BY a.%s";
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_relation", "album_id", "album_id", "sheet_id", "sheet_id", "position", Integer.valueOf(0), "type", Integer.valueOf(1), "order_id", "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> pages = getRawQueryEntities(sql, new String[]{orderId});
        return !pages.isEmpty() ? pages.get(0) : null;
    }

    /**
     * Joins pages to t_album_order on both album and order, and filters position 0 and type 2 on
     * the page row itself rather than on the joined table; one page per order results.
     */
    public final List<PageRelationInfo> findAlbumOrderPages() {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // Formatted, the tail reads a.position = 0 AND a.type = 2 GROUP BY a.order_id, with no
        // bind placeholders.
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = %d AND a.%s = %d GROUP BY a.%s";
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_order", "album_id", "album_id", "order_id", "order_id", "position", Integer.valueOf(0), "type", Integer.valueOf(2), "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> list = getRawQueryEntities(sql, (String[]) null);
        Intrinsics.checkNotNullExpressionValue(list, "getRawQueryEntities(sql, null)");
        return list;
    }

    /**
     * Like findAlbumOrderPages, but keyed on album_index 0 instead of position 0 and limited to
     * one bound order; returns that page or null.
     */
    public final PageRelationInfo findFirstAlbumOrderPage(String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = %d AND a.%s = %d AND a.%s = ? GROUP BY a.%s";
        // The single placeholder is a.order_id = ?, filled with orderId; every other value is
        // formatted into the text.
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_order", "album_id", "album_id", "order_id", "order_id", "album_index", Integer.valueOf(0), "type", Integer.valueOf(2), "order_id", "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> pages = getRawQueryEntities(sql, new String[]{orderId});
        return !pages.isEmpty() ? pages.get(0) : null;
    }

    /**
     * Filters album_index 0 and page type 2, and requires the joined t_album_order row to have the
     * given state; one page per matching order. findByOrderState filters position and a type-1
     * album relation instead.
     */
    public final List<PageRelationInfo> findByStateInAlbumOrder(int state) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "SELECT a.*,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = %d AND a.%s = %d AND b.%s = %d GROUP BY a.%s";
        Object[] args = new Object[]{"rowid", "t_page_relation", "t_album_order", "album_id", "album_id", "order_id", "order_id", "album_index", Integer.valueOf(0), "type", Integer.valueOf(2), "state", Integer.valueOf(state), "order_id"};
        String sql = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> list = getRawQueryEntities(sql, (String[]) null);
        Intrinsics.checkNotNullExpressionValue(list, "getRawQueryEntities(sql, null)");
        return list;
    }

    public final kotlin.Pair<String, Long> getLatestModifier() {
        // With MAX as the only aggregate, SQLite takes last_modified_user from the row that holds
        // the largest time. On an empty table, or when no page has an editor, that name is NULL,
        // and null comes back: the choose dialog then leaves the local side out.
        String[] projection = new String[]{"last_modified_user", "MAX(last_modified_time) as time"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("last_modified_user"))) {
                String lastModifiedUser = cursor.getString(cursor.getColumnIndex("last_modified_user"));
                // The MAX value is read through the alias time given in the projection, not
                // through the column name.
                long lastModifiedTime = cursor.getLong(cursor.getColumnIndex("time"));
                return new kotlin.Pair<>(lastModifiedUser, lastModifiedTime);
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return null;
    }

    /**
     * Builds a map from order_id to whether the row's state is 1, reading only rows with state 1,
     * so each entry added is true and orders without such a row are absent.
     */
    public final HashMap<String, Boolean> getOrderStateMap() {
        String[] projection = new String[]{"state", "order_id"};
        HashMap<String, Boolean> states = new HashMap<>();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s=?";
        Object[] args = new Object[]{"state"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{String.valueOf(1)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    // An order with several state-1 pages is put repeatedly; the HashMap keeps a
                    // single key per order id.
                    states.put(cursor.getString(cursor.getColumnIndex("order_id")), cursor.getInt(cursor.getColumnIndex("state")) == 1);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return states;
    }

    /**
     * Counts the pages whose state is 1 with a raw COUNT(*) query; the alias CTN names the result
     * column.
     */
    public final int countByState() {
        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "SELECT count(*) as CTN FROM %s WHERE %s =?";
        Object[] args = new Object[]{"t_page_relation", "state"};
        String sql = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{String.valueOf(1)};
        SQLiteDatabase instrumentedDb = db;
        // rawQuery takes the full SQL with one ? placeholder, bound to "1".
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.rawQuery(sql, selectionArgs):NBSSQLiteInstrumentation.rawQuery(instrumentedDb, sql, selectionArgs);
        int count = 0;

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    // COUNT(*) yields exactly one row, so the loop body runs once and count holds
                    // that value; the initial 0 stays only if no row came back.
                    count = cursor.getInt(cursor.getColumnIndex("CTN"));
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return count;
    }

    public final int countOrders() {
        // COUNT(DISTINCT(order_id)) counts each order once however many pages it has and skips
        // NULL order ids; pages of orders X, X and Y give 2.
        String[] projection = new String[]{"COUNT(DISTINCT(order_id)) AS CTN"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                // Returning from inside the try still runs the finally, so the cursor is closed
                // before the count reaches the caller.
                return cursor.getInt(cursor.getColumnIndex("CTN"));
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return 0;
    }

    /**
     * Looks up one row by rowid and returns its order_id paired with whether state equals 1, or
     * null when the rowid does not exist.
     */
    public final kotlin.Pair<String, Boolean> findByRowIdState(long rowId) {
        String[] projection = new String[]{"state", "order_id"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s=?";
        Object[] args = new Object[]{"rowid"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        // rowId is bound as its decimal string, and SQLite compares that against the integer
        // rowid.
        String[] selectionArgs = new String[]{String.valueOf(rowId)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                String orderId = cursor.getString(cursor.getColumnIndex("order_id"));
                // Any state value other than 1, including 0 or NULL read back as 0 by getInt,
                // becomes false.
                boolean state = cursor.getInt(cursor.getColumnIndex("state")) == 1;
                return new kotlin.Pair<>(orderId, state);
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return null;
    }

    /**
     * Returns the diff of the page matched by all five keys, or null when no such row exists; a
     * matching row whose diff is NULL also yields null through getString.
     */
    public final String getDiffByPage(String orderId, String userId, String albumId, String sheetId, String pageId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(albumId, "albumId");
        Intrinsics.checkNotNullParameter(sheetId, "sheetId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");

        String[] projection = new String[]{"diff"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?";
        Object[] args = new Object[]{"order_id", "user_id", "album_id", "sheet_id", "page_id"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{orderId, userId, albumId, sheetId, pageId};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        // LIMIT 1 stops at the first match; if several rows share the five keys, which one comes
        // back is not fixed, since no sort order is given.
        String limit = "1";

        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        String tableName = this.getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("diff"));
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return null;
    }

    /**
     * Loads the entity with the given rowid, or null when none exists.
     */
    public final PageRelationInfo findByRowId(long rowId) {
        String[] projection = new String[]{"*", "rowid"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        // The rowid goes straight into the SQL via %d; Locale.ENGLISH keeps the digits ASCII, so
        // rowid 42 becomes rowid=42 on any device locale.
        String format = "%s=%d";
        Object[] args = new Object[]{"rowid", rowId};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = "1";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        // LIMIT 1 leaves at most one entity, so the first element, when present, is the whole
        // answer.
        return !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * Unlike its sibling lookups, this one goes through the base queryEntities helper with the
     * same five-key selection.
     */
    public final PageRelationInfo findByKeys(String orderId, String userId, String albumId, String sheetId, String pageId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(albumId, "albumId");
        Intrinsics.checkNotNullParameter(sheetId, "sheetId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?";
        Object[] args = new Object[]{"order_id", "user_id", "album_id", "sheet_id", "page_id"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        List<PageRelationInfo> list = queryEntities(selection, new String[]{orderId, userId, albumId, sheetId, pageId});
        // The null-or-empty test covers both a null result and no match, returning null for
        // either; otherwise the first entity is used.
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    /**
     * Returns the rowid of the first row matching the five keys, or null when nothing matches; the
     * boxed Long return type carries the null case.
     */
    public final Long getRowIdByKeys(String orderId, String userId, String albumId, String sheetId, String pageId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(albumId, "albumId");
        Intrinsics.checkNotNullParameter(sheetId, "sheetId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");

        String[] projection = new String[]{"rowid"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?";
        Object[] args = new Object[]{"order_id", "user_id", "album_id", "sheet_id", "page_id"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{orderId, userId, albumId, sheetId, pageId};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = "1";

        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        String tableName = this.getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("rowid"));
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return null;
    }

    /**
     * Returns the pages at the given album_index that belong to any order other than orderId.
     */
    public final List<PageRelationInfo> findOtherInAlbumIndex(int albumIndex, String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        String[] projection = new String[]{"rowid", "*"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "%s = ?  AND %s != ? ";
        Object[] args = new Object[]{"album_index", "order_id"};
        String selection = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        // albumIndex is bound as text, so 3 becomes "3" and SQLite compares it against the stored
        // index.
        String[] selectionArgs = new String[]{String.valueOf(albumIndex), orderId};
        String groupBy = null;
        String having = null;
        // Every returned row shares one album_index, so this sort leaves the row order to SQLite.
        String sortOrder = "album_index ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Counts pages in the theme at one position. Theme T with two pages at position 2 returns 2
     * here, while findByTheme would show them as a single grouped row.
     */
    public final int countByThemeAndPosition(String theme, int position) {
        Intrinsics.checkNotNullParameter(theme, "theme");

        String[] projection = new String[]{"COUNT(1) AS CTN"};
        String selection = "theme = ? AND position = ?";
        String[] selectionArgs = new String[]{theme, String.valueOf(position)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("CTN"));
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return 0;
    }

    /**
     * Find pages by element type.
     */
    public final List<PageRelationInfo> findPagesByElementType(int type) {
        // The outer try catches any throwable only to pass it to rethrowUnchecked, which throws it
        // again unchanged; this lets a checked exception from convertFrom leave the method without
        // a throws clause.
        try {
            List<PageRelationInfo> list = new ArrayList<>();
            SQLiteDatabase db = getOpenHelper().getReadableDatabase();
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Locale locale = Locale.ENGLISH;
            // Formatted: SELECT b.rowid,b.* FROM t_element_relation a INNER JOIN t_page_relation b
            // WHERE a.type = ? AND a.order_id = b.order_id AND a.page_id = b.page_id. There is no
            // grouping, so a page with two elements of the type appears twice.
            String format = "SELECT b.%s,b.* FROM %s a INNER JOIN %s b WHERE a.%s = ?  AND a.%s = b.%s AND a.%s = b.%s";
            Object[] args = new Object[]{"rowid", "t_element_relation", "t_page_relation", "type", "order_id", "order_id", "page_id", "page_id"};
            String sql = String.format(locale, format, Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
            String[] selectionArgs = new String[]{String.valueOf(type)};
            SQLiteDatabase instrumentedDb = db;
            Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.rawQuery(sql, selectionArgs):NBSSQLiteInstrumentation.rawQuery(instrumentedDb, sql, selectionArgs);

            Throwable failure = null;
            try {
                if (cursor.moveToFirst()) {
                    do {
                        PageRelationInfo info = new PageRelationInfo();
                        Intrinsics.checkNotNullExpressionValue(cursor, "cursor");
                        // Each row is converted into a fresh PageRelationInfo. The first
                        // conversion failure aborts the whole method, unlike findSyncedPages,
                        // which logs and skips the bad row.
                        info.convertFrom(cursor);
                        list.add(info);
                    } while (cursor.moveToNext());
                }
                Unit unit = Unit.INSTANCE;
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                kotlin.io.CloseableKt.closeFinally(cursor, failure);
            }

            return list;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Returns every page of the theme sorted by position; unlike findByTheme there is no grouping,
     * so pages sharing a position all appear.
     */
    public final List<PageRelationInfo> findByThemeOrdered(String theme) {
        Intrinsics.checkNotNullParameter(theme, "theme");

        String[] projection = {"*", "rowid"};
        String selection = "theme = ?";
        String[] selectionArgs = new String[]{theme};
        String groupBy = null;
        String having = null;
        String sortOrder = "position ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Find pages by userId.
     */
    public final List<PageRelationInfo> findByUser(String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");

        String[] projection = new String[]{"rowid", "*"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s = ? ";
        Object[] args = new Object[]{"user_id"};
        // Matches every page of the user across all orders and albums; the trailing space in the
        // format does not change the SQL.
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{userId};
        String groupBy = null;
        String having = null;
        String sortOrder = "album_index ASC";

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        List<PageRelationInfo> list = cursorToEntities(cursor);
        Intrinsics.checkNotNullExpressionValue(list, "cursorToEntities(cursor)");
        return list;
    }

    /**
     * Whether there is data at all.
     */
    public final boolean hasRows() {
        // Selecting only rowid with LIMIT 1 keeps the check to a single row, and moveToFirst
        // reports whether that row exists.
        String[] projection = new String[]{"rowid"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = "1";

        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        String tableName = this.getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        boolean hasFirst;
        Throwable failure = null;
        try {
            // The result is stored before the finally closes the cursor and is returned
            // afterwards.
            hasFirst = cursor.moveToFirst();
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return hasFirst;
    }

    /**
     * Whether the first row of the order has state 1.
     */
    public final boolean isOrderSynced(String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        String[] projection = new String[]{"state"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s=?";
        Object[] args = new Object[]{"order_id"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{orderId};
        String groupBy = null;
        String having = null;
        // No sort order is given, so for an order whose rows have mixed states the row tested is
        // whichever SQLite returns first; only that row decides the answer.
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("state")) == 1;
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        // An order with no rows counts as not synced.
        return false;
    }

    /**
     * Sets state 0 and the given diffs on the listed pages; returns the number of distinct rows.
     */
    public final int markPagesUnsynced(List<PageRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");

        // A set, so an item listed twice is updated twice but counted once in the returned number.
        HashSet<Long> rowIds = new HashSet<>();

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s=?";
        Object[] args = new Object[]{"rowid"};
        String rowSelection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(rowSelection, "java.lang.String.format(locale, format, *args)");

        // One ContentValues object is reused for every row. state, time and user are set once
        // here, so all listed pages get the same timestamp, and only diff is replaced per item.
        ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("last_modified_time", System.currentTimeMillis());

        AccountStorage accountStorage = DataCenter.getAccountStorage();
        AccountInfo account = accountStorage != null ? accountStorage.getAccount() : null;
        String lastModifiedUser = account != null ? account.getNickname() : null;
        // With no account storage, no account or no nickname, the user column is written as an
        // empty string rather than NULL.
        if (lastModifiedUser == null) {
            lastModifiedUser = "";
        }

        values.put("last_modified_user", lastModifiedUser);

        // Writable database. The transaction groups the row updates so they commit together; if an
        // exception escapes the loop, endTransaction runs without setTransactionSuccessful and all
        // of them roll back.
        SQLiteDatabase writeDb = getOpenHelper().getWritableDatabase();
        writeDb.beginTransaction();

        try {
            Iterator<PageRelationInfo> iterator = list.iterator();

            while (iterator.hasNext()) {
                PageRelationInfo pageRelationInfo = iterator.next();
                Long rowId = pageRelationInfo.getRowId();
                rowIds.add(rowId);
                // put overwrites the previous item's diff in the shared values, so each update
                // carries its own item's diff.
                values.put("diff", pageRelationInfo.getDiff());
                String tableName = this.getTableName();
                // The item's rowid fills the only placeholder of rowid=?; an item whose row no
                // longer exists updates nothing but still adds its rowid to the set.
                String[] whereArgs = new String[]{String.valueOf(rowId)};
                SQLiteDatabase instrumentedDb = writeDb;
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    writeDb.update(tableName, values, rowSelection, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, rowSelection, whereArgs);
                }
            }

            writeDb.setTransactionSuccessful();
        } finally {
            writeDb.endTransaction();
        }

        // Listeners are told after the transaction ends, with the collected rowids; this call
        // passes 1 as the last argument where the other update methods pass -1.
        notifyRowsChanged(2, rowIds, 1);
        return rowIds.size();
    }

    /**
     * Copies the diff and modification data of the info onto all tagged pages of its theme.
     */
    public final void markThemeSynced(PageRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "SELECT %s FROM %s WHERE %s = ? AND %s > ? ";
        Object[] args = new Object[]{"rowid", "t_page_relation", "theme", "tag"};
        String sql = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        // Selects the rowids of pages in the info's theme whose tag compares above 0; the info's
        // own rowid plays no part.
        String[] selectionArgs = new String[]{info.getTheme(), "0"};
        HashSet<Long> rowIds = new HashSet<>();
        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.rawQuery(sql, selectionArgs):NBSSQLiteInstrumentation.rawQuery(instrumentedDb, sql, selectionArgs);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    Long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
                    rowIds.add(rowId);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        // Unlike markPagesSynced, the user, time and version come from info instead of the current
        // account and clock, and state is forced to 1.
        ContentValues values = new ContentValues();
        values.put("last_modified_user", info.getLastModifiedUser());
        values.put("last_modified_time", info.getLastModifiedTime());
        values.put("version", info.getVersion());
        values.put("diff", info.getDiff());
        values.put("state", 1);

        StringCompanionObject rowIdStringCompanion = StringCompanionObject.INSTANCE;
        Locale rowIdLocale = Locale.ENGLISH;
        String rowIdFormat = "rowid = ?";
        Object[] rowIdArgs = new Object[0];
        // Formatting with an empty argument array returns "rowid = ?" unchanged; the placeholder
        // is filled per row below.
        String rowIdSelection = String.format(rowIdLocale, rowIdFormat, Arrays.copyOf(rowIdArgs, rowIdArgs.length));
        Intrinsics.checkNotNullExpressionValue(rowIdSelection, "java.lang.String.format(locale, format, *args)");

        // The read above finishes and closes its cursor before the write transaction starts, so
        // the updates work from the collected rowid set alone.
        db.beginTransaction();

        try {
            Iterator<Long> iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                Long rowId = iterator.next();
                String[] whereArgs = new String[]{String.valueOf(rowId)};
                String tableName = this.getTableName();
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    db.update(tableName, values, rowIdSelection, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, rowIdSelection, whereArgs);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The notification is sent even when no rows matched, with an empty set.
        notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Move the pages of an order from one album to another album.
     */
    public final void reassignAlbum(String newAlbumId, String albumId, String orderId) {
        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        // Aliasing rowid as rowid makes the result column name exactly "rowid" for getColumnIndex.
        String format = "SELECT %s as %s FROM %s WHERE %s = ? AND %s = ? ";
        Object[] args = new Object[]{"rowid", "rowid", "t_page_relation", "order_id", "album_id"};
        String sql = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        // The bind order follows the SQL: the order id first, then the current album id.
        String[] selectionArgs = new String[]{orderId, albumId};
        HashSet<Long> rowIds = new HashSet<>();
        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.rawQuery(sql, selectionArgs):NBSSQLiteInstrumentation.rawQuery(instrumentedDb, sql, selectionArgs);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    Long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
                    rowIds.add(rowId);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        ContentValues values = new ContentValues();
        // Only album_id is written; state, diff and the modification fields keep their stored
        // values.
        values.put("album_id", newAlbumId);
        StringCompanionObject rowIdStringCompanion = StringCompanionObject.INSTANCE;
        Locale rowIdLocale = Locale.ENGLISH;
        String rowIdFormat = "rowid = ?";
        Object[] rowIdArgs = new Object[0];
        String whereArgs = String.format(rowIdLocale, rowIdFormat, Arrays.copyOf(rowIdArgs, rowIdArgs.length));
        Intrinsics.checkNotNullExpressionValue(whereArgs, "java.lang.String.format(locale, format, *args)");

        db.beginTransaction();

        try {
            Iterator<Long> iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                Long rowId = iterator.next();
                // Each collected rowid is bound on its own, so one update statement runs per row.
                String[] whereValues = new String[]{String.valueOf(rowId)};
                String tableName = this.getTableName();
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    db.update(tableName, values, whereArgs, whereValues);
                } else {
                    NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, whereArgs, whereValues);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Stores the diffs of the listed pages with state 1, the current time and the current user.
     */
    public final void markPagesSynced(List<PageRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        ContentValues values = new ContentValues();
        HashSet<Long> rowIds = new HashSet<>();
        values.put("state", 1);
        // A single timestamp taken before the loop is shared by every listed page.
        values.put("last_modified_time", System.currentTimeMillis());

        AccountStorage accountStorage = DataCenter.getAccountStorage();
        AccountInfo account = accountStorage != null ? accountStorage.getAccount() : null;
        String lastModifiedUser = account != null ? account.getNickname() : null;
        // A null nickname is stored as NULL, unlike markPagesUnsynced, which substitutes an empty
        // string; getLatestModifier then returns null if that row holds the latest time.
        values.put("last_modified_user", lastModifiedUser);

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "rowid = ?";
        Object[] args = new Object[0];
        String rowIdSelection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(rowIdSelection, "java.lang.String.format(locale, format, *args)");

        db.beginTransaction();

        try {
            Iterator<PageRelationInfo> iterator = list.iterator();

            while (iterator.hasNext()) {
                PageRelationInfo pageRelationInfo = iterator.next();
                long rowId = pageRelationInfo.getRowId();
                rowIds.add(Long.valueOf(rowId));
                // diff is the only value replaced per item; state, time and user stay as set
                // before the loop.
                values.put("diff", pageRelationInfo.getDiff());
                String[] whereArgs = new String[]{String.valueOf(rowId)};
                String tableName = this.getTableName();
                SQLiteDatabase instrumentedDb = db;
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    db.update(tableName, values, rowIdSelection, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, rowIdSelection, whereArgs);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Applies each item's diff to all tagged pages of the item's theme.
     */
    public final void updateThemePages(List<PageRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale1 = Locale.ENGLISH;
        // Same rowid lookup as markThemeSynced, run once per item with that item's theme.
        String format = "SELECT %s as %s FROM %s WHERE %s = ? AND %s > ? ";
        Object[] args = new Object[]{"rowid", "rowid", "t_page_relation", "theme", "tag"};
        String sql = String.format(locale1, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        HashSet<Long> rowIds = new HashSet<>();
        ContentValues values = new ContentValues();
        values.put("state", 1);
        values.put("last_modified_time", System.currentTimeMillis());

        AccountStorage accountStorage = DataCenter.getAccountStorage();
        AccountInfo account = accountStorage != null ? accountStorage.getAccount() : null;
        String lastModifiedUser = account != null ? account.getNickname() : null;
        values.put("last_modified_user", lastModifiedUser);

        String rowIdFormat = "rowid = ?";
        Object[] rowIdArgs = new Object[0];
        String rowIdSelection = String.format(locale1, rowIdFormat, Arrays.copyOf(rowIdArgs, rowIdArgs.length));
        Intrinsics.checkNotNullExpressionValue(rowIdSelection, "java.lang.String.format(locale, format, *args)");
        Iterator<PageRelationInfo> itemIterator = list.iterator();

        // Each item gets its own read and its own transaction, so if a later item throws, the
        // themes already processed stay committed.
        while (itemIterator.hasNext()) {
            PageRelationInfo item = itemIterator.next();
            String[] selectionArgs = new String[]{item.getTheme(), "0"};
            HashSet<Long> themeRowIds = new HashSet<>();
            SQLiteDatabase instrumentedDb = db;
            Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.rawQuery(sql, selectionArgs):NBSSQLiteInstrumentation.rawQuery(instrumentedDb, sql, selectionArgs);

            Throwable failure = null;
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
                        themeRowIds.add(rowId);
                    } while (cursor.moveToNext());
                }

                Unit unit = Unit.INSTANCE;
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                kotlin.io.CloseableKt.closeFinally(cursor, failure);
            }

            // When two items share a theme, the later item's diff overwrites the earlier one on
            // the same rows: items (T, d1) then (T, d2) leave T's tagged pages holding d2.
            values.put("diff", item.getDiff());
            // The union over all items feeds the single notification after the loop; a row touched
            // for two items appears once.
            rowIds.addAll(themeRowIds);
            db.beginTransaction();

            try {
                Iterator<Long> rowIdIterator = themeRowIds.iterator();

                while (rowIdIterator.hasNext()) {
                    Long rowId = rowIdIterator.next();
                    String[] whereArgs = new String[]{String.valueOf(rowId)};
                    String tableName = this.getTableName();
                    SQLiteDatabase instrumentedDb2 = db;
                    if (!(instrumentedDb2 instanceof SQLiteDatabase)) {
                        db.update(tableName, values, rowIdSelection, whereArgs);
                    } else {
                        NBSSQLiteInstrumentation.update(instrumentedDb2, tableName, values, rowIdSelection, whereArgs);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Writes the info's diff with state 1, the current time and the account nickname to the single
     * row with the info's rowid. It runs without a transaction and then reports that one row
     * through notifyRowChanged.
     */
    public final void updateDiffById(PageRelationInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("diff", info.getDiff());
        values.put("state", 1);
        values.put("last_modified_time", System.currentTimeMillis());

        AccountStorage accountStorage = DataCenter.getAccountStorage();
        AccountInfo account = accountStorage != null ? accountStorage.getAccount() : null;
        String lastModifiedUser = account != null ? account.getNickname() : null;
        values.put("last_modified_user", lastModifiedUser);

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "rowid = ?";
        Object[] args = new Object[0];
        String whereClause = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(whereClause, "java.lang.String.format(locale, format, *args)");
        String[] whereArgs = new String[]{String.valueOf(info.getRowId())};
        String tableName = this.getTableName();
        SQLiteDatabase instrumentedDb = db;
        if (!(instrumentedDb instanceof SQLiteDatabase)) {
            db.update(tableName, values, whereClause, whereArgs);
        } else {
            NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, whereClause, whereArgs);
        }

        notifyRowChanged(2, info.getRowId(), -1);
    }

    /**
     * Targets the tagged rows of the theme argument, not of info's theme. Only info's diff is
     * used; time and user come from the clock and the current account.
     */
    public final void updateThemeDiff(String theme, PageRelationInfo info) {
        Intrinsics.checkNotNullParameter(theme, "theme");
        Intrinsics.checkNotNullParameter(info, "info");

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "SELECT %s as %s FROM %s WHERE %s = ? AND %s > ? ";
        Object[] args = new Object[]{"rowid", "rowid", "t_page_relation", "theme", "tag"};
        String sql = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(locale, format, *args)");
        // The bind values are the theme and "0", so only rows whose tag compares above 0 are
        // selected.
        String[] selectionArgs = new String[]{theme, "0"};
        HashSet<Long> rowIds = new HashSet<>();
        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.rawQuery(sql, selectionArgs):NBSSQLiteInstrumentation.rawQuery(instrumentedDb, sql, selectionArgs);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    Long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
                    rowIds.add(rowId);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        ContentValues values = new ContentValues();
        values.put("diff", info.getDiff());
        values.put("last_modified_time", System.currentTimeMillis());

        AccountStorage accountStorage = DataCenter.getAccountStorage();
        AccountInfo account = accountStorage != null ? accountStorage.getAccount() : null;
        String lastModifiedUser = account != null ? account.getNickname() : null;
        values.put("last_modified_user", lastModifiedUser);
        values.put("state", 1);

        StringCompanionObject rowIdStringCompanion = StringCompanionObject.INSTANCE;
        Locale rowIdLocale = Locale.ENGLISH;
        String rowIdFormat = "rowid = ?";
        Object[] rowIdArgs = new Object[0];
        String rowIdSelection = String.format(rowIdLocale, rowIdFormat, Arrays.copyOf(rowIdArgs, rowIdArgs.length));
        Intrinsics.checkNotNullExpressionValue(rowIdSelection, "java.lang.String.format(locale, format, *args)");

        db.beginTransaction();
        try {
            Iterator<Long> iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                Long rowId = iterator.next();
                String[] whereArgs = new String[]{String.valueOf(rowId)};
                String tableName = this.getTableName();
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    db.update(tableName, values, rowIdSelection, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, rowIdSelection, whereArgs);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Save a list of pages.
     */
    public final void updatePages(List<PageRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        ContentValues values = new ContentValues();
        HashSet<Long> rowIds = new HashSet<>();
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "rowid = ?";
        Object[] args = new Object[0];
        String rowSelection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(rowSelection, "java.lang.String.format(locale, format, *args)");
        // state 1 is set once. diff, time, user and version are put again for every item, so no
        // value from one item carries over to the next.
        values.put("state", 1);

        db.beginTransaction();
        try {
            Iterator<PageRelationInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                PageRelationInfo pageRelationInfo = iterator.next();
                long rowId = pageRelationInfo.getRowId();
                rowIds.add(Long.valueOf(rowId));
                values.put("diff", pageRelationInfo.getDiff());
                // Modification time, user and version are copied from each item, so the stored
                // values match what the caller holds rather than the local clock or account.
                values.put("last_modified_time", pageRelationInfo.getLastModifiedTime());
                values.put("last_modified_user", pageRelationInfo.getLastModifiedUser());
                values.put("version", pageRelationInfo.getVersion());

                String tableName = this.getTableName();
                String[] whereArgs = new String[]{String.valueOf(rowId)};
                SQLiteDatabase instrumentedDb = db;
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    db.update(tableName, values, rowSelection, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(instrumentedDb, tableName, values, rowSelection, whereArgs);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Inserts or updates the modified pages; returns how many were written.
     */
    public final int saveAll(List<PageRelationInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // beginTransactionNonExclusive starts an IMMEDIATE transaction, which lets readers on
        // other connections continue when the database uses write-ahead logging.
        db.beginTransactionNonExclusive();
        int count = 0;

        for (PageRelationInfo info : list) {
            // Unmodified items are skipped: they are neither written nor counted.
            if (!info.isModified()) {
                continue;
            }

            try {
                if (info.isPersisted()) {
                    // Persisted rows are updated by rowid. Conflict algorithm 5 is
                    // SQLiteDatabase.CONFLICT_REPLACE, so a clash with another row's unique
                    // constraint removes that other row. This update call goes to the database
                    // directly, not through the instrumentation helper.
                    db.updateWithOnConflict(getTableName(), info.getDatabaseContentValues(), "rowid = " + info.getRowId(), null, 5);
                } else {
                    int conflictAlgorithm = 5;
                    String tableName = getTableName();
                    ContentValues contentValues = info.getDatabaseContentValues();
                    SQLiteDatabase instrumentedDb = db;

                    long rowId;
                    if (!(instrumentedDb instanceof SQLiteDatabase)) {
                        rowId = db.insertWithOnConflict(tableName, null, contentValues, conflictAlgorithm);
                    } else {
                        rowId = NBSSQLiteInstrumentation.insertWithOnConflict(instrumentedDb, tableName, null, contentValues, conflictAlgorithm);
                    }

                    // The rowid returned by the insert is stored on the item.
                    info.setRowId(rowId);
                }

                // resetBitMask runs, and the item is counted, only when the write above did not
                // throw.
                info.resetBitMask();
                count += 1;
            } catch (Exception e) {
                com.winom.olog.Log.exception("SQL", "SQL failed", e);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        if (count > 0) {
            com.winom.olog.Log.info("Page", "Insert or update " + count + " pages");
        }

        return count;
    }

    @Override
    protected PageRelationInfo createEntity() {
        // Returns a new, empty PageRelationInfo on each call.
        return new PageRelationInfo();
    }

    /**
     * Deletes every page of the album in one statement; unlike deleteByOrder it sends no change
     * notification.
     */
    public final void deleteByAlbum(String albumId) {
        Intrinsics.checkNotNullParameter(albumId, "albumId");

        String selection = "album_id = ?";
        String[] whereArgs = new String[]{albumId};
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        String tableName = this.getTableName();
        SQLiteDatabase instrumentedDb = db;
        if (!(instrumentedDb instanceof SQLiteDatabase)) {
            db.delete(tableName, selection, whereArgs);
        } else {
            NBSSQLiteInstrumentation.delete(instrumentedDb, tableName, selection, whereArgs);
        }
    }

    /**
     * Collects the order's rowids first so they can be reported after deletion, then deletes them
     * one by one inside a transaction.
     */
    public final void deleteByOrder(String orderId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String orderFormat = "%s = ?";
        Object[] orderArgs = new Object[]{"order_id"};
        String whereClause = String.format(Locale.ENGLISH, orderFormat, Arrays.copyOf(orderArgs, orderArgs.length));
        Intrinsics.checkNotNullExpressionValue(whereClause, "java.lang.String.format(locale, format, *args)");
        String[] whereArgs = new String[]{orderId};
        HashSet<Long> rowIds = new HashSet<>();
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        String tableName = getTableName();
        String[] query = new String[]{"rowid"};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        SQLiteDatabase instrumentedDb = db;
        // The query runs on the writable database that the deletes below also use.
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, query, whereClause, whereArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, query, whereClause, whereArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    Long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
                    rowIds.add(rowId);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        StringCompanionObject rowIdStringCompanion = StringCompanionObject.INSTANCE;
        String idFormat = "%s = ?";
        Object[] idFormatArgs = new Object[]{"rowid"};
        String idClause = String.format(Locale.ENGLISH, idFormat, Arrays.copyOf(idFormatArgs, idFormatArgs.length));
        Intrinsics.checkNotNullExpressionValue(idClause, "java.lang.String.format(locale, format, *args)");
        db.beginTransaction();

        try {
            Iterator<Long> iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                Long rowId = iterator.next();
                String deleteTableName = getTableName();
                String[] idArgs = new String[]{String.valueOf(rowId)};
                if (!(instrumentedDb instanceof SQLiteDatabase)) {
                    db.delete(deleteTableName, idClause, idArgs);
                } else {
                    NBSSQLiteInstrumentation.delete(instrumentedDb, deleteTableName, idClause, idArgs);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The deleted rowids are reported with 1 as the first argument, where the update methods
        // pass 2.
        notifyRowsChanged(1, rowIds, -1);
    }

    /**
     * Counts pages matching album, user and order; the bind array follows the selection's order
     * album_id, user_id, order_id, which differs from the order used by the other lookups.
     */
    public final int countByKeys(String albumId, String userId, String orderId) {
        Intrinsics.checkNotNullParameter(albumId, "albumId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(orderId, "orderId");

        String[] projection = new String[]{"COUNT(1) AS CTN"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = "%s=? and %s=? and %s= ?";
        Object[] args = new Object[]{"album_id", "user_id", "order_id"};
        String selection = String.format(Locale.ENGLISH, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{albumId, userId, orderId};
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("CTN"));
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return 0;
    }

    /**
     * Returns entities for every row with state 1, converting each row here instead of through
     * cursorToEntities, so that a single bad row does not fail the whole read.
     */
    public final List<PageRelationInfo> findSyncedPages() {
        String[] projection = new String[]{"rowid", "*"};
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Locale locale = Locale.ENGLISH;
        String format = "%s=?";
        Object[] args = new Object[]{"state"};
        String selection = String.format(locale, format, Arrays.copyOf(args, args.length));
        Intrinsics.checkNotNullExpressionValue(selection, "java.lang.String.format(locale, format, *args)");
        String[] selectionArgs = new String[]{String.valueOf(1)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        List<PageRelationInfo> pages = new ArrayList<>();

        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        String tableName = getTableName();

        SQLiteDatabase instrumentedDb = db;
        Cursor cursor = !(instrumentedDb instanceof SQLiteDatabase)?instrumentedDb.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder):NBSSQLiteInstrumentation.query(instrumentedDb, tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);

        Throwable failure = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    PageRelationInfo page = new PageRelationInfo();

                    try {
                        Intrinsics.checkNotNullExpressionValue(cursor, "it");
                        page.convertFrom(cursor);
                    } catch (ConvertException e) {
                        com.winom.olog.Log.exception(this.logTag, "convert error", e);
                        continue;
                    }

                    pages.add(page);
                } while (cursor.moveToNext());
            }

            Unit unit = Unit.INSTANCE;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            kotlin.io.CloseableKt.closeFinally(cursor, failure);
        }

        return pages;
    }

    /**
     * Throws the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable is thrown as is.
        // Callers write throw rethrowUnchecked(x) so the compiler sees the path end; the
        // RuntimeException return value is never produced.
        throw (T) thrown;
    }

    /**
     * Inserts every item with the columns of bitMask (-1 for all) in one transaction, replacing
     * rows that clash, and stores each new rowid on its item. Returns how many were inserted.
     */
    public final int insertAll(List<PageRelationInfo> list, int bitMask) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count = 0;
        db.beginTransactionNonExclusive();
        try {
            for (PageRelationInfo item : list) {
                // CONFLICT_REPLACE deletes any existing row that collides on a unique constraint
                // before inserting. The returned rowid is stored on the item even when it is -1.
                long rowId = db.insertWithOnConflict(getTableName(), null, item.getDatabaseContentValues(bitMask), SQLiteDatabase.CONFLICT_REPLACE);
                item.setRowId(rowId);
                // -1 means the insert did not produce a row; the item then keeps its bit mask and
                // is not counted.
                if (rowId != -1) {
                    item.resetBitMask();
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Deletes the rows of the given items by rowid in one transaction; items without a stored row
     * are skipped. Returns how many rows were deleted.
     */
    public final int deleteAll(List<PageRelationInfo> list) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count = 0;
        db.beginTransactionNonExclusive();
        try {
            for (PageRelationInfo item : list) {
                // A rowid below zero, such as the -1 that insertAll stores after a failed insert,
                // marks an item with no row.
                if (item.getRowId() < 0) {
                    continue;
                }
                // delete returns the number of rows removed: 1 for an existing rowid, 0 when the
                // row is already gone. The sum therefore counts actual deletions, and no change
                // notification follows.
                count += db.delete(getTableName(), "rowid = ?", new String[]{String.valueOf(item.getRowId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /** Every local page, of any order, whose diff is not blank (the pages still to publish), by album index. */
    public final List<PageRelationInfo> findAllNonEmptyDiffPages() {
        // Unlike findNonEmptyDiffPages, this spans all orders, users and albums. The empty string
        // is bound rather than written as a literal, and NULL diffs fail the comparison as well.
        return getRawQueryEntities("SELECT rowid, * FROM " + getTableName() + " WHERE trim(diff) != ? ORDER BY album_index ASC", new String[]{""});
    }
}
