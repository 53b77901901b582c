/*
 * Gson-mapped build requirements of a scene, read from its buildInfo.json: a list of image counts,
 * an equation kind that qualifies those counts, and a cover stamp. Keys missing from the JSON keep
 * the defaults set here: an empty list, None and 1.
 */
package com.soldelix.tonot.libmediaeffect;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class LQEffectBuildInfo {
    @SerializedName("suitableImageCount")
    private List<Integer> mSuitableImageCount = new ArrayList<>();
    @SerializedName("suitableImageEquation")
    private SuitableImageEquation mSuitableImageEquation = SuitableImageEquation.None;
    @SerializedName("coverStamp")
    private int mCoverStamp = 1;

    public enum SuitableImageEquation {
        None,
        Equal,
        Less,
        Greater,
        LessOrEqual,
        GreaterOrEqual,
    }

    public List<Integer> getSuitableImageCount() {
        return mSuitableImageCount;
    }

    public SuitableImageEquation getSuitableImageEquation() {
        return mSuitableImageEquation;
    }

    public int getCoverStamp() {
        return mCoverStamp;
    }
}
