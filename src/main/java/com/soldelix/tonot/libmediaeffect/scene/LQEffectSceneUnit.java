/*
 * Gson-mapped scene unit with "Systems" and "Entities" lists. Its name is transient and is
 * assigned from outside after parsing.
 */
package com.soldelix.tonot.libmediaeffect.scene;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LQEffectSceneUnit {
    @SerializedName("Systems")
    private ArrayList<LQEffectSystem> mSystems = null;

    @SerializedName("Entities")
    private ArrayList<LQEffectEntity> mEntities = null;

    private transient String mName;

    public String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }
}
