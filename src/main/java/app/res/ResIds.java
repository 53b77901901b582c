/*
 * Holds two int ids set in a static initializer, plus aliases for six view ids from the app
 * resource class.
 */
package app.res;

import com.soldelix.memory.R;

public final class ResIds {

    /**
     * Because they are assigned in the static block, these finals are not compile-time constants
     * and are read at class initialization.
     */
    public static final int firstResId;

    public static final int secondResId;

    static {
        firstResId = 2131034142;
        secondResId = 2131034420;
    }

    // Names the callers use, each the app resource of that name.
    public static final int add_photo = R.id.add_photo;
    public static final int effect_view = R.id.effect_view;
    public static final int loading = R.id.loading;
    public static final int long_image_view = R.id.long_image_view;
    public static final int pack_list = R.id.pack_list;
    public static final int preview_space = R.id.preview_space;
}
