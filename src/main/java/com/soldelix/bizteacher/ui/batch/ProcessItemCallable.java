/*
 * Lets one item's description be filled through a Callable: call() has the presenter run
 * fillDescription on the given BatchEditVideoItem and returns that same item object.
 */
package com.soldelix.bizteacher.ui.batch;

import com.soldelix.bizteacher.model.BatchEditVideoItem;

import java.util.concurrent.Callable;

public final class ProcessItemCallable implements Callable {
    public final BatchEditVideoPresenter presenter;
    public final BatchEditVideoItem item;

    public ProcessItemCallable(BatchEditVideoPresenter presenter, BatchEditVideoItem item) {
        this.presenter = presenter;
        this.item = item;
    }

    @Override
    public final Object call() throws Exception {
        BatchEditVideoPresenter presenter = this.presenter;
        BatchEditVideoItem item = this.item;
        presenter.fillDescription(item);
        return item;
    }
}
