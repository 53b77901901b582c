/*
 * Scales a source width and height to fit within the screen, less margin dimensions, while keeping
 * the height-to-width ratio. computeItemSize reads sizes from a gallery item and caches its bounds
 * in static fields on first use; getImageSize asks PictureMaker's controller for an image's
 * dimensions and recomputes its bounds on every call. Both clamp width first, derive height from
 * the ratio, then clamp height and re-derive width if needed.
 */
package app.events;

import android.util.Size;

import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureMaker;

import app.resource.DimenIds;
import app.util.AppUtils;

public final class ClassListItem {
   public static final ClassListItem INSTANCE;
   /**
    * Zero means not yet computed; filled once by computeItemSize and reused for every later item.
    */
   private static int maxHeight;
   private static int maxWidth;

   private ClassListItem() {
   }

   private final int computeMaxHeight() {
      return AppUtils.getScreenHeight() - (int)AppUtils.getDimension2(DimenIds.itemVerticalMargin);
   }

   private final int computeMaxWidth() {
      return AppUtils.getScreenWidth() - (int)AppUtils.getDimension2(DimenIds.itemHorizontalMargin);
   }

   /**
    * With bounds 1000x1500, a 2000x1000 source gives ratio 0.5, so width clamps to 1000 and height
    * is 500; a 500x2000 source fits in width, but its height of 2000 exceeds 1500, giving
    * 375x1500.
    */
   public final Size computeItemSize(GalleryPhotoItem item) {
      if (maxWidth == 0) {
         maxWidth = computeMaxWidth();
      }
      if (maxHeight == 0) {
         maxHeight = computeMaxHeight();
      }
      // the extra data's dimensions are used when it carries a non-empty path
      ExtraData extra = item.extraData;
      // A null extraData or a null or empty name falls back to the item's own width and height.
      CharSequence extraPath = extra != null ? extra.name : null;
      int width;
      if (extraPath != null && extraPath.length() != 0) {
         width = item.extraData.order;
      } else {
         width = item.width;
      }
      ExtraData extra1 = item.extraData;
      CharSequence extraPath1 = extra1 != null ? extra1.name : null;
      float height = (extraPath1 != null && extraPath1.length() != 0) ? item.extraData.level : item.height;
      // Float operands keep the ratio fractional; integer division would round it down to zero or
      // a whole number.
      float widthF = width;
      float ratio = height / widthF;
      float inverseRatio = widthF / height;
      int limitWidth = maxWidth;
      Size size;
      if (width > limitWidth) {
         int h = (int)(limitWidth * ratio);
         int limitHeight = maxHeight;
         if (h > limitHeight) {
            // Height is pinned to the limit and width re-derived from the inverse ratio, truncated
            // toward zero.
            limitWidth = (int)(limitHeight * inverseRatio);
            h = limitHeight;
         }
         size = new Size(limitWidth, h);
      } else {
         int h = (int)(widthF * ratio);
         int limitHeight = maxHeight;
         if (h > limitHeight) {
            width = (int)(limitHeight * inverseRatio);
            h = limitHeight;
         }
         size = new Size(width, h);
      }
      return size;
   }

   public final Size getImageSize(String path) {
      int limitWidth = AppUtils.getScreenWidth() - (int)AppUtils.getDimension2(DimenIds.imageHorizontalMargin);
      int limitHeight = AppUtils.getScreenHeight() - (int)AppUtils.getDimension2(DimenIds.imageVerticalMargin);
      Size size = PictureMaker.MakePicturesController.getInstance().checkOutImgRightWH(path);
      int width = size.getWidth();
      float height = size.getHeight();
      float widthF = width;
      float ratio = height / widthF;
      float inverseRatio = widthF / height;
      Size result;
      if (width > limitWidth) {
         int h = (int)(limitWidth * ratio);
         // Whichever branch runs, limitHeight ends up as the final height: either it stays the
         // bound or it takes the fitted h.
         if (h > limitHeight) {
            limitWidth = (int)(limitHeight * inverseRatio);
         } else {
            limitHeight = h;
         }
         result = new Size(limitWidth, limitHeight);
      } else {
         int h = (int)(widthF * ratio);
         if (h > limitHeight) {
            width = (int)(limitHeight * inverseRatio);
         } else {
            limitHeight = h;
         }
         result = new Size(width, limitHeight);
      }
      return result;
   }

   static {
      // Single shared instance, created when the class is first initialized.
      ClassListItem instance = new ClassListItem();
      INSTANCE = instance;
   }
}
