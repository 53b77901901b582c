/*
 * Error consumer for the loadParents request: logs the throwable at info level under the
 * presenter's tag, through one shared instance.
 */
package com.soldelix.bizteacher.ui.publish.newpublish;

import com.winom.olog.Logger2;

import io.reactivex.functions.Consumer;

final class ParentErrorLogger<T> implements Consumer<Throwable> {
    public static final ParentErrorLogger INSTANCE = new ParentErrorLogger();

    @Override
    public final void accept(Throwable e) {
        Logger2.info("NewPublishPresenter", "getParent throwable " + e);
    }
}
