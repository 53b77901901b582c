/*
 * Holds dimension resource ids, each a static final int copied from the same-named R.dimen entry.
 * They are resolved with calls such as Resources.getDimensionPixelSize or getDimension.
 */
package app.resource;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class DimenIds {

    public static final int bottomPadding = R.dimen.bottomPadding;
    public static final int frame_item_reserved_height = R.dimen.frame_item_reserved_height;
    public static final int imageHorizontalMargin = R.dimen.imageHorizontalMargin;
    public static final int imageVerticalMargin = R.dimen.imageVerticalMargin;
    /**
     * itemHorizontalMargin, item_horizontal_margin and item_margin_horizontal are three different
     * R.dimen entries, so each field has its own id and value.
     */
    public static final int itemHorizontalMargin = R.dimen.itemHorizontalMargin;
    public static final int itemVerticalMargin = R.dimen.itemVerticalMargin;
    public static final int item_horizontal_margin = R.dimen.item_horizontal_margin;
    public static final int item_margin_horizontal = R.dimen.item_margin_horizontal;
    public static final int item_vertical_offset = R.dimen.item_vertical_offset;
    public static final int list_bottom_padding = R.dimen.list_bottom_padding;
    public static final int matting_item_reserved_height = R.dimen.matting_item_reserved_height;
    public static final int page_padding_horizontal = R.dimen.page_padding_horizontal;

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private DimenIds() {
    }
}
