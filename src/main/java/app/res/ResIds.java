package app.res;

public final class ResIds {

    public static final int firstResId;

    public static final int secondResId;

    static {
        // Both values are set once here and cannot be reassigned afterwards.
        firstResId = 2131034142;
        secondResId = 2131034420;
    }

}
