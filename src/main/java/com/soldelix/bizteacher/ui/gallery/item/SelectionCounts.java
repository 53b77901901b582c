/*
 * Plain counts of selected photos, split into local, cloud and total.
 */
package com.soldelix.bizteacher.ui.gallery.item;

public class SelectionCounts {
    public int local;
    public int cloud;
    public int total;
}
