/*
 * Shared, stateless helpers for album screens: picking a title string for a numeric type, copying
 * element and page relation lists, sizing and queuing avatar image loads, and showing photo and
 * text completion tallies with a circular percentage. The avatar methods set view sizes at once
 * and post a Runnable to the view, so the image request is built later on the view's message
 * queue. updateProgressText writes only to the views it is handed, reusing or installing a
 * CircleProgressDrawable as the progress view's left compound drawable. The $default statics clear
 * optional arguments from a bit mask and then delegate.
 */
package app.album.label;

import com.soldelix.memory.R;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.widget.CircleProgressDrawable;

import app.resources.ids.ResourceIdsSecondary;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.LinkedList;
import java.util.List;

public final class AlbumViewHelper {
    /**
     * Single shared instance; the private constructor stops any other from being made.
     */
    public static final AlbumViewHelper INSTANCE = new AlbumViewHelper();

    private AlbumViewHelper() {
    }

    /**
     * Types 3 through 10 each map to their own string resource; any other value, including 0, 1, 2
     * and negatives, falls back to the album string. A null from AppUtils.getString fails the
     * non-null check and throws.
     */
    public final String getTitleForType(int type) {
        int resId;
        switch (type) {
            case 3:
                resId = ResourceIdsSecondary.titleType3;
                break;
            case 4:
                resId = ResourceIdsSecondary.titleType4;
                break;
            case 5:
                resId = ResourceIdsSecondary.titleType5;
                break;
            case 6:
                resId = ResourceIdsSecondary.titleType6;
                break;
            case 7:
                resId = ResourceIdsSecondary.titleType7;
                break;
            case 8:
                resId = ResourceIdsSecondary.titleType8;
                break;
            case 9:
                resId = ResourceIdsSecondary.titleType9;
                break;
            case 10:
                resId = ResourceIdsSecondary.titleType10;
                break;
            default:
                resId = ResourceIdsSecondary.album;
                break;
        }
        String title = AppUtils.getString(resId);
        Intrinsics.checkNotNullExpressionValue(title, "AppUtils.getString(when …R.string.album\n        })");
        return title;
    }

    /**
     * Each entry in the result is a new object built by the ElementRelationInfo copy constructor,
     * kept in the input order. A null input gives an empty list, never null.
     */
    public final List<ElementRelationInfo> copyPageItems(List<ElementRelationInfo> original) {
        LinkedList<ElementRelationInfo> linkedList = new LinkedList<>();
        if (original != null) {
            for (ElementRelationInfo elementRelationInfo : original) {
                linkedList.add(new ElementRelationInfo(elementRelationInfo));
            }
        }
        return linkedList;
    }

    /**
     * Same contract as copyPageItems, for page relations: new copies in order, and an empty list
     * for null input.
     */
    public final List<PageRelationInfo> copySheetItems(List<PageRelationInfo> original) {
        LinkedList<PageRelationInfo> linkedList = new LinkedList<>();
        if (original != null) {
            for (PageRelationInfo pageRelationInfo : original) {
                linkedList.add(new PageRelationInfo(pageRelationInfo));
            }
        }
        return linkedList;
    }

    /**
     * Sizes the avatar and its selection overlay to the same box, then queues the image load. The
     * base height is 130dp, and the width follows the element's width/height ratio.
     */
    public final void layoutAvatar(ImageView avatar, ImageView select, EditTextItem editTextItem, ElementRelationInfo elementRelationInfo) {
        Intrinsics.checkNotNullParameter(avatar, "avatar");
        Intrinsics.checkNotNullParameter(select, "select");
        Intrinsics.checkNotNullParameter(editTextItem, "editTextItem");
        Intrinsics.checkNotNullParameter(elementRelationInfo, "item");
        int dpToPx = AppUtils.dpToPx(130.0f);
        // The width cap is 40% of the screen width minus 40dp. Example: a 1080px screen at density
        // 3 gives 432 - 120 = 312px.
        float screenWidth = (AppUtils.getScreenWidth() * 0.4f) - AppUtils.dpToPx(40.0f);
        // The ratio falls back to 1, a square box, when either side is zero or negative. Example:
        // a 2000x1000 element gives 2.0.
        float width = (elementRelationInfo.getWidth() > 0 && elementRelationInfo.getHeight() > 0) ? (elementRelationInfo.getWidth() * 1.0f) / elementRelationInfo.getHeight() : 1.0f;
        // The IntRef holders carry the final size into the posted task, which reads them only when
        // it runs.
        Ref.IntRef widthRef = new Ref.IntRef();
        widthRef.element = (int) (((float) dpToPx) * width);
        Ref.IntRef heightRef = new Ref.IntRef();
        heightRef.element = dpToPx;
        // Cap the width and keep the aspect ratio
        if (widthRef.element > screenWidth) {
            widthRef.element = (int) screenWidth;
            // Example: 130dp at density 3 is 390px; a ratio of 2 gives 780, which is over a 312
            // cap, so the width becomes 312 and the height 312 / 2 = 156.
            heightRef.element = (int) (widthRef.element / width);
        }
        avatar.getLayoutParams().width = widthRef.element;
        avatar.getLayoutParams().height = heightRef.element;
        select.getLayoutParams().width = widthRef.element;
        select.getLayoutParams().height = heightRef.element;
        // Posting runs the load later on the view's queue rather than inside this call.
        avatar.post(new AvatarLayoutTask(avatar, editTextItem, elementRelationInfo, widthRef, heightRef));
    }

    /**
     * Either item, both or neither may be given. Each non-null one posts its own task, so with
     * both present two loads go to the same view, the list item first.
     */
    public final void loadAvatar(ImageView avatar, ListDetailItem listDetailItem, SingleDetailItem singleDetailItem) {
        Intrinsics.checkNotNullParameter(avatar, "avatar");
        if (listDetailItem != null) {
            avatar.post(new ListDetailTask(listDetailItem, avatar));
        }
        if (singleDetailItem != null) {
            avatar.post(new SingleDetailTask(singleDetailItem, avatar));
        }
    }

    /**
     * Counts only entries whose progress is not 1 and that report isHidden(). Full-type entries
     * count as photos, the rest as text, and an entry is done when its edited flag is 1. Example:
     * two such photos with one edited and three texts all edited show 1/2 and 3/3.
     */
    @SuppressLint({"SetTextI18n"})
    public final void updateProgressText(TextView progressView, TextView tvPhoto, TextView tvText, List<ElementRelationInfo> infos, boolean countExtraPhoto) {
        Intrinsics.checkNotNullParameter(tvPhoto, "mTvPhoto");
        Intrinsics.checkNotNullParameter(tvText, "mTvText");
        Intrinsics.checkNotNullParameter(infos, "infos");
        float photoDone = 0.0f;
        float textDone = 0.0f;
        float textTotal = 0.0f;
        float photoTotal = 0.0f;
        for (ElementRelationInfo elementRelationInfo : infos) {
            if (elementRelationInfo.getProgress() != 1 && elementRelationInfo.isHidden()) {
                if (elementRelationInfo.isFullType()) {
                    photoTotal += 1.0f;
                    if (elementRelationInfo.getEdited() == 1) {
                        photoDone += 1.0f;
                    }
                } else {
                    textTotal += 1.0f;
                    if (elementRelationInfo.getEdited() == 1) {
                        textDone += 1.0f;
                    }
                }
            }
        }
        // A done count only rises together with its total, so this holds exactly when at least one
        // photo entry was counted.
        if (photoDone + photoTotal > 0.0f) {
            tvPhoto.setText(((int) photoDone) + "/" + ((int) photoTotal));
            // An empty photo tally is GONE, while an empty text tally is INVISIBLE and keeps its
            // space.
            tvPhoto.setVisibility(View.VISIBLE);
        } else {
            tvPhoto.setVisibility(View.GONE);
        }
        if (textDone + textTotal > 0) {
            tvText.setText(((int) textDone) + "/" + ((int) textTotal));
            tvText.setVisibility(View.VISIBLE);
        } else {
            tvText.setVisibility(View.INVISIBLE);
        }
        // The progress view is optional; the two tallies above are written even when it is null.
        if (progressView != null) {
            // The flag adds one finished photo to both counts, but only for the percentage, since
            // the tallies are already shown. Example: 1/2 photos and 3/3 texts give 4/5 = 80%, or
            // 5/6, about 83%, with the flag.
            if (countExtraPhoto) {
                photoDone += 1.0f;
                photoTotal += 1.0f;
            }
            float total = photoTotal + textTotal;
            float progress = total > 0.0f ? (photoDone + textDone) / total : 0.0f;
            // A formatting failure is swallowed so the drawable below still updates; the text then
            // keeps its previous value.
            try {
                progressView.setText(TypeMappersKt.formatPercent(progress));
            } catch (Exception ignored) {
            }
            // An existing CircleProgressDrawable in the left slot is reused; anything else is
            // replaced by a new one. The progress is passed as a whole percent, truncated, so
            // 0.8333 becomes 83.
            Drawable drawable = progressView.getCompoundDrawables()[0];
            if (!(drawable instanceof CircleProgressDrawable)) {
                CircleProgressDrawable circleProgressDrawable = new CircleProgressDrawable();
                progressView.setCompoundDrawables(circleProgressDrawable, null, null, null);
                circleProgressDrawable.setProgress((int) (progress * 100.0f));
                return;
            }
            ((CircleProgressDrawable) drawable).setProgress((int) (progress * 100.0f));
        }
    }

    // Default-argument bridge: bits 2 and 4 of the mask clear the optional items
    public static void loadAvatar$default(AlbumViewHelper helper, ImageView avatar, ListDetailItem listDetailItem, SingleDetailItem singleDetailItem, int mask, Object marker) {
        if ((mask & 2) != 0) {
            listDetailItem = null;
        }
        if ((mask & 4) != 0) {
            singleDetailItem = null;
        }
        helper.loadAvatar(avatar, listDetailItem, singleDetailItem);
    }

    // Default-argument bridge: bit 16 of the mask resets the last flag to false
    public static void updateProgressText$default(AlbumViewHelper helper, TextView progressView, TextView tvPhoto, TextView tvText, List list, boolean countExtraPhoto, int mask, Object marker) {
        if ((mask & 16) != 0) {
            countExtraPhoto = false;
        }
        helper.updateProgressText(progressView, tvPhoto, tvText, list, countExtraPhoto);
    }
}
