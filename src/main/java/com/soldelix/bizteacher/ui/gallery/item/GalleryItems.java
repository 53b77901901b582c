/*
 * Plain mutable holder that pairs a list of person items with a list of names; both start as empty
 * lists.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;

import java.util.ArrayList;
import java.util.List;

public class GalleryItems {
    public List<PersonItem> items = new ArrayList<>();
    public List<String> names = new ArrayList<>();
}
