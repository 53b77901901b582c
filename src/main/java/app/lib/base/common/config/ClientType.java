package app.lib.base.common.config;

/**
 * Which client this build serves; 1 is the teacher client, the one MemoryApplication starts for.
 */
public final class ClientType {
    public static final int typeId = 1;

    private ClientType() {
    }
}
