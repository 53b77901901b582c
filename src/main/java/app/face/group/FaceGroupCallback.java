/*
 * Defines the callbacks for one face grouping run. The implementer receives detected faces,
 * progress, clustering results, merge pairs, completion, interruption or failure, and statistics.
 * It also exposes the current and cached feature lists and a reset.
 */
package app.face.group;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.core.util.Pair;

import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.FaceFeature;

import java.util.List;
import java.util.Set;

public interface FaceGroupCallback {
    /**
     * Results arrive with failure, filter, total and group counts, age-range sets and sex flags
     * keyed by int, and the face ids of the whole album.
     */
    void onClusterResult(List<IFaceFeatureInfo> featureInfoList, int failuresCount, int filterCount, int total,
                         int groupsCount, SparseArray<Set<String>> ageRanges, SparseBooleanArray sex, Set<Integer> albumAllFaceIds);

    void setMergePairs(List<Pair<Integer, Integer>> mergePairs);

    void onGroupComplete(List<IFaceFeatureInfo> faceFeatureInfos, long timeSpend, int total, int groupsCount, Set<Integer> albumAllFaceIds);

    void onGroupInterrupted(int code);

    void onProgress(int pos, int total);

    void onFailure(String code);

    void bindName(String faceId, String name);

    void onFacesDetected(List<FaceFeature> faceFeatures);

    void reportStatistics(String requestId, String videoId, int albumImgCount, int faceImgCount, int groupsCount, int bindTimes,
                          long countStartTime, int saveCount, long saveStartTime, int phoneCpuCount, long faceThreadSleepTime);

    List<IFaceFeatureInfo> getFeatures();

    List<IFaceFeatureInfo> getCachedFeatures();

    void reset();

}
