/*
 * Tables that turn enum ordinals into small case numbers for switching over page label content
 * types and text item errors. Each array has one slot per enum constant. The listed constants get
 * 1, 2, 3 (or 4) in listed order, and every other constant stays 0; for example,
 * CONTENT_TYPE[Name.ordinal()] is 2, while SchoolName maps to 0 in CONTENT_TYPE.
 */
package app.album.mix;

import com.soldelix.tonot.libmediaeffect.page.LQPageLabel;
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem;

public final class PageLabelSwitchMap {
    /**
     * Sized from values().length, so indexing by any constant's ordinal stays in bounds.
     */
    public static final int[] CONTENT_TYPE = new int[LQPageLabel.ContentType.values().length];
    public static final int[] SCHOOL_CONTENT_TYPE;
    public static final int[] TEXT_ERROR;

    static {
        CONTENT_TYPE[LQPageLabel.ContentType.Date.ordinal()] = 1;
        CONTENT_TYPE[LQPageLabel.ContentType.Name.ordinal()] = 2;
        CONTENT_TYPE[LQPageLabel.ContentType.ClassName.ordinal()] = 3;
        SCHOOL_CONTENT_TYPE = new int[LQPageLabel.ContentType.values().length];
        SCHOOL_CONTENT_TYPE[LQPageLabel.ContentType.SchoolName.ordinal()] = 1;
        SCHOOL_CONTENT_TYPE[LQPageLabel.ContentType.SchoolAddress.ordinal()] = 2;
        SCHOOL_CONTENT_TYPE[LQPageLabel.ContentType.SchoolTel.ordinal()] = 3;
        // Four error constants are numbered here, so TEXT_ERROR values run from 0 to 4.
        TEXT_ERROR = new int[LQTextItem.LQTextError.values().length];
        TEXT_ERROR[LQTextItem.LQTextError.Success.ordinal()] = 1;
        TEXT_ERROR[LQTextItem.LQTextError.OutOfMaxLength.ordinal()] = 2;
        TEXT_ERROR[LQTextItem.LQTextError.OutOfMaxLine.ordinal()] = 3;
        TEXT_ERROR[LQTextItem.LQTextError.OutOfMaxRange.ordinal()] = 4;
    }
}
