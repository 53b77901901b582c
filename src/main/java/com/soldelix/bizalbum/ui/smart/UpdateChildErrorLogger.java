/*
 * Runnable that holds one Throwable from the error path of loadChildPhotos and logs it under the
 * SmartPresenter tag when run.
 */
package com.soldelix.bizalbum.ui.smart;

final class UpdateChildErrorLogger implements Runnable {
    final Throwable error;

    @Override
    public final void run() {
        com.winom.olog.Log.info("SmartPresenter", "updateChild ----> " + this.error);
    }

    UpdateChildErrorLogger(Throwable error) {
        this.error = error;
    }
}
