/*
 * Returns the SchoolItem given to its constructor, so NormalClassSource.loadChildren can start its
 * chain with that item and defer the lookup to subscription.
 */
package com.soldelix.bizteacher.ui.switchclass;

import java.util.concurrent.Callable;

public final class NormalNodeCallable implements Callable<SwitchClassActivity.SchoolItem> {
  public final SwitchClassActivity.SchoolItem node;

  public NormalNodeCallable(SwitchClassActivity.SchoolItem node) {
    this.node = node;
  }

  @Override
  public final SwitchClassActivity.SchoolItem call() throws Exception {
    return node;
  }
}
