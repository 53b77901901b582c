/*
 * Holds integer ids for dialog code: three fixed values assigned once when the class loads, and
 * five style ids copied from the generated R class, so those follow the app's resource table.
 */
package app.resource;

import com.soldelix.memory.R;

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

    // Names the callers use, each the app resource of that name.
    public static final int detachOrDeleteDialogStyle = R.style.detachOrDeleteDialogStyle;
    public static final int dialog_style = R.style.dialog_style;
    public static final int dialog_theme = R.style.dialog_theme;
    public static final int full_screen_dialog = R.style.full_screen_dialog;
    public static final int imagePairDialogStyle = R.style.imagePairDialogStyle;
}
