/*
 * Maps one download task between an Android SQLite row and a Java object keyed by a numeric id.
 * convertFrom reads every column through the setters, so a freshly read task has all its mask bits
 * set. getDatabaseContentValues writes back only the columns whose bits are present in the
 * operation mask. The resource list is stored as a JSON string in the download_resource column and
 * parsed with the shared Gson instance.
 */
package app.cache.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.data.base.ConvertException;
import app.data.base.Entity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
    下载任务
 */
@NBSInstrumented
public class DownloadTask extends Entity<Long> {

    /**
     * 任务ID
     */
    private long id;

    /**
     * Written to the type column under mask bit 8; this class gives its values no meaning.
     */
    private int type;

    /**
     * 任务状态
     */
    private int state;

    /**
     * 进度
     */
    private long progress;

    /**
     * 资源文件大小
     */
    private long size;

    /**
     * 任务创建时间
     */
    private long createDate;

    /**
     * 任务内的资源
     */
    private List<DownloadResource> resources;

    /**
     * Because every field goes through its setter, mBitMask gains 0x1F9 (bits 1, 8, 0x10, 0x20,
     * 0x40, 0x80 and 0x100) on a successful read. Any exception, including malformed resource
     * JSON, is rethrown as ConvertException, with the fields read so far left in place.
     */
    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            this.setId(cursor.getLong(cursor.getColumnIndex("id")));
            this.setType(cursor.getInt(cursor.getColumnIndex("type")));
            this.setState(cursor.getInt(cursor.getColumnIndex("state")));
            // progress is read as a long to match the long field.
            this.setProgress(cursor.getLong(cursor.getColumnIndex("progress")));
            this.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            this.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_date")));

            String resourceJson = cursor.getString(cursor.getColumnIndex("download_resource"));
            // Null or empty JSON becomes an empty list, so resources is never null after a
            // successful read.
            if (TextUtils.isEmpty(resourceJson)) {
                setResources(new ArrayList<DownloadResource>());
            } else {
                Gson gson = GsonUtils.getGson();
                TypeToken<List<DownloadResource>> listTypeToken = new TypeToken<List<DownloadResource>>(){};
                Type listType = listTypeToken.getType();
                // For a non-null Gson, the instrumentation wrapper performs the parse with the
                // same arguments.
                setResources((List<DownloadResource>) (!(gson instanceof Gson)
                        ? gson.fromJson(resourceJson, listType)
                        : NBSGsonInstrumentation.fromJson(gson, resourceJson, listType)));
            }
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    /**
     * Bits 2 and 4 map to no column here. For example, operation 0x30 puts only state and
     * progress, and 0x1F9 puts all seven columns.
     */
    @Override
    public ContentValues getDatabaseContentValues(int operation) {
        ContentValues contentValues = new ContentValues();
        if ((operation & 1) > 0) {
            contentValues.put("id", getId());
        }
        if ((operation & 8) > 0) {
            contentValues.put("type", getType());
        }
        if ((operation & 0x10) > 0) {
            contentValues.put("state", getState());
        }
        if ((operation & 0x20) > 0) {
            contentValues.put("progress", getProgress());
        }
        if ((operation & 0x40) > 0) {
            contentValues.put("size", getSize());
        }
        if ((operation & 0x80) > 0) {
            contentValues.put("create_date", getCreateDate());
        }
        // The list is serialized even when empty, so an empty list is written as "[]" and reads
        // back as an empty list.
        if ((operation & 0x100) > 0) {
            Gson gson = GsonUtils.getGson();
            List<DownloadResource> resourceList = getResources();
            contentValues.put("download_resource", !(gson instanceof Gson)
                    ? gson.toJson(resourceList)
                    : NBSGsonInstrumentation.toJson(gson, resourceList));
        }
        return contentValues;
    }

    /**
     * Gets size.
     *
     * @return the size
     */
    public long getSize() {
        return size;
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
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Gets create date.
     *
     * @return the create date
     */
    public long getCreateDate() {
        return createDate;
    }

    /**
     * Gets resources.
     *
     * @return the resources
     */
    public List<DownloadResource> getResources() {
        return resources;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * Gets progress.
     *
     * @return the progress
     */
    public long getProgress() {
        return progress;
    }

    /**
     * Boxes the id into a Long; a task that has not been inserted or read reports 0 unless setId
     * was called.
     */
    @Override
    public Long getValueOfPrimaryKey() {
        return getId();
    }

    /**
     * Sets create date.
     *
     * @param createDate the create date
     */
    public void setCreateDate(long createDate) {
        this.mBitMask |= 0x80;
        this.createDate = createDate;
    }

    /**
     * Sets size.
     *
     * @param size the size
     */
    public void setSize(long size) {
        this.mBitMask |= 0x40;
        this.size = size;
    }

    /**
     * Sets state.
     *
     * @param state the state
     */
    public void setState(int state) {
        this.mBitMask |= 0x10;
        this.state = state;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(int type) {
        this.mBitMask |= 8;
        this.type = type;
    }

    /**
     * Sets resources.
     *
     * @param resources the resources
     */
    public void setResources(List<DownloadResource> resources) {
        this.mBitMask |= 0x100;
        this.resources = resources;
    }

    /**
     * Sets id.
     *
     * @param id the id
     */
    public void setId(long id) {
        // Bit 1 marks the id. DownloadTaskDao.insert calls this with the generated row id, which
        // also sets the bit on the inserted task.
        this.mBitMask |= 1;
        this.id = id;
    }

    /**
     * Sets progress.
     *
     * @param progress the progress
     */
    public void setProgress(long progress) {
        this.mBitMask |= 0x20;
        this.progress = progress;
    }
}
