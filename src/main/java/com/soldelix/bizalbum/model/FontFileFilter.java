/*
 * Accepts files whose absolute path ends in ".ttf" or ".otf", matching case exactly, so "a.TTF" is
 * rejected; it holds no state, which lets one shared INSTANCE serve all callers.
 */
package com.soldelix.bizalbum.model;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileFilter;

final class FontFileFilter implements FileFilter {
    public static final FontFileFilter INSTANCE = new FontFileFilter();

    @Override
    public final boolean accept(File file) {
        String absolutePath = file.getAbsolutePath();
        return StringsKt.endsWith(absolutePath, ".ttf", false) || StringsKt.endsWith(absolutePath, ".otf", false);
    }
}
