/*
 * Holds one layout resource id as a compile-time integer constant.
 */
package app.ids;

public final class LayoutIds {

    public static final int layoutId = 2131493064;
}
