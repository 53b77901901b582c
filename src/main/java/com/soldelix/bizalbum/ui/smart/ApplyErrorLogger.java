/*
 * Runnable that holds one Throwable from the error path of loadPhotosInRange and logs it under the
 * SmartPresenter tag when run.
 */
package com.soldelix.bizalbum.ui.smart;

final class ApplyErrorLogger implements Runnable {
    final Throwable error;

    @Override
    public final void run() {
        com.winom.olog.Log.info("SmartPresenter", "auto Apply ----> " + this.error);
    }

    ApplyErrorLogger(Throwable error) {
        this.error = error;
    }
}
