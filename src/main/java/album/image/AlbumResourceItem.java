/*
 * Holds one album resource with its element id, image flag, MD5, path and state, plus mutable draw
 * data: a rect, a ready flag and a URL. Equality and hashing cover only the five constructor
 * fields.
 */
package album.image;

import android.graphics.RectF;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AlbumResourceItem {
   private final String childElementId;
   private final boolean image;
   private RectF rect;
   private boolean ready;
   private String url;
   private String md5;
   private String path;
   private int state;

   public final String getChildElementId() {
      return this.childElementId;
   }


   public final boolean isImage() {
      return this.image;
   }

   public final String getUrl() {
      return this.url;
   }

   public final void setUrl(String state) {
      this.url = state;
   }

   public final String getMd5() {
      return this.md5;
   }

   public final String getPath() {
      return this.path;
   }

   public final RectF getRect() {
      return this.rect;
   }

   public final int getState() {
      return this.state;
   }

   public final void setRect(RectF state) {
      this.rect = state;
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final void setReady(boolean state) {
      this.ready = state;
   }


   /**
    * Starts ready with a null url and rect; md5, path and state cannot change after construction.
    */
   public AlbumResourceItem(String childElementId, boolean image, String md5, String path, int state) {
      this.childElementId = childElementId;
      this.image = image;
      this.md5 = md5;
      this.path = path;
      this.state = state;
      this.ready = true;
   }

   // Each set bit in mask replaces the matching trailing argument with its default
   public AlbumResourceItem(String childElementId, boolean image, String md5, String path, int state, int mask, DefaultConstructorMarker constructorMarker) {
      // Bit 4 nulls md5, bit 8 nulls path and bit 16 zeroes state; the first two arguments always
      // pass through.
      this(childElementId, image, (mask & 4) != 0 ? null : md5, (mask & 8) != 0 ? null : path, (mask & 16) != 0 ? 0 : state);
   }

   @Override
   public boolean equals(Object other) {
      // Rect, ready and url are not compared, so two items differing only in those are equal.
      if (this != other) {
         if (other instanceof AlbumResourceItem) {
            AlbumResourceItem item = (AlbumResourceItem)other;
            if (Intrinsics.areEqual(this.childElementId, item.childElementId) && this.image == item.image && Intrinsics.areEqual(this.md5, item.md5) && Intrinsics.areEqual(this.path, item.path) && this.state == item.state) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      String value = this.childElementId;
      // A 31-multiplier hash over the same fields as equals; for example, all strings null, image
      // true and state 0 give 31, then 961, then 29791.
      int result = (value != null ? value.hashCode() : 0) * 31;
      boolean isImage = this.image;
      int imageHash = isImage ? 1 : 0;
      result = (result + imageHash) * 31;
      value = this.md5;
      int md5Result = (result + (value != null ? value.hashCode() : 0)) * 31;
      value = this.path;
      int pathHash = value != null ? value.hashCode() : 0;
      return (md5Result + pathHash) * 31 + this.state;
   }

   @Override
   public String toString() {
      return "AlbumResourceItem(childElementId=" + this.childElementId + ", isImage=" + this.image + ", md5=" + this.md5 + ", path=" + this.path + ", state=" + this.state + ")";
   }
}
