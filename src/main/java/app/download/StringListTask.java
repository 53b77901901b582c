/*
 * Callable that returns its list unchanged; loadEntityInfos wraps ids in it so work starts on
 * subscription.
 */
package app.download;

import java.util.List;
import java.util.concurrent.Callable;

public final class StringListTask implements Callable {
    public final List list;

    public StringListTask(List list) {
        this.list = list;
    }

    @Override
    public final Object call() throws Exception {
        return this.list;
    }
}
