package app.resources.ids;

public final class ResourceIdsTertiary {

    public static final int resourceIdLowerA;

    static {
        // Above every value in ResourceIdsPrimary and ResourceIdsSecondary.
        resourceIdLowerA = 2131820777;
    }

}
