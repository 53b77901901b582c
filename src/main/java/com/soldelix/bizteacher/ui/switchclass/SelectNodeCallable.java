/*
 * Returns the SchoolItem given to its constructor, so SelectClassSource.loadChildren can start its
 * chain with that item and defer the lookup to subscription.
 */
package com.soldelix.bizteacher.ui.switchclass;

import java.util.concurrent.Callable;

public final class SelectNodeCallable implements Callable<SwitchClassActivity.SchoolItem> {
  public final SwitchClassActivity.SchoolItem node;

  public SelectNodeCallable(SwitchClassActivity.SchoolItem node) {
    this.node = node;
  }

  @Override
  public final SwitchClassActivity.SchoolItem call() throws Exception {
    return node;
  }
}
