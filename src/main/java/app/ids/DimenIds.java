/*
 * Integer resource ids for four size dimensions, held as compile-time constants.
 */
package app.ids;

public final class DimenIds {

  public static final int sizeSmall = 2131165302;
  public static final int sizeMedium = 2131165322;
  public static final int sizeLarge = 2131165437;
  public static final int sizeHuge = 2131165842;
}
