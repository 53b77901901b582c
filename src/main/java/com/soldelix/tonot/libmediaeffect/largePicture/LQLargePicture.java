/*
 * Describes a large-picture template: version numbers, an inversion flag, a resource name, header
 * and footer settings, build info and the list of body layouts. load parses largePicture.json in a
 * directory with Gson and records that directory as the template's path.
 */
package com.soldelix.tonot.libmediaeffect.largePicture;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.LQEffectBuildInfo;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.io.FileReader;
import java.util.ArrayList;

@NBSInstrumented
public final class LQLargePicture {

    @SerializedName("sdkVersion")
    private int mSdkVersion;
    @SerializedName("version")
    private int mVersion;
    @SerializedName("inverted")
    private boolean mInverted;
    @SerializedName("res")
    private String mRes;
    @SerializedName("id")
    private String mId;
    @SerializedName("header")
    private LQLPHeaderFooter mHeader;
    @SerializedName("footer")
    private LQLPHeaderFooter mFooter;
    @SerializedName("buildInfo")
    private LQEffectBuildInfo mBuildInfo;
    @SerializedName("bodyInfo")
    private ArrayList<LQLPBodyInfo> mBodyInfo;

    /**
     * transient keeps Gson from reading or writing this field, so it is set only by load after
     * parsing.
     */
    private transient String mPath;

    /**
     * Package-private, so instances come only from load, through Gson.
     */
    LQLargePicture() {
    }

    /**
     * Reads dir followed by "/largePicture.json", and try-with-resources closes the reader. Any
     * failure, such as a missing file or malformed JSON, is logged and returns null instead of
     * throwing.
     */
    public static LQLargePicture load(String dir) {
        try (JsonReader reader = new JsonReader(new FileReader(dir + "/largePicture.json"))) {
            LQLargePicture out = NBSGsonInstrumentation.fromJson(new Gson(), reader, LQLargePicture.class);
            out.mPath = dir;
            return out;
        } catch (Exception ex) {
            Logger2.error("LQLargePicture", "load error " + dir + " " + ex.toString());
            return null;
        }
    }

    public ArrayList<LQLPBodyInfo> getBodyInfo() {
        return mBodyInfo;
    }

    public LQEffectBuildInfo getBuildInfo() {
        return mBuildInfo;
    }

    public LQLPHeaderFooter getFooter() {
        return mFooter;
    }

    public LQLPHeaderFooter getHeader() {
        return mHeader;
    }

    public String getId() {
        return mId;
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

    public int getVersion() {
        return mVersion;
    }

    public boolean isInverted() {
        return mInverted;
    }
}
