/*
 * A background resource read from the background.json file in a directory. Its size, page type,
 * location, material and sign decide which pages LQAlbumPage.setBackground accepts it for. load
 * parses the file with Gson and records the directory. It rejects files whose size type is not
 * Half, and files that give a non-cover type a material other than General.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial;
import com.soldelix.tonot.libmediaeffect.page.LQPageSize;
import com.soldelix.tonot.libmediaeffect.utils.LQJsonNonNullDeserializer;
import com.winom.olog.Logger2;

import java.io.FileReader;
import java.lang.reflect.Type;

public final class LQAlbumResBackground {
    public enum SizeType { Half, Origin }

    /**
     * Reads only the exact, case-sensitive name "Half". Any other string, Origin included, throws
     * JsonParseException, which load turns into a null result. Writing emits the enum name.
     */
    static class SizeTypeSerializer implements JsonSerializer<SizeType>, JsonDeserializer<SizeType> {
        @Override
        public SizeType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) throws JsonParseException {
            String sizeType = jsonElement.getAsString();
            SizeType type1 = SizeType.Half;
            if (type1.name().compareTo(sizeType) != 0) {
                throw new JsonParseException("LQAlbumResBackground can not be " + sizeType);
            }

            return type1;
        }

        @Override
        public JsonElement serialize(SizeType sizeType, Type type, JsonSerializationContext serializationContext) {
            return serializationContext.serialize(sizeType.name());
        }
    }

    @SerializedName(value = "id")
    private String mId;
    @SerializedName(value = "version")
    private Integer mVersion;
    @SerializedName(value = "size")
    private LQPageSize mSize;
    /**
     * Stays Half when the key is absent.
     */
    @SerializedName(value = "sizeType")
    @JsonAdapter(SizeTypeSerializer.class)
    private SizeType mSizeType = SizeType.Half;
    @SerializedName(value = "material")
    private LQPageMaterial mMaterial;
    @SerializedName(value = "type")
    private LQAlbumPage.PageType mType;
    /**
     * Read in the integer form defined by PageLocation, such as 1 for P1.
     */
    @SerializedName(value = "location")
    private LQAlbumPage.PageLocation mLocation;
    @SerializedName(value = "background")
    private String mBackground;
    @SerializedName(value = "mainScale")
    private Float mMainScale;
    /**
     * Empty when absent, which lets LQAlbumPage skip the sign comparison.
     */
    @SerializedName(value = "sign")
    private String mSign = "";
    @SerializedName(value = "sdk")
    private Integer mSdkVersion;
    /**
     * Directory that load read the resource from. It is transient, so it is not part of the JSON.
     */
    private transient String mPath = "";

    public LQPageSize getSize() {
        return mSize;
    }

    public SizeType getSizeType() {
        return mSizeType;
    }

    public String getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }

    public LQPageMaterial getMaterial() {
        return mMaterial;
    }

    public LQAlbumPage.PageType getType() {
        return mType;
    }

    public LQAlbumPage.PageLocation getLocation() {
        return mLocation;
    }

    public String getBackground() {
        return mBackground;
    }

    public float getMainScale() {
        return mMainScale;
    }

    public String getSign() {
        return mSign;
    }

    public String getPath() {
        return mPath;
    }

    public int getSdkVersion() {
        return mSdkVersion;
    }

    /**
     * Logs and returns null when the file cannot be read or parsed, or when it fails the property
     * check. Try-with-resources closes the reader in every case.
     */
    public static LQAlbumResBackground load(String path) {
        try (JsonReader reader = new JsonReader(new FileReader(path + "/" + "background.json"))) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(LQAlbumResBackground.class, new LQJsonNonNullDeserializer<LQAlbumResBackground>());

            Gson gson = builder.create();
            LQAlbumResBackground background = gson.fromJson(
                    reader,
                    LQAlbumResBackground.class);
            background.mPath = path;
            // Cover backgrounds may carry any material, but every other type must use General; for
            // example, a Normal background with a specific material is refused.
            if (SizeType.Half != background.mSizeType ||
                    (LQAlbumPage.PageType.Cover != background.mType && !LQPageMaterial.General.equals(background.mMaterial))
                    ) {
                Logger2.error("LQAlbumResBackground", "decode " + path + " invalid property " + background.mType + " " + background.mMaterial + " " + background.mSizeType);
                return null;
            }
            return background;
        } catch (Exception e) {
            Logger2.error("LQAlbumResBackground", "decode " + path + " error " + e.toString());
            return null;
        }
    }
}
