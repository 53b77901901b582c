/*
 * Reads and writes the t_art_collect_relation table through BaseDao, keyed by the id column, and
 * adds a delete and an insert that work on a path pair. Both methods match rows on gene_path and
 * collect_path together using bound arguments. Saving checks for an existing pair before
 * inserting, so repeated saves of the same pair add only one row.
 */
package app.cache.art;

import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.winom.olog.Log;
import app.data.base.BaseDao;
import app.config2.UserDatabase;

import java.util.List;
import java.util.Locale;

/**
 * 分身的原身路径与收藏路径关系表的访问。
 */
@NBSInstrumented
public class ArtCollectRelationDao extends BaseDao<Long, ArtCollectRelation> {
  private static final String TAG = "ArtCollectRelationDao";
  private static final String T_ART_COLLECT_RELATION = "t_art_collect_relation";
  private static final String COLUMN_ART_RELATION_ID = "id";
  private static final String COLUMN_GENE_PATH = "gene_path";
  private static final String COLUMN_COLLECT_PATH = "collect_path";

  public ArtCollectRelationDao(UserDatabase database) {
    super(T_ART_COLLECT_RELATION, COLUMN_ART_RELATION_ID, database);
  }

  @Override
  protected ArtCollectRelation createEntity() {
    return new ArtCollectRelation();
  }

  /**
   * Deletes every row whose gene_path and collect_path both equal the given values; rows matching
   * only one of them are kept.
   */
  public void removeByGeneAndCollectPath(String genePath, String collectPath){
    Log.info(TAG, "[removeGeneAndCollectPath]genePath: " + genePath + ", collectPath:" + collectPath);
    String where = String.format(Locale.ENGLISH, "%s=? AND %s=?", COLUMN_GENE_PATH, COLUMN_COLLECT_PATH);
    String[] whereArgs = new String[]{genePath, collectPath};
    SQLiteDatabase db = getHelper().getWritableDatabase();
    // Any non-null database is an SQLiteDatabase, so deletes take the NBSSQLiteInstrumentation
    // branch.
    if (db instanceof SQLiteDatabase) {
      NBSSQLiteInstrumentation.delete(db, getTableName(), where, whereArgs);
    } else {
      db.delete(getTableName(), where, whereArgs);
    }
  }

  public void saveGeneAndCollectPath(String genePath, String collectPath){
    Log.info(TAG, "[saveGeneAndCollectPath]genePath: " + genePath + ", collectPath:" + collectPath);
    String where = String.format(Locale.ENGLISH, "%s=? AND %s=?", COLUMN_GENE_PATH, COLUMN_COLLECT_PATH);
    String[] whereArgs = new String[]{genePath, collectPath};
    List<ArtCollectRelation> collectRelationList = query(where,whereArgs);
    // Inserts only when no row holds this exact pair. The relation id is left unset here, and the
    // table declares id as INTEGER PRIMARY KEY AUTOINCREMENT.
    if (collectRelationList == null || collectRelationList.size() == 0){
      ArtCollectRelation artCollectRelation = new ArtCollectRelation();
      artCollectRelation.setGenePath(genePath);
      artCollectRelation.setCollectPath(collectPath);
      insert(artCollectRelation);
    }
  }
}
