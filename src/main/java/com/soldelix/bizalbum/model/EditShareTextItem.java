/*
 * Holds one piece of editable share text with a type code, where the constants name 1 as title, 2
 * as date and 3 as text.
 */
package com.soldelix.bizalbum.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EditShareTextItem {

    public static final int EDIT_SHARE_DATE = 2;
    public static final int EDIT_SHARE_TEXT = 3;
    public static final int EDIT_SHARE_TITLE = 1;
    public static final Companion Companion = new Companion(null);
    private String text;
    /**
     * Stored as given; nothing checks it against the three constants.
     */
    private int type;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public EditShareTextItem(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public final String getText() {
        return this.text;
    }

    public final int getType() {
        return this.type;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Only mask bit 1 is read: when it is set, text becomes "" whatever was passed, for example
     * mask 1 with null text gives "". type is always taken as passed, and the marker is unused.
     */
    public EditShareTextItem(String text, int type, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : text, type);
    }
}
