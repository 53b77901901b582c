/*
 * Maps this module's dialog themes from the generated R.style entries to named constants for the
 * dialog classes.
 */
package app.ui.res;

import com.soldelix.memory.R;

/**
 * Style ids.
 */
public final class StyleIds {

  public static final int themeDialogStyle = R.style.theme_dialog;
  public static final int themeFullScreenStyle = R.style.theme_fullscreen;

  private StyleIds() {
  }
}
