/*
 * Describes one photo or video entry: its identity by md5 and path, pixel and crop dimensions,
 * capture and create times, a time-limited url with its urlTime, an origin url, and state, type
 * and quality codes. As with the other Entity rows, setters record each stored column in mBitMask,
 * convertFrom loads a cursor row, and getDatabaseContentValues emits the columns a mask selects,
 * keyed by md5. Beyond those columns it carries a thumb path looked up in the thumbnail cache,
 * plus coverPath and poster, which are never written to the table. getThumb, getThumbPath,
 * getAvatarUrl and getVideoUrl each pick a display source in a fixed order of preference, and the
 * class crosses component boundaries as a Parcelable.
 */
package com.soldelix.bizgroup.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.soldelix.tonot.common.utils.AesUtils;

import app.thumbcache.CacheManager;
import app.data.base.ConvertException;
import app.data.base.Entity;

import java.util.Objects;

@Keep
public class PhotoInfo extends Entity<String> implements Parcelable {
    /**
     * Column names of the photo table. The value in FIELD_MD5 is what getValueOfPrimaryKey
     * returns.
     */
    public static final String FIELD_MD5 = "md5";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_SCALE_MD5 = "scale_md5";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_CROP_WIDTH = "crop_width";
    public static final String FIELD_CROP_HEIGHT = "crop_height";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_FACE_COUNT = "face_count";
    public static final String FIELD_URL = "url";
    public static final String FIELD_URL_TIME = "url_time";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_ORIGIN_URL = "origin_url";
    public static final String FIELD_CREATE_TIME = "create_time";
    public static final String FIELD_QUALITY = "quality";
    public static final String FIELD_IN_ALBUM = "in_album";

    /**
     * Values for the quality column. setQuality does not check the range, so any int is stored as
     * given.
     */
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_MEDIUM = 1;
    public static final int QUALITY_HIGH = 2;

    /**
     * Each of the eighteen columns written by getDatabaseContentValues has its own single-bit mask
     * between 0x01 and 0x80000. A write includes a column only if the mask passed in carries that
     * column's bit.
     */
    private static final int BIT_MASK_MD5 = 0x01;
    private static final int BIT_MASK_PATH = 0x04;
    private static final int BIT_MASK_URI = 0x08;
    private static final int BIT_MASK_SCALE_MD5 = 0x10;
    private static final int BIT_MASK_WIDTH = 0x20;
    private static final int BIT_MASK_HEIGHT = 0x40;
    private static final int BIT_MASK_CROP_WIDTH = 0x80;
    private static final int BIT_MASK_CROP_HEIGHT = 0x100;
    /**
     * 拍摄时间
     */
    private static final int BIT_MASK_TIME = 0x200;
    private static final int BIT_MASK_STATE = 0x400;
    private static final int BIT_MASK_FACE_COUNT = 0x800;
    /**
     * url
     */
    private static final int BIT_MASK_URL = 0x1000;
    /**
     * url获取时间
     */
    private static final int BIT_MASK_URL_TIME = 0x2000;
    /**
     * 文件大小
     */
    private static final int BIT_MASK_SIZE = 0x4000;
    /**
     * 类型 图片／视频
     */
    private static final int BIT_MASK_TYPE = 0x8000;
    /**
     * 视频时长
     */
    private static final int BIT_MASK_DURATION = 0x10000;
    /**
     * 访问云端的URL
     */
    public static final int BIT_MASK_ORIGIN_URL = 0x20000;
    /**
     * 创建时间
     */
    public static final int BIT_MASK_CREATE_TIME = 0x40000;
    /**
     * 图片质量
     */
    private static final int BIT_MASK_QUALITY = 0x80000;
    /**
     * Codes for the state column. getState and setState accept any int, and nothing here checks
     * membership in this set.
     */
    public static final int STATE_ONLY_LOCAL = 0;
    public static final int STATE_ONLY_CLOUD = 1;
    public static final int STATE_BOTH = 2;
    public static final int STATE_CLOUD_ALBUM = 4;
    /**
     * isVideo compares type with TYPE_VIDEO only. Any other value, including an unset 0, counts as
     * not a video.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    /**
     * Tag for the error logged by getThumbPath.
     */
    private static final String TAG = "PhotoInfo";

    private String md5; // 本地文件md5
    private String path; // 本地文件path
    private String scaleMd5; // scaled photo file md5
    private int width; // 图片宽度
    private int height; // 图片高度
    private int cropWidth;
    private int cropHeight;
    private long time; // 拍摄时间戳
    private int mState; // photo存在状态
    private int mFaceCount; // 照片中人脸数量
    private String url; // 访问相册的URL
    private long urlTime; // url时效
    private long size; // 多媒体文件大小
    private int type; // 文件类型，0:图片，1:视频
    private long duration; // 视频时长
    private String originUrl; // 云端原图地址
    private long createTime; // 创建时间
    private int quality;
    /**
     * coverPath, thumb and poster are not table columns: no mask bit covers them, and convertFrom
     * leaves coverPath and poster untouched.
     */
    private String coverPath;

    /**
     * thumb is filled by checkThumb from the thumbnail cache or by setThumb. It is the last
     * fallback in getThumb and is carried through the parcel.
     */
    private String thumb;
    private boolean poster;

    public PhotoInfo() {
    }

    /**
     * Copies the eighteen stored fields by direct assignment, bypassing the setters, so no mask
     * bits are set by the copy. thumb, coverPath and poster keep their default values.
     */
    public PhotoInfo(PhotoInfo photoInfo) {
        this.md5 = photoInfo.md5;
        this.path = photoInfo.path;
        this.scaleMd5 = photoInfo.scaleMd5;
        this.width = photoInfo.width;
        this.height = photoInfo.height;
        this.cropWidth = photoInfo.cropWidth;
        this.cropHeight = photoInfo.cropHeight;
        this.time = photoInfo.time;
        this.mState = photoInfo.mState;
        this.mFaceCount = photoInfo.mFaceCount;
        this.url = photoInfo.url;
        this.urlTime = photoInfo.urlTime;
        this.size = photoInfo.size;
        this.type = photoInfo.type;
        this.duration = photoInfo.duration;
        this.originUrl = photoInfo.originUrl;
        this.createTime = photoInfo.createTime;
        this.quality = photoInfo.quality;
    }

    /**
     * The lookup runs only when path is null or empty, and it uses md5 as the key in the thumbnail
     * cache's dao. With a non-empty path, the current thumb value is left as it is.
     */
    public void checkThumb() {
        if (TextUtils.isEmpty(path)) {
            thumb = CacheManager.getInstance().getThumbDao().findPathByMd5(md5);
        }
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    @Override
    public void convertFrom(Cursor finder) throws ConvertException {
        // The setters run one per column so the mask records every loaded field. checkThumb must
        // come last because it reads both path and md5. Any exception on the way, including one
        // from the cache lookup, is wrapped in ConvertException.
        try {
            setMd5(finder.getString(finder.getColumnIndex(FIELD_MD5)));
            setPath(finder.getString(finder.getColumnIndex(FIELD_PATH)));
            setScaleMd5(finder.getString(finder.getColumnIndex(FIELD_SCALE_MD5)));
            setWidth(finder.getInt(finder.getColumnIndex(FIELD_WIDTH)));
            setHeight(finder.getInt(finder.getColumnIndex(FIELD_HEIGHT)));
            setCropWidth(finder.getInt(finder.getColumnIndex(FIELD_CROP_WIDTH)));
            setCropHeight(finder.getInt(finder.getColumnIndex(FIELD_CROP_HEIGHT)));
            setTime(finder.getLong(finder.getColumnIndex(FIELD_TIME)));
            setState(finder.getInt(finder.getColumnIndex(FIELD_STATE)));
            setFaceCount(finder.getInt(finder.getColumnIndex(FIELD_FACE_COUNT)));
            setUrl(finder.getString(finder.getColumnIndex(FIELD_URL)));
            setUrlTime(finder.getLong(finder.getColumnIndex(FIELD_URL_TIME)));
            setSize(finder.getLong(finder.getColumnIndex(FIELD_SIZE)));
            setType(finder.getInt(finder.getColumnIndex(FIELD_TYPE)));
            setDuration(finder.getLong(finder.getColumnIndex(FIELD_DURATION)));
            setOriginUrl(finder.getString(finder.getColumnIndex(FIELD_ORIGIN_URL)));
            setCreateTime(finder.getLong(finder.getColumnIndex(FIELD_CREATE_TIME)));
            setQuality(finder.getInt(finder.getColumnIndex(FIELD_QUALITY)));
            checkThumb();
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int what) {
        // Each column is written only when its bit is in what, using the current field value
        // whether or not its setter ran. Example: what = 0x01 | 0x04 = 0x05 yields md5 and path,
        // while what = 0 gives an empty ContentValues.
        ContentValues values = new ContentValues();
        if ((what & BIT_MASK_MD5) > 0) {
            // getMd5 turns a null md5 into the empty string, so the md5 column never receives null
            // from here.
            values.put(FIELD_MD5, getMd5());
        }

        if ((what & BIT_MASK_PATH) > 0) {
            values.put(FIELD_PATH, getPath());
        }

        if ((what & BIT_MASK_SCALE_MD5) > 0) {
            values.put(FIELD_SCALE_MD5, getScaleMd5());
        }

        if ((what & BIT_MASK_WIDTH) > 0) {
            values.put(FIELD_WIDTH, getWidth());
        }

        if ((what & BIT_MASK_HEIGHT) > 0) {
            values.put(FIELD_HEIGHT, getHeight());
        }

        if ((what & BIT_MASK_CROP_WIDTH) > 0) {
            values.put(FIELD_CROP_WIDTH, getCropWidth());
        }

        if ((what & BIT_MASK_CROP_HEIGHT) > 0) {
            values.put(FIELD_CROP_HEIGHT, getCropHeight());
        }

        if ((what & BIT_MASK_TIME) > 0) {
            values.put(FIELD_TIME, getTime());
        }

        if ((what & BIT_MASK_STATE) > 0) {
            values.put(FIELD_STATE, getState());
        }

        if ((what & BIT_MASK_FACE_COUNT) > 0) {
            values.put(FIELD_FACE_COUNT, getFaceCount());
        }

        if ((what & BIT_MASK_URL) > 0) {
            values.put(FIELD_URL, getUrl());
        }

        if ((what & BIT_MASK_URL_TIME) > 0) {
            values.put(FIELD_URL_TIME, getUrlTime());
        }

        if ((what & BIT_MASK_SIZE) > 0) {
            values.put(FIELD_SIZE, getSize());
        }

        if ((what & BIT_MASK_TYPE) > 0) {
            values.put(FIELD_TYPE, getType());
        }

        if ((what & BIT_MASK_DURATION) > 0) {
            values.put(FIELD_DURATION, getDuration());
        }

        if ((what & BIT_MASK_ORIGIN_URL) > 0) {
            values.put(FIELD_ORIGIN_URL, getOriginUrl());
        }

        if ((what & BIT_MASK_CREATE_TIME) > 0) {
            values.put(FIELD_CREATE_TIME, getCreateTime());
        }

        if ((what & BIT_MASK_QUALITY) > 0) {
            values.put(FIELD_QUALITY, getQuality());
        }

        return values;
    }

    @Override
    public String getValueOfPrimaryKey() {
        // Goes through getMd5, so the key is the empty string rather than null when md5 is unset.
        return getMd5();
    }

    public String getMd5() {
        // Null and empty both come back as the empty string.
        return TextUtils.isEmpty(md5) ? "" : md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
        mBitMask |= BIT_MASK_MD5;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        mBitMask |= BIT_MASK_PATH;
    }

    public String getScaleMd5() {
        return scaleMd5;
    }

    public void setScaleMd5(String scaleMd5) {
        this.scaleMd5 = scaleMd5;
        mBitMask |= BIT_MASK_SCALE_MD5;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        mBitMask |= BIT_MASK_WIDTH;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        mBitMask |= BIT_MASK_HEIGHT;
    }

    public int getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(int cropWidth) {
        this.cropWidth = cropWidth;
        mBitMask |= BIT_MASK_CROP_WIDTH;
    }

    public int getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(int cropHeight) {
        this.cropHeight = cropHeight;
        mBitMask |= BIT_MASK_CROP_HEIGHT;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
        mBitMask |= BIT_MASK_TIME;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
        mBitMask |= BIT_MASK_STATE;
    }

    public int getFaceCount() {
        return mFaceCount;
    }

    public void setFaceCount(int faceCount) {
        this.mFaceCount = faceCount;
        mBitMask |= BIT_MASK_FACE_COUNT;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        mBitMask |= BIT_MASK_URL;
    }

    public long getUrlTime() {
        return urlTime;
    }

    public void setUrlTime(long urlTime) {
        this.urlTime = urlTime;
        mBitMask |= BIT_MASK_URL_TIME;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
        mBitMask |= BIT_MASK_SIZE;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        mBitMask |= BIT_MASK_TYPE;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        mBitMask |= BIT_MASK_DURATION;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
        mBitMask |= BIT_MASK_ORIGIN_URL;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        mBitMask |= BIT_MASK_CREATE_TIME;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
        mBitMask |= BIT_MASK_QUALITY;
    }

    public boolean isPoster() {
        return poster;
    }

    public void setPoster(boolean poster) {
        this.poster = poster;
    }

    /**
     * A non-empty local path wins. Otherwise originUrl is returned, and it may itself be null.
     */
    public String getVideoUrl() {
        return TextUtils.isEmpty(path) ? originUrl : path;
    }

    /**
     * The order of preference is: any non-null path (only null is tested here), then url when it
     * is non-empty and AesUtils.isExpired(urlTime) is false, then the cached thumb. Example: with
     * path null and a non-expired url, url is returned; with the same url expired, thumb is
     * returned, possibly null.
     */
    public Object getThumb() {
        if (path != null) {
            return path;
        }

        if (!TextUtils.isEmpty(url) && !AesUtils.isExpired(urlTime)) {
            return url;
        }

        return thumb;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        PhotoInfo that = (PhotoInfo) object;
        // When both md5 values are null or empty, identity falls back to path; otherwise md5 alone
        // decides. So an object with md5 "a" never equals one with an empty md5, even when their
        // paths match.
        return TextUtils.isEmpty(md5) && TextUtils.isEmpty(that.md5) ? Objects.equals(path, that.path) : Objects.equals(md5, that.md5);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: md5 is hashed when present, path otherwise. Two objects that compare
        // equal by path therefore share a hash.
        return !TextUtils.isEmpty(md5) ? Objects.hash(md5) : Objects.hash(path);
    }

    /**
     * Uses the same order as getThumb but without the thumb fallback. When neither path nor a
     * usable url exists, it logs an error and returns null, so callers must handle null.
     */
    public String getThumbPath() {
        if (path != null) {
            return path;
        }

        if (!TextUtils.isEmpty(url) && !AesUtils.isExpired(urlTime)) {
            return url;
        }

        com.winom.olog.Log.error(TAG, "[getThumbPath]return null");
        return null;
    }

    public String getThumbData() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /**
     * Starts from getThumb. When that returns null, path is already null, so the next candidate
     * actually taken is url, which is returned here even if expired. The last fallback is
     * originUrl, which may be null.
     */
    public Object getAvatarUrl() {
        if (getThumb() != null) {
            return getThumb();
        }
        // path
        if (!TextUtils.isEmpty(getPath())) {
            return getPath();
        }
        // url
        if (!TextUtils.isEmpty(getUrl())) {
            return getUrl();
        }
        // originUrl
        return getOriginUrl();
    }

    @Override
    public String toString() {
        // Lists the stored fields for logging; thumb, coverPath and poster are not included.
        return "PhotoInfo{" +
                "md5='" + md5 + '\'' +
                ", path='" + path + '\'' +
                ", scaleMd5='" + scaleMd5 + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", cropWidth=" + cropWidth +
                ", cropHeight=" + cropHeight +
                ", time=" + time +
                ", mState=" + mState +
                ", mFaceCount=" + mFaceCount +
                ", url='" + url + '\'' +
                ", urlTime=" + urlTime +
                ", size=" + size +
                ", type=" + type +
                ", duration=" + duration +
                ", originUrl=" + originUrl + '\'' +
                ", createTime=" + createTime +
                ", quality=" + quality +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings, ints and longs are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in PhotoInfo(Parcel) exactly, with thumb placed
        // before quality. coverPath, poster and the mask bits are not carried, so they fall back
        // to defaults after unparceling.
        dest.writeString(this.md5);
        dest.writeString(this.path);
        dest.writeString(this.scaleMd5);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.cropWidth);
        dest.writeInt(this.cropHeight);
        dest.writeLong(this.time);
        dest.writeInt(this.mState);
        dest.writeInt(this.mFaceCount);
        dest.writeString(this.url);
        dest.writeLong(this.urlTime);
        dest.writeLong(this.size);
        dest.writeInt(this.type);
        dest.writeLong(this.duration);
        dest.writeString(this.originUrl);
        dest.writeLong(this.createTime);
        dest.writeString(this.thumb);
        dest.writeInt(this.quality);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them and assigns them directly, so no
     * mask bits are set by setters.
     */
    protected PhotoInfo(Parcel in) {
        this.md5 = in.readString();
        this.path = in.readString();
        this.scaleMd5 = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.cropWidth = in.readInt();
        this.cropHeight = in.readInt();
        this.time = in.readLong();
        this.mState = in.readInt();
        this.mFaceCount = in.readInt();
        this.url = in.readString();
        this.urlTime = in.readLong();
        this.size = in.readLong();
        this.type = in.readInt();
        this.duration = in.readLong();
        this.originUrl = in.readString();
        this.createTime = in.readLong();
        this.thumb = in.readString();
        this.quality = in.readInt();
    }

    /**
     * The static CREATOR through which Android rebuilds PhotoInfo from a Parcel. newArray returns
     * an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel source) {
            return new PhotoInfo(source);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
