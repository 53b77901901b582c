/*
 * Shared Runnable with an empty run, posted after loadPhotosFrom has logged a failure.
 */
package com.soldelix.bizalbum.ui.smart;

final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable instance = new NoOpRunnable();

    @Override
    public final void run() {
    }
}
