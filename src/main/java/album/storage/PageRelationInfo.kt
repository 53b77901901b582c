/*
 * Holds one page-relation row and tracks which columns changed in a bit mask, with bit 0 for rowId
 * and bits 1 to 18 for the stored columns, each set by its property's setter. convertFrom fills
 * the object from a Cursor, getDatabaseContentValues turns a chosen set of bits into
 * ContentValues, and resetBitMask clears the flags after a write. Identity and hashing depend on
 * rowId alone.
 */
package album.storage

import android.content.ContentValues
import android.database.Cursor
import app.data.base.ConvertException
import app.data.base.Entity

class PageRelationInfo() : Entity<Long>() {
    /**
     * SQLite表自带列
     */
    var rowId: Long = -1
        set(value) {
            field = value
            // Bit 0 marks only the rowId change: isModified ignores it and
            // getDatabaseContentValues has no rowid column. setValueOfPrimaryKey also goes through
            // this setter.
            mBitMask = mBitMask or 0x1
        }

    /**
     * 订单ID
     */
    var orderId = ""
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 1)
        }

    var userId = ""
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 2)
        }

    /**
     * 相册ID
     */
    var albumId = ""
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 3)
        }

    /**
     * sheet ID
     */
    var sheetId = ""
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 4)
        }

    /**
     * page ID
     */
    var pageId = ""
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 5)
        }

    /**
     * 排序位置
     */
    var position = 0
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 6)
        }
    /**
     * 该页所属的相册页码
     */
    var albumIndex = 0
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 7)
        }

    /**
     * 名称
     */
    var name: String? = null
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 8)
        }

    /**
     * 主题
     */
    var theme: String? = null
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 9)
        }

    /**
     * 宽
     */
    var width = 0F
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 10)
        }

    /**
     * 高
     */
    var height = 0F
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 11)
        }

    var tag = 0
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 12)
        }

    /**
     * 类型
     */
    var type = 0
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 13)
        }

    var lastModifiedTime = 0L
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 14)
        }

    var lastModifiedUser: String? = null
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 15)
        }

    var state = 0
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 16)
        }

    var diff: String? = null
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 17)
        }

    var version = 0
        set(value) {
            field = value
            mBitMask = mBitMask or (0x1 shl 18)
        }

    /**
     * 非数据库字段
     */
    var extraInfo: String?= null
    /**
     * These fields have no flag bit, and none of convertFrom, getDatabaseContentValues or copyFrom
     * touches them.
     */
    var extraValue = 0
    var extraText: String? = null
    var extraCount = 0

    val isModified: Boolean
        get() = mBitMask != 0 && mBitMask and 0x1.inv() != 0

    /** Clears the change flags once the row has been written. */
    fun resetBitMask() {
        mBitMask = 0
    }

    val isPersisted: Boolean
        get() = rowId >= 0

    override fun getValueOfPrimaryKey(): Long {
        return rowId
    }

    override fun setValueOfPrimaryKey(value: Long) {
        rowId = value
    }

    @Throws(ConvertException::class)
    override fun convertFrom(cursor: Cursor) {
        // Each value goes through its setter, so a full load leaves bits 0 to 18 set (0x7FFFF);
        // call resetBitMask if the row should read as unchanged. Any cursor error, including a
        // NULL in one of the non-null String columns order_id to page_id, is rethrown as
        // ConvertException, and fields read before the error keep their new values.
        try {
            rowId = cursor.getLong(cursor.getColumnIndex("rowid"))
            orderId = cursor.getString(cursor.getColumnIndex("order_id"))
            userId = cursor.getString(cursor.getColumnIndex("user_id"))
            albumId = cursor.getString(cursor.getColumnIndex("album_id"))
            sheetId = cursor.getString(cursor.getColumnIndex("sheet_id"))
            pageId = cursor.getString(cursor.getColumnIndex("page_id"))
            position = cursor.getInt(cursor.getColumnIndex("position"))
            albumIndex = cursor.getInt(cursor.getColumnIndex("album_index"))
            name = cursor.getString(cursor.getColumnIndex("name"))
            theme = cursor.getString(cursor.getColumnIndex("theme"))
            width = cursor.getFloat(cursor.getColumnIndex("width"))
            height = cursor.getFloat(cursor.getColumnIndex("height"))
            tag = cursor.getInt(cursor.getColumnIndex("tag"))
            lastModifiedTime = cursor.getLong(cursor.getColumnIndex("last_modified_time"))
            lastModifiedUser = cursor.getString(cursor.getColumnIndex("last_modified_user"))
            state = cursor.getInt(cursor.getColumnIndex("state"))
            diff = cursor.getString(cursor.getColumnIndex("diff"))
            version = cursor.getInt(cursor.getColumnIndex("version"))
            type = cursor.getInt(cursor.getColumnIndex("type"))
        } catch (e: Exception) {
            throw ConvertException("convert failed. ", e)
        }
    }

    override fun getDatabaseContentValues(columnIds: Int): ContentValues {
        // Columns are chosen by columnIds, not by mBitMask; for example columnIds = 0x42 (bits 1
        // and 6) yields only order_id and position.
        val values = ContentValues()
        if (columnIds and (0x1 shl 1) > 0) {
            values.put("order_id", orderId)
        }
        if (columnIds and (0x1 shl 2) > 0) {
            values.put("user_id", userId)
        }
        if (columnIds and (0x1 shl 3) > 0) {
            values.put("album_id", albumId)
        }
        if (columnIds and (0x1 shl 4) > 0) {
            values.put("sheet_id", sheetId)
        }
        if (columnIds and (0x1 shl 5) > 0) {
            values.put("page_id", pageId)
        }
        if (columnIds and (0x1 shl 6) > 0) {
            values.put("position", position)
        }
        if (columnIds and (0x1 shl 7) > 0) {
            values.put("album_index", albumIndex)
        }
        if (columnIds and (0x1 shl 8) > 0) {
            values.put("name", name)
        }
        if (columnIds and (0x1 shl 9) > 0) {
            values.put("theme", theme)
        }
        if (columnIds and (0x1 shl 10) > 0) {
            values.put("width", width)
        }
        if (columnIds and (0x1 shl 11) > 0) {
            values.put("height", height)
        }
        if (columnIds and (0x1 shl 12) > 0) {
            values.put("tag", tag)
        }
        if (columnIds and (0x1 shl 13) > 0) {
            values.put("type", type)
        }
        if (columnIds and (0x1 shl 14) > 0) {
            values.put("last_modified_time", lastModifiedTime)
        }
        if (columnIds and (0x1 shl 15) > 0) {
            values.put("last_modified_user", lastModifiedUser)
        }
        if (columnIds and (0x1 shl 16) > 0) {
            values.put("state", state)
        }
        if (columnIds and (0x1 shl 17) > 0) {
            values.put("diff", diff)
        }
        if (columnIds and (0x1 shl 18) > 0) {
            values.put("version", version)
        }
        return values
    }

    override fun equals(other: Any?): Boolean {
        // Only rowId is compared, so every unpersisted instance (rowId -1) equals every other
        // unpersisted instance and shares its hash.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return rowId == (other as PageRelationInfo).rowId
    }

    override fun hashCode(): Int {
        return rowId.hashCode()
    }

    fun copyFrom(other: PageRelationInfo) {
        // rowId is not copied; because the setters are used, bits 1 to 18 become set on this
        // object whatever the other mask held.
        orderId = other.orderId
        userId = other.userId
        albumId = other.albumId
        sheetId = other.sheetId
        pageId = other.pageId
        position = other.position
        albumIndex = other.albumIndex
        name = other.name
        theme = other.theme
        width = other.width
        height = other.height
        tag = other.tag
        lastModifiedTime = other.lastModifiedTime
        lastModifiedUser = other.lastModifiedUser
        state = other.state
        diff = other.diff
        version = other.version
        type = other.type
    }

    constructor(other: PageRelationInfo) : this() {
        // mBitMask is overwritten last, so the copy keeps exactly the other object's change flags
        // rather than the mask that copyFrom leaves.
        this.rowId = other.rowId
        copyFrom(other)
        mBitMask = other.mBitMask
    }

    constructor(albumId: String, sheetId: String, pageId: String,
                position: Int, albumIndex: Int, name: String,
                theme: String, tag: Int, type: Int) : this() {
        this.albumId = albumId
        this.sheetId = sheetId
        this.pageId = pageId
        this.position = position
        this.albumIndex = albumIndex
        this.name = name
        this.theme = theme
        this.tag = tag
        this.type = type
        // The setters above have already set these same bits; together they add bits 3 to 9, 12
        // and 13 (0x33F8), while orderId, userId and the other columns stay unflagged until
        // assigned.
        mBitMask = (mBitMask or (0x1 shl 3)
                or (0x1 shl 4)
                or (0x1 shl 5)
                or (0x1 shl 6)
                or (0x1 shl 7)
                or (0x1 shl 8)
                or (0x1 shl 9)
                or (0x1 shl 12)
                or (0x1 shl 13))
    }
}
