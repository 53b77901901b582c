/*
 * Subclasses FileProvider without changes and inherits all of its behaviour.
 */
package com.soldelix.appcommon.core;

import androidx.core.content.FileProvider;

public class SoldelixProvider extends FileProvider {

}
