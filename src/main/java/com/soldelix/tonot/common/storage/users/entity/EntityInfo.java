/*
 * Holds one row of the entities table and converts it between a Cursor, ContentValues and a
 * Parcel. Every setter ORs a fixed bit into the inherited mBitMask, and
 * getDatabaseContentValues(mask) puts only the columns whose bits appear in the mask passed in.
 * convertFrom fills the object through those setters, while the Parcel constructor assigns fields
 * directly. Equality and hashing depend on uid alone, which is also the primary key value handed
 * to the base class.
 */
package com.soldelix.tonot.common.storage.users.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.data.base.ConvertException;

import java.io.Serializable;
import java.util.Objects;

/**
 * Desc: 实体对象存储
 */
public class EntityInfo extends app.data.base.Entity<String> implements Serializable, Parcelable{
    /**
     * Each field maps to one column, and its setter records it in mBitMask: uid 0x1, nickname 0x2,
     * avatarUrl 0x4, type 0x8, birthdate 0x10, fansCount 0x20, updateTime 0x80, banned 0x100,
     * unpublish 0x200, waitPublishCount 0x400, waitAuditCount 0x800. No field uses 0x40.
     */
    private String uid;
    private String nickname;
    private String avatarUrl;
    private int type;
    private long birthdate;
    private int fansCount;
    private long updateTime;
    /**
     * Stored as an int column. Reading from a cursor gives true only for 1, and writing stores 1
     * or 0.
     */
    private boolean banned;
    private int unpublish;
    private int waitAuditCount;
    private int waitPublishCount;

    /**
     * OR-ing keeps the bits of earlier setters, so setting nickname and then fansCount leaves 0x22
     * added to the mask.
     */
    public void setFansCount(int fansCount) {
        mBitMask = mBitMask | 0x20;
        this.fansCount = fansCount;
    }

    public void setBanned(boolean banned) {
        mBitMask = mBitMask | 0x100;
        this.banned = banned;
    }

    public void setNickname(String nickname) {
        mBitMask = mBitMask | 0x2;
        this.nickname = nickname;
    }

    public void setUid(String uid) {
        mBitMask = mBitMask | 0x1;
        this.uid = uid;
    }

    public void setUnpublish(int unpublish) {
        mBitMask = mBitMask | 0x200;
        this.unpublish = unpublish;
    }

    public void setUpdateTime(long updateTime) {
        mBitMask = mBitMask | 0x80;
        this.updateTime = updateTime;
    }

    public void setType(int type) {
        mBitMask = mBitMask | 0x8;
        this.type = type;
    }

    public void setWaitAuditCount(int waitAuditCount) {
        mBitMask = mBitMask | 0x800;
        this.waitAuditCount = waitAuditCount;
    }

    public void setWaitPublishCount(int waitPublishCount) {
        mBitMask = mBitMask | 0x400;
        this.waitPublishCount = waitPublishCount;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        // Calls every setter, so a successful read adds all eleven field bits (0xFBF). If a read
        // fails midway, fields set before it keep their new values and bits.
        try {
            // 0x1
            setUid(cursor.getString(cursor.getColumnIndex(EntityDao.COL_USER_ID)));
            // 0x2
            setNickname(cursor.getString(cursor.getColumnIndex(EntityDao.COL_NICKNAME)));
            // 0x4
            setAvatarUrl(cursor.getString(cursor.getColumnIndex(EntityDao.COL_AVATAR_URL)));
            // 0x8
            setType(cursor.getInt(cursor.getColumnIndex(EntityDao.COL_TYPE)));
            // 0x10
            setBirthdate(cursor.getLong(cursor.getColumnIndex(EntityDao.COL_BIRTHDATE)));
            // 0x20
            setFansCount(cursor.getInt(cursor.getColumnIndex(EntityDao.COL_FANSCOUNT)));
            // 0x80
            setUpdateTime(cursor.getLong(cursor.getColumnIndex(EntityDao.COL_UPDATETIME)));
            // 0x100
            setBanned(cursor.getInt(cursor.getColumnIndex(EntityDao.COL_ISBANNED)) == 1);
            // 0x200
            setUnpublish(cursor.getInt(cursor.getColumnIndex(EntityDao.COL_UNPUBLISH_COUNT)));
            // 0x800
            setWaitAuditCount(cursor.getInt(cursor.getColumnIndex(EntityDao.COL_WAIT_AUDIT_COUNT)));
            // 0x400
            setWaitPublishCount(cursor.getInt(cursor.getColumnIndex(EntityDao.COL_WAIT_PUBLISH_COUNT)));

        } catch (Exception e) {
            throw new ConvertException("ContactsInfo convert failed. ", e);
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {return false;}
        else if (getClass() != object.getClass()) {return false;}

        EntityInfo entity = (EntityInfo) object;
        // Two objects with the same uid but different nicknames are equal, and two with null uids
        // are equal too.
        if (!Objects.equals(uid, entity.uid)) {return false;}

        return true;
    }

    @Override
    public ContentValues getDatabaseContentValues(int mask) {
        ContentValues contentValues = new ContentValues();
        // Only columns whose bit is in mask are put. For mask 0x3 the values hold uid and nickname
        // only, and 0x40 adds nothing. A field that was never set still writes its Java default:
        // null, 0, or false stored as 0.
        if ((mask & 0x1) > 0) {
            contentValues.put(EntityDao.COL_USER_ID, getUid());
        }
        if ((mask & 0x2) > 0) {
            contentValues.put(EntityDao.COL_NICKNAME, getNickname());
        }
        if ((mask & 0x4) > 0) {
            contentValues.put(EntityDao.COL_AVATAR_URL, getAvatarUrl());
        }
        if ((mask & 0x8) > 0) {
            contentValues.put(EntityDao.COL_TYPE, getType());
        }
        if ((mask & 0x10) > 0) {
            contentValues.put(EntityDao.COL_BIRTHDATE, getBirthdate());
        }
        if ((mask & 0x20) > 0) {
            contentValues.put(EntityDao.COL_FANSCOUNT, getFansCount());
        }
        if ((mask & 0x80) > 0) {
            contentValues.put(EntityDao.COL_UPDATETIME, getUpdateTime());
        }
        if ((mask & 0x100) > 0) {
            contentValues.put(EntityDao.COL_ISBANNED, isBanned() ? 1 : 0);
        }
        if ((mask & 0x200) > 0) {
            contentValues.put(EntityDao.COL_UNPUBLISH_COUNT, getUnpublish());
        }
        if ((mask & 0x800) > 0) {
            contentValues.put(EntityDao.COL_WAIT_AUDIT_COUNT, getWaitAuditCount());
        }
        if ((mask & 0x400) > 0) {
            contentValues.put(EntityDao.COL_WAIT_PUBLISH_COUNT, getWaitPublishCount());
        }

        return contentValues;
    }

    @Override
    public int hashCode() {
        // Hashes uid only, so objects that equals treats as the same also hash alike.
        return Objects.hash(uid);
    }

    /**
     * Android rebuilds instances from a Parcel through this field, which calls the protected
     * Parcel constructor.
     */
    public static final Creator<EntityInfo> CREATOR = new Creator<EntityInfo>() {
        @Override
        public EntityInfo createFromParcel(Parcel source) {
            return new EntityInfo(source);
        }

        @Override
        public EntityInfo[] newArray(int size) {
            return new EntityInfo[size];
        }
    };

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getBirthdate() {
        return birthdate;
    }

    public int getFansCount() {
        return fansCount;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUid() {
        return uid;
    }

    public int getUnpublish() {
        return unpublish;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", nickname: " + nickname;
    }

    public int getType() {
        return type;
    }

    public int getWaitAuditCount() {
        return waitAuditCount;
    }

    public int getWaitPublishCount() {
        return waitPublishCount;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in EntityInfo(Parcel) exactly, and the boolean
        // travels as 1 or 0. mBitMask is not written, so a parceled copy does not carry the mask.
        dest.writeString(uid);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeInt(type);
        dest.writeLong(birthdate);
        dest.writeInt(fansCount);
        dest.writeLong(updateTime);
        dest.writeInt(banned ? 1 : 0);
        dest.writeInt(unpublish);
        dest.writeInt(waitAuditCount);
        dest.writeInt(waitPublishCount);
    }

    public boolean isBanned() {
        return banned;
    }

    public void setAvatarUrl(String avatarUrl) {
        mBitMask = mBitMask | 0x4;
        this.avatarUrl = avatarUrl;
    }

    public void setBirthdate(long birthdate) {
        mBitMask = mBitMask | 0x10;
        this.birthdate = birthdate;
    }

    public EntityInfo(String uid) {
        // Goes through setUid, so the new instance already has bit 0x1 marked.
        this.setUid(uid);
    }

    public EntityInfo(){
        super();
    }

    @Override
    public String getValueOfPrimaryKey() {
        // Returns uid, the key column that EntityDao gives its base class.
        return getUid();
    }

    protected EntityInfo(Parcel in) {
        // Fields are assigned directly, not through the setters, so this constructor adds no bits
        // to mBitMask. Any nonzero int reads back as banned.
        this.uid = in.readString();
        this.nickname = in.readString();
        this.avatarUrl = in.readString();
        this.type = in.readInt();
        this.birthdate = in.readLong();
        this.fansCount = in.readInt();
        this.updateTime = in.readLong();
        this.banned = in.readInt() != 0;
        this.unpublish = in.readInt();
        this.waitAuditCount = in.readInt();
        this.waitPublishCount = in.readInt();
    }
}
