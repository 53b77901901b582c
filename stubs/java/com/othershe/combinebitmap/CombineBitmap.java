// Stand-in for CombineBitmap (com.othershe.combinebitmap): the entry that starts a Builder for one combined bitmap.
package com.othershe.combinebitmap;

import android.content.Context;

import com.othershe.combinebitmap.helper.Builder;

public class CombineBitmap {
    public static Builder init(Context context) {
        return new Builder(context);
    }
}
