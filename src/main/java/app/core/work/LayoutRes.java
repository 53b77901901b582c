package app.core.work;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    public static final int templateOne = R.layout.template_one;
    public static final int templateThree = R.layout.template_three;
    public static final int templateTwo = R.layout.template_two;

    private LayoutRes() {
    }
}
