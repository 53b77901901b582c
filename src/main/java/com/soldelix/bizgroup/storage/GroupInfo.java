/*
 * Holds one row of the t_group table: a group's id, cover path, publish time, cover score, state,
 * type and create time. Each setter records its field in the inherited mBitMask. convertFrom fills
 * every field from a cursor row through those setters. getDatabaseContentValues turns a
 * caller-chosen mask back into column values, so a write can cover only selected columns. The
 * group id also serves as the primary key value.
 */
package com.soldelix.bizgroup.storage;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class GroupInfo extends Entity<Integer> {
    public static final String TABLE_NAME = "t_group";
    /**
     * 主键
     */
    public static final String FIELD_PRIMARY_KEY = "group_id";
    /**
     * group id
     */
    public static final String FIELD_GROUP_ID = FIELD_PRIMARY_KEY;
    /**
     * 封面图片
     */
    private static final String FIELD_COVER_PATH = "cover_path";
    /**
     * 发布分享时间
     */
    private static final String FIELD_PUSH_TIME = "publish_time";
    /**
     * 封面图片得分
     */
    private static final String FIELD_COVER_SCORE = "cover_score";
    /**
     * 状态
     */
    private static final String FIELD_STATE = "state";
    /**
     * 群组类型
     */
    public static final String FIELD_TYPE = "type";
    /**
     * 群组创建时间
     */
    private static final String FIELD_CREATE_TIME = "create_time";

    /**
     * 群ID
     */
    private static final int BIT_MASK_GROUP_ID = 0x01;

    /**
     * 封面图片路径
     */
    private static final int BIT_MASK_COVER_PATH = 0x02;

    /**
     * 发布时间
     */
    private static final int BIT_MASK_PUB_TIME = 0x04;

    /**
     * 封面图片评分
     */
    private static final int BIT_MASK_COVER_SCORE = 0x08;

    /**
     * 状态
     */
    private static final int BIT_MASK_STATE = 0x10;

    /**
     * 群组类型, 见 {@link GroupInfo#ALBUM_TYPE_LOCAL}
     */
    private static final int BIT_MASK_TYPE = 0x20;

    /**
     * Each mask is a distinct single bit from 0x01 to 0x40, so any combination fits in an int;
     * 0x7F selects all seven columns.
     */
    private static final int BIT_MASK_CREATE_TIME = 0x40;

    /**
     * GroupDao.getGroupIds matches the type column against this value. A GroupInfo that never had
     * setType called also reads as type 0.
     */
    public static final int ALBUM_TYPE_LOCAL = 0;

    /**
     * 群ID
     */
    private int groupId;
    /**
     * 封面图片
     */
    private String coverPath;
    /**
     * 发布时间
     */
    private long publishTime;
    /**
     * 封面得分
     */
    private float coverScore;
    /**
     * 群状态
     */
    private int state;
    /**
     * 群组类型
     */
    private int type;
    /**
     * create_time
     */
    private long createTime;

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
        // Each setter marks its field by OR-ing the field's bit into mBitMask. Repeated calls
        // leave the bit set, and no setter in this class clears a bit.
        mBitMask |= BIT_MASK_COVER_PATH;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        mBitMask |= BIT_MASK_TYPE;
    }

    public float getCoverScore() {
        return coverScore;
    }

    public void setCoverScore(float coverScore) {
        this.coverScore = coverScore;
        mBitMask |= BIT_MASK_COVER_SCORE;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
        mBitMask |= BIT_MASK_PUB_TIME;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        mBitMask |= BIT_MASK_STATE;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
        mBitMask |= BIT_MASK_GROUP_ID;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        mBitMask |= BIT_MASK_CREATE_TIME;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            // Every column is read through its setter, so a successful convert sets all seven
            // bits. Any exception raised while reading, for example from an absent column, is
            // wrapped in ConvertException with the cause kept.
            setGroupId(cursor.getInt(cursor.getColumnIndex(FIELD_GROUP_ID)));
            setCoverPath(cursor.getString(cursor.getColumnIndex(FIELD_COVER_PATH)));
            setPublishTime(cursor.getLong(cursor.getColumnIndex(FIELD_PUSH_TIME)));
            setCoverScore(cursor.getFloat(cursor.getColumnIndex(FIELD_COVER_SCORE)));
            setState(cursor.getInt(cursor.getColumnIndex(FIELD_STATE)));
            setType(cursor.getInt(cursor.getColumnIndex(FIELD_TYPE)));
            setCreateTime(cursor.getLong(cursor.getColumnIndex(FIELD_CREATE_TIME)));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int what) {
        // A column is added only when its bit is present in what, and the value written is the
        // current field even if its setter never ran. Example: what = 0x01 | 0x20 = 0x21 yields
        // group_id and type, while what = 0 yields an empty ContentValues. The > 0 test works
        // because every mask is a small positive bit.
        ContentValues values = new ContentValues();

        if ((what & BIT_MASK_GROUP_ID) > 0) {
            values.put(FIELD_GROUP_ID, getGroupId());
        }

        if ((what & BIT_MASK_COVER_PATH) > 0) {
            values.put(FIELD_COVER_PATH, getCoverPath());
        }

        if ((what & BIT_MASK_PUB_TIME) > 0) {
            values.put(FIELD_PUSH_TIME, getPublishTime());
        }

        if ((what & BIT_MASK_COVER_SCORE) > 0) {
            values.put(FIELD_COVER_SCORE, getCoverScore());
        }

        if ((what & BIT_MASK_STATE) > 0) {
            values.put(FIELD_STATE, getState());
        }

        if ((what & BIT_MASK_TYPE) > 0) {
            values.put(FIELD_TYPE, getType());
        }

        if ((what & BIT_MASK_CREATE_TIME) > 0) {
            values.put(FIELD_CREATE_TIME, getCreateTime());
        }

        return values;
    }

    @Override
    public Integer getValueOfPrimaryKey() {
        // Boxes the int id, so the key is never null; an unset id reads as 0.
        return getGroupId();
    }
}
