/*
 * Holds one album layout record and converts it to and from a t_album_layout row, with school ids
 * kept as a JSON string array in one column. Each of the sixteen setters adds a distinct
 * power-of-two bit to the inherited mBitMask, from 1 for id up to 32768 for subTagId.
 * getDatabaseContentValues writes only the columns whose bit is set in the given mask. convertFrom
 * calls all sixteen setters, so a loaded row carries every bit (65535 together).
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.common.utils.GsonUtils;

import app.data.base.ConvertException;
import app.data.base.Entity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AlbumLayoutInfo extends Entity<String> {
    private int albumType;
    private String coverPath;
    private String id;
    private String md5;
    private String name;
    private int photoCount;
    /**
     * Null on a new instance until convertFrom or setSchoolIds assigns it, so getSchoolIds can
     * return null.
     */
    private List<String> schoolIds;
    private int sdkVersion;
    private String subTag;
    private String subTagId;
    private String tag;
    private String tagId;
    private String type;
    private String unPath;
    private int version;
    private String path;

    public void convertFrom(Cursor cr) throws ConvertException {
        try {
            setId(cr.getString(cr.getColumnIndex("id")));
            setMd5(cr.getString(cr.getColumnIndex("md5")));
            setPath(cr.getString(cr.getColumnIndex("path")));
            setSdkVersion(cr.getInt(cr.getColumnIndex("sdk_version")));
            setType(cr.getString(cr.getColumnIndex("type")));
            setUnPath(cr.getString(cr.getColumnIndex("un_path")));
            setName(cr.getString(cr.getColumnIndex("name")));
            setVersion(cr.getInt(cr.getColumnIndex("version")));
            setPhotoCount(cr.getInt(cr.getColumnIndex("photo_count")));
            setCoverPath(cr.getString(cr.getColumnIndex("cover_path")));
            setTag(cr.getString(cr.getColumnIndex("tag")));
            setSubTag(cr.getString(cr.getColumnIndex("sub_tag")));
            setAlbumType(cr.getInt(cr.getColumnIndex("album_type")));
            String schoolIdsJson = cr.getString(cr.getColumnIndex("school_ids"));
            // A null or empty column becomes an empty list; otherwise the text is parsed, and a
            // stored text of null parses to a null list rather than an empty one.
            if (TextUtils.isEmpty(schoolIdsJson)) {
                setSchoolIds(new ArrayList());
            } else {
                Gson gson = GsonUtils.getGson();
                Type type = new TypeToken<List<String>>() {
                }.getType();
                setSchoolIds(gson.fromJson(schoolIdsJson, type));
            }
            setSubTagId(cr.getString(cr.getColumnIndex("sub_tag_id")));
            setTagId(cr.getString(cr.getColumnIndex("tag_id")));
        } catch (Exception e) {
            throw new ConvertException("AlbumBackgroundInfo convert failed. ", e);
        }
    }

    /**
     * For example, a mask of 768 (256 + 512) puts only photo_count and cover_path. The bits are
     * checked out of numeric order, which does not matter because ContentValues is keyed by column
     * name.
     */
    public ContentValues getDatabaseContentValues(int updateBitMask) {
        ContentValues cv = new ContentValues();
        if ((updateBitMask & 1) > 0) {
            cv.put("id", getId());
        }
        if ((updateBitMask & 2) > 0) {
            cv.put("name", getName());
        }
        if ((updateBitMask & 4) > 0) {
            cv.put("path", getPath());
        }

        if ((updateBitMask & 64) > 0) {
            cv.put("version", getVersion());
        }

        if ((updateBitMask & 128) > 0) {
            cv.put("sdk_version", getSdkVersion());
        }

        if ((updateBitMask & 8) > 0) {
            cv.put("md5", getMd5());
        }

        if ((updateBitMask & 32) > 0) {
            cv.put("un_path", getUnPath());
        }

        if ((updateBitMask & 16) > 0) {
            // The type column is filled through getType2, the getter for the type field.
            cv.put("type", getType2());
        }

        if ((updateBitMask & 256) > 0) {
            cv.put("photo_count", Integer.valueOf(getPhotoCount()));
        }
        if ((updateBitMask & 512) > 0) {
            cv.put("cover_path", getCoverPath());
        }
        if ((updateBitMask & 1024) > 0) {
            cv.put("tag", getTag());
        }
        if ((updateBitMask & 2048) > 0) {
            cv.put("sub_tag", getSubTag());
        }
        if ((updateBitMask & 8192) > 0) {
            cv.put("album_type", Integer.valueOf(getAlbumType()));
        }
        if ((updateBitMask & 4096) > 0) {
            Gson gson = GsonUtils.getGson();
            // A null school id list is written as the text null, which convertFrom then reads back
            // as a null list.
            cv.put("school_ids", gson.toJson(getSchoolIds()));
        }
        if ((updateBitMask & 16384) > 0) {
            cv.put("tag_id", getTagId());
        }
        if ((updateBitMask & 32768) > 0) {
            cv.put("sub_tag_id", getSubTagId());
        }
        return cv;
    }

    /**
     * Only the id forms the key; the version is not part of it.
     */
    public String getValueOfPrimaryKey() {
        return getId();
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public String getMd5() {
        return this.md5;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public int getAlbumType() {
        return this.albumType;
    }

    public String getId() {
        return this.id;
    }

    public int getPhotoCount() {
        return this.photoCount;
    }

    public List<String> getSchoolIds() {
        return this.schoolIds;
    }

    public int getSdkVersion() {
        return this.sdkVersion;
    }

    public String getSubTag() {
        return this.subTag;
    }

    public String getSubTagId() {
        return this.subTagId;
    }

    public String getTag() {
        return this.tag;
    }

    public String getTagId() {
        return this.tagId;
    }

    /**
     * Returns the type field that setType writes and the type column stores.
     */
    public String getType2() {
        return this.type;
    }

    public String getUnPath() {
        return this.unPath;
    }

    public int getVersion() {
        return this.version;
    }

    public void setAlbumType(int albumType) {
        // Bit 8192 comes after the 4096 used by setSchoolIds. Any new field needs an unused power
        // of two that matches its check in getDatabaseContentValues.
        this.mBitMask |= 8192;
        this.albumType = albumType;
    }

    public void setCoverPath(String coverPath) {
        this.mBitMask |= 512;
        this.coverPath = coverPath;
    }

    /**
     * The first eight bits, 1 through 128, mark the same fields as in AlbumBackgroundInfo's mask.
     */
    public void setId(String id) {
        this.mBitMask |= 1;
        this.id = id;
    }

    public void setMd5(String md5) {
        this.mBitMask |= 8;
        this.md5 = md5;
    }

    public void setName(String name) {
        this.mBitMask |= 2;
        this.name = name;
    }

    public void setPath(String path) {
        this.mBitMask |= 4;
        this.path = path;
    }

    public void setPhotoCount(int photoCount) {
        this.mBitMask |= 256;
        this.photoCount = photoCount;
    }

    /**
     * Stores the given list reference as is, and accepts a null list.
     */
    public void setSchoolIds(List<String> schoolIds) {
        this.mBitMask |= 4096;
        this.schoolIds = schoolIds;
    }

    public void setSdkVersion(int sdkVersion) {
        this.mBitMask |= 128;
        this.sdkVersion = sdkVersion;
    }

    public void setSubTag(String subTag) {
        this.mBitMask |= 2048;
        this.subTag = subTag;
    }

    public void setSubTagId(String subTagId) {
        this.mBitMask |= 32768;
        this.subTagId = subTagId;
    }

    public void setTag(String tag) {
        this.mBitMask |= 1024;
        this.tag = tag;
    }

    public void setTagId(String tagId) {
        this.mBitMask |= 16384;
        this.tagId = tagId;
    }

    public void setType(String type) {
        this.mBitMask |= 16;
        this.type = type;
    }

    public void setUnPath(String unPath) {
        this.mBitMask |= 32;
        this.unPath = unPath;
    }

    public void setVersion(int version) {
        this.mBitMask |= 64;
        this.version = version;
    }
}
