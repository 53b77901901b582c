/*
 * Binds a gallery photo into a poster grid cell. It sizes the art image from a computed size and
 * loads it through PosterImageConfigurer, tagged with the photo name. It also sets the manual
 * matting badge, a loading overlay and a favorite label. updateSelectState switches between select
 * mode and normal mode and picks a checked or unchecked icon. Views are looked up in onInit; each
 * access afterwards throws an uninitialized-property exception if the field is still null, so
 * binding must follow onInit.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.uibase.adapter.ACommonViewHolder;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.StringIds;
import app.events.ClassListItem;

import kotlin.jvm.internal.Intrinsics;

/**
 * 子图View
 */
public final class ItemImgPosterViewHolder extends ACommonViewHolder<GalleryPhotoItem> {
    /**
     * All view fields stay null until onInit runs.
     */
    private TextView tvEdit;
    private TextView tvImgMattingCase;//是否收藏、抠图情况
    private ImageView ivItemArtImg;
    private View flLoadingView;
    private ImageView ivSelect;
    private ImageView ivManualMattingBadge;

    /**
     * Static accessor used by PosterImageConfigurer to reach the image target; it throws rather
     * than returning null if onInit has not run.
     */
    public static final ImageView getArtImage(ItemImgPosterViewHolder itemImgPosterViewHolder) {
        ImageView imageView = itemImgPosterViewHolder.ivItemArtImg;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ivItemArtImg");
            throw null;
        }
        return imageView;
    }

    public ItemImgPosterViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }

    @Override
    protected void onInit() {
        ivManualMattingBadge = (ImageView) getViewById(IdRes.iv_manual_matting_badge);
        flLoadingView = getViewById(IdRes.fl_loading_view);
        ivItemArtImg = (ImageView) getViewById(IdRes.iv_item_art_img);
        tvImgMattingCase = (TextView) getViewById(IdRes.tv_img_matting_case);
        tvEdit = (TextView) getViewById(IdRes.tv_edit);
        ivSelect = (ImageView) getViewById(IdRes.iv_select);
    }

    public void bindItem(GalleryPhotoItem item) {
        // Same as calling bindData directly.
        bindData(item);
    }

    /**
     * In select mode the label is INVISIBLE rather than GONE, so it keeps its space and the layout
     * does not shift.
     */
    public final void updateSelectState(boolean isSelect, GalleryPhotoItem itemImgPoster) {
        // Stays false for a null item or null extraData, which gives the unchecked icon.
        boolean verified = false;
        if (isSelect) {
            ImageView selectView = ivSelect;
            if (selectView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivSelect");
                throw null;
            }
            selectView.setVisibility(View.VISIBLE);
            TextView editView = tvEdit;
            if (editView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvEdit");
                throw null;
            }
            // In select mode the edit label is hidden and the select icon shown; normal mode below
            // does the reverse.
            editView.setVisibility(View.GONE);
            TextView caseView = tvImgMattingCase;
            if (caseView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvImgMattingCase");
                throw null;
            }
            caseView.setVisibility(View.INVISIBLE);
        } else {
            TextView editView = tvEdit;
            if (editView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvEdit");
                throw null;
            }
            editView.setVisibility(View.VISIBLE);
            ImageView selectView = ivSelect;
            if (selectView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivSelect");
                throw null;
            }
            selectView.setVisibility(View.GONE);
            TextView caseView = tvImgMattingCase;
            if (caseView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvImgMattingCase");
                throw null;
            }
            caseView.setVisibility(View.VISIBLE);
        }
        // The icon is chosen in both modes, so in normal mode it is set on a view that is GONE.
        if (itemImgPoster != null) {
            ExtraData extraData = itemImgPoster.extraData;
            if (extraData != null && extraData.verified) {
                verified = true;
            }
        }
        if (verified) {
            ImageView selectView = ivSelect;
            if (selectView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivSelect");
                throw null;
            }
            selectView.setImageResource(DrawableIds.ic_select_checked);
        } else {
            ImageView selectView = ivSelect;
            if (selectView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivSelect");
                throw null;
            }
            selectView.setImageResource(DrawableIds.ic_select_unchecked);
        }
    }

    public final void bindData(GalleryPhotoItem itemImgPoster) {
        TextView textView = tvImgMattingCase;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvImgMattingCase");
            throw null;
        }
        // Cleared first; for a null item this is the only change, and the rest of the cell keeps
        // what it showed before.
        textView.setText("");
        if (itemImgPoster != null) {
            Size imageSize = ClassListItem.INSTANCE.computeItemSize(itemImgPoster);
            ImageView imageView = ivItemArtImg;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivItemArtImg");
                throw null;
            }
            // The computed width and height are written into the existing layout params; if the
            // view has none, the size is skipped.
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = imageSize.getWidth();
                layoutParams.height = imageSize.getHeight();
            }
            String name = itemImgPoster.getName();
            // The configurer targets the art image, tags the request with the photo name and sets
            // the placeholder.
            configureRequest(new PosterImageConfigurer(name, this));
            updateMattingBadge(itemImgPoster);
            updateLoadingView(itemImgPoster);
            TextView caseLabel = tvImgMattingCase;
            if (caseLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvImgMattingCase");
                throw null;
            }
            // The text color is set on every bind so recycled cells all use the same color.
            caseLabel.setTextColor(AppUtils.getColor(ColorIds.matting_case_text));
            // A favorite photo shows the favorited string and returns early; any other photo ends
            // with an empty label.
            if (itemImgPoster.favorite) {
                TextView favoriteLabel = tvImgMattingCase;
                if (favoriteLabel != null) {
                    favoriteLabel.setText(StringIds.favorited);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvImgMattingCase");
                    throw null;
                }
            }
            TextView emptyLabel = tvImgMattingCase;
            if (emptyLabel != null) {
                emptyLabel.setText("");
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tvImgMattingCase");
                throw null;
            }
        }
    }

    public final void updateMattingBadge(GalleryPhotoItem galleryPhotoItem) {
        ExtraData extraData;
        // True only when the item and its extraData are both non-null and extraData.enabled is
        // set.
        boolean enabled = (galleryPhotoItem == null || (extraData = galleryPhotoItem.extraData) == null) ? false : extraData.enabled;
        ImageView imageView = ivManualMattingBadge;
        if (imageView != null) {
            imageView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("ivManualMattingBadge");
            throw null;
        }
    }

    public final void updateLoadingView(GalleryPhotoItem galleryPhotoItem) {
        ExtraData extraData;
        boolean showLoading = false;
        // The overlay shows for a photo that is not a favorite and has either no extraData or
        // starred extraData: favorite false with null extraData shows it, favorite true hides it,
        // and starred false hides it.
        if (galleryPhotoItem != null && !galleryPhotoItem.favorite && ((extraData = galleryPhotoItem.extraData) == null || extraData.starred)) {
            showLoading = true;
        }
        View view = flLoadingView;
        if (view != null) {
            view.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("flLoadingView");
            throw null;
        }
    }
}
