package com.soldelix.tonot.libmediaeffect.album.scene;

/**
 * Lists page result codes, each paired with an integer. from maps an integer back to its constant,
 * so from(getValue()) returns the same constant for every entry.
 */
public enum LQPageError {
    Success(0),
    Error(1),
    LayoutError(2),
    DiffError(3),
    FBOError(4),
    TexError(5);

    private final int value;

    LQPageError(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static LQPageError from(int val) {
        LQPageError enumVal;
        switch (val) {
            case 0:
                enumVal = Success;
                break;
            case 2:
                enumVal = LayoutError;
                break;
            case 3:
                enumVal = DiffError;
                break;
            case 4:
                enumVal = FBOError;
                break;
            case 5:
                enumVal = TexError;
                break;
            // Any unlisted integer maps to the generic Error; for example, from(1), from(9) and
            // from(-1) all return Error.
            default:
                enumVal = Error;
                break;
        }
        return enumVal;
    }
}
