/*
 * Loads an album from the album.json file in a directory with Gson and checks that its sheets form
 * a valid book. It then links every sheet and page back to the album and sets each page's type and
 * location, because the page JSON does not carry them. Afterwards, insertSheet and removeSheet
 * change the sheet list: insertSheet keeps the single cover first and hands out increasing sheet
 * IDs. Pages report layout and background changes back through update. encode writes the album out
 * again only while it still passes isValid.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial;
import com.soldelix.tonot.libmediaeffect.page.LQPageSize;
import com.soldelix.tonot.libmediaeffect.scene.LQEffectSceneStructure;
import com.soldelix.tonot.libmediaeffect.utils.LQJsonNonNullDeserializerAdapterFactory;
import com.winom.olog.Logger2;

import java.io.FileReader;
import java.util.ArrayList;

public final class LQAlbum {

    @SerializedName(value = "id")
    private String mId;
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "version")
    private Integer mVersion;
    @SerializedName(value = "size")
    private LQPageSize mSize;
    @SerializedName(value = "material")
    private LQPageMaterial mMaterial;
    @SerializedName(value = "fonts")
    private ArrayList<LQFont> mFonts;
    @SerializedName(value = "sheets")
    private ArrayList<LQAlbumSheet> mSheets;

    @SerializedName(value = "sdk")
    private Integer mSdkVersion;


    /**
     * Directory the album was loaded from. It is transient, so Gson neither reads nor writes it,
     * and getSceneStructure decodes from it.
     */
    private transient String mPath = "";

    /**
     * Largest numeric sheet ID seen at load or handed out by insertSheet. It only grows, so IDs of
     * removed sheets are not reused.
     */
    private transient int mMaxSheetId = 0;

    public static final String Album = "album.json";

    /**
     * Logs and returns null on any failure: an unreadable file, a parse error, a sheet ID that is
     * not a number, or an album that fails isValid. The package name of this class is passed to
     * the deserializer factory.
     */
    public static LQAlbum load(String path) {
        try {
            String albumPath = path + "/" + Album;
            final String fontPage = LQAlbum.class.getPackage().getName();
            if (fontPage == null) {
                Logger2.error("LQAlbum", "decode " + path + " failed to get package name");
                return null;
            }
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new LQJsonNonNullDeserializerAdapterFactory(fontPage))
                    .create();
            JsonReader reader = new JsonReader(new FileReader(albumPath));
            LQAlbum album;
            try {
                album = gson.fromJson(reader, LQAlbum.class);
            } finally {
                reader.close();
            }
            // Validation runs before any linking, so an invalid album is dropped before its sheets
            // are touched.
            if (!album.isValid()) {
                Logger2.error("LQAlbum", "decode " + path + " invalid");
                return null;
            }
            album.mPath = path;
            // 最低采用10版本兼容
            album.mSdkVersion = Math.max(10, album.mSdkVersion);

            // Page私有Type和Location没法完美解析,需要手动设置值.
            for (LQAlbumSheet sheet : album.mSheets) {
                sheet.setAlbum(album);
                // Sheet IDs must parse as decimal integers. For example, sheets "3" and "12" leave
                // mMaxSheetId at 12, and the next insertSheet assigns 13.
                album.mMaxSheetId = Math.max(album.mMaxSheetId, Integer.parseInt(sheet.getId()));
                ArrayList<LQAlbumPage> pages = sheet.getPages();
                int nPageSize = pages.size();
                for (int i = 0; i < nPageSize; ++i) {
                    LQAlbumPage page = pages.get(i);
                    page.setAlbum(album);
                    page.setPageType(sheet.getType());
                    // Cover sheets swap the order: their first page gets P2 and their second P1.
                    // Every other sheet gives its first page P1 and its second P2, and any page
                    // past the second gets General.
                    if (0 == i)
                        page.setLocation(sheet.getType() == LQAlbumPage.PageType.Cover ? LQAlbumPage.PageLocation.P2 : LQAlbumPage.PageLocation.P1);
                    else if (1 == i)
                        page.setLocation(sheet.getType() == LQAlbumPage.PageType.Cover ? LQAlbumPage.PageLocation.P1 : LQAlbumPage.PageLocation.P2);
                    else
                        page.setLocation(LQAlbumPage.PageLocation.General);
                }
            }
            return album;
        } catch (Exception e) {
            Logger2.error("LQAlbum", "decode " + path + " error " + e.toString());
            return null;
        }
    }

    /**
     * Gson skips transient fields, so the path and the max sheet ID are not written. An album that
     * no longer passes isValid yields null instead of JSON.
     */
    public String encode() {
        if (!isValid()) {
            Logger2.error("LQAlbum", "invalid album");
            return null;
        }
        return new Gson().toJson(this);
    }

    public LQPageMaterial getMaterial() {
        return mMaterial;
    }

    public LQPageSize getSize() {
        return mSize;
    }

    public String getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

    public int getSdkVersion() {
        return mSdkVersion;
    }

    /**
     * Decodes again from the album directory on every call; nothing is cached here.
     */
    public LQEffectSceneStructure getSceneStructure() {
        return LQEffectSceneStructure.decode(mPath);
    }

    /**
     * An index at or past the end returns null, while a negative index reaches ArrayList.remove,
     * which throws. Removing the cover leaves an album that isValid rejects, so encode then
     * returns null.
     */
    public LQAlbumSheet removeSheet(int nIndex) {
        return mSheets.size() > nIndex ? mSheets.remove(nIndex) : null;
    }

    /**
     * Accepts only a fresh two-page sheet whose ID is still empty. A cover may go only at index 0,
     * and only when the album has no cover yet. Any other sheet may not take index 0 while a cover
     * is there. If any rule fails, the method returns false and changes nothing.
     */
    public boolean insertSheet(LQAlbumSheet sheet, int nIndex) {
        // 新加SHEET只能是2页, ID保持为空
        if (sheet.getPages().size() != 2 || !sheet.getId().isEmpty()) {
            return false;
        }

        // 如果是封面的话，只能出现在第一页，且只能出现一次
        if (sheet.getType() == LQAlbumPage.PageType.Cover) {
            // 只能出现在第一页
            if (0 != nIndex)
                return false;
            // 只能出现一次
            int nCoverCount = 0;
            for (LQAlbumSheet curSheet : mSheets) {
                if (curSheet.getType() == LQAlbumPage.PageType.Cover)
                    nCoverCount++;
            }
            if (0 != nCoverCount)
                return false;
        } else if (0 == nIndex && !mSheets.isEmpty() && mSheets.get(0).getType() == LQAlbumPage.PageType.Cover) {
            // 封面必须保持在第一页
            return false;
        }

        // The ID is taken only after every check passes, so rejected sheets use up no IDs.
        sheet.setId(++mMaxSheetId);
        mSheets.add(nIndex, sheet);
        return true;
    }

    /**
     * True only when every sheet has exactly two pages, exactly one sheet is a cover, and that
     * cover is first. An empty sheet list gives false.
     */
    public boolean isValid() {
        int nCover = 0;
        for (LQAlbumSheet sheet : mSheets) {
            if (2 != sheet.getPages().size())
                return false;
            if (sheet.getType() == LQAlbumPage.PageType.Cover)
                nCover++;
        }
        return 1 == nCover && !mSheets.isEmpty() && mSheets.get(0).getType() == LQAlbumPage.PageType.Cover;
    }

    public ArrayList<LQAlbumSheet> getSheets() {
        return mSheets;
    }

    /**
     * Returns the largest numeric page ID over all pages, or 0 when there are none. IDs written by
     * LQAlbumPage.setId, such as "000042", parse to 42, and a non-numeric ID throws
     * NumberFormatException.
     */
    int fetchPageId() {
        int maxId = 0;
        for (LQAlbumSheet sheet : mSheets) {
            for (LQAlbumPage page : sheet.getPages()) {
                maxId = Math.max(maxId, Integer.parseInt(page.getId()));
            }
        }
        return maxId;
    }

    /**
     * Raises the album SDK level to the larger of the two values and appends each used font whose
     * ID and version pair is not already listed. Only fonts present before the call are searched,
     * so two equal entries in usedFonts are both appended. For example, if {A v1} is listed, using
     * {A v1, A v2} adds only A v2.
     */
    void update(Integer sdkVersion, LQFont[] usedFonts) {
        mSdkVersion = Math.max(mSdkVersion, sdkVersion);
        int prevFonts = mFonts.size();
        for (LQFont newFont : usedFonts) {
            boolean isNew = true;
            for (int i = 0; i < prevFonts; ++i) {
                LQFont font = mFonts.get(i);
                if (font.getId().compareTo(newFont.getId()) == 0 && font.getVersion() == newFont.getVersion()) {
                    isNew = false;
                    break;
                }
            }
            if (isNew)
                mFonts.add(newFont);
        }
    }
}
