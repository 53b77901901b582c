package app.resource3;

/**
 * Compile-time constant, so callers inline it; changing it requires recompiling them.
 */
public final class SecondaryResourceIdHolder {

    // Android resource id
    public static final int resourceId = 2131558400;

}
