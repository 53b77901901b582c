/*
 * Mutable holder pairing a position with a loaded flag. They start at 0 and false and change only
 * through the setters.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class HandleNameItem2 {
    private int position;
    private boolean loaded;

    public int getPosition() {
        return position;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
