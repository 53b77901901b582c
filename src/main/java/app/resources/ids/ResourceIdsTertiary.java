package app.resources.ids;

import com.soldelix.memory.R;

public final class ResourceIdsTertiary {

    public static final int resourceIdLowerA;

    static {
        // Above every value in ResourceIdsPrimary and ResourceIdsSecondary.
        resourceIdLowerA = 2131820777;
    }

    // Names the callers use, each the app resource of that name.
    public static final int dialog_bottom = R.style.dialog_bottom;
    public static final int dialog_style = R.style.dialog_style;
}
