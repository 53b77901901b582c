/*
 * Reads a poster description from poster.json in a directory and turns it into an image group.
 * load parses the file with Gson, sets mPath to the directory and returns null on any error.
 * Unlike the mounter's load, it checks no version fields. inflate then loads each listed font
 * through the supplied font reader and the poster scene's font loader. After that it inflates the
 * layout file found under mPath.
 */
package com.soldelix.tonot.libmediaeffect.poster;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial;
import com.soldelix.tonot.libmediaeffect.page.LQPageSize;
import com.soldelix.tonot.libmediaeffect.pictureMounter.scene.LQPictureMounterFontReader;
import com.soldelix.tonot.libmediaeffect.poster.scene.LQPosterScene;
import com.soldelix.tonot.libmediaeffect.utils.LQJsonNonNullDeserializer;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroupInflater;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.io.FileReader;

@NBSInstrumented
public final class LQPoster {
    public static final String Poster = "poster.json";
    @SerializedName("elements")
    private LQPosterElement[] mElements;
    @SerializedName("fonts")
    private LQFont[] mFonts;
    @SerializedName("id")
    private String mId;
    @SerializedName("layout")
    private String mLayout;
    @SerializedName("material")
    private LQPageMaterial mMaterial;
    /**
     * Transient and filled only by load; inflate builds the layout path from it.
     */
    private transient String mPath = "";
    @SerializedName("res")
    private String mRes;
    @SerializedName("sceneVersion")
    private Integer mSceneVersion;
    @SerializedName("sdk")
    private Integer mSdkVersion;
    @SerializedName("size")
    private LQPageSize mSize;
    @SerializedName("version")
    private Integer mVersion;

    /**
     * Equality rests only on the scene version, as with the mounter's SceneEnv.
     */
    public static class SceneEnv {
        private int mSceneVersion;

        private SceneEnv(int sceneVersion) {
            this.mSceneVersion = sceneVersion;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof SceneEnv) {
                return this.mSceneVersion == ((SceneEnv) obj).mSceneVersion;
            } else {
                return false;
            }
        }
    }

    private LQPoster() {
    }

    public static LQPoster load(String path) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(LQPoster.class, new LQJsonNonNullDeserializer<>());
            Gson gson = gsonBuilder.create();
            // try-with-resources closes the reader on both return and exception; the file read is
            // "<path>/poster.json".
            try (JsonReader reader = new JsonReader(new FileReader(path + "/" + Poster))) {
                // An empty file makes fromJson return null, so the next line throws and the catch
                // below turns that into a null result.
                LQPoster poster = (LQPoster) (!(gson instanceof Gson) ? gson.fromJson(reader, LQPoster.class) : NBSGsonInstrumentation.fromJson(gson, reader, LQPoster.class));
                poster.mPath = path;
                return poster;
            }
        } catch (Exception e) {
            Logger2.error("LQPoster", "decode " + path + " error " + e.toString());
            return null;
        }
    }

    public LQPosterElement[] getElements() {
        return this.mElements;
    }

    public LQFont[] getFonts() {
        return this.mFonts;
    }

    public String getId() {
        return this.mId;
    }

    public String getLayout() {
        return this.mLayout;
    }

    public LQPageMaterial getMaterial() {
        return this.mMaterial;
    }

    public String getPath() {
        return this.mPath;
    }

    public String getRes() {
        return this.mRes;
    }

    public SceneEnv getSceneEnv() {
        // Builds a new SceneEnv on each call, so compare results with equals.
        return new SceneEnv(this.mSceneVersion.intValue());
    }

    public int getSceneVersion() {
        return this.mSceneVersion.intValue();
    }

    public int getSdkVersion() {
        return this.mSdkVersion.intValue();
    }

    public LQPageSize getSize() {
        return this.mSize;
    }

    public int getVersion() {
        return this.mVersion.intValue();
    }

    public LQImageGroup inflate(LQPictureMounterFontReader fontReader) {
        // Fonts are loaded before the layout is read. The first font that cannot be resolved or
        // loaded makes inflate return null without touching the layout.
        for (LQFont font : this.mFonts) {
            String absPath = fontReader.getAbsFontPath(font);
            // An empty path from the reader means the font is unavailable.
            if (absPath.isEmpty()) {
                Logger2.error("LQPoster", "inflate font path empty id " + font.getId() + " version " + font.getVersion());
                return null;
            } else if (!LQPosterScene.LoadFont(absPath)) {
                Logger2.error("LQPoster", "inflate load font failed " + font.getId() + " version " + font.getVersion() + " path " + absPath);
                return null;
            }
        }
        // For example, mPath "/x/poster1" and layout "page.json" give "/x/poster1/page.json".
        String layoutPath = String.format("%s/%s", new Object[]{this.mPath, this.mLayout});
        LQImageGroup page = LQImageGroupInflater.inflate(layoutPath);
        // A null page is logged but still returned, so callers must check for null.
        if (page == null) {
            Logger2.error("LQPoster", "inflate page null " + layoutPath);
        }
        return page;
    }
}
