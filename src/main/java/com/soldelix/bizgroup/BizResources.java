package com.soldelix.bizgroup;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class BizResources {

    public static final int avatarDefault = R.drawable.avatar_default;
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int checkedIcon = R.drawable.checked_icon;
    public static final int effect_cover_placeholder = R.drawable.effect_cover_placeholder;
    public static final int typeBadge = R.string.typeBadge;
    public static final int uncheckedIcon = R.drawable.unchecked_icon;

    private BizResources() {
    }
}
