/*
 * Receives DataCenter's account-change and suspend notifications, in registration order.
 */
package com.soldelix.tonot.common.core;

public interface AccountListener {
    void onAccountChanged();

    void onSuspend();
}
