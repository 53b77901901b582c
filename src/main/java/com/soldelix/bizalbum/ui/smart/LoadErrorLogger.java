/*
 * Stateless, shared RxJava error consumer used by filterPhotos; it only logs the failure under the
 * SmartPresenter tag.
 */
package com.soldelix.bizalbum.ui.smart;

import io.reactivex.functions.Consumer;

final class LoadErrorLogger<T> implements Consumer<Throwable> {
    public static final LoadErrorLogger instance = new LoadErrorLogger();

    @Override
    public final void accept(Throwable error) {
        com.winom.olog.Log.info("SmartPresenter", "load photo ----> " + error);
    }
}
