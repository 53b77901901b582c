/*
 * Queries the t_art table, keyed by md5, for art records by md5 and by time range and type, and
 * for the source images listed in each record's art_sources JSON. The two time-range lookups share
 * buildTimeRangeQuery, which makes a half-open time window with an optional type filter.
 * getArtSourcesByTypeMap calls getArtSourcesByMd5s once per type. Raw SQL runs through the private
 * rawQuery helper, and each raw cursor opened here is closed by try-with-resources before the
 * method returns.
 */
package app.cache.art;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.winom.olog.Log;
import app.data.base.BaseDao;
import app.config2.UserDatabase;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@NBSInstrumented
public class ArtDao extends BaseDao<String, ArtInfo> {
    private static final String TAG = "ArtDao";
    private static final String T_ART = "t_art";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_MD5 = "md5";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_GENE_PATH = "gene_path";
    private static final String COLUMN_ART_SOURCES = "art_sources";

    public ArtDao(UserDatabase database) {
        super(T_ART, COLUMN_MD5, database);
    }

    @Override
    protected ArtInfo createEntity() {
        return new ArtInfo();
    }

    public ArtInfo findByMd5(String md5) {
        // A null md5 returns null without touching the database. Otherwise the first match is
        // returned, and since md5 is the primary key there is at most one.
        if (md5 == null) {
            return null;
        }
        String where = String.format(Locale.ENGLISH, " %s= ? ", COLUMN_MD5);
        List<ArtInfo> arts = query(where, new String[]{md5});
        if (arts != null && arts.size() > 0) {
            return arts.get(0);
        }
        return null;
    }

    /**
     * 查询给定md5的记录的art_sources列，返回其中所有来源图片的md5。
     *
     * @param providerMD5s 要查询的图片md5
     */
    public Set<String> getArtSourcesByMd5s(Set<String> providerMD5s) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ").append(COLUMN_ART_SOURCES)
                .append(" FROM ").append(getTableName())
                .append(" WHERE ").append(COLUMN_MD5)
                .append(" IN(");
        // Each md5 becomes a quoted literal in the IN list, in the set's iteration order. For
        // example {a, b'c} gives IN('a', 'b''c'), and a null element becomes the text null.
        // getArtSourcesByTypeMap only calls this with non-empty sets.
        int index = 0;
        for (String md5 : providerMD5s) {
            if (index > 0) {
                sqlBuilder.append(", ");
            }
            // Quotes inside the value are doubled so it stays a string literal.
            sqlBuilder.append("'").append(String.valueOf(md5).replace("'", "''")).append("'");
            index++;
        }
        sqlBuilder.append(")");
        SQLiteDatabase database = getHelper().getReadableDatabase();
        try (Cursor cursor = rawQuery(database, sqlBuilder.toString(), null)) {
            // Sources from all matched rows merge into one set, so an md5 listed by several
            // records appears once.
            Set<String> md5s = new HashSet<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String sources = cursor.getString(0);
                    if (TextUtils.isEmpty(sources)) {
                        // A continue inside do-while jumps to the moveToNext() condition, so a row
                        // with empty art_sources is skipped and the loop still advances.
                        continue;
                    }
                    // A row whose JSON fails to parse is logged and skipped; md5s already
                    // collected and later rows are unaffected.
                    try {
                        Gson gson = GsonUtils.getGson();
                        Type type = new TypeToken<List<ArtSource>>() {
                        }.getType();
                        // A non-null Gson instance always takes the NBSGsonInstrumentation branch.
                        List<ArtSource> artSources = (List<ArtSource>) (!(gson instanceof Gson)
                                ? gson.fromJson(sources, type)
                                : NBSGsonInstrumentation.fromJson(gson, sources, type));
                        if (!CollectionUtils.isEmpty(artSources)) {
                            for (ArtSource source : artSources) {
                                md5s.add(source.getMd5());
                            }
                        }
                    } catch (Exception e) {
                        Log.exception(TAG, "Gson failed.", e);
                    }
                } while (cursor.moveToNext());
            }
            return md5s;
        }
    }

    /**
     * 对md5Map（k为type，v为md5集合）的每个type查询其来源图片的md5，返回新的Map
     *
     * @param types 需要查询的type及其md5集合
     * @return 返回查询到的结果集，key为type，value为其来源图片的md5
     */
    public Map<Integer, Set<String>> getArtSourcesByTypeMap(Map<Integer, Set<String>> types) {
        if (types == null || types.size() <= 0) {
            return new HashMap<>();
        }
        // Types whose set is null or empty, or whose lookup finds no sources, are left out of the
        // result, so it may have fewer keys than the input. Null or empty input yields a new empty
        // map.
        Map<Integer, Set<String>> result = new HashMap<>(types.size());
        for (Map.Entry<Integer, Set<String>> entry : types.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                Set<String> md5s = getArtSourcesByMd5s(entry.getValue());
                if (!CollectionUtils.isEmpty(md5s)) {
                    result.put(entry.getKey(), md5s);
                }
            }
        }
        return result;
    }

    /**
     * 查询时间范围内的某种类型的Art。
     *
     * @param timeStart 时间起始位置
     * @param timeEnd   时间结束位置
     * @param type      类型，-1表示不限类型
     * @return List<ArtInfo>
     */
    public List<ArtInfo> findByTimeRange(long timeStart, long timeEnd, int type) {
        SQLiteDatabase database = getHelper().getReadableDatabase();
        String sql = buildTimeRangeQuery("*", timeStart, timeEnd, type);
        // Rows are selected with time in [timeStart, timeEnd); readList turns the full-row cursor
        // into the returned list.
        try (Cursor cursor = rawQuery(database, sql, null)) {
            return readList(cursor);
        }
    }

    /**
     * 查询时间范围内的某种类型的Art。生成<path或者md5, art>的Map
     *
     * @param timeStart 时间起始位置
     * @param timeEnd   时间结束位置
     * @param type      类型，-1表示不限类型
     */
    public Map<String, ArtInfo> mapByTimeRange(long timeStart, long timeEnd, int type) {

        SQLiteDatabase database = getHelper().getReadableDatabase();
        // The selected columns must stay in the order md5, path, type, gene_path, because the loop
        // reads them by index 0 to 3.
        String sql = buildTimeRangeQuery(COLUMN_MD5 + ", " + COLUMN_PATH + ", " + COLUMN_TYPE + ", " + COLUMN_GENE_PATH, timeStart, timeEnd, type);
        try (Cursor cursor = rawQuery(database, sql, null)) {
            Map<String, ArtInfo> resultMap = new HashMap<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    ArtInfo item = createEntity();
                    String md5 = cursor.getString(0);
                    String path = cursor.getString(1);
                    int itemType = cursor.getInt(2);
                    String genePath = cursor.getString(3);
                    item.setMd5(md5);
                    item.setPath(path);
                    item.setType(itemType);
                    item.setGenePath(genePath);
                    // Each record is stored under both its path and its md5, so the map can hold
                    // up to twice the row count. A later row whose path or md5 equals an earlier
                    // key replaces that entry.
                    resultMap.put(item.getPath(), item);
                    resultMap.put(item.getMd5(), item);
                } while (cursor.moveToNext());
            }
            return resultMap;
        }
    }

    /**
     * @param column    All (*) or "path, type..."
     * @param timeStart 时间起始位置
     * @param timeEnd   时间结束位置
     * @param type      类型，-1表示不限类型
     */
    private String buildTimeRangeQuery(String column, long timeStart, long timeEnd, int type) {
        // Numbers are appended directly into the SQL. For timeStart 100, timeEnd 200 and type 3 it
        // yields SELECT column FROM table WHERE time >= 100 AND time < 200 AND type = 3, so an
        // item at time 200 is excluded.
        StringBuilder sqlBuilder = new StringBuilder()
                .append("SELECT ").append(column).append(" FROM ").append(getTableName())
                .append(" WHERE ").append(COLUMN_TIME).append(" >= ").append(timeStart)
                .append(" AND ").append(COLUMN_TIME).append(" < ").append(timeEnd);
        // A type of -1 drops the type condition, returning all types in the window.
        if (type != -1) {
            sqlBuilder.append(" AND ").append(COLUMN_TYPE).append(" = ").append(type);
        }
        return sqlBuilder.toString();
    }

    // Runs the query through the NBS instrumentation for SQLiteDatabase instances.
    private static Cursor rawQuery(SQLiteDatabase database, String sql, String[] selectionArgs) {
        if (!(database instanceof SQLiteDatabase)) {
            return database.rawQuery(sql, selectionArgs);
        }
        return NBSSQLiteInstrumentation.rawQuery(database, sql, selectionArgs);
    }
}
