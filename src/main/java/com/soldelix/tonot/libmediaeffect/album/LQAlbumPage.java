/*
 * Models one album page. The JSON holds the page ID, the chosen layout and optional background
 * references, the share state, an edit counter and a sign. LQAlbum.load fills in the size,
 * material, type and location from the owning album and sheet. setLayout and setBackground check a
 * resource against those values; on success they record the choice, report the resource's SDK
 * level and fonts to the album, stamp the modify time and bump the version. getUniqueID and
 * decodeUniqueID convert between a page and a '$'-separated key of its IDs and versions.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial;
import com.soldelix.tonot.libmediaeffect.page.LQPageSize;
import com.soldelix.tonot.libmediaeffect.utils.LQJsonFieldNullAble;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

public final class LQAlbumPage {

    /**
     * Holds the parsed parts of a unique ID. The background fields stay null and 0 when the key
     * has only three parts.
     */
    public static class UniqueIDInfo {
        public String mPageId;
        public String mLayoutId;
        public int mLayoutVersion;
        public String mBackgroundId;
        public int mBackgroundVersion;
    }
    /**
     * Splits on a literal '$', escaped because split takes a regex, and drops empty pieces, so
     * doubled or trailing separators are ignored. Three pieces give the page ID, layout ID and
     * layout version, and five pieces add the background ID and version. For example,
     * "000001$lay$2" yields page "000001", layout "lay", version 2. Any other count, or a version
     * that is not an integer, returns null.
     */
    public static UniqueIDInfo decodeUniqueID(String name) {
        String[] fields = name.split("\\$");
        ArrayList<String> fieldList = new ArrayList<String>();
        for (String field: fields) {
            if (!field.isEmpty()) {
                fieldList.add(field);
            }
        }
        try {
            if (3 == fieldList.size()) {
                UniqueIDInfo info = new UniqueIDInfo();
                info.mPageId = fieldList.get(0);
                info.mLayoutId = fieldList.get(1);
                info.mLayoutVersion = Integer.parseInt(fieldList.get(2));
                return info;
            } else if (5 == fieldList.size()) {
                UniqueIDInfo info = new UniqueIDInfo();
                info.mPageId = fieldList.get(0);
                info.mLayoutId = fieldList.get(1);
                info.mLayoutVersion = Integer.parseInt(fieldList.get(2));
                info.mBackgroundId = fieldList.get(3);
                info.mBackgroundVersion = Integer.parseInt(fieldList.get(4));
                return info;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public enum PageType { Unknown, Normal, Cover, Wide }
    public enum ShareAble { Normal, ShareAble, ShareReadyOnly }

    /**
     * Serialized as its integer value rather than its name: General is 0, P1 is 1 and P2 is 2.
     */
    @JsonAdapter(PageLocation.Serializer.class)
    public enum PageLocation {
        General(0),
        P1(1),
        P2(2);

        private int mValue;
        private PageLocation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        static class Serializer implements JsonSerializer<PageLocation>, JsonDeserializer<PageLocation> {

            @Override
            public PageLocation deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) throws JsonParseException {
                // Reading a number that matches no constant, such as 3, throws JsonParseException.
                int value = jsonElement.getAsNumber().intValue();
                for (PageLocation location : PageLocation.values()) {
                    if (value == location.mValue)
                        return location;
                }
                throw new JsonParseException("PageLocation can not deserialize " + value + " as PageLocation");
            }

            @Override
            public JsonElement serialize(PageLocation pageLocation, Type type, JsonSerializationContext serializationContext) {
                return serializationContext.serialize(pageLocation.mValue);
            }
        }
    }

    @SerializedName(value = "id")
    private String mId;
    @SerializedName(value = "layout")
    private LQAlbumPageLayout mLayout;
    /**
     * Time in milliseconds since the epoch of the last accepted layout or background change; it
     * stays 0 until one happens.
     */
    @SerializedName(value = "modifyTime")
    private Long mModifyTime = 0L;
    @SerializedName(value = "background")
    @LQJsonFieldNullAble(value = true)
    private LQAlbumPageBackground mBackground = null;
    /**
     * Counts accepted layout and background changes, adding one for each.
     */
    @SerializedName(value = "version")
    @LQJsonFieldNullAble(value = true)
    private Integer mVersion = 0;
    @SerializedName(value = "share")
    private ShareAble mShare;
    /**
     * An empty sign disables the sign comparison in setLayout and setBackground.
     */
    @SerializedName(value = "sign")
    @LQJsonFieldNullAble(value = true)
    private String mSign = "";

    /**
     * Held weakly, so the page does not keep its album alive. Once the album is collected,
     * setLayout and setBackground return false.
     */
    private transient WeakReference<LQAlbum> mAlbum;
    /**
     * These transient values are not in the page JSON; setAlbum and LQAlbum.load set them.
     */
    private transient LQPageSize mSize;
    private transient LQPageMaterial mMaterial;
    private transient PageType mType;
    private transient PageLocation mLocation;

    public LQPageSize getSize() {
        return mSize;
    }

    /**
     * Called by LQAlbum.load. The size and material are wrapped in new objects built from the
     * album's values.
     */
    void setAlbum(LQAlbum album) {
        mAlbum = new WeakReference<>(album);
        mSize = new LQPageSize(album.getSize());
        mMaterial = new LQPageMaterial(album.getMaterial());
    }

    public LQPageMaterial getMaterial() {
        return mMaterial;
    }

    public String getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }

    public ShareAble getShare() {
        return mShare;
    }

    public LQAlbumPageLayout getLayout() {
        return mLayout;
    }

    public LQAlbumPageBackground getBackground() { return mBackground;}

    public long getModifyTime() { return mModifyTime;}

    public PageType getType() {
        return mType;
    }

    public PageLocation getLocation() {
        return mLocation;
    }

    public void setShareAble(ShareAble share) {
        mShare = share;
    }

    /**
     * A page without a layout, or of Unknown type, is invalid and gets no unique ID.
     */
    public boolean isValid() { return null != mLayout && PageType.Unknown != mType;}

    /**
     * Builds the reverse of decodeUniqueID: the page ID, layout ID and layout version, plus the
     * background ID and version when a background is set, joined by '$'. Returns null when the ID
     * is empty or the page is invalid.
     */
    public String getUniqueID() {
        if (mId.isEmpty() ||!isValid())
            return null;
        if (null != mBackground) {
            return String.format(Locale.getDefault(), "%s$%s$%d$%s$%d", mId, mLayout.getId(), mLayout.getVersion(), mBackground.getId(), mBackground.getVersion());
        }
        return  String.format(Locale.getDefault(), "%s$%s$%d", mId, mLayout.getId(), mLayout.getVersion());
    }

    public String getSign() {
        return mSign;
    }

    /**
     * Checks run in this order, and any failure returns false with the page untouched: equal size;
     * equal type; location General or equal; material General or equal; signs equal when both are
     * non-empty; album still reachable. For example, a P2 layout is refused on a P1 page, while a
     * General one is accepted. On success only the layout's ID and version are kept.
     */
    public boolean setLayout(LQAlbumResLayout layout) {
        // 检查Size一致
        if (!mSize.equals(layout.getSize())) {
            return false;
        }

        // 检查PageType类型一致
        if (layout.getType() != mType) {
            return false;
        }

        // 检查Location属类型一致
        if (layout.getLocation() != PageLocation.General && layout.getLocation() != mLocation)
            return false;

        // 检查色调一致
        if (!LQPageMaterial.General.equals(layout.getMaterial()) && !mMaterial.equals(layout.getMaterial()))
            return false;

        // 密钥不一致
        if (!mSign.isEmpty() && !layout.getSign().isEmpty() && mSign.compareTo(layout.getSign()) != 0) {
            return false;
        }

        LQAlbum album = mAlbum.get();
        if (null == album)
            return false;

        // Reports the layout's SDK level and fonts to the album so that encode writes them along
        // with the page.
        album.update(layout.getSdkVersion(), layout.getFonts());
        mModifyTime = System.currentTimeMillis();
        mLayout = new LQAlbumPageLayout(layout.getId(), layout.getVersion());
        mVersion++;
        return true;
    }

    /**
     * Runs the same checks as setLayout against the background resource. On success it stores only
     * the background's ID and version and reports no fonts.
     */
    public boolean setBackground(LQAlbumResBackground background) {
        if (!mSize.equals(background.getSize())) {
            return false;
        }

        if (background.getType() != mType) {
            return false;
        }

        if (background.getLocation() != PageLocation.General && background.getLocation() != mLocation)
            return false;

        if (!LQPageMaterial.General.equals(background.getMaterial()) && !mMaterial.equals(background.getMaterial()))
            return false;

        // 密钥不一致
        if (!mSign.isEmpty() && !background.getSign().isEmpty() && mSign.compareTo(background.getSign()) != 0) {
            return false;
        }

        LQAlbum album = mAlbum.get();
        if (null == album)
            return false;

        album.update(background.getSdkVersion(), new LQFont[0]);
        mModifyTime = System.currentTimeMillis();
        mBackground = new LQAlbumPageBackground(background.getId(), background.getVersion());
        mVersion++;
        return true;
    }

    /**
     * Zero-pads the ID to six digits; for example, 42 becomes "000042", which fetchPageId parses
     * back to 42.
     */
    void setId(int id) {
        mId = String.format(Locale.getDefault(), "%06d", id);
    }
    void setPageType(PageType type) {
        mType = type;
    }
    void setLocation(PageLocation location) { mLocation = location;}
}
