/*
 * Keeps an image item's children in insertion order and finds items by id, depth-first. The search
 * checks the group's own id, then each child's id, then searches inside that child before moving
 * on to the next child.
 */
package com.soldelix.tonot.libmediaeffect.widgets;

import java.util.ArrayList;

public class LQImageGroup extends LQImageItem {
    private ArrayList<LQImageItem> mSubItems;

    LQImageGroup(long context) {
        super(context);
        mSubItems = new ArrayList<>();
    }

    @Override
    void addSubItem(LQImageItem item) {
        mSubItems.add(item);
    }

    @Override
    public LQImageItem findItem(String id) {
        // Returns the first match in depth-first order, so if ids repeat, the group or an earlier
        // child wins over later ones.
        if (mId.compareTo(id) == 0) return this;

        for (LQImageItem item : mSubItems) {
            if (item.mId.compareTo(id) == 0) return item;

            LQImageItem i = item.findItem(id);
            if (i != null) return i;
        }
        return null;
    }
}
