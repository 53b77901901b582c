/*
 * Maps one t_album_order row (order id, user name, state) to fields and back, with the order id as
 * primary key. Setters mark bits 0x1, 0x2 and 0x4 in the inherited mBitMask, the same bits
 * OrderDao passes as field masks. getDatabaseContentValues writes only the columns whose bits are
 * in the given mask.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public final class OrderRecord extends Entity<String> {

    static final String FIELD_ORDER_ID = "order_id";
    static final String FIELD_USER_NAME = "user_name";
    static final String FIELD_STATE = "state";

    /**
     * This is the one state value that OrderDao.isActive treats as not active. It is also the
     * default for a new record.
     */
    static final int STATE_COMPLETED = 2;

    private String orderId = "";
    private String userName = "";
    private int state = STATE_COMPLETED;

    public OrderRecord() {
    }

    public OrderRecord(String orderId, String userName, int state) {
        super();

        setOrderId(orderId);
        setState(state);
        setUserName(userName);
        mBitMask = mBitMask | 0x1 | 0x2 | 0x4;
    }

    public final void setOrderId(String value) {
        mBitMask |= 0x1;
        this.orderId = value;
    }

    public final void setUserName(String value) {
        mBitMask |= 0x2;
        this.userName = value;
    }

    public final void setState(int state) {
        mBitMask |= 0x4;
        this.state = state;
    }

    /**
     * Reads the three columns by name through the setters, so all three bits get set. Any
     * exception is wrapped in ConvertException.
     */
    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setOrderId(cursor.getString(cursor.getColumnIndex(FIELD_ORDER_ID)));
            setUserName(cursor.getString(cursor.getColumnIndex(FIELD_USER_NAME)));
            setState(cursor.getInt(cursor.getColumnIndex(FIELD_STATE)));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int mask) {
        ContentValues values = new ContentValues();
        if ((mask & 0x1) > 0) {
            values.put(FIELD_ORDER_ID, orderId);
        }
        if ((mask & 0x2) > 0) {
            values.put(FIELD_USER_NAME, userName);
        }
        if ((mask & 0x4) > 0) {
            values.put(FIELD_STATE, state);
        }
        return values;
    }

    @Override
    public String getValueOfPrimaryKey() {
        return orderId;
    }

}
