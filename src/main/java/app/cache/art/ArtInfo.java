/*
 * Maps one art record between an Android SQLite row and a Java object keyed by its md5.
 * convertFrom fills the fields from a Cursor row and parses the art_sources column as a JSON list
 * with the shared Gson instance. getDatabaseContentValues turns the object back into ContentValues
 * holding only the columns whose bits are set in the operation mask. Each setter ORs into the
 * inherited mBitMask the same bit that getDatabaseContentValues tests for that field's column.
 */
package app.cache.art;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.data.base.ConvertException;
import app.data.base.Entity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 艺术创作
 */
@NBSInstrumented
public class ArtInfo extends Entity<String> {
    /**
     * 成品的 MD5
     */
    private String md5;

    /**
     * 成品所在目录
     */
    private String path;

    /**
     * 源文件 md5
     */
    private String sourceMd5;

    /**
     * 源文件目录
     */
    private String sourcePath;

    /**
     * Written to the type column under mask bit 0x10; this class gives its values no meaning.
     */
    private int type;

    /**
     * 创建时间
     */
    private long time;

    /**
     * 作品状态
     */
    private int state;

    /**
     * gene地址
     */
    private String genePath;

    /**
     * 作品用到的底图
     */
    private List<ArtSource> artSources;

    /**
     * Columns are read by name, so their order in the cursor does not matter. md5 through state
     * are assigned straight to the fields and leave mBitMask untouched, while gene_path and
     * art_sources go through setters and set bits 0x80 and 0x100. Any failure, such as malformed
     * JSON, is rethrown as ConvertException, and fields assigned before the failure keep their new
     * values.
     */
    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            md5 = cursor.getString(cursor.getColumnIndex("md5"));
            path = cursor.getString(cursor.getColumnIndex("path"));
            sourceMd5 = cursor.getString(cursor.getColumnIndex("source_md5"));
            sourcePath = cursor.getString(cursor.getColumnIndex("source_path"));
            type = cursor.getInt(cursor.getColumnIndex("type"));
            time = cursor.getLong(cursor.getColumnIndex("time"));
            state = cursor.getInt(cursor.getColumnIndex("state"));
            this.setGenePath(cursor.getString(cursor.getColumnIndex("gene_path")));
            String artSourcesJson = cursor.getString(cursor.getColumnIndex("art_sources"));
            // A null or empty column yields an empty list rather than null, so artSources is never
            // null after a successful read.
            if (TextUtils.isEmpty(artSourcesJson)) {
                this.setArtSources(new ArrayList<>());
            } else {
                Gson gson = GsonUtils.getGson();
                // The anonymous TypeToken subclass keeps the generic List<ArtSource> type, which
                // Gson needs in order to build ArtSource elements instead of generic maps.
                TypeToken<List<ArtSource>> listTypeToken = new TypeToken<List<ArtSource>>() {
                };
                Type listType = listTypeToken.getType();
                // gson is declared as Gson, so for any non-null value the instanceof test is true
                // and the instrumentation wrapper's fromJson does the parse with the same
                // arguments.
                this.setArtSources((List<ArtSource>) (!(gson instanceof Gson)
                        ? gson.fromJson(artSourcesJson, listType)
                        : NBSGsonInstrumentation.fromJson(gson, artSourcesJson, listType)));
            }
        } catch (Exception e) {
            throw new ConvertException("ArtInfo convert failed. ", e);
        }
    }

    /**
     * Builds the column set bit by bit from the operation mask. For example, operation 0x41 (0x40
     * | 0x1) yields only md5 and state, and 0x1FF yields all nine columns.
     */
    @Override
    public ContentValues getDatabaseContentValues(int operation) {
        ContentValues contentValues = new ContentValues();
        if ((operation & 1) > 0) {
            contentValues.put("md5", getMd5());
        }
        if ((operation & 2) > 0) {
            contentValues.put("path", getPath());
        }
        if ((operation & 4) > 0) {
            contentValues.put("source_md5", getSourceMd5());
        }
        if ((operation & 8) > 0) {
            contentValues.put("source_path", getSourcePath());
        }
        if ((operation & 0x10) > 0) {
            contentValues.put("type", getType());
        }
        if ((operation & 0x20) > 0) {
            contentValues.put("time", getTime());
        }
        if ((operation & 0x40) > 0) {
            contentValues.put("state", getState());
        }
        if ((operation & 0x80) > 0) {
            contentValues.put("gene_path", getGenePath());
        }
        if ((operation & 0x100) > 0) {
            List<ArtSource> artSources = getArtSources();
            String artSourcesJson = null;
            // A null or empty list is stored as SQL NULL rather than "[]". convertFrom reads that
            // back as an empty list, so null and empty lists both round-trip to empty.
            if (!CollectionUtils.isEmpty(artSources)) {
                Gson gson = GsonUtils.getGson();
                artSourcesJson = !(gson instanceof Gson)
                        ? gson.toJson(artSources)
                        : NBSGsonInstrumentation.toJson(gson, artSources);
            }
            contentValues.put("art_sources", artSourcesJson);
        }
        return contentValues;
    }

    /**
     * Gets md5.
     *
     * @return the md5
     */
    public String getMd5() {
        return md5;
    }

    /**
     * Gets path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets state.
     *
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * Gets time.
     *
     * @return the time
     */
    public long getTime() {
        return time;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Gets art sources.
     *
     * @return the art sources
     */
    public List<ArtSource> getArtSources() {
        return artSources;
    }

    /**
     * Gets gene path.
     *
     * @return the gene path
     */
    public String getGenePath() {
        return genePath;
    }

    /**
     * Gets source md 5.
     *
     * @return the source md 5
     */
    public String getSourceMd5() {
        return sourceMd5;
    }

    /**
     * Gets source path.
     *
     * @return the source path
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Sets art sources.
     *
     * @param artSources the art sources
     */
    public void setArtSources(List<ArtSource> artSources) {
        // Each setter marks its field in mBitMask before storing it. The mask can therefore be
        // passed as operation to write exactly the fields set through setters.
        this.mBitMask |= 0x100;
        this.artSources = artSources;
    }


    /**
     * Sets gene path.
     *
     * @param genePath the gene path
     */
    public void setGenePath(String genePath) {
        this.mBitMask |= 0x80;
        this.genePath = genePath;
    }

    /**
     * Sets md5.
     *
     * @param md5 the md5
     */
    public void setMd5(String md5) {
        this.mBitMask |= 1;
        this.md5 = md5;
    }

    /**
     * Sets path.
     *
     * @param path the path
     */
    public void setPath(String path) {
        this.mBitMask |= 2;
        this.path = path;
    }

    /**
     * Sets time.
     *
     * @param time the time
     */
    public void setTime(long time) {
        this.mBitMask |= 0x20;
        this.time = time;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(int type) {
        this.mBitMask |= 0x10;
        this.type = type;
    }

    /**
     * Sets source md 5.
     *
     * @param sourceMd5 the source md 5
     */
    public void setSourceMd5(String sourceMd5) {
        this.mBitMask |= 4;
        this.sourceMd5 = sourceMd5;
    }

    /**
     * Sets source path.
     *
     * @param sourcePath the source path
     */
    public void setSourcePath(String sourcePath) {
        this.mBitMask |= 8;
        this.sourcePath = sourcePath;
    }

    /**
     * md5 is the primary key value, so records with equal md5 share a key; it stays null until md5
     * is set or read.
     */
    @Override
    public String getValueOfPrimaryKey() {
        return getMd5();
    }
}
