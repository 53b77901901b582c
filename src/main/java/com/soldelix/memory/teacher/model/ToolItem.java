/*
 * Holds a tool entry's name resource id, icon resource id and a type, where the type also serves
 * as the adapter view type that picks this item's layout in a multi-item list.
 */
package com.soldelix.memory.teacher.model;

import androidx.annotation.Keep;

import com.chad.library.adapter.base.entity.MultiItemEntity;

@Keep
public class ToolItem implements MultiItemEntity {
    private int iconId;
    private int nameId;
    private int type;

    /**
     * Arguments come name first, then icon, the reverse of the field order, so swapping them
     * silently shows the wrong resources.
     */
    public ToolItem(int nameId, int iconId, int type) {
        this.nameId = nameId;
        this.iconId = iconId;
        this.type = type;
    }

    public int getIconId() {
        return iconId;
    }

    @Override
    public int getItemType() {
        // The multi-item adapter reads this to choose the layout, so calling setType changes how
        // the item is drawn on the next bind.
        return getType();
    }

    public int getNameId() {
        return nameId;
    }

    public int getType() {
        return type;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
