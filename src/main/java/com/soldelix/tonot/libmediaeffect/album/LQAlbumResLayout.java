/*
 * Loads a page layout description from the page.json file inside a resource directory and later
 * builds a widget tree from it. load parses and checks the JSON, then stores the directory in
 * mPath. inflate must be called on that result: it first loads every listed font through the given
 * font reader, then inflates the layout file found relative to mPath. Both steps log their
 * failures and return null instead of throwing.
 */
package com.soldelix.tonot.libmediaeffect.album;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage.PageLocation;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage.PageType;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumFontReader;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial;
import com.soldelix.tonot.libmediaeffect.page.LQPageSize;
import com.soldelix.tonot.libmediaeffect.utils.LQJsonNonNullDeserializer;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroupInflater;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;

import java.io.FileReader;

@NBSInstrumented
public final class LQAlbumResLayout {

    @SerializedName("id")
    private String mId;
    @SerializedName("version")
    private Integer mVersion;
    @SerializedName("sdk")
    private Integer mSdkVersion;

    @SerializedName("sign")
    private String mSign = "";

    @SerializedName("type")
    private PageType mType;
    @SerializedName("location")
    private PageLocation mLocation;
    @SerializedName("size")
    private LQPageSize mSize;
    @SerializedName("material")
    private LQPageMaterial mMaterial;
    @SerializedName("res")
    private String mRes;

    @SerializedName("mainScale")
    private Float mMainScale;

    @SerializedName("layout")
    private String mLayout;
    @SerializedName("elements")
    private LQAlbumElement[] mElements;
    @SerializedName("fonts")
    private LQFont[] mFonts;

    /**
     * Transient, so Gson neither reads nor writes it; only load fills it, so an instance made any
     * other way keeps the empty string and inflate would look for "/" plus the layout name.
     */
    private transient String mPath = "";

    public static LQAlbumResLayout load(final String path) {
        try {
            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(LQAlbumResLayout.class, new LQJsonNonNullDeserializer<LQAlbumResLayout>());
            final Gson gson = builder.create();
            // The file name is fixed: for path "/res/p1" this opens "/res/p1/page.json"; a missing
            // file throws here and the outer catch returns null.
            final JsonReader jsonReader = new JsonReader(new FileReader(path + "/" + "page.json"));
            final LQAlbumResLayout me;
            try {
                me = NBSGsonInstrumentation.fromJson(gson, jsonReader, LQAlbumResLayout.class);
            } finally {
                jsonReader.close();
            }
            // A Cover page passes with any material, and every other type must use General
            // material. If parsing yielded null, this field access throws and the catch below
            // returns null.
            if (PageType.Cover != me.mType && !LQPageMaterial.General.equals(me.mMaterial)) {
                Log.e("LQAlbumResLayout", "decode " + path + " invalid property " + me.mType + " " + me.mMaterial);
                return null;
            }
            me.mPath = path;
            return me;
        } catch (final Exception e) {
            Log.e("LQAlbumResLayout", "decode " + path + " error " + e.toString());
            return null;
        }
    }

    public LQAlbumElement[] getElements() {
        return mElements;
    }

    public LQFont[] getFonts() {
        return mFonts;
    }

    public String getId() {
        return mId;
    }

    public String getLayout() {
        return mLayout;
    }

    public PageLocation getLocation() {
        return mLocation;
    }

    /**
     * Unboxes the boxed field, so a page.json without "mainScale" makes this getter throw
     * NullPointerException; getSdkVersion and getVersion behave the same way.
     */
    public float getMainScale() {
        return mMainScale;
    }

    public LQPageMaterial getMaterial() {
        return mMaterial;
    }

    public String getPath() {
        return mPath;
    }

    public String getRes() {
        return mRes;
    }

    public int getSdkVersion() {
        return mSdkVersion;
    }

    public String getSign() {
        return mSign;
    }

    public LQPageSize getSize() {
        return mSize;
    }

    public PageType getType() {
        return mType;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Stops at the first font whose path is empty or fails to load, without trying the rest or
     * inflating the layout. mFonts must be non-null, since a missing "fonts" key makes the loop
     * throw.
     */
    public LQImageGroup inflate(final LQAlbumFontReader fontReader) {
        for (final LQFont font : mFonts) {
            final String fontPath = fontReader.getAbsFontPath(font);
            if (fontPath.isEmpty()) {
                Log.e("LQAlbumResLayout", "inflate font path empty id " + font.getId() + " version " + font.getVersion());
                return null;
            }
            if (!LQAlbumScene.LoadFont(fontPath)) {
                Log.e("LQAlbumResLayout", "inflate load font failed " + font.getId() + " version " + font.getVersion() + " path " + fontPath);
                return null;
            }
        }
        // For mPath "/res/p1" and mLayout "main", this gives "/res/p1/main".
        final String absolutePath = String.format("%s/%s", mPath, mLayout);
        final LQImageGroup root = LQImageGroupInflater.inflate(absolutePath);
        if (null == root) {
            // A null root is only logged here and is still returned to the caller.
            Log.e("LQAlbumResLayout", "inflate page null " + absolutePath);
        }
        return root;
    }
}
