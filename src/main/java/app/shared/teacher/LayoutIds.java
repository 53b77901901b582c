package app.shared.teacher;


/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutIds {

    public static final int R = com.soldelix.memory.R.layout.r;

    private LayoutIds() {
    }
}
