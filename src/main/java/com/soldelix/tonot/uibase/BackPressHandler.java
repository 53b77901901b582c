/*
 * Declares one hook that answers a back press with a boolean; PageFragment's answer is false.
 */
package com.soldelix.tonot.uibase;

public interface BackPressHandler {

    boolean handleBackPressed();
}
