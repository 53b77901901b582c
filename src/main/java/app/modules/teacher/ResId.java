package app.modules.teacher;

import com.soldelix.memory.R;

/**
 * View ids under the names the effect preview uses, each the app resource of that name.
 */
public final class ResId {

    public static final int effect_view = R.id.effect_view;
    public static final int image_view = R.id.image_view;

    private ResId() {
    }
}
