/*
 * Maps fixed code strings and numeric type values to element type numbers and lists of them.
 */
package app.album.render;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ElementTypeHelper {
    public static final ElementTypeHelper instance = new ElementTypeHelper();

    /**
     * Exact, null-tolerant string match: two codes give 10, one gives 11, one gives 13, and
     * anything else, null included, gives 12.
     */
    public final int getTypeFromCode(String code) {
        return (Intrinsics.areEqual(code, "20000000000000222") || Intrinsics.areEqual(code, "20000000000000220")) ? 10 : Intrinsics.areEqual(code, "20000000000000221") ? 11 : Intrinsics.areEqual(code, "20000000000000231") ? 13 : 12;
    }

    private ElementTypeHelper() {
    }

    /**
     * Types 1 and 100 share one list, 2 and 101 have their own, and any other value falls back to
     * 3, 10, 16, 17; each call returns a new list the caller may change.
     */
    public final ArrayList<Integer> getIdsForType(int type) {
        if (type != 1) {
            if (type != 2) {
                if (type != 100) {
                    if (type != 101) {
                        return kotlin.collections.CollectionsKt.arrayListOf(3, 10, 16, 17);
                    }
                    return kotlin.collections.CollectionsKt.arrayListOf(10, 11, 12, 13);
                }
                return kotlin.collections.CollectionsKt.arrayListOf(0, 5, 8, 9);
            }
            return kotlin.collections.CollectionsKt.arrayListOf(3, 10, 11, 18, 19, 12, 13);
        }
        return kotlin.collections.CollectionsKt.arrayListOf(0, 5, 8, 9);
    }
}
