/*
 * Mutable holder for a list of person items; the list stays null until assigned.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;

import java.util.List;

public class ItemsHolder {
    public List<PersonItem> items;
}
