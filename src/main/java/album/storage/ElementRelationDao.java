/*
 * Reads and writes element rows of the SQLite table t_element_relation, keyed by SQLite's rowid,
 * through the open helper held by BaseDao. Many queries join t_page_relation on the five keys
 * order_id, user_id, album_id, sheet_id and page_id, so that page columns such as tag, theme and
 * position can pick which element rows count. The ratio methods divide the rows whose edited
 * column is 1 by all matched rows, and return 0 when nothing matches. Several writers first query
 * the rowids to touch, then update or delete them one by one inside a transaction, and last report
 * those rowids through notifyRowsChanged, with 1 after deletes and 2 after updates.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import album.image.AlbumResourceItem;
import app.data.base.BaseDao;
import app.data.base.ConvertException;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A DAO whose entities are ElementRelationInfo and whose key is the Long rowid. getEntities,
 * toEntities and the notify methods are inherited from BaseDao rather than defined here.
 */
public final class ElementRelationDao extends BaseDao<Long, ElementRelationInfo> {

    public ElementRelationDao(SQLiteOpenHelper openHelper) {
        // Binds the base DAO to t_element_relation with rowid as its key column. Most updates and
        // deletes below also address single rows by that column.
        super("t_element_relation", "rowid", openHelper);
    }

    /**
     * Gives the share of joined element rows with edited = 1 among elements whose page row has tag
     * > 0. An element row is counted once for each page row it matches on the five keys, so a
     * duplicated page row would weigh it twice.
     */
    public final float getOverallEditedRatio() {
        Object[] formatArgs = new Object[]{
                "edited", 1,
                "rowid", "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id",
                "tag"
        };
        // Expands to SUM(CASE WHEN a.edited = 1 THEN 1 ELSE 0 END) as ctn1 and COUNT(a.rowid) as
        // ctn2, over the element table a joined to the page table b. The join has no ON clause, so
        // the five a.key = b.key equalities in WHERE do the matching, followed by b.tag > 0.
        String sql = String.format(Locale.ENGLISH,
                "SELECT SUM(CASE WHEN a.%s = %s THEN 1 ELSE 0 END) as ctn1, " +
                        "COUNT(a.%s) as ctn2 " +
                        "FROM %s a " +
                        "INNER JOIN %s b " +
                        "WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND b.%s > 0", formatArgs);

        int count = 0;
        int editedCount = 0;
        // An aggregate query without GROUP BY yields exactly one row, so moveToFirst succeeds even
        // when nothing joins, and ctn2 is then 0.
        Cursor cursor =  this.getOpenHelper().getReadableDatabase().rawQuery(sql, null);
        try{
            if (cursor.moveToFirst() && cursor.moveToFirst()) {
                editedCount =  cursor.getInt(cursor.getColumnIndex("ctn1"));
                count = cursor.getInt(cursor.getColumnIndex("ctn2"));
            }
        }finally {
            cursor.close();
        }

        // Guards against division by zero. For example, 3 edited out of 4 matched rows gives 0.75.
        return count == 0 ? 0.0F : (float) editedCount / (float) count;
    }

    /**
     * Counts in Java rather than in SQL. It fetches only the edited column of every row with this
     * order_id, with no join to the pages.
     */
    public final float getEditedRatioByOrder(@NotNull String orderId) {
        String[] fields = new String[] { "edited" };
        String where = String.format(Locale.ENGLISH, "%s = ?", "order_id");
        String[] args = new String[] { orderId };
        Cursor cursor = this.getOpenHelper().getReadableDatabase().query(this.getTableName(), fields, where, args, null, null, null);

        float count = 0.0F;
        float editedCount = 0.0F;
        try{
            if (cursor.moveToFirst()) {
                // getCount gives all rows of the order, and the loop counts those with edited ==
                // 1. For example, 2 of 5 yields 0.4. An empty cursor leaves count at 0, and the
                // method returns 0.
                count = cursor.getCount();
                do{
                    if (cursor.getInt(cursor.getColumnIndex("edited")) == 1) {
                        editedCount++;
                    }
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        return count == 0.0F ? 0.0F : editedCount / count;
    }

    /**
     * Uses the same join and aggregate as getOverallEditedRatio, but picks pages by b.theme equal
     * to the bound theme instead of by tag > 0.
     */
    public final float getEditedRatioByTheme(@NotNull String theme) {
        Object[] formatArgs = new Object[]{
                "edited", 1,
                "rowid", "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id",
                "theme"
        };
        String sql = String.format(Locale.ENGLISH,
                "SELECT SUM(CASE WHEN a.%s = %s THEN 1 ELSE 0 END) as ctn1, " +
                        "COUNT(a.%s) as ctn2 " +
                        "FROM %s a " +
                        "INNER JOIN %s b " +
                        "WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND b.%s=?", formatArgs);

        // theme travels as a bind argument rather than being formatted into the SQL, so quotes
        // inside it need no escaping.
        final String[] args = new String[] { theme };
        int count = 0;
        int editedCount = 0;
        Cursor cursor =  this.getOpenHelper().getReadableDatabase().rawQuery(sql, args);
        try{
            if (cursor.moveToFirst() && cursor.moveToFirst()) {
                editedCount =  cursor.getInt(cursor.getColumnIndex("ctn1"));
                count = cursor.getInt(cursor.getColumnIndex("ctn2"));
            }
        }finally {
            cursor.close();
        }

        return count == 0 ? 0.0F : (float) editedCount / (float) count;
    }

    /**
     * Narrows getEditedRatioByTheme further to pages whose position column equals position. The
     * two placeholders bind theme first, then position.
     */
    public final float getEditedRatioByThemePosition(@NotNull String theme, int position) {
        Object[] formatArgs = new Object[]{
                "edited", 1,
                "rowid", "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id",
                "theme", "position"
        };
        String sql = String.format(Locale.ENGLISH,
                "SELECT SUM(CASE WHEN a.%s = %s THEN 1 ELSE 0 END) as ctn1, " +
                        "COUNT(a.%s) as ctn2 " +
                        "FROM %s a " +
                        "INNER JOIN %s b " +
                        "WHERE a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND b.%s=? AND b.%s=?", formatArgs);

        // rawQuery takes only string arguments, so position is sent as its decimal text; for
        // example, 3 becomes "3".
        final String[] args = new String[] { theme, String.valueOf(position) };
        int count = 0;
        int editedCount = 0;
        Cursor cursor =  this.getOpenHelper().getReadableDatabase().rawQuery(sql, args);
        try{
            if (cursor.moveToFirst()) {
                editedCount =  cursor.getInt(cursor.getColumnIndex("ctn1"));
                count = cursor.getInt(cursor.getColumnIndex("ctn2"));
            }
        }finally {
            cursor.close();
        }
        return count == 0 ? 0.0F : (float) editedCount / (float) count;
    }

    /**
     * Returns the edited and type values of the element rows on one page, identified by page,
     * order, album, sheet and user, whose joined page row has this theme. Rows come back whatever
     * their edited value is.
     */
    @NotNull
    public final List<ElementRelationInfo> findEditedElements(
            @NotNull String theme,
            @NotNull String pageId,
            @NotNull String orderId,
            @NotNull String sheetId,
            @NotNull String albumId,
            @NotNull String userId
    ) {
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        // The placeholders run theme, page_id, order_id, album_id, sheet_id, user_id. The args
        // array below must follow exactly this order, which differs from the parameter order.
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s , a.%s FROM %s a INNER JOIN %s b WHERE " +
                        "a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s " +
                        "AND b.%s = ? AND a.%s =? AND a.%s =? AND a.%s = ? AND a.%s =? AND a.%s =?",
                "edited", "type",
                "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id",
                "theme","page_id", "order_id", "album_id", "sheet_id",  "user_id"
        );

        String[] args = new String[] { theme, pageId, orderId, albumId, sheetId, userId };
        List<ElementRelationInfo> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Only edited and type are selected, so each entity carries just those two
                    // values. Every other field keeps what the two-int constructor gives it.
                    ElementRelationInfo e = new ElementRelationInfo(
                            cursor.getInt(cursor.getColumnIndex("edited")),
                            cursor.getInt(cursor.getColumnIndex("type")));
                    list.add(e);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Works like findEditedElements without the page keys: it returns every element row whose
     * joined page has this theme, across all orders, users and albums.
     */
    @NotNull
    public final List<ElementRelationInfo> findElementsByTheme(@NotNull String theme) {
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s , a.%s FROM %s a INNER JOIN %s b WHERE " +
                        "a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s " +
                        "AND b.%s = ?",
                "edited", "type",
                "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id",
                "theme"
        );

        String[] args = new String[] { theme };
        List<ElementRelationInfo> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ElementRelationInfo e = new ElementRelationInfo(
                            cursor.getInt(cursor.getColumnIndex("edited")),
                            cursor.getInt(cursor.getColumnIndex("type")));
                    list.add(e);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Counts the table's rows. count() is aliased to rowid, which is why the value is read back
     * from the rowid column. The bare WHERE rowid keeps only rows whose rowid is non-zero.
     */
    public final long countRelations() {
        Object[] formatArgs = new Object[]{ "rowid", "t_element_relation", "rowid" };
        String sql = String.format(Locale.ENGLISH, "SELECT count() %s FROM %s WHERE  %s ", formatArgs);
        int result = 0;
        String[] args = null;
        Cursor cursor = this.getOpenHelper().getReadableDatabase().rawQuery(sql, args);
        try{
            if (cursor.moveToFirst()) {
                // The count is read as an int and widened to the long that is returned.
                result =  cursor.getInt(cursor.getColumnIndex("rowid"));
            }
        }finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Loads one full entity by rowid, or returns null if there is none. A plain "*" does not
     * include SQLite's hidden rowid, so rowid is requested as an extra column for the entity to
     * pick up.
     */
    public final ElementRelationInfo findByRowId(long rawId) {
        String[] fields = new String[] { "*", "rowid" };
        // The rowid is formatted straight into the clause with %d, so no bind arguments are
        // needed.
        String where = String.format(Locale.ENGLISH, "%s=%d", "rowid", rawId);
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        String[] args = null;
        // The limit "1" caps the cursor at one row, and elements.get(0) below takes it.
        Cursor cursor = db.query(this.getTableName(), fields, where, args, null, null, null, "1");
        List<ElementRelationInfo> elements = this.toEntities(cursor);
        ElementRelationInfo result ;
        if (elements.isEmpty()) {
            result = null;
        } else {
            result = elements.get(0);
        }
        return result;
    }

    /**
     * Loads the full entities of an order through BaseDao.getEntities, with order_id bound as an
     * argument.
     */
    public final List<ElementRelationInfo> findByOrderId(@NotNull String orderId) {
        String where = String.format(Locale.ENGLISH, "%s = ?", "order_id");
        String[] args = new String[] { orderId };
        return this.getEntities(where, args);
    }

    /**
     * Works like findByOrderId but matches the type column. The int is bound as its decimal text.
     */
    public final List<ElementRelationInfo> findByType(int type) {
        String where = String.format(Locale.ENGLISH, "%s = ?", "type");
        String[] args = new String[] { String.valueOf(type) };
        return this.getEntities(where, args);
    }

    /**
     * Returns the format column of one row with this type, or null when no row has it. Because of
     * limit 1 and no ORDER BY, SQLite decides which row is read when several share the type.
     */
    @Nullable
    public final String getFormatByType(int type) {
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        String[] fields = new String[] { "format" };
        String where = String.format(Locale.ENGLISH, "%s = ?", "type");
        String[] args = new String[] { String.valueOf(type) };
        Cursor cursor = db.query(this.getTableName(), fields, where, args, null, null, null, "1");
        String format = null;
        try{
            if (cursor.moveToFirst()) {
                format = cursor.getString(cursor.getColumnIndex("format"));
            }
        }finally {
            cursor.close();
        }
        return format;
    }

    /**
     * Works like getEditedRatioByOrder, but only over rows of the order whose progress and visible
     * columns are both 0. For example, 1 edited among 4 such rows gives 0.25.
     */
    public final float getEditedRatioForOrder(@NotNull String orderId) {
        String[] fields = new String[]{ "edited" };
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s = ? AND %s = ? ", "order_id", "progress", "visible");
        String[] args = new String[]{ orderId, String.valueOf(0), String.valueOf(0) };
        int count = 0;
        int editedCount = 0;
        Cursor cursor = this.getOpenHelper().getReadableDatabase().query(this.getTableName(), fields, where, args, null, null, null);
        try{
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
                do {
                    if (cursor.getInt(cursor.getColumnIndex("edited")) == 1) {
                        editedCount++;
                    }
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return count == 0 ? 0.0F : (float) editedCount / (float) count;
    }

    /**
     * Walks one page's rows in rowid order, identified by all five keys. It counts every row and
     * every edited row for a percentage, and collects a resource item for each qualifying edited
     * row.
     */
    @NotNull
    public final  Pair<Float, List<AlbumResourceItem>> getEditProgressWithItems(@NotNull String orderId, @NotNull String userId, @NotNull String albumId,@NotNull String sheetId, @NotNull String pageId) {
        String[] fields = new String[]{"child_element_id", "type", "md5", "path", "edited"};
        String where = String.format(Locale.ENGLISH, "%s= ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?", "order_id", "user_id", "album_id", "sheet_id", "page_id");
        String[] args = new String[]{orderId, userId, albumId, sheetId,  pageId};
        List<AlbumResourceItem> list = new ArrayList();

        int total = 0;
        int editedCount = 0;
        Cursor cursor = this.getOpenHelper().getReadableDatabase().query(this.getTableName(), fields, where, args, null, null, "rowid");
        try {
            if (cursor.moveToFirst()) {
                do {
                    total++;

                    String child = cursor.getString(cursor.getColumnIndex("child_element_id"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int edited = cursor.getInt(cursor.getColumnIndex("edited"));
                    if (1 == edited) {
                        editedCount++;
                        // only these element types carry a resource worth collecting
                        boolean validType = (
                                type == 0 ||
                                        type == 1 ||
                                        type == 2 ||
                                        type == 4);
                        // Inside this branch validType is always true, so every item built below
                        // receives true for that argument.
                        if (validType) {
                            String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                            String path = cursor.getString(cursor.getColumnIndex("path"));

                            // A resource is kept when md5 or path is non-empty. Edited rows with
                            // both empty still count toward the progress but add no item.
                            if (!TextUtils.isEmpty(md5) || !TextUtils.isEmpty(path)) {
                                AlbumResourceItem e = new AlbumResourceItem(child, validType, md5, path, 0, 16, null);
                                list.add(e);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // Yields a percentage from 0 to 100 rather than a 0..1 ratio: 3 edited of 4 rows gives
        // 75.0, and a page with no rows gives 0.
        Float progress = total == 0 ? 0.0F : (float)editedCount / (float)total * 100.0F;
        return new Pair<Float, List<AlbumResourceItem>>(progress, list);
    }

    /**
     * Returns the full entities of one page, ordered by rowid. The ORDER BY is appended inside the
     * selection string that is handed to getEntities.
     */
    @NotNull
    public final List<ElementRelationInfo> findOrderedByPage(@NotNull String orderId, @NotNull String userId, @NotNull String albumId, @NotNull String sheetId, @NotNull String pageId) {
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? ORDER BY %s ASC",
                "order_id", "user_id", "album_id", "sheet_id",  "page_id", "rowid");
        String[] args = new String[] { orderId, userId, albumId, sheetId,  pageId};
        List<ElementRelationInfo> list = getEntities(where, args);
        // Callers always receive a non-null list, even when getEntities returns null.
        if(list == null || list.isEmpty()){
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * A light load of one page's rows in rowid order. Each entity gets only rowid, type,
     * element_id and child_element_id set.
     */
    @NotNull
    public final List<ElementRelationInfo> findByPageKeys(@NotNull String orderId, @NotNull String userId, @NotNull String albumId, @NotNull String sheetId, @NotNull String pageId) {
        String[] columns = new String[]{
                "rowid",
                "type",
                "child_element_id",
                "element_id"
        };
        String where = String.format(Locale.ENGLISH,
                "%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                "order_id",
                "user_id",
                "album_id",
                "sheet_id",
                "page_id");
        String[] args = new String[]{orderId, userId, albumId, sheetId, pageId};
        List<ElementRelationInfo> list = new ArrayList<>();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        Cursor cursor = db.query(this.getTableName(), columns, where, args, null, null, "rowid");
        try {
            if (cursor.moveToFirst()) {
                do {
                    ElementRelationInfo relationInfo = new ElementRelationInfo();
                    relationInfo.setRowId(cursor.getLong(cursor.getColumnIndex("rowid")));
                    relationInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));

                    String elementId = cursor.getString(cursor.getColumnIndex("element_id"));
                    relationInfo.setElementId(elementId);

                    String childElementId = cursor.getString(cursor.getColumnIndex("child_element_id"));
                    relationInfo.setChildElementId(childElementId);
                    list.add(relationInfo);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        return list;
    }

    @Override
    protected ElementRelationInfo createEntity() {
        return new ElementRelationInfo();
    }

    /**
     * Deletes all rows of an order. The rowids are gathered before deleting, because afterwards
     * the rows are gone and could not be listed for the notification.
     */
    public final void deleteByOrderId(@NotNull String orderId) {
        String where = String.format(Locale.ENGLISH, "%s = ?", "order_id");
        String[] whereArgs = new String[] { orderId };
        Set<Long> rowIds = new HashSet<Long>();
        SQLiteDatabase db = this.getOpenHelper().getWritableDatabase();
        Cursor cursor = db.query(this.getTableName(), new String[] { "rowid" }, where, whereArgs, null, null, null);

        try{
            if (cursor.moveToFirst()) {
                do{
                    rowIds.add(cursor.getLong(cursor.getColumnIndex("rowid")));
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        String rowWhere = String.format(Locale.ENGLISH, "%s = ?", "rowid");
        where = rowWhere;
        // All the per-row deletes commit together. If one throws, endTransaction rolls the batch
        // back, and the exception skips the notification.
        db.beginTransaction();

        try{
            Iterator iterator = rowIds.iterator();

            while(iterator.hasNext()){
                String[] args = new String[] { String.valueOf(((Number)iterator.next()).longValue()) };
                db.delete(this.getTableName(), where, args);
            }

            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        // Runs after endTransaction, so listeners are told only once the deletes are committed. An
        // order with no rows still sends an empty set.
        this.notifyRowsChanged(1, rowIds, -1);
    }

    /**
     * Matches only on order_id and page_id, so it removes rows with that page id under any user,
     * album or sheet of the order.
     */
    public final void deleteByPage(@NotNull PageRelationInfo pageRelationInfo) {
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s= ? ",
                "order_id",  "page_id");

        String[] whereArgs = new String[]{pageRelationInfo.getOrderId(), pageRelationInfo.getPageId()};
        Set<Long> rowIds = new HashSet<Long>();
        SQLiteDatabase db = this.getOpenHelper().getWritableDatabase();
        Cursor cursor = db.query(this.getTableName(), new String[]{"rowid"}, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    rowIds.add(cursor.getLong(cursor.getColumnIndex("rowid")));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        where = String.format(Locale.ENGLISH, "%s = ?", "rowid");
        // The rowid-by-rowid deletes share one transaction. The notification at the end runs only
        // if no delete threw.
        db.beginTransaction();

        try{
            for (Long rawId : rowIds) {
                String[] args = new String[]{String.valueOf(rawId)};
                db.delete(this.getTableName(), where, args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        this.notifyRowsChanged(1, rowIds, -1);
    }

    /**
     * Finds every element row whose element_id and child_element_id match info and whose page row
     * has this theme and a tag above "0", in any order or for any user. It then rewrites them all
     * in one transaction.
     */
    public final void updateElementInfo(@NotNull String theme, @NotNull final ElementRelationInfo info) {
        Object[] formatArgs = new Object[] {
                "rowid",
                "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id", "element_id", "child_element_id",
                "theme", "tag" };
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s FROM %s a INNER JOIN %s b WHERE " +
                        "a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s " +
                        "AND a.%s = ? AND a.%s = ? AND b.%s = ? AND b.%s > ?", formatArgs);

        // Binds the arguments in placeholder order: element_id, child_element_id, theme, then "0"
        // as the lower bound for tag.
        final String[] selectionArgs = new String[]{ info.getElementId(), info.getChildElementId(), theme, "0" };
        Set<Long> rowIds = new HashSet<Long>();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try{
            if (cursor.moveToFirst()) {
                do{
                    rowIds.add(cursor.getLong(cursor.getColumnIndex("rowid")));
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        // The same values go to every found row. local_width and local_height are reset to 0, and
        // path is written only when info.isFullType(); otherwise the stored path is kept.
        final ContentValues values = new ContentValues();
        values.put("edited", info.getEdited());
        values.put("md5", info.getMd5());
        values.put("local_width", 0);
        values.put("local_height", 0);
        if (info.isFullType()) {
            values.put("path", info.getPath());
        }

        formatArgs = new Object[0];
        String where = String.format(Locale.ENGLISH, "rowid = ?", formatArgs);

        db.beginTransaction();

        try{
            Iterator iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                long rawId = ((Number) iterator.next()).longValue();

                String[] args = new String[] { String.valueOf(rawId) };
                db.update(this.getTableName(), values, where, args);
            }

            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        this.notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Updates a single row, located by the seven keys of info. When no row matches, the rowid
     * already held by info is used instead.
     */
    public final void updateElement(@NotNull final ElementRelationInfo info) {
        Object[] formatArgs = new Object[]{
                "rowid", "rowid",
                "t_element_relation",
                "order_id",  "user_id","album_id","sheet_id", "page_id", "element_id", "child_element_id"
        };
        String sql = String.format(Locale.ENGLISH,
                "SELECT %s as %s FROM %s WHERE %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? ",
                formatArgs);

        final String[] selectionArgs = new String[]{ info.getOrderId(), info.getUserId(), info.getAlbumId(), info.getSheetId(), info.getPageId(), info.getElementId(), info.getChildElementId() };
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        long rowId = info.getRowId();

        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try{
            if (cursor.moveToFirst()) {
                // If several rows share the seven keys, only the first one returned is updated.
                rowId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("rowid")));
            }
        }finally {
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        values.put("md5", info.getMd5());
        // For full types, path, local size and visible are written as well; for the others only
        // md5 and edited change.
        if (info.isFullType()) {
            values.put("path", info.getPath());
            values.put("local_width", info.getLocalWidth());
            values.put("local_height", info.getLocalHeight());
            values.put("visible", info.getVisible());
        }
        values.put("edited", info.getEdited());

        formatArgs = new Object[0];
        String where = String.format(Locale.ENGLISH, "rowid = ?", formatArgs);

        try{
            // A single update runs here without a transaction. If rowId names no row, nothing
            // changes, but the notification below still fires.
            db.update(this.getTableName(), values, where, new String[] { String.valueOf(rowId) });
        }finally {
        }

        this.notifyRowChanged(2, rowId, -1);
    }

    /**
     * Uses the same row search as updateElementInfo. It writes md5, path, local size and edited
     * every time, with no full-type check.
     */
    public final void updateFileInfo(@NotNull String theme, @NotNull final ElementRelationInfo info) {
        Object[] formatArgs = new Object[] { "rowid", "rowid", "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id","user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id", "element_id", "child_element_id",
                "theme", "tag" };
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s as %s FROM %s a INNER JOIN %s b WHERE " +
                        "a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s " +
                        "AND a.%s = ? AND a.%s = ? AND b.%s = ? AND b.%s > ?", formatArgs);

        final String[] selectionArgs = new String[]{ info.getElementId(), info.getChildElementId(), theme, "0" };
        Set<Long> rowIds = new HashSet<Long>();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try{
            if (cursor.moveToFirst()) {
                do{
                    rowIds.add(cursor.getLong(cursor.getColumnIndex("rowid")));
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        // Unlike updateElementInfo, the local width and height come from info rather than being
        // reset to 0.
        final ContentValues values = new ContentValues();
        values.put("md5", info.getMd5());
        values.put("path", info.getPath());
        values.put("local_width", info.getLocalWidth());
        values.put("local_height", info.getLocalHeight());

        values.put("edited", info.getEdited());

        formatArgs = new Object[0];
        String where = String.format(Locale.ENGLISH, "rowid = ?", formatArgs);

        db.beginTransaction();
        try{
            Iterator iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                long rawId = ((Number) iterator.next()).longValue();

                String[] args = new String[] { String.valueOf(rawId) };
                db.update(this.getTableName(), values, where, args);
            }

            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        this.notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Uses the same row search as updateElementInfo. It sets edited to 1 and stores info's md5,
     * ignoring info's own edited value and path.
     */
    public final void markEdited(@NotNull String theme, @NotNull final ElementRelationInfo info) {
        Object[] formatArgs = new Object[]{ "rowid", "rowid", "t_element_relation", "t_page_relation",
                "order_id", "order_id",
                "user_id", "user_id",
                "album_id", "album_id",
                "sheet_id", "sheet_id",
                "page_id", "page_id", "element_id", "child_element_id",
                "theme", "tag" };
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s as %s FROM %s a INNER JOIN %s b WHERE " +
                        "a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s AND a.%s = b.%s " +
                        "AND a.%s = ? AND a.%s = ? AND b.%s = ? AND b.%s > ?", formatArgs);

        final String[] selectionArgs = new String[]{ info.getElementId(), info.getChildElementId(), theme, "0" };
        Set<Long> rowIds = new HashSet<Long>();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try{
            if (cursor.moveToFirst()) {
                do{
                    rowIds.add(cursor.getLong(cursor.getColumnIndex("rowid")));
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        values.put("edited", 1);
        values.put("md5", info.getMd5());
        formatArgs = new Object[0];
        String where = String.format(Locale.ENGLISH, "rowid = ?", formatArgs);
        db.beginTransaction();

        try{
            Iterator iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                long rawId = ((Number) iterator.next()).longValue();

                String[] args = new String[]{String.valueOf(rawId)};
                db.update(this.getTableName(), values, where, args);
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
        this.notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Writes each item's edited, path, local size and md5 to the row named by that item's rowid,
     * all in one transaction. Every item's rowid is then reported with code 2.
     */
    public final void updateElements(@NotNull List<ElementRelationInfo> list) {
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        Set<Long> rowIds = new HashSet<Long>();
        // A single ContentValues is reused. Each pass puts the same five keys, so no value from
        // the previous item carries over.
        ContentValues values = new ContentValues();

        Object[] formatArgs = new Object[0];
        String where = String.format(Locale.ENGLISH, "rowid = ?", formatArgs);

        db.beginTransaction();

        try{
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                final ElementRelationInfo it = (ElementRelationInfo) iterator.next();
                values.put("edited", it.getEdited());
                values.put("path", it.getPath());
                values.put("local_height", it.getLocalHeight());
                values.put("local_width", it.getLocalWidth());
                values.put("md5", it.getMd5());
                rowIds.add(it.getRowId());

                // An item whose rowid names no row updates nothing, but its rowid still joins the
                // notified set.
                db.update(this.getTableName(), values, where, new String[] { String.valueOf(it.getRowId()) });
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

        this.notifyRowsChanged(2, rowIds, -1);
    }

    /**
     * Returns the rows of type 105 on one page. Each entity holds only rowid and child_element_id.
     */
    public final List<ElementRelationInfo> findLinksByPage(@NotNull String orderId, @NotNull String userId, @NotNull String albumId, @NotNull String sheetId, @NotNull String pageId) {
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s =? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                "order_id", "user_id", "album_id", "sheet_id", "page_id", "type");
        String[] args = new String[] {
                orderId, userId, albumId, sheetId, pageId, String.valueOf(105)
        };

        List<ElementRelationInfo> list = new ArrayList();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        String[] columns = new String[]{
                "rowid",
                "child_element_id"
        };

        Cursor cursor = db.query(this.getTableName(), columns, where, args, null, null, null);
        try{
            if (cursor.moveToFirst()) {
                do {
                    ElementRelationInfo info = new ElementRelationInfo();
                    String childElementId = cursor.getString(cursor.getColumnIndex("child_element_id"));
                    info.setChildElementId(childElementId);
                    long rowId  = cursor.getLong(cursor.getColumnIndex("rowid"));
                    info.setRowId(rowId);
                    list.add(info);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes every row of an album in one statement, across all orders and users. Unlike
     * deleteByOrderId and deleteByPage, it gathers no rowids and sends no change notification.
     */
    public final void deleteByAlbumId(@NotNull String albumId) {
        String whereClause = "album_id = ?";
        String[] whereArgs = new String[] { albumId };

        SQLiteDatabase db = this.getOpenHelper().getWritableDatabase();
        db.delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Returns full entities with this child_element_id and type, in rowid order.
     */
    @NotNull
    public final List<ElementRelationInfo> findByChildElementAndType(@NotNull String childElementId, int type) {
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s = ?  ",
                "child_element_id", "type");
        String[] args = new String[] {
                childElementId, String.valueOf(type)
        };

        List<ElementRelationInfo> list = new ArrayList<>();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        String[] columns = new String[]{
                "rowid", "*"
        };

        Cursor cursor = db.query(this.getTableName(), columns, where, args, null, null, "rowid");
        try{
            if (cursor.moveToFirst()) {
                do {
                    ElementRelationInfo info = new ElementRelationInfo();
                    // A row that fails to convert is skipped. Inside a do-while, continue jumps to
                    // the moveToNext condition, so the loop still advances and ends.
                    try { info.convertFrom(cursor); } catch (ConvertException e) { continue; }
                    list.add(info);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the full entities of one element on one page, matched on six keys, in rowid order.
     * Rows that fail to convert are skipped the same way as in findByChildElementAndType.
     */
    @NotNull
    public final List<ElementRelationInfo> findByElementKeys(@NotNull String orderId, @NotNull String userId, @NotNull String albumId, @NotNull String sheetId, @NotNull String pageId, @NotNull String elementId) {
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ? ",
                "order_id", "user_id", "album_id", "sheet_id", "page_id", "element_id");
        String[] args = new String[] {
                orderId, userId, albumId, sheetId, pageId, elementId
        };

        List<ElementRelationInfo> list = new ArrayList();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        String[] columns = new String[]{
                "rowid", "*"
        };

        Cursor cursor = db.query(this.getTableName(), columns, where, args, null, null, "rowid");
        try{
            if (cursor.moveToFirst()) {
                do {
                    ElementRelationInfo info = new ElementRelationInfo();
                    try { info.convertFrom(cursor); } catch (ConvertException e) { continue; }
                    list.add(info);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Only reads: it returns the full entities of the given type in no set order, and changes
     * nothing.
     */
    @NotNull
    public final List<ElementRelationInfo> replaceAlbumIdPlaceholderType(int type) {
        String where = String.format(Locale.ENGLISH, "%s = ? ", "type");
        String[] args = new String[] {
                String.valueOf(type)
        };

        List<ElementRelationInfo> list = new ArrayList<>();
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        String[] columns = new String[]{
                "rowid", "*"
        };

        Cursor cursor = db.query(this.getTableName(), columns, where, args, null, null, null);
        try{
            if (cursor.moveToFirst()) {
                do {
                    ElementRelationInfo info = new ElementRelationInfo();
                    try { info.convertFrom(cursor); } catch (ConvertException e) { continue; }
                    list.add(info);
                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Moves an order's rows from oldAlbumId to albumId. The rowids are found first, updated one by
     * one in a transaction, then reported with code 2.
     */
    public final void replaceAlbumId(@NotNull String albumId, @NotNull String oldAlbumId, @NotNull String orderId) {
        SQLiteDatabase db = this.getOpenHelper().getReadableDatabase();

        Object[] formatArgs = new Object[]{
                "rowid", "rowid", "t_element_relation",
                "order_id", "album_id" };
        String sql = String.format(Locale.ENGLISH, "SELECT %s as %s FROM %s WHERE %s = ? AND %s = ? ", formatArgs);
        final String[] args = new String[] { orderId, oldAlbumId };

        Set<Long> rowIds = new HashSet<Long>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                do{
                    long rawId = cursor.getLong(cursor.getColumnIndex("rowid"));
                    rowIds.add(rawId);

                } while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        final ContentValues values = new ContentValues();
        // Only album_id changes. If albumId equals oldAlbumId, the rows are rewritten unchanged
        // and still reported.
        values.put("album_id", albumId);

        formatArgs = new Object[0];
        String rowWhere = String.format(Locale.ENGLISH, "rowid = ?", formatArgs);
        db.beginTransaction();

        try {
            Iterator iterator = rowIds.iterator();

            while (iterator.hasNext()) {
                long rawId = ((Number) iterator.next()).longValue();

                String[] rowArgs = new String[]{String.valueOf(rawId)};
                db.update(this.getTableName(), values, rowWhere, rowArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        this.notifyRowsChanged(2, rowIds, -1);

    }

    /**
     * Persists only items that have modified fields. Items without a rowid are inserted and the
     * rest are updated by rowid, both replacing on conflict. It returns how many items succeeded.
     */
    public final int saveElements(List<ElementRelationInfo> list) {
        SQLiteDatabase db = this.getOpenHelper().getWritableDatabase();
        int count = 0;

        db.beginTransactionNonExclusive();
        for(ElementRelationInfo item : list) {
            if (!item.hasModifiedFields()) {
                continue;
            }
            try{
                if (!item.hasRowId()) {
                    // Stores the new rowid on the item, so that a later save takes the update
                    // path.
                    item.setRowId(db.insertWithOnConflict(getTableName(), null, item.getDatabaseContentValues(), SQLiteDatabase.CONFLICT_REPLACE));
                } else {
                    // The rowid is concatenated into the clause, so no bind arguments are passed.
                    String where = "rowid = " + item.getRowId();
                    db.updateWithOnConflict(this.getTableName(), item.getDatabaseContentValues(), where, null, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // Clearing the mask after a successful write means an unchanged item is skipped on
                // the next save.
                item.resetBitMask();
                ++count;
            } catch (Exception e) {
                com.winom.olog.Log.exception("SQL","SQL failed", e);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        // Logs only when at least one item was written.
        if (count > 0) {
            com.winom.olog.Log.info("Element","Insert or update " + count + " elements");
        }

        return count;
    }

    /**
     * Inserts every item with the columns of bitMask (-1 for all) in one transaction, replacing
     * rows that clash, and stores each new rowid on its item. Returns how many were inserted.
     */
    public final int insertAll(List<ElementRelationInfo> list, int bitMask) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count = 0;
        db.beginTransactionNonExclusive();
        try {
            for (ElementRelationInfo item : list) {
                long rowId = db.insertWithOnConflict(getTableName(), null, item.getDatabaseContentValues(bitMask), SQLiteDatabase.CONFLICT_REPLACE);
                item.setRowId(rowId);
                // A failed insert returns -1, and that value is still stored on the item. Such an
                // item keeps its bit mask and is not counted.
                if (rowId != -1) {
                    item.resetBitMask();
                    count++;
                }
            }
            // Reached only if no insert threw. An exception skips this line, so endTransaction
            // rolls back the whole batch.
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
    public final int deleteAll(List<ElementRelationInfo> list) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count = 0;
        db.beginTransactionNonExclusive();
        try {
            for (ElementRelationInfo item : list) {
                // Negative rowids are skipped; 0 and above are tried.
                if (item.getRowId() < 0) {
                    continue;
                }
                // delete returns the number of rows removed, 0 or 1 for a rowid. For example,
                // three items of which one row is already gone add up to 2.
                count += db.delete(getTableName(), "rowid = ?", new String[]{String.valueOf(item.getRowId())});
            }
            // Commits all the deletes together. An exception in the loop leaves the transaction
            // unmarked, so none of them persist.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
