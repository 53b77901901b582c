package app.album.mix;

import com.soldelix.tonot.libmediaeffect.page.LQPageLabel;
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem;

/**
 * Each array maps an enum constant's ordinal to a 1-based case number. Constants not listed stay
 * 0.
 */
public final class PageLabelSwitchMap {
    public static final int[] $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType = new int[LQPageLabel.ContentType.values().length];
    public static final int[] $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType$;
    public static final int[] $SwitchMap$com$soldelix$tonot$libmediaeffect$widgets$LQTextItem$LQTextError;

    static {
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType[LQPageLabel.ContentType.Date.ordinal()] = 1;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType[LQPageLabel.ContentType.Name.ordinal()] = 2;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType[LQPageLabel.ContentType.ClassName.ordinal()] = 3;
        // The School constants get their own array, numbered from 1 again.
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType$ = new int[LQPageLabel.ContentType.values().length];
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType$[LQPageLabel.ContentType.SchoolName.ordinal()] = 1;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType$[LQPageLabel.ContentType.SchoolAddress.ordinal()] = 2;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$page$LQPageLabel$ContentType$[LQPageLabel.ContentType.SchoolTel.ordinal()] = 3;
        // Sized by LQTextError.values(), so adding a constant keeps the indices in range.
        $SwitchMap$com$soldelix$tonot$libmediaeffect$widgets$LQTextItem$LQTextError = new int[LQTextItem.LQTextError.values().length];
        $SwitchMap$com$soldelix$tonot$libmediaeffect$widgets$LQTextItem$LQTextError[LQTextItem.LQTextError.Success.ordinal()] = 1;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$widgets$LQTextItem$LQTextError[LQTextItem.LQTextError.OutOfMaxLength.ordinal()] = 2;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$widgets$LQTextItem$LQTextError[LQTextItem.LQTextError.OutOfMaxLine.ordinal()] = 3;
        $SwitchMap$com$soldelix$tonot$libmediaeffect$widgets$LQTextItem$LQTextError[LQTextItem.LQTextError.OutOfMaxRange.ordinal()] = 4;
    }
}
