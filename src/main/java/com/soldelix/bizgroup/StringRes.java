/*
 * Gives this package's code the string resource ids it uses as public int constants, each assigned
 * from the app's R.string field of the same name, so those callers read them through this one
 * holder.
 */
package com.soldelix.bizgroup;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringRes {

    public static final int AlreadyInChecking = R.string.AlreadyInChecking;
    public static final int face_setting_title = R.string.face_setting_title;
    public static final int guide_set_name_count = R.string.guide_set_name_count;
    public static final int guide_set_name_title = R.string.guide_set_name_title;
    public static final int network_unavailable = R.string.network_unavailable;
    public static final int sampleAlbumName = R.string.sampleAlbumName;
    public static final int section_grouped = R.string.section_grouped;
    public static final int section_ungrouped = R.string.section_ungrouped;
    public static final int unnamedText = R.string.unnamedText;

    /**
     * The private constructor means no instance exists; the class only groups its static ids.
     */
    private StringRes() {
    }
}
