/*
 * Holds one row linking an album to a child album: order id, both ids and names, a state, an edit
 * state, two timestamps and a diff md5, plus a retry limit kept only in memory. Each column setter
 * ORs its FIELD_ bit into the inherited mBitMask, so the mask records which columns were assigned
 * since the object was built. getDatabaseContentValues turns a mask from the caller into a
 * ContentValues holding just those columns. convertFrom fills the object from a Cursor row through
 * the same setters, and the order id serves as the key value.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.data.base.ConvertException;
import app.data.base.Entity;

/**
 * 专辑入子相册关联关系
 */
public final class AlbumChildInfo extends Entity<String> {


    /**
     * Each constant is one distinct bit, 1 through 512, and they are ORed to select columns; for
     * example FIELD_STATE | FIELD_UPDATE_TIME = 32 + 256 = 288 selects only state and update_time.
     */
    static final int FIELD_ORDER_ID = 1;
    static final int FIELD_ALBUM_ID = 1 << 1;
    static final int FIELD_CHILD_ID = 1 << 2;
    static final int FIELD_ALBUM_NAME = 1 << 3;
    static final int FIELD_CHILD_NAME = 1 << 4;
    static final int FIELD_STATE = 1 << 5;
    static final int FIELD_EDIT_STATE = 1 << 6;
    static final int FIELD_CREATE_TIME = 1 << 7;
    static final int FIELD_UPDATE_TIME = 1 << 8;
    static final int FIELD_DIFF_MD5 = 1 << 9;
    /**
     * 订单号
     */
    private String orderId = "";

    /**
     * 专辑id
     */
    private String albumId = "";



    /**
     * 相册id
     */
    private String childId = "";

    /**
     * 专辑名称
     */
    private String albumName = "";

    /**
     * 相册名称
     */
    private String childName = "";


    /**
     * 状态
     */
    private int state = 2;

    /**
     * 编辑状态
     */
    private int editState;
    /**
     * 创建时间
     */
    private long createTime = System.currentTimeMillis();

    /**
     * 更新时间
     */
    private long updateTime = System.currentTimeMillis();


    /**
     * 差异相册md5
     */
    private String diffMd5 = "";


    /**
     * 最大重试次数
     */
    private int maxRetries = 4;


    /**
     * 订单号
     */
    @NonNull
    public String getOrderId() {
        return orderId;
    }

    /**
     * 订单号
     */
    public void setOrderId(@NonNull String value) {
        mBitMask |= FIELD_ORDER_ID;
        this.orderId = value;
    }

    /**
     * 专辑id
     */
    @NonNull
    public String getAlbumId() {
        return albumId;
    }

    /**
     * 专辑id
     */
    public void setAlbumId(@NonNull String value) {
        mBitMask |= FIELD_ALBUM_ID;
        this.albumId = value;
    }

    /**
     * 相册id，子相册
     */
    @Nullable
    public String getChildId() {
        return childId;
    }

    /**
     * 相册id，子相册
     */
    public void setChildId(@Nullable String value) {
        // Accepts null, unlike the order and album id setters; a null child id goes into
        // ContentValues unchanged when FIELD_CHILD_ID is selected.
        mBitMask |= FIELD_CHILD_ID;
        this.childId = value;
    }


    /**
     * 专辑名称
     */
    @Nullable
    public String getAlbumName() {
        return albumName;
    }

    /**
     * 专辑名称
     */
    public void setAlbumName(@Nullable String value) {
        mBitMask |= FIELD_ALBUM_NAME;
        this.albumName = value;
    }

    /**
     * 相册名称
     */
    @Nullable
    public String getChildName() {
        return childName;
    }

    /**
     * 相册名称
     */
    public void setChildName(@Nullable String value) {
        mBitMask |= FIELD_CHILD_NAME;
        this.childName = value;
    }


    /**
     * 状态
     */
    public int getState() {
        return state;
    }

    /**
     * 状态
     */
    public void setState(int value) {
        mBitMask |= FIELD_STATE;
        this.state = value;
    }

    /**
     * 编辑状态
     */
    public void setEditState(int value) {
        mBitMask |= FIELD_EDIT_STATE;
        this.editState = value;
    }

    /**
     * 创建时间
     */
    public void setCreateTime(long value) {
        mBitMask |= FIELD_CREATE_TIME;
        this.createTime = value;
    }

    /**
     * 更新时间
     */
    public void setUpdateTime(long value) {
        mBitMask |= FIELD_UPDATE_TIME;
        this.updateTime = value;
    }

    /**
     * 差异相册md5
     */
    public void setDiffMd5(@Nullable String value) {
        mBitMask |= FIELD_DIFF_MD5;
        this.diffMd5 = value;
    }

    /**
     * 最大重试次数
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * 最大重试次数
     */
    public void setMaxRetries(int value) {
        // Sets no mask bit and has no column, so the retry limit lives only in this object and
        // starts at 4 for each new instance.
        this.maxRetries = value;
    }

    /**
     * Returns the order id as the key value, so any call to setOrderId also changes the key this
     * object reports.
     */
    @Override
    public String getValueOfPrimaryKey() {
        return getOrderId();
    }

    /**
     * Reads the mask argument, not mBitMask, so the caller picks the columns, and a zero mask
     * yields an empty ContentValues. For example, a mask of 3 puts only order_id and album_id. The
     * column names must match those read in convertFrom.
     */
    @Override
    public ContentValues getDatabaseContentValues(int bitMask) {
        ContentValues values = new ContentValues();

        if ((bitMask & FIELD_ORDER_ID) > 0) {
            values.put("order_id", orderId);
        }
        if ((bitMask & FIELD_ALBUM_ID) > 0) {
            values.put("album_id", albumId);
        }

        if ((bitMask & FIELD_CHILD_ID) > 0) {
            values.put("child_id", childId);
        }

        if ((bitMask & FIELD_ALBUM_NAME) > 0) {
            values.put("album_name", albumName);
        }

        if ((bitMask & FIELD_CHILD_NAME) > 0) {
            values.put("child_name", childName);
        }
        if ((bitMask & FIELD_STATE) > 0) {
            // state defaults to 2 and both times default to the moment of construction, so
            // selecting these bits on an object that was never read writes those defaults.
            values.put("state", state);
        }
        if ((bitMask & FIELD_EDIT_STATE) > 0) {
            values.put("edit_state", editState);
        }
        if ((bitMask & FIELD_CREATE_TIME) > 0) {
            values.put("create_time", createTime);
        }
        if ((bitMask & FIELD_UPDATE_TIME) > 0) {
            values.put("update_time", updateTime);
        }
        if ((bitMask & FIELD_DIFF_MD5) > 0) {
            values.put("diff_md5", diffMd5);
        }
        return values;
    }

    /**
     * Reads each column by name through the setters, so afterwards all ten FIELD_ bits are set in
     * mBitMask. Any exception while reading stops the remaining reads and is rethrown as
     * ConvertException wrapping the cause, and fields assigned before the failure keep their new
     * values.
     */
    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
            setAlbumId(cursor.getString(cursor.getColumnIndex("album_id")));
            setChildId(cursor.getString(cursor.getColumnIndex("child_id")));
            setAlbumName(cursor.getString(cursor.getColumnIndex("album_name")));
            setChildName(cursor.getString(cursor.getColumnIndex("child_name")));
            setState(cursor.getInt(cursor.getColumnIndex("state")));
            setEditState(cursor.getInt(cursor.getColumnIndex("edit_state")));
            setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
            setDiffMd5(cursor.getString(cursor.getColumnIndex("diff_md5")));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

}
