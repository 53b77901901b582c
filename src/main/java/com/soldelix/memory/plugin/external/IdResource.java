/*
 * Exposes one int constant, set once in the static initializer.
 */
package com.soldelix.memory.plugin.external;

public final class IdResource {
  public static final int resourceId;

  static {
    resourceId = 2131297045;
  }
}
