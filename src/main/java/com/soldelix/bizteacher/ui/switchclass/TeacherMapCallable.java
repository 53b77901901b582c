package com.soldelix.bizteacher.ui.switchclass;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Returns the same map NormalClassSource.loadRoots later fills.
 */
public final class TeacherMapCallable implements Callable<Map> {
  public final Map map;

  public TeacherMapCallable(Map map) {
    this.map = map;
  }

  @Override
  public final Map call() throws Exception {
    return map;
  }
}
