/*
 * Holds a single public int constant; because it is static final, its value is inlined wherever it
 * is read.
 */
package com.soldelix.bizgroup;

public final class GroupResourceId {
    public static final int generated = 2131558407;
}
