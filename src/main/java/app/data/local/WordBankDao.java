/*
 * Reads the t_word_bank table of scripts grouped by tag, and can rank each tag by how many
 * t_word_record rows reference its scripts. The custom queries open the readable database, convert
 * each cursor row into a WordBankInfo, and close the cursor in finally.
 */
package app.data.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.base.BaseDao;
import app.data.base.ConvertException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @brief 词句系统DaO类
 */
public class WordBankDao extends BaseDao<String, WordBankInfo> {

    public WordBankDao(final CommonDatabaseHelper helper) {
        super("t_word_bank", "script_id", helper);
    }

    @Override
    protected WordBankInfo newEntity() {
        return new WordBankInfo();
    }

    /**
     * A ConvertException on any row ends the scan and returns the rows converted before it, not an
     * empty list.
     */
    public List<WordBankInfo> getAllWithCounts() {
        List<WordBankInfo> ret = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try {
            //按标签分组，统计关联的词句记录数
            String sql = String.format(Locale.ENGLISH, "SELECT COUNT(b.script_id) as ctn ,a.* FROM %s a LEFT JOIN %s b ON a.%s = b.%s GROUP BY a.%s ",
                    "t_word_bank", "t_word_record", "script_id", "script_id", "tag_id");
            Cursor cursor = db.rawQuery(sql, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        WordBankInfo info = new WordBankInfo();
                        info.convertFrom(cursor);
                        info.setRank(cursor.getInt(cursor.getColumnIndex("ctn")));
                        ret.add(info);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public List<WordBankInfo> getAll() {
        List<WordBankInfo> ret = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
            // Grouping by tag_id with no aggregate returns one representative row per tag, not
            // every script.
            Cursor cursor = db.query(getTableName(), null, null, null, "tag_id", null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        WordBankInfo info = new WordBankInfo();
                        info.convertFrom(cursor);
                        ret.add(info);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public List<WordBankInfo> getByTagId(String tagId) {
        String selection = String.format(Locale.ENGLISH, "%s = ? ", "tag_id");
        String[] selectionArgs = new String[]{tagId};
        return query(selection, selectionArgs);
    }

}
