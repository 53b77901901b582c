package app.lib.base.common.config;

/**
 * Which app this build is. MemoryApplication starts up only when it equals ClientType.typeId and 1,
 * the teacher app.
 */
public final class AppType {
    public static final int typeId = 1;

    private AppType() {
    }
}
