/*
 * Does the same for a list: call() passes the given list to the presenter's fillDescriptions and
 * returns that same list object.
 */
package com.soldelix.bizteacher.ui.batch;

import java.util.List;
import java.util.concurrent.Callable;

public final class WithDescriptionsCallable implements Callable {
    public final BatchEditVideoPresenter presenter;
    public final List list;

    public WithDescriptionsCallable(BatchEditVideoPresenter presenter, List list) {
        this.presenter = presenter;
        this.list = list;
    }

    @Override
    public final Object call() throws Exception {
        BatchEditVideoPresenter presenter = this.presenter;
        List list = this.list;
        presenter.fillDescriptions(list);
        return list;
    }
}
