package app.resource;

/**
 * Set in the static block, so these are not compile-time constants.
 */
public final class FlagIds {
  public static final int flagA;
  public static final int flagB;
  public static final int flagC;
  
  static {
    final int flag_a = 2131820777;
    flagA =  flag_a;
    final int flag_b = 2131820801;
    flagB =  flag_b;
    final int flag_c = 2131821119;
    flagC =  flag_c;
  }
}
