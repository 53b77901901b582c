/*
 * Declares, as a Service2 extension, the queries a caller can make about check albums: lookup of
 * one album, photo lists, paths and indexes, checked ids, tag counts, album counts, face
 * rectangles and per-group scores.
 */
package app.album.check;

import android.graphics.RectF;

import androidx.core.util.Pair;

import app.service.Service2;

import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface CheckAlbumService extends Service2 {
    CheckAlbumItem findCheckAlbum(String albumId);

    List<PhotoInfo> getPhotos();

    Set<String> getCheckedIds(String id);

    /**
     * Each pair couples a String with an Integer for the given album.
     */
    Set<Pair<String, Integer>> getTagCounts(String albumId);

    int countPhotos(String albumId);

    List<CheckAlbumItem> getCheckAlbums(int compareType);

    List<String> getPhotoPaths(String albumId);

    HashSet<Integer> getPhotoIndexes(String albumId);

    /**
     * Takes both the album id and a group id, plus a flag that switches the source of the
     * rectangle.
     */
    RectF getFaceRect(String albumId, String photo, int groupId, boolean isFromFeature);

    float getScore(int groupId, String photo);
}
