/*
 * Loads font resources by id through ResourcesCompat with the application context and keeps each
 * loaded Typeface in a static SparseArray, so later lookups of the same id reuse it.
 */
package com.soldelix.tonot.uibase.tools;

import android.graphics.Typeface;
import android.util.SparseArray;

import androidx.core.content.res.ResourcesCompat;

import com.soldelix.memory.R;
import app.util.AppProperties;

public class TypefaceCache {
    public static final int defaultFontId = R.font.sf_ui_medium;

    private static SparseArray<Typeface> typefaceCache = new SparseArray<>();

    public static Typeface getTypeface(Integer fontId){
        // fontId is unboxed for the SparseArray, so a null id throws NullPointerException.
        Typeface typeface = typefaceCache.get(fontId);
        if (typeface ==null){
            try{
                typeface = ResourcesCompat.getFont(AppProperties.getInstance().getContext(),fontId);
            }catch (Exception ex){
                // Failures return null without caching, so the next call for that id tries to load
                // the font again.
                return null;
            }

            typefaceCache.put(fontId,typeface);
        }
        return typeface;
    }
}
