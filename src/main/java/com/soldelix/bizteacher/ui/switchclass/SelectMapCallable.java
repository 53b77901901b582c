/*
 * Returns the map passed in, so SelectClassSource.loadRoots can emit it first and run collectRoots
 * on subscription.
 */
package com.soldelix.bizteacher.ui.switchclass;

import java.util.Map;
import java.util.concurrent.Callable;

public final class SelectMapCallable implements Callable<Map> {
  public final Map map;

  public SelectMapCallable(Map map) {
    this.map = map;
  }

  @Override
  public final Map call() throws Exception {
    return map;
  }
}
