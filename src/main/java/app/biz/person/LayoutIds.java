package app.biz.person;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutIds {

    public static final int dialog_person_class = R.layout.dialog_person_class;

    private LayoutIds() {
    }
}
