/*
 * Holds three public int constants; being static final, each is inlined at compile time where it
 * is read.
 */
package com.soldelix.bizgroup;

public final class GroupResourceIdTriple {
    public static final int buildresid = 2131820801;
    public static final int integerresid = 2131821305;
    public static final int methodresid = 2131820777;
}
