/*
 * Holds one row of t_art_collect_relation, linking a clone's source image path to the path of its
 * collected copy, and converts it to and from database form. Each setter records a bit in the
 * inherited mBitMask (1 id, 2 gene_path, 4 collect_path). getDatabaseContentValues uses the same
 * bit values to choose which columns to write, so a mask of 6 writes both paths but not id.
 */
package app.cache.art;

import android.content.ContentValues;
import android.database.Cursor;

import com.winom.olog.Log;
import app.data.base.Entity;

/**
 * 分身的原身路径与收藏路径的关系记录。
 */
public final class ArtCollectRelation extends Entity<Long> {

  // ID，递增
  private long relationId;
  // 分身原身图片路径
  private String genePath;
  // 分身的收藏路径
  private String collectPath;

  @Override
  public Long getValueOfPrimaryKey() {
    return relationId;
  }

  @Override
  public void convertFrom(Cursor cursor) {
    // A null cursor yields id 0 and null paths. Any exception is logged and swallowed, so fields
    // assigned before it keep their new values.
    try {
      setRelationId(cursor != null ? cursor.getLong(cursor.getColumnIndex("id")) : 0L);
      setGenePath(cursor != null ? cursor.getString(cursor.getColumnIndex("gene_path")) : null);
      setCollectPath(cursor != null ? cursor.getString(cursor.getColumnIndex("collect_path")) : null);
    } catch (Exception e) {
      Log.exception("ArtCollectRelation", e.getMessage(), e);
    }

  }

  @Override
  public ContentValues getDatabaseContentValues(int bitMask) {
    ContentValues contentValues = new ContentValues();
    if ((bitMask & 1) > 0) {
      contentValues.put("id", this.relationId);
    }
    if ((bitMask & 2) > 0) {
      contentValues.put("gene_path", this.genePath);
    }
    if ((bitMask & 4) > 0) {
      contentValues.put("collect_path", this.collectPath);
    }
    return contentValues;
  }

  public final void setRelationId(long relationId) {
    this.relationId = relationId;
    mBitMask |= 1;
  }

  public final void setGenePath(String genePath) {
    this.genePath = genePath;
    mBitMask |= 2;
  }

  public final void setCollectPath(String collectPath) {
    this.collectPath = collectPath;
    mBitMask |= 4;
  }
}
