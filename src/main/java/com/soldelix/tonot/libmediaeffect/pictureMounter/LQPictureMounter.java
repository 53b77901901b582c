/*
 * Reads a picture-mounter description from mounter.json in a directory with Gson and exposes its
 * fonts, layout, picture and frame IDs and version numbers. load is the only way to get an
 * instance. It rejects files whose version, scene version or sdk value is not positive, and it
 * records the directory in mPath. The scene later passes that path to its frame updates and to its
 * base constructor. SceneEnv wraps the scene version so scenes can compare environments.
 */
package com.soldelix.tonot.libmediaeffect.pictureMounter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.utils.LQJsonNonNullDeserializer;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.io.FileReader;
import java.io.IOException;

@NBSInstrumented
public final class LQPictureMounter {
    public static final String Mounter = "mounter.json";
    @SerializedName("fonts")
    private LQFont[] mFonts;
    @SerializedName("frameID")
    private String mFrameID;
    @SerializedName("layout")
    private String mLayout;
    /**
     * Transient, so Gson neither reads nor writes it; only load sets it, and only after
     * validation.
     */
    private transient String mPath = "";
    @SerializedName("pictureID")
    private String mPictureID;
    @SerializedName("sceneVersion")
    private Integer mSceneVersion;
    @SerializedName("sdk")
    private Integer mSdkVersion;
    @SerializedName("version")
    private Integer mVersion;

    /**
     * Equality depends only on the scene version: two mounters that both have sceneVersion 3 give
     * equal environments.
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

    private LQPictureMounter() {
    }

    public static LQPictureMounter load(String path) {
        JsonReader reader = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(LQPictureMounter.class, new LQJsonNonNullDeserializer<>());
            Gson gson = gsonBuilder.create();
            // The file read is "<path>/mounter.json"; for example, path "/a/b" reads
            // "/a/b/mounter.json".
            reader = new JsonReader(new FileReader(path + "/" + Mounter));
            LQPictureMounter mounter = (LQPictureMounter) (!(gson instanceof Gson) ? gson.fromJson(reader, LQPictureMounter.class) : NBSGsonInstrumentation.fromJson(gson, reader, LQPictureMounter.class));
            // If any of the three keys is missing, its Integer is null and unboxing throws
            // NullPointerException. An empty file makes fromJson return null, which throws here
            // the same way. The catch below turns both cases into a null result, and values of
            // zero or below are rejected explicitly.
            if (mounter.mVersion.intValue() <= 0 || mounter.mSceneVersion.intValue() <= 0 || mounter.mSdkVersion.intValue() <= 0) {
                Logger2.error("LQPictureMounter", "decode " + path + " invalid");
                return null;
            }
            mounter.mPath = path;
            return mounter;
        } catch (Exception e) {
            Logger2.error("LQPictureMounter", "decode " + path + " error " + e.toString());
            return null;
        } finally {
            // reader stays null if opening the file threw, so it is closed only when it was
            // actually created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public LQFont[] getFonts() {
        return this.mFonts;
    }

    public String getFrameID() {
        return this.mFrameID;
    }

    public String getLayout() {
        return this.mLayout;
    }

    public String getPath() {
        return this.mPath;
    }

    public String getPictureID() {
        return this.mPictureID;
    }

    /**
     * Builds a new SceneEnv on each call, so compare results with equals, not ==.
     */
    public SceneEnv getSceneEnv() {
        return new SceneEnv(this.mSceneVersion.intValue());
    }

    public int getSceneVersion() {
        return this.mSceneVersion.intValue();
    }

    public int getSdkVersion() {
        return this.mSdkVersion.intValue();
    }

    public int getVersion() {
        return this.mVersion.intValue();
    }
}
