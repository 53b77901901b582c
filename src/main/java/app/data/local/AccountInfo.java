/*
 * Holds one account's fields and maps them to and from an accounts row, with roles kept as a JSON
 * string array in one column. Each setter ORs its own bit into the inherited mBitMask, and
 * getDatabaseContentValues writes only the columns whose bits are set in the mask it is given.
 * convertFrom fills an instance from a cursor row, and fromLoginResponse fills one from a login
 * reply. Both go through the setters, so every field they set is also marked in the mask.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.utils.GsonUtils;

import app.data.base.ConvertException;
import app.data.base.Entity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AccountInfo extends Entity<String> implements java.io.Serializable {
    private String mAvatarUrl;
    private String mLogToken;
    public int mOntrial;
    /**
     * Starts as an empty list, so getRoles is non-null on a new instance; a later setRoles can
     * still replace it with null.
     */
    private List<String> mRoles = new ArrayList();
    private String mToken;
    private int mType;
    private String mUid;
    private String mNickname;

    public void convertFrom(Cursor cr) throws ConvertException {
        try {
            setUid(cr.getString(cr.getColumnIndex("uid")));
            setNickname(cr.getString(cr.getColumnIndex("nickname")));
            setType(cr.getInt(cr.getColumnIndex("type")));
            setToken(cr.getString(cr.getColumnIndex("token")));
            setAvatarUrl(cr.getString(cr.getColumnIndex("avatarurl")));
            setLogToken(cr.getString(cr.getColumnIndex("logtoken")));
            // Roles are stored as JSON text; a null column, or one holding the text null, parses
            // to null and is replaced with an empty list below.
            String rolesStr = cr.getString(cr.getColumnIndex("roles"));
            Gson gson = GsonUtils.getGson();
            Type type = new TypeToken<List<String>>() {
            }.getType();
            List<String> list = gson.fromJson(rolesStr, type);
            if (list == null) {
                list = new ArrayList();
            }
            setRoles(list);
            setOntrial(cr.getInt(cr.getColumnIndex("ontrial")));
        } catch (Exception e) {
            throw new ConvertException("ContactsInfo convert failed. ", e);
        }
    }

    /**
     * Calls all eight setters, so bits 1 through 128 (255 together) are added to the mask; a null
     * rolesSet is stored as null here, not as an empty list.
     */
    public static AccountInfo fromLoginResponse(LoginResponse loginResponse) {
        AccountInfo info = new AccountInfo();
        info.setUid(loginResponse.userId);
        info.setNickname(loginResponse.nickname);
        info.setType(loginResponse.type);
        info.setToken(loginResponse.token);
        info.setAvatarUrl(loginResponse.headImageUrl);
        info.setLogToken(loginResponse.logToken);
        info.setRoles(loginResponse.rolesSet);
        info.setOntrial(loginResponse.ontrial);
        return info;
    }

    /**
     * Each bit selects one column and matches the bit its setter adds. For example, a mask of 10
     * (2 + 8) puts only nickname and token, and a mask of 0 yields empty ContentValues.
     */
    public ContentValues getDatabaseContentValues(int updateBitMask) {
        ContentValues cv = new ContentValues();
        if ((updateBitMask & 1) > 0) {
            cv.put("uid", getUid());
        }
        if ((updateBitMask & 2) > 0) {
            cv.put("nickname", getNickname());
        }
        if ((updateBitMask & 4) > 0) {
            cv.put("type", Integer.valueOf(getType()));
        }
        if ((updateBitMask & 8) > 0) {
            cv.put("token", getToken());
        }
        if ((updateBitMask & 16) > 0) {
            cv.put("avatarurl", getAvatarUrl());
        }
        if ((updateBitMask & 32) > 0) {
            cv.put("logtoken", getLogToken());
        }
        if ((updateBitMask & 64) > 0) {
            Gson gson = GsonUtils.getGson();
            // A null roles list is written by Gson as the text null, which convertFrom reads back
            // as an empty list.
            cv.put("roles", gson.toJson(getRoles()));
        }
        if ((updateBitMask & 128) > 0) {
            cv.put("ontrial", Integer.valueOf(getOntrial()));
        }
        return cv;
    }

    /**
     * The uid serves as the primary key value, matching the uid key column that AccountDao passes
     * to BaseDao.
     */
    public String getValueOfPrimaryKey() {
        return getUid();
    }

    public int getType() {
        return this.mType;
    }

    public String getAvatarUrl() {
        return this.mAvatarUrl;
    }

    public String getLogToken() {
        return this.mLogToken;
    }

    public String getNickname() {
        return this.mNickname;
    }

    public int getOntrial() {
        return this.mOntrial;
    }

    public List<String> getRoles() {
        return this.mRoles;
    }

    public void setType(int type) {
        this.mBitMask |= 4;
        this.mType = type;
    }

    public String getToken() {
        return this.mToken;
    }

    public String toString() {
        return "AccountInfo{mUid='" + this.mUid + '\'' + ", mNickname='" + this.mNickname + '\'' + ", mType=" + this.mType + ", mToken='" + this.mToken + '\'' + ", mAvatarUrl='" + this.mAvatarUrl + '\'' + ", mLogToken='" + this.mLogToken + '\'' + ", mRoles=" + this.mRoles + ", mOntrial=" + this.mOntrial + '}';
    }

    public String getUid() {
        return this.mUid;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.mBitMask |= 16;
        this.mAvatarUrl = avatarUrl;
    }

    public void setLogToken(String logToken) {
        this.mBitMask |= 32;
        this.mLogToken = logToken;
    }

    public void setNickname(String nickname) {
        this.mBitMask |= 2;
        this.mNickname = nickname;
    }

    public void setOntrial(int ontrial) {
        this.mBitMask |= 128;
        this.mOntrial = ontrial;
    }

    public void setRoles(List<String> roles) {
        this.mBitMask |= 64;
        this.mRoles = roles;
    }

    public void setToken(String token) {
        this.mBitMask |= 8;
        this.mToken = token;
    }

    public void setUid(String uid) {
        this.mBitMask |= 1;
        this.mUid = uid;
    }
}
