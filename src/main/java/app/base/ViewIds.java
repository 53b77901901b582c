package app.base;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIds {

    public static final int cancel = R.id.cancel;
    public static final int confirm = R.id.confirm;
    public static final int current = R.id.current;
    public static final int max = R.id.max;
    public static final int progressBar = R.id.progressBar;
    public static final int progressStub = R.id.progressStub;
    public static final int subtitle = R.id.subtitle;
    public static final int tipStub = R.id.tipStub;
    public static final int title = R.id.title;

    private ViewIds() {
    }
}
