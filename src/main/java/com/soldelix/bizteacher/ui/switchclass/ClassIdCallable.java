/*
 * Wraps a fixed class id so that Observable.fromCallable emits it when subscribed. call always
 * returns the value given to the constructor.
 */
package com.soldelix.bizteacher.ui.switchclass;

import java.util.concurrent.Callable;

public final class ClassIdCallable implements Callable<String> {
  public final String classId;

  public ClassIdCallable(String classId) {
    this.classId = classId;
  }

  @Override
  public final String call() throws Exception {
    return classId;
  }
}
