/*
 * Holds integer ids for callers: two fixed codes assigned once in the static block, and two menu
 * ids taken from the generated R class.
 */
package app.resource;

import com.soldelix.memory.R;

public final class CodeIds {
  public static final int codeA;
  public static final int codeB;
  
  static {
    final int code_a = 2131558402;
    codeA =  code_a;
    final int code_b = 2131558403;
    codeB =  code_b;
  }

    // Names the callers use: the edit list's toolbar menus.
    public static final int menu_edit_list_normal = R.menu.menu_edit_list_normal;
    public static final int menu_edit_list_select = R.menu.menu_edit_list_select;
}
