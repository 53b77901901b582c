/*
 * A plain table cell holding one album row's timestamp, title, count, and expanded and checked
 * flags.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import com.soldelix.tonot.uibase.widget.table.TableCell;

public class AlbumEntry extends TableCell {
    public long timestamp;
    public String title;
    public int count;
    public boolean expanded;
    public boolean checked;
}
