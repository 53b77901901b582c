/*
 * Holds a timestamp set at construction and a mutable adapter index that starts at 0.
 */
package com.soldelix.bizteacher.model;

public class EliteGalleryStateItem {
    public long timeStamp;

    public int indexInAdapter;

    public EliteGalleryStateItem(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
