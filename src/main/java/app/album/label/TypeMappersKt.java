/*
 * Maps content-type enums from the album, page and poster models to the integer codes used in this
 * package, and formats the percentage that AlbumViewHelper shows. Each mapper swaps in a default
 * constant when the enum is null and sends unlisted values to a catch-all code, so a null or new
 * type never throws.
 */
package app.album.label;

import com.soldelix.tonot.libmediaeffect.album.LQAlbumImage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumLabel;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbumSheet;
import com.soldelix.tonot.libmediaeffect.page.LQPageImage;
import com.soldelix.tonot.libmediaeffect.page.LQPageLabel;
import com.soldelix.tonot.libmediaeffect.poster.LQPosterImage;
import com.soldelix.tonot.libmediaeffect.poster.LQPosterLabel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;

public final class TypeMappersKt {
    /**
     * Label codes run from 100 to 116. Name is 101, the other listed types take 102 to 116 in the
     * order shown, and Text, null or any unlisted type gives 100.
     */
    public static final int labelTypeOf(LQPageLabel.ContentType contentType) {
        switch (contentType != null ? contentType : LQPageLabel.ContentType.Text) {
            case Date:
                return 102;
            case ClassName:
                return 103;
            case SchoolName:
                return 104;
            case Name:
                return 101;
            case ImageDate:
                return 105;
            case Age:
                return 106;
            case Birthday:
                return 107;
            case Zodiac:
                return 108;
            case ZodiacCN:
                return 109;
            case EnrollmentDate:
                return 110;
            case GraduationDate:
                return 111;
            case SchoolMasterName:
                return 112;
            case TeacherName:
                return 113;
            case PageTitle:
                return 114;
            case SchoolAddress:
                return 115;
            case SchoolTel:
                return 116;
            default:
                return 100;
        }
    }

    /**
     * ShareReadyOnly gives 2, ShareAble 1, and Normal, null or any other type 0.
     */
    public static final int getPageType(LQAlbumPage pageInfo) {
        Intrinsics.checkNotNullParameter(pageInfo, "$this$getPageType");
        int pageType;
        LQAlbumPage.Type type = pageInfo.getType();
        switch (type != null ? type : LQAlbumPage.Type.Normal) {
            case ShareReadyOnly:
                return 2;
            case ShareAble:
                pageType = 1;
                break;
            default:
                pageType = 0;
                break;
        }
        return pageType;
    }

    /**
     * Cover gives 1, Wide 2, and any other or null type gives 0.
     */
    public static final int getRelationType(LQAlbumSheet pageInfo) {
        Intrinsics.checkNotNullParameter(pageInfo, "$this$getRelationType");
        Enum<?> type = pageInfo.getType();
        if (type == null) {
            type = LQPageImage.ContentType.Normal;
        }
        return type == LQAlbumSheet.Type.Cover ? 1 : type == LQAlbumSheet.Type.Wide ? 2 : 0;
    }

    /**
     * Album image codes: Portrait 1, Logo 2, PageBackground 3, SchoolMasterStamp 4, and anything
     * else, or null, 0.
     */
    public static final int getType(LQAlbumImage elementInfo) {
        Intrinsics.checkNotNullParameter(elementInfo, "$this$getType");
        LQPageImage.ContentType type = elementInfo.getContentType();
        if (type == null) {
            type = LQPageImage.ContentType.Normal;
        }
        switch (type) {
            case Portrait:
                return 1;
            case Logo:
                return 2;
            case PageBackground:
                return 3;
            case SchoolMasterStamp:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Album and poster labels share labelTypeOf, so both use the same 100 to 116 codes.
     */
    public static final int getType(LQAlbumLabel elementInfo) {
        Intrinsics.checkNotNullParameter(elementInfo, "$this$getType");
        return labelTypeOf(elementInfo.getContentType());
    }

    /**
     * Poster images add QRCode 5 and PosterPicture 6 to the album image codes; the first four
     * codes match those for album images.
     */
    public static final int getType(LQPosterImage elementInfo) {
        Intrinsics.checkNotNullParameter(elementInfo, "$this$getType");
        LQPageImage.ContentType type = elementInfo.getContentType();
        if (type == null) {
            type = LQPageImage.ContentType.Normal;
        }
        switch (type) {
            case Portrait:
                return 1;
            case Logo:
                return 2;
            case PageBackground:
                return 3;
            case SchoolMasterStamp:
                return 4;
            case QRCode:
                return 5;
            case PosterPicture:
                return 6;
            default:
                return 0;
        }
    }

    public static final int getType(LQPosterLabel elementInfo) {
        Intrinsics.checkNotNullParameter(elementInfo, "$this$getType");
        return labelTypeOf(elementInfo.getContentType());
    }

    /**
     * Rounds ratio times 100 to a whole number, ties to even, then appends a percent sign.
     * Example: 0.8333 gives 83.33 and "83%", while 0.125 gives 12.5, which rint takes to 12. Zero
     * or less returns "0%" early, and values over 1 are not clamped, so 1.5 gives "150%".
     */
    public static final String formatPercent(float ratio) {
        if (ratio <= 0.0f) {
            return "0%";
        }
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = String.format("%.0f", Arrays.copyOf(new Object[]{Float.valueOf((float) Math.rint(ratio * 100))}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
        return format + "%";
    }
}
