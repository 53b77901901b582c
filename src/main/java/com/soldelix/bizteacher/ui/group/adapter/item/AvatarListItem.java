/*
 * Wraps a list of AvatarItem so a whole avatar row can sit as one entry in another list.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

import java.util.List;

public class AvatarListItem {
    private List<AvatarItem> items;

    public AvatarListItem(List<AvatarItem> items) {
        this.items = items;
    }

    public List<AvatarItem> getItems() {
        return items;
    }
}
