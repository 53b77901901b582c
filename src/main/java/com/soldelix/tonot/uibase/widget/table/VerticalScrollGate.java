/*
 * Lets a layout manager ask whether vertical scrolling is currently permitted.
 */
package com.soldelix.tonot.uibase.widget.table;

public interface VerticalScrollGate {
    boolean allowsVerticalScroll();
}
