/*
 * A section with a key, titles, an expansion flag and a list of PersonItem groups. The second
 * constructor stores the given list, uncopied, as the single group.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;

import java.util.ArrayList;
import java.util.List;

public class GroupSection {

    public String key;
    public String title;
    public String subtitle;
    public List<List<PersonItem>> groups;
    public boolean expanded;

    public GroupSection() {}

    public GroupSection(List<PersonItem> items, boolean expand) {
        groups = new ArrayList<>(1);
        groups.add(items);
        this.expanded = expand;
    }
}
