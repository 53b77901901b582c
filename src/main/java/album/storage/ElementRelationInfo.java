/*
 * Holds one stored element row of an album page. The row carries its owning ids (order, user,
 * album, sheet, page, element and child element), position, a numeric type code, size, image path,
 * md5, hint, format, edit flag, local size, progress, blank and visibility, all keyed by a long
 * row id. Column setters OR a FIELD_ bit into the inherited mBitMask, getDatabaseContentValues
 * emits only the columns whose bits are in the mask it is given, and convertFrom refills the
 * object from a Cursor through the same setters. Local path, remote and thumbnail URLs and the
 * exist and error states have no bit and no column, so they exist only in memory. A group of
 * predicates classifies the type code.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.data.base.ConvertException;
import app.data.base.Entity;

/**
 * 元素
 */
public final class ElementRelationInfo extends Entity<Long> {


    /**
     * There are twenty-two single-bit flags, 1 << 0 through 1 << 21. FIELD_ROWID marks the key but
     * has no branch in getDatabaseContentValues, so the row id is never put as a column value.
     */
    static final int FIELD_ROWID = 1;
    static final int FIELD_ORDER_ID = 1 << 1;

    static final int FIELD_USER_ID = 1 << 2;

    static final int FIELD_ALBUM_ID = 1 << 3;

    static final int FIELD_SHEET_ID = 1 << 4;

    static final int FIELD_PAGE_ID = 1 << 5;

    static final int FIELD_ELEMENT_ID = 1 << 6;

    static final int FIELD_CHILD_ELEMENT_ID = 1 << 7;

    static final int FIELD_POSITION = 1 << 8;

    static final int FIELD_TYPE = 1 << 9;

    static final int FIELD_WIDTH = 1 << 10;

    static final int FIELD_HEIGHT = 1 << 11;

    static final int FIELD_PATH = 1 << 12;

    static final int FIELD_HINT = 1 << 13;

    static final int FIELD_MD5 = 1 << 14;

    static final int FIELD_FORMAT = 1 << 15;

    static final int FIELD_EDITED = 1 << 16;

    static final int FIELD_LOCAL_WIDTH = 1 << 17;

    static final int FIELD_LOCAL_HEIGHT = 1 << 18;

    static final int FIELD_PROGRESS = 1 << 19;

    static final int FIELD_BLANK = 1 << 20;

    static final int FIELD_VISIBLE = 1 << 21;

    /**
     * 主键id
     */
    private long rowId = -1;
    /**
     * 订单号
     */
    private String orderId = "";


    /**
     * 用户id
     */
    private String userId = "";

    /**
     * 专辑id
     */
    private String albumId = "";
    /**
     * 页id
     */
    private String sheetId = "";

    /**
     * page id
     */
    private String pageId = "";
    /**
     * 组件id
     */
    private String elementId = "";
    /**
     * 子组件id
     */
    private String childElementId = "";
    /**
     * 组件位置
     */
    private int position;

    /**
     * 组件类型
     */
    private int type;
    /**
     * 宽度
     */
    private float width;

    /**
     * 高度
     */
    private float height;


    /**
     * 本地地址
     */
    private String localPath;
    /**
     * 网络地址
     */
    private String remoteUrl;

    /**
     * 网络缩略图地址
     */
    private String thumbUrl;

    /**
     * 图片md5
     */
    private String md5 = "";

    /**
     * 图片路径
     */
    private String path = "";

    /**
     * 提示文字
     */
    private String hint = "";

    /**
     * 是否编辑过 0 未编辑过 1，编辑过
     */
    private int edited;

    /**
     * 本地宽度
     */
    private int localWidth;
    /**
     * 本地高度
     */
    private int localHeight;

    /**
     * 图片格式
     */
    private String format = "";

    /**
     * 展示进度
     */
    private int progress;

    /**
     * Persisted through FIELD_BLANK but has no getter, so copyFrom reads the field directly;
     * toString leaves it out.
     */
    private int blank;

    /**
     * 节点是否可见
     */
    private int visible;

    /**
     * Whether the element is in the page's current diff (1) or not (0); kept in memory only.
     */
    private int existState;

    /**
     * Render error of the element, 0 for none; kept in memory only.
     */
    private int errorState;

    public int getExistState() {
        return existState;
    }

    public void setExistState(int existState) {
        this.existState = existState;
    }

    public int getErrorState() {
        return errorState;
    }

    public void setErrorState(int errorState) {
        this.errorState = errorState;
    }

    public ElementRelationInfo() {
    }

    /**
     * Copy constructor
     */
    public ElementRelationInfo(ElementRelationInfo info) {
        // copyFrom goes through the setters, and each of them sets a bit in this object's mask.
        // The next line then replaces the whole mask with the source's, so the copy reports
        // exactly the source's flagged fields rather than every copied one. Fields that copyFrom
        // skips, such as localPath and the URLs, stay at their defaults.
        copyFrom(info);
        this.mBitMask = info.mBitMask;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        mBitMask |= FIELD_ROWID;
        this.rowId = rowId;
    }

    public boolean hasRowId() {
        // rowId starts at -1, so this stays false until setRowId or setValueOfPrimaryKey stores
        // zero or more, for example when convertFrom reads the rowid column.
        return rowId >= 0;
    }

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
     * 用户id
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * 用户id
     */
    public void setUserId(@NonNull String value) {
        mBitMask |= FIELD_USER_ID;
        this.userId = value;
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
     * 页id
     */
    @NonNull
    public String getSheetId() {
        return sheetId;
    }

    /**
     * 页id
     */
    public void setSheetId(@NonNull String value) {
        mBitMask |= FIELD_SHEET_ID;
        this.sheetId = value;
    }

    /**
     * page id
     */
    @NonNull
    public String getPageId() {
        return pageId;
    }

    /**
     * page id
     */
    public void setPageId(@NonNull String value) {
        mBitMask |= FIELD_PAGE_ID;
        this.pageId = value;
    }

    /**
     * 组件id
     */
    @NonNull
    public String getElementId() {
        return elementId;
    }

    /**
     * 组件id
     */
    public void setElementId(@NonNull String value) {
        mBitMask |= FIELD_ELEMENT_ID;
        this.elementId = value;
    }


    /**
     * 组件id与子组件id拼接
     */
    @NonNull
    public String getCombinedElementId() {
        // Plain concatenation with no separator: element "e1" with child "c2" gives "e1c2", and an
        // empty child id gives the element id alone.
        return elementId + childElementId;
    }

    /**
     * 子组件id
     */
    @NonNull
    public String getChildElementId() {
        return childElementId;
    }

    /**
     * 子组件id
     */
    public void setChildElementId(@NonNull String value) {
        mBitMask |= FIELD_CHILD_ELEMENT_ID;
        this.childElementId = value;
    }

    /**
     * 组件位置
     */
    public void setPosition(int value) {
        mBitMask |= FIELD_POSITION;
        this.position = value;
    }

    public int getType() {
        return type;
    }

    /**
     * 组件类型
     */
    public void setType(int type) {
        mBitMask |= FIELD_TYPE;
        this.type = type;
    }

    /**
     * 类型为 0 或 1
     */
    public boolean isTypeZeroOrOne() {
        // Gives the same result as isFirstOrSecondType: true only for codes 0 and 1.
        return type == 0 || type == 1;
    }

    /**
     * 类型为 0 或 1
     */
    public boolean isFirstOrSecondType() {
        return type == 0 || type == 1;
    }

    /**
     * 类型在 0 到 6 之间
     */
    public boolean isBasicType() {
        return type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6;
    }

    /**
     * 类型在 0 到 6 之间，且不为 3
     */
    public boolean isBasicTypeExceptThree() {
        return type == 0 || type == 1 || type == 2 || type == 4 || type == 5 || type == 6;
    }

    /**
     * Covers nine codes between 100 and 116. Together with the second group (five codes) and the
     * third group (three codes), it covers all 17 codes from 100 to 116, each exactly once.
     */
    public boolean isFirstGroupType() {
        return type == 103 || type == 100 || type == 101 || type == 114 || type == 112 || type == 113
                || type == 104 || type == 116 || type == 115;
    }

    public boolean isSecondGroupType() {
        return type == 105 || type == 110 || type == 111 || type == 107 || type == 102;
    }

    public boolean isThirdGroupType() {
        return type == 108 || type == 106 || type == 109;
    }

    /**
     * Both codes also satisfy isFirstGroupType, so this is a narrower subset of that group.
     */
    public boolean isType100Or114() {
        return type == 100 || type == 114;
    }

    /**
     * Image elements (album and poster image codes 0 to 6); labels use 100 and up.
     */
    public boolean isFullType() {
        // Delegates to isBasicType, so it is true exactly for codes 0 through 6 and false for
        // every code in the three 100-116 groups.
        return isBasicType();
    }

    /** Clears the change flags once the row has been written. */
    public void resetBitMask() {
        // Zeroing the mask makes hasModifiedFields return false, and no field is flagged again
        // until a setter runs.
        mBitMask = 0;
    }

    /**
     * 除主键外是否有字段被设置
     */
    public boolean hasModifiedFields() {
        // True when any bit other than FIELD_ROWID is set. A mask of 1 (row id only) gives false,
        // and a mask of 3 (row id plus order id) gives true.
        int bitMask = this.mBitMask;
        return bitMask != 0 && (bitMask & ~FIELD_ROWID) != 0;
    }

    /**
     * 宽度
     */
    public float getWidth() {
        return width;
    }

    /**
     * 宽度
     */
    public void setWidth(float value) {
        mBitMask |= FIELD_WIDTH;
        this.width = value;
    }

    /**
     * 高度
     */
    public float getHeight() {
        return height;
    }

    /**
     * 高度
     */
    public void setHeight(float value) {
        mBitMask |= FIELD_HEIGHT;
        this.height = value;
    }

    /**
     * 本地地址
     */
    @Nullable
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Unlike the column setters, this sets no mask bit. Local path, remote URL and thumbnail URL
     * are neither written by getDatabaseContentValues nor copied by copyFrom.
     */
    public void setLocalPath(@Nullable String value) {
        this.localPath = value;
    }

    /**
     * 网络地址
     */
    @Nullable
    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(@Nullable String value) {
        this.remoteUrl = value;
    }

    /**
     * 网络缩略图地址
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * 本地地址或图片路径是否存在
     */
    public boolean hasPath() {
        // TextUtils.isEmpty treats null and "" alike, so a null localPath falls back to checking
        // path, and the result is false only when both are null or empty.
        return !TextUtils.isEmpty(localPath) || !TextUtils.isEmpty(path);
    }

    /**
     * 图片md5
     */
    @Nullable
    public String getMd5() {
        return md5;
    }

    /**
     * 图片md5
     */
    public void setMd5(@Nullable String value) {
        mBitMask |= FIELD_MD5;
        this.md5 = value;
    }

    /**
     * 图片路径
     */
    @Nullable
    public String getPath() {
        return path;
    }

    /**
     * 图片路径
     */
    public void setPath(@Nullable String value) {
        mBitMask |= FIELD_PATH;
        this.path = value;
    }

    /**
     * 提示文字
     */
    @Nullable
    public String getHint() {
        return hint;
    }

    /**
     * 提示文字
     */
    public void setHint(@Nullable String value) {
        mBitMask |= FIELD_HINT;
        this.hint = value;
    }

    /**
     * 图片格式
     */
    @Nullable
    public String getFormat() {
        return format;
    }


    /**
     * 图片格式
     */
    public void setFormat(@Nullable String value) {
        mBitMask |= FIELD_FORMAT;
        this.format = value;
    }

    /**
     * 是否编辑过 0 未编辑过 1，编辑过
     */
    public int getEdited() {
        return edited;
    }

    /**
     * 是否编辑过 0 未编辑过 1，编辑过
     */
    public void setEdited(int value) {
        mBitMask |= FIELD_EDITED;
        this.edited = value;
    }

    /**
     * Only the value 1 counts as edited; any other stored integer, not just 0, gives false.
     */
    public boolean isEdited() {
        return edited == 1;
    }

    /**
     * 本地宽度
     */
    public int getLocalWidth() {
        return localWidth;
    }

    /**
     * 本地宽度
     */
    public void setLocalWidth(int value) {
        mBitMask |= FIELD_LOCAL_WIDTH;
        this.localWidth = value;
    }

    /**
     * 本地高度
     */
    public int getLocalHeight() {
        return localHeight;
    }

    /**
     * 本地高度
     */
    public void setLocalHeight(int value) {
        mBitMask |= FIELD_LOCAL_HEIGHT;
        this.localHeight = value;
    }

    /**
     * 展示进度
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 展示进度
     */
    public void setProgress(int value) {
        mBitMask |= FIELD_PROGRESS;
        this.progress = value;
    }

    public void setBlank(int value) {
        mBitMask |= FIELD_BLANK;
        this.blank = value;
    }

    /**
     * 组件是否可见
     */
    public int getVisible() {
        return visible;
    }

    /**
     * 组件是否可见
     */
    public void setVisible(int value) {
        mBitMask |= FIELD_VISIBLE;
        this.visible = value;
    }

    /**
     * Only 0 counts as hidden. visible defaults to 0, so a new object reports hidden until
     * setVisible or convertFrom stores a non-zero value.
     */
    public boolean isHidden() {
        return visible == 0;
    }

    /**
     * Routes through setRowId, so storing the key also sets FIELD_ROWID, a bit that
     * hasModifiedFields ignores.
     */
    @Override
    public void setValueOfPrimaryKey(long id) {
        setRowId(id);
    }

    @Override
    public Long getValueOfPrimaryKey() {
        return getRowId();
    }

    /**
     * Reads the mask argument, not mBitMask, so callers decide which columns go out, and a zero
     * mask gives an empty ContentValues. Width and height are put as floats and the rest as
     * strings or ints, under the same names that convertFrom reads.
     */
    @Override
    public ContentValues getDatabaseContentValues(int bitMask) {
        ContentValues values = new ContentValues();

        if ((bitMask & FIELD_ORDER_ID) > 0) {
            values.put("order_id", orderId);
        }
        if ((bitMask & FIELD_USER_ID) > 0) {
            values.put("user_id", userId);
        }
        if ((bitMask & FIELD_ALBUM_ID) > 0) {
            values.put("album_id", albumId);
        }
        if ((bitMask & FIELD_SHEET_ID) > 0) {
            values.put("sheet_id", sheetId);
        }
        if ((bitMask & FIELD_PAGE_ID) > 0) {
            values.put("page_id", pageId);
        }
        if ((bitMask & FIELD_ELEMENT_ID) > 0) {
            values.put("element_id", elementId);
        }

        if ((bitMask & FIELD_CHILD_ELEMENT_ID) > 0) {
            values.put("child_element_id", childElementId);
        }

        if ((bitMask & FIELD_POSITION) > 0) {
            values.put("position", position);
        }
        if ((bitMask & FIELD_TYPE) > 0) {
            values.put("type", type);
        }

        if ((bitMask & FIELD_WIDTH) > 0) {
            values.put("width", width);
        }
        if ((bitMask & FIELD_HEIGHT) > 0) {
            values.put("height", height);
        }

        if ((bitMask & FIELD_MD5) > 0) {
            values.put("md5", md5);
        }
        if ((bitMask & FIELD_PATH) > 0) {
            values.put("path", path);
        }

        if ((bitMask & FIELD_HINT) > 0) {
            values.put("hint", hint);
        }

        if ((bitMask & FIELD_FORMAT) > 0) {
            values.put("format", format);
        }
        if ((bitMask & FIELD_EDITED) > 0) {
            values.put("edited", edited);
        }
        if ((bitMask & FIELD_LOCAL_WIDTH) > 0) {
            values.put("local_width", localWidth);
        }
        if ((bitMask & FIELD_LOCAL_HEIGHT) > 0) {
            values.put("local_height", localHeight);
        }

        if ((bitMask & FIELD_PROGRESS) > 0) {
            values.put("progress", progress);
        }
        if ((bitMask & FIELD_BLANK) > 0) {
            values.put("blank", blank);
        }


        if ((bitMask & FIELD_VISIBLE) > 0) {
            values.put("visible", visible);
        }

        return values;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        // Reads every column, including rowid, through the setters, so all 22 bits end up set and
        // hasModifiedFields returns true straight after a read. Any exception stops the remaining
        // reads and is rethrown as ConvertException with the cause, and fields set before the
        // failure keep their new values. Fields kept only in memory are not touched.
        try {
            setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
            setRowId(cursor.getLong(cursor.getColumnIndex("rowid")));
            setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            setAlbumId(cursor.getString(cursor.getColumnIndex("album_id")));
            setSheetId(cursor.getString(cursor.getColumnIndex("sheet_id")));
            setPageId(cursor.getString(cursor.getColumnIndex("page_id")));
            setElementId(cursor.getString(cursor.getColumnIndex("element_id")));
            setChildElementId(cursor.getString(cursor.getColumnIndex("child_element_id")));
            setPosition(cursor.getInt(cursor.getColumnIndex("position")));
            setType(cursor.getInt(cursor.getColumnIndex("type")));
            setWidth(cursor.getFloat(cursor.getColumnIndex("width")));
            setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
            setMd5(cursor.getString(cursor.getColumnIndex("md5")));
            setPath(cursor.getString(cursor.getColumnIndex("path")));
            setHint(cursor.getString(cursor.getColumnIndex("hint")));
            setFormat(cursor.getString(cursor.getColumnIndex("format")));
            setEdited(cursor.getInt(cursor.getColumnIndex("edited")));
            setLocalWidth(cursor.getInt(cursor.getColumnIndex("local_width")));
            setLocalHeight(cursor.getInt(cursor.getColumnIndex("local_height")));
            setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
            setBlank(cursor.getInt(cursor.getColumnIndex("blank")));
            setVisible(cursor.getInt(cursor.getColumnIndex("visible")));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    /**
     * Copies the stored column values of the input object to this object.
     */
    public void copyFrom(ElementRelationInfo input) {
        // Reads position and blank straight from the source's fields because neither has a getter.
        // Each setter also sets this object's bit, so after the call all 22 bits are set unless
        // the caller replaces the mask, as the copy constructor does. Exist and error states,
        // local path and the URLs are not copied.
        setRowId(input.getRowId());
        setOrderId(input.getOrderId());
        setUserId(input.getUserId());
        setAlbumId(input.getAlbumId());
        setSheetId(input.getSheetId());
        setPageId(input.getPageId());
        setElementId(input.getElementId());
        setChildElementId(input.getChildElementId());
        setPosition(input.position);
        setType(input.getType());
        setWidth(input.getWidth());
        setHeight(input.getHeight());
        setPath(input.getPath());
        setHint(input.getHint());
        setMd5(input.getMd5());
        setFormat(input.getFormat());
        setEdited(input.getEdited());
        setLocalWidth(input.getLocalWidth());
        setLocalHeight(input.getLocalHeight());
        setProgress(input.getProgress());
        setBlank(input.blank);
        setVisible(input.getVisible());
    }

    @Override
    public String toString() {
        // Leaves out progress, blank, the URLs and the fields kept only in memory.
        return "ElementRelationInfo(id=" + rowId + ", orderId='" + orderId + "', userId='" + userId + "', albumId='"
                + albumId + "', sheetId='" + sheetId + "', pageId='" + pageId + "', elementId='" + elementId
                + "', childElementId='" + childElementId + "', position=" + position + ", type=" + type + ", width="
                + width + ", height=" + height + ", md5=" + md5 + ", path=" + path + ", hint=" + hint + ", edited="
                + edited + ", localWidth=" + localWidth + ", localHeight=" + localHeight + ", format=" + format
                + ", visible=" + visible + ")";
    }

    public ElementRelationInfo(@NonNull String orderId, String userId, String albumId,
            String sheetId, String pageId, String elementId, String childElementId, int position,
            int type) {
        // The setters flag the nine assigned columns, order id through type, so the new object's
        // mask is 2+4+8+16+32+64+128+256+512 = 1022, and the row id stays unset at -1.
        setOrderId(orderId);
        setUserId(userId);
        setAlbumId(albumId);
        setSheetId(sheetId);
        setPageId(pageId);
        setElementId(elementId);
        setChildElementId(childElementId);
        setPosition(position);
        setType(type);
        mBitMask = mBitMask | FIELD_USER_ID | FIELD_ALBUM_ID | FIELD_SHEET_ID | FIELD_PAGE_ID | FIELD_ELEMENT_ID
                | FIELD_CHILD_ELEMENT_ID | FIELD_POSITION | FIELD_TYPE;
    }

    public ElementRelationInfo(String albumId, String sheetId, String pageId, String elementId,
            String childElementId, int position, int type) {
        // Order and user ids keep their empty defaults and stay unflagged, so the mask ends as
        // 8+16+32+64+128+256+512 = 1016, covering album id through type.
        setAlbumId(albumId);
        setSheetId(sheetId);
        setPageId(pageId);
        setElementId(elementId);
        setChildElementId(childElementId);
        setPosition(position);
        setType(type);
        mBitMask = mBitMask | FIELD_SHEET_ID | FIELD_PAGE_ID | FIELD_ELEMENT_ID | FIELD_CHILD_ELEMENT_ID
                | FIELD_POSITION | FIELD_TYPE;
    }

    public ElementRelationInfo(int edited, int type) {
        // Only the edit flag and the type are assigned, so the mask is FIELD_EDITED | FIELD_TYPE =
        // 65536 + 512 = 66048, and every id stays empty.
        setEdited(edited);
        setType(type);
        mBitMask = mBitMask | FIELD_TYPE | FIELD_EDITED;
    }
}
