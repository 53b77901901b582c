package app.album.render;

import g.c0.d.Intrinsics;

import java.util.ArrayList;

public final class ElementTypeHelper {
    public static final ElementTypeHelper instance = new ElementTypeHelper();

    public final int getTypeFromCode(String code) {
        // Codes ending 220 and 222 both give 10. Any other code, including null, gives 12.
        return (Intrinsics.a(code, "20000000000000222") || Intrinsics.a(code, "20000000000000220")) ? 10 : Intrinsics.a(code, "20000000000000221") ? 11 : Intrinsics.a(code, "20000000000000231") ? 13 : 12;
    }

    private ElementTypeHelper() {
    }

    /**
     * Types 1 and 100 return the same list. Every type other than 1, 2, 100 and 101 gets the
     * fallback list.
     */
    public final ArrayList<Integer> getIdsForType(int type) {
        if (type != 1) {
            if (type != 2) {
                if (type != 100) {
                    if (type != 101) {
                        return g.x.h_2.c(3, 10, 16, 17);
                    }
                    return g.x.h_2.c(10, 11, 12, 13);
                }
                return g.x.h_2.c(0, 5, 8, 9);
            }
            return g.x.h_2.c(3, 10, 11, 18, 19, 12, 13);
        }
        return g.x.h_2.c(0, 5, 8, 9);
    }
}
