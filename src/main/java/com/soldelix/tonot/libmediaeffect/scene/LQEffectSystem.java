/*
 * Gson-mapped holder for a system's "Class" string, empty until JSON fills it.
 */
package com.soldelix.tonot.libmediaeffect.scene;

import com.google.gson.annotations.SerializedName;

public final class LQEffectSystem {
    @SerializedName("Class")
    public final String mClassName;

    public LQEffectSystem() {
        mClassName = "";
    }
}
