/*
 * Represents a row of the entityrelation table: a directed link from entityA to entityB with an
 * integer relation type and three extra long parameters. Its primary key id is built from the two
 * ends. The fields set so far are tracked as bits in mBitMask, using the same bit values that
 * getDatabaseContentValues(mask) checks.
 */
package com.soldelix.tonot.common.storage.users.entity;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;

public class EntityRelation extends app.data.base.Entity<String> {
    private String id;
    private String entityA;
    private String entityB;
    private int relationType;
    private long paramLong1;
    private long paramLong2;
    private long paramLong3;

    public EntityRelation(String entityA, String entityB, int relationType) {
        // The id joins both ends with a colon, so (u1, c9) gets the id u1:c9. relationType is not
        // part of the id, so an ordered pair gets one id whatever its type, while (c9, u1) gets a
        // different id.
        this.id = entityA +":"+ entityB;
        this.entityA = entityA;
        this.entityB = entityB;
        this.relationType = relationType;
        // 0xF marks id, entitya, entityb and relation_type. The three long parameters get bits
        // 0x10, 0x20 and 0x40 only through their setters.
        mBitMask = 0x1 | 0x2 | 0x4 | 0x8;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try{
            id = cursor.getString(cursor.getColumnIndex("id"));
            entityA = cursor.getString(cursor.getColumnIndex("entitya"));
            entityB = cursor.getString(cursor.getColumnIndex("entityb"));
            relationType = cursor.getInt(cursor.getColumnIndex("relation_type"));
            // The mask is assigned rather than OR-ed, which drops any earlier bits. It must come
            // before the setters below so their bits 0x10 to 0x40 survive, and a successful read
            // ends with 0x7F.
            mBitMask = 0x1 | 0x2 | 0x4 | 0x8;
            setParamLong1(cursor.getLong(cursor.getColumnIndex("param_long1")));
            setParamLong2(cursor.getLong(cursor.getColumnIndex("param_long2")));
            setParamLong3(cursor.getLong(cursor.getColumnIndex("param_long3")));
        }catch (Exception e){
            throw new ConvertException("ContactsInfo convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int mask) {
        ContentValues contentValues = new ContentValues();
        // Passing 0x7F puts all seven columns, while 0xF leaves out the three long parameters.
        if ((mask & 0x1) > 0) {
            contentValues.put("id", getId());
        }
        if ((mask & 0x2) > 0) {
            contentValues.put("entitya", getEntityA());
        }
        if ((mask & 0x4) > 0) {
            contentValues.put("entityb", getEntityB());
        }
        if ((mask & 0x8) > 0) {
            contentValues.put("relation_type", getRelationType());
        }
        if ((mask & 0x10) > 0) {
            contentValues.put("param_long1", getParamLong1());
        }

        if ((mask & 0x20) > 0) {
            contentValues.put("param_long2", getParamLong2());
        }

        if ((mask & 0x40) > 0) {
            contentValues.put("param_long3", getParamLong3());
        }
        return contentValues;
    }

    public String getEntityA() {
        return entityA;
    }

    public String getEntityB() {
        return entityB;
    }

    public String getId() {
        return id;
    }

    public long getParamLong1() {
        return paramLong1;
    }

    public long getParamLong2() {
        return paramLong2;
    }

    public long getParamLong3() {
        return paramLong3;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setParamLong1(long paramLong1) {
        mBitMask = mBitMask | 0x10;
        this.paramLong1 = paramLong1;
    }

    public void setParamLong2(long paramLong2) {
        mBitMask = mBitMask | 0x20;
        this.paramLong2 = paramLong2;
    }

    public void setParamLong3(long paramLong3) {
        mBitMask = mBitMask | 0x40;
        this.paramLong3 = paramLong3;
    }

    @Override
    public String getValueOfPrimaryKey() {
        // Returns the composite id built from entityA and entityB.
        return getId();
    }
}
