/*
 * Empty FileProvider subclass; all file-sharing behaviour comes from the androidx base class.
 */
package com.soldelix.libphoto;

import androidx.core.content.FileProvider;

public class PhotoProvider extends FileProvider {
}
