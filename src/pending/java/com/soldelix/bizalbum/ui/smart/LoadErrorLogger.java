package com.soldelix.bizalbum.ui.smart;

import f.a.q.Consumer;

/**
 * Logs a filterPhotos failure. The view is not told about it.
 */
final class LoadErrorLogger<T> implements Consumer<Throwable> {
    public static final LoadErrorLogger instance = new LoadErrorLogger();

    @Override
    public final void accept(Throwable error) {
        com.winom.olog.b.g("SmartPresenter", "load photo ----> " + error);
    }
}
