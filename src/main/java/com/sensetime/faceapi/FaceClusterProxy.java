/*
 * Clusters face feature vectors through a native clustering handle and writes one group id per
 * face into the caller's array. Inputs up to maxFaceCount go through a single native call. Larger
 * inputs are split into batches. Each batch starts with a trimmed sample of faces already grouped,
 * so ids carry across batches. If the sample alone fills a batch, the faces still in group 0 are
 * matched pairwise with FaceVerifier. In that pairwise path, id 2 marks a face whose quality score
 * is below 0.2 and id 1 marks a face with no match at matchThreshold. Per-face scores from these
 * paths are kept in clusterScores for fillQualityScores.
 */
package com.sensetime.faceapi;

import android.util.Log;

import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.ResultCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class FaceClusterProxy extends FaceHandleBase {

    /**
     * Shared instance: getInstance creates it and release clears it.
     */
    private static FaceClusterProxy instance = null;

    /**
     * clusterInBatches checks this flag after each native call. When it is true, batching returns
     * that call's code and the flag is reset. getInstance and release also reset it.
     */
    private static boolean breakRequested;
    private final String TAG = "FaceCluster";
    private FaceVerifier faceVerifier;
    /**
     * cluster batches only inputs larger than this. Each batch, meaning the sample plus the new
     * faces, is also kept to at most this many features.
     */
    private int maxFaceCount = 10000;
    /**
     * Maps a face index to a single-entry map from its assigned group id to its quality score.
     * Only the batching path and compareFeatureMode fill it. fillQualityScores reads it in place
     * of the native scores.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Float>> clusterScores = null;
    /**
     * Minimum FaceVerifier score for compareFeatureMode to put a group-0 face into the best
     * candidate's group.
     */
    private float matchThreshold = 0.9f;

    private FaceClusterProxy(String path) {
        createHandle(path);
    }

    /**
     * Fallback used when getBestSampleRate returns 0. Group 0 is kept whole, group 2 is deleted,
     * and every other group is cut to its first minSize members. With minSize 2, a group of 50
     * keeps its first two indices.
     */
    private void useExtremeClusterSample(ConcurrentHashMap<Integer, List<Integer>> clusterMapSample,
                                         int minSize) {
        Iterator<Integer> it = clusterMapSample.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            if (key == 0) {
                continue;
            } else if (key == 2) {
                it.remove();
                continue;
            } else {
                List<Integer> clusterList = clusterMapSample.get(key);

                Iterator<Integer> listIt = clusterList.iterator();
                if (clusterList.size() > minSize) {
                    Log.d(TAG, "useExtremeClusterSample  clone.get(" + key + ").size():" +
                            clusterMapSample.get(key).size());
                    this.removeBeyond(listIt, minSize);

                    Log.d(TAG, "After useExtremeClusterSample count :" + minSize +
                            " clone.get(" + key + ").size() :" + clusterMapSample.get(key).size() +
                            " remainLength:" + minSize);
                }
            }
        }
        Log.d(TAG, "useExtremeClusterSample  clusterListTemp size():" +
                this.countMembers(clusterMapSample));
    }

    /**
     * Copies each list so sampling can trim the copy while clusterResultMap keeps the full member
     * lists. The cast needs every list to be an ArrayList, which holds for the maps
     * clusterInBatches builds.
     */
    private ConcurrentHashMap <Integer, List<Integer>> cloneClusterMap(ConcurrentHashMap<Integer, List<Integer>> originClusterMap) {
        ConcurrentHashMap <Integer, List<Integer>> resultClusterMap = new ConcurrentHashMap<>();
        for (Integer key : originClusterMap.keySet()) {
            List<Integer> clone = (List<Integer>) ((ArrayList<Integer>) originClusterMap.get(key)).clone();
            resultClusterMap.put(key, clone);
        }
        return resultClusterMap;
    }

    /**
     * Each round clusters a sample of earlier results, tagged with their group ids, followed by
     * the next slice of new faces. The new ids are then written back into baseGroup and into
     * clusterResultMap (group id to indices). Example with 25000 faces: round one clusters
     * 0..9999. If the sample then holds 3000 members, round two clusters it together with
     * 10000..16999, and so on up to the last index.
     */
    private int clusterInBatches(List<IFaceFeatureInfo> faceFeatureInfos, int[] baseGroup) {
        int endNumber = maxFaceCount;
        int startNumber = 0;
        int featureSize = faceFeatureInfos.size();
        Log.d(TAG, "FaceCluster featureSize:" + featureSize);
        ConcurrentHashMap<Integer, List<Integer>> lastClusterSampleMap = new ConcurrentHashMap<Integer,
                List<Integer>>();
        ConcurrentHashMap<Integer, List<Integer>> clusterResultMap = new ConcurrentHashMap<Integer,
                List<Integer>>();
        int clusteredSize = 0;
        // Scores from any earlier run are discarded before the first batch.
        clusterScores = new ConcurrentHashMap<>();
        do {
            Log.d(TAG, "faceClusterSample clusteredSize:" + clusteredSize +
                    " endIndex:" + endNumber + " beginIndex:" + startNumber);
            List<IFaceFeatureInfo> verifyFeatureTemp = new ArrayList<>();
            ConcurrentHashMap<Integer, Integer> groupZeroSample = null;
            // Sample features go first in the batch. groupZeroSample records, for each group-0
            // sample member, its original index and its position in the batch, so its new id can
            // be read back after the call.
            if (startNumber != 0) {
                groupZeroSample = new ConcurrentHashMap <>();
                for (Integer key : lastClusterSampleMap.keySet()) {
                    for (int k = 0; k < lastClusterSampleMap.get(key).size(); k++) {
                        verifyFeatureTemp.add(faceFeatureInfos.get(lastClusterSampleMap.get(key).get(k)));
                        if (key == 0) {
                            groupZeroSample.put(lastClusterSampleMap.get(key).get(k), verifyFeatureTemp.size() - 1);
                        }
                    }
                }
                Log.d(TAG, "faceClusterSample insert sample features count:" + verifyFeatureTemp.size());
            }
            for (int k = startNumber; k < endNumber; k++) {
                verifyFeatureTemp.add(faceFeatureInfos.get(k));
            }

            int clusterFeatureSize = verifyFeatureTemp.size();
            int[] baseGroupTemp = new int[clusterFeatureSize];

            int itor = 0;
            // The sample ids are written in the same key and list order as the sample features
            // above. Position k of the id array must describe feature k.
            for (Integer key : lastClusterSampleMap.keySet()) {
                for (int k = 0; k < lastClusterSampleMap.get(key).size(); k++) {
                    baseGroupTemp[itor] = key;
                    itor++;
                }
            }

            // New faces enter with whatever ids baseGroup already holds for them.
            for (int k = startNumber; k < endNumber; k++) {
                baseGroupTemp[itor] = baseGroup[k];
                itor++;
            }
            for (int k = 0; k < clusterFeatureSize; k++) {
                Log.d(TAG, "faceClusterSample before cluster baseGroupTemp[" + k + "]:"
                        + baseGroupTemp[k]);
            }

            // Per-feature thresholds are taken from each feature's own quality in batch order and
            // must be loaded before the native call.
            float[] qualityScoreTemp = new float[verifyFeatureTemp.size()];
            for (int k = 0; k < verifyFeatureTemp.size(); k++) {
                qualityScoreTemp[k] = verifyFeatureTemp.get(k).getQuality();
            }
            this.setQualityThresholds(qualityScoreTemp);

            long entry = System.currentTimeMillis();

            // The native call overwrites baseGroupTemp with the new ids, one per batch position.
            int result = clusterFeatures(verifyFeatureTemp, baseGroupTemp);
            Log.d(TAG, "faceClusterSample cluster count:" + clusterFeatureSize + " cost time:" + (System.currentTimeMillis() - entry) + "ms");
            if (breakRequested) {
                breakRequested = false;
                Log.e(TAG, "faceClusterSample process break :" + result);
                return result;
            }
            if (result != ResultCode.OK.getCode()) {
                Log.e(TAG, "faceClusterSample process fail code :" + result);
                return result;
            }
            float[] qualityScores = new float[clusterFeatureSize];
            // Scores are read right after the call, so index k is the score of batch position k.
            readQualityScores(qualityScores);

            // Members of groups 0 and 1 reach the sample untrimmed, because mergeGroupOne folds 1
            // into 0 and sampling keeps 0 whole. The key-0 and key-1 lists are dropped, and these members are
            // re-filed under the id they get in this batch.
            if (groupZeroSample != null && groupZeroSample.size() > 0) {
                    if (clusterResultMap.containsKey(1)) {
                        clusterResultMap.remove(1);
                    }
                    clusterResultMap.remove(0);
                    for (Integer key : groupZeroSample.keySet()) {
                        int indexKey = key.intValue();
                        // baseGroup is updated as well, so the caller sees the new id of these
                        // earlier faces.
                        baseGroup[indexKey] = baseGroupTemp[groupZeroSample.get(key)];
                        if (clusterResultMap.containsKey(baseGroupTemp[groupZeroSample.get(key)])) {
                            clusterResultMap.get(baseGroupTemp[groupZeroSample.get(key)]).add(indexKey);
                        } else {
                            List<Integer> temp = new ArrayList<Integer>();
                            temp.add(indexKey);
                            clusterResultMap.put(baseGroupTemp[groupZeroSample.get(key)], temp);
                        }
                    }
                groupZeroSample.clear();
                groupZeroSample = null;
            }


            // New faces follow the sample in the batch, so their results start at the sample size.
            // With a sample of 3000, face 10000's id is at baseGroupTemp[3000].
            int loop = countMembers(lastClusterSampleMap);
            for (int i = startNumber; i < endNumber; i++) {
                baseGroup[i] = baseGroupTemp[loop];
                ConcurrentHashMap<Integer, Float> hashMap = new ConcurrentHashMap<>();
                hashMap.put(baseGroup[i], qualityScores[loop]);
                clusterScores.put(i, hashMap);
                loop++;
                if (clusterResultMap.containsKey(baseGroup[i])) {
                    clusterResultMap.get(baseGroup[i]).add(i);
                } else {
                    List<Integer> temp = new ArrayList<Integer>();
                    temp.add(i);
                    clusterResultMap.put(baseGroup[i], temp);
                }
            }
            for (int i = 0; i < baseGroup.length; i++) {
                Log.d(TAG, "faceClusterSample baseGroup[" + i + "] :" + baseGroup[i]);
            }
            for (Integer key : clusterResultMap.keySet()) {
                Log.d(TAG, "clusterList.get(key:" + key + "）size:" +
                        clusterResultMap.get(key).size());
            }
            // The slice just processed ended at the last face, so clustering is complete.
            if (featureSize == endNumber) {
                lastClusterSampleMap.clear();
                clusterResultMap.clear();
                Log.d(TAG, "FaceCluster end");
                return result;
            } else {
                clusteredSize += (endNumber - startNumber);
                int remainSize = featureSize - clusteredSize;
                // The sample is drawn from the full results. remainSize is only used by the
                // sampler for logging.
                lastClusterSampleMap = getClusterSample(clusterResultMap, remainSize);
                int incrementSize = getIncrementSize(lastClusterSampleMap);
                // If the sample alone fills maxFaceCount, no new faces fit. Every face in
                // baseGroup whose id is still 0 is then resolved pairwise instead.
                if (incrementSize <= 0) {
                    Log.d(TAG, "runCompareFeatureMode");
                    result = compareFeatureMode(faceFeatureInfos, baseGroup);
                    lastClusterSampleMap.clear();
                    clusterResultMap.clear();
                    return result;
                }
                startNumber = endNumber;
                // The last slice is clipped to the faces that are left.
                if (incrementSize >= remainSize) {
                    endNumber += remainSize;
                } else {
                    endNumber += incrementSize;
                }
            }
        } while (true);
    }

    /**
     * Chooses the share of each group to keep. It starts at 0.8 and lowers it while the trimmed
     * sample would leave no room in a batch. Room is maxFaceCount minus (all members, minus the
     * estimated removals, minus group 2, which sampling drops). Group 0 is never reduced. Rates
     * tried are 0.8, 0.6, 0.4, 0.2, 0.1 and then 0.0, which makes getClusterSample use
     * useExtremeClusterSample.
     */
    private float getBestSampleRate(ConcurrentHashMap<Integer, List<Integer>> clusterBigGroupMap, int extraSize) {
        int sampleCdt1;
        float rate = 0.8f;
        int group2Size = 0;
        int group0Size = 0;
        int overSampleCount = 0;
        int hadGroupSize = countMembers(clusterBigGroupMap);
        do {
            overSampleCount = 0;
            Iterator<Integer> it = clusterBigGroupMap.keySet().iterator();
            while (it.hasNext()) {
                int key = it.next();
                List<Integer> clusterList = clusterBigGroupMap.get(key);
                if (key == 0 || key == 2) {
                    group2Size = (key == 2) ? clusterList.size() : group2Size;
                    group0Size = (key == 0) ? clusterList.size() : group0Size;
                    continue;
                }
                float tempRate = 1.0f - rate;
                // Estimated removals per group are round(size × (1 − rate)), counted as 1 when
                // that equals the whole group. At 0.8, a group of 5 counts 1. At 0.1, a group of 2
                // gives round(1.8) = 2, its full size, so it counts 1.
                overSampleCount += ((Math.round(clusterList.size() * tempRate) == clusterList.size()) ?
                        1 : Math.round(clusterList.size() * tempRate));
                Log.d(TAG, "getBestSampleRate overSampleCount:" + overSampleCount +
                        " key:" + key + " rate:" + rate + " list.size():" +
                        clusterList.size() + " Math.round(list.size() * (1.0f - rate:" + rate + "):" +
                        ((Math.round(clusterList.size() * tempRate) == clusterList.size()) ?
                                1 : Math.round(clusterList.size() * tempRate)));
            }
            sampleCdt1 = maxFaceCount - (hadGroupSize - overSampleCount - group2Size);
            if (sampleCdt1 <= 0) {
                if (rate > 0.1f) {
                    rate -= 0.2f;
                    // 0.2 − 0.2 is exactly 0, which is replaced by 0.1 so one more rate is tried
                    // before giving up.
                    rate = (rate != 0.0f) ? rate : 0.1f;
                    // Rounding keeps the rate on one decimal, so the exact == 0.1f test below can
                    // match.
                    rate = roundRate(rate);
                } else if(rate == 0.1f) {
                    rate = 0.0f;
                    break;
                }
            }
        } while (sampleCdt1 <= 0);
        Log.d(TAG, "getBestClusterSampleMothodIndex hadGroupSize:" + hadGroupSize +
                " overSampleCount:" + overSampleCount + " unGroupSize:" + extraSize +
                " group2Size:" + group2Size + " group0Size:" + group0Size + " rate:" + rate +
                " sampleCdt1:" + sampleCdt1 + " ");
        return rate;
    }

    /**
     * Builds the next sample on a copy: group 1 is merged into 0, a rate is chosen, then groups
     * are trimmed. The result supplies both the sample features and their ids in the next batch.
     */
    private ConcurrentHashMap<Integer, List<Integer>> getClusterSample(ConcurrentHashMap<Integer,
            List<Integer>> clusterListOrigin,
                                                                       int extraSize) {

        ConcurrentHashMap<Integer, List<Integer>> clusterListTemp = this.cloneClusterMap(clusterListOrigin);
        mergeGroupOne(clusterListTemp);
        float rate = getBestSampleRate(clusterListTemp, extraSize);
        if (rate != 0.0f) {
            useCommonSample(clusterListTemp, rate);
        } else {
            useExtremeClusterSample(clusterListTemp, 2);
        }

        Iterator<Integer> it = clusterListTemp.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            Log.d(TAG, "getClusterSampleMethod after use sample key:" + key +
                    " size:" + clusterListTemp.get(key).size());
        }
        Log.d(TAG, "getClusterSampleMethod after use sample ,clone remind length:" +
                countMembers(clusterListTemp));
        return clusterListTemp;
    }

    /**
     * For example, 0.6000000089 is formatted as "0.6" and parsed back to 0.6f.
     */
    private float roundRate(float iRate) {
        // Fixed '.' separator so that Float.valueOf can parse the formatted value
        DecimalFormat df = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String str = df.format(iRate);
        return Float.valueOf(str);
    }

    private int countMembers(ConcurrentHashMap<Integer, List<Integer>> clusterList) {
        int length = 0;
        for (int key : clusterList.keySet()) {
            length += clusterList.get(key).size();
        }
        return length;
    }

    /**
     * Free slots in the next batch. Zero or less means the sample leaves no room.
     */
    private int getIncrementSize(ConcurrentHashMap<Integer, List<Integer>> clusterList) {
        int length = countMembers(clusterList);
        int incrementSize = maxFaceCount - length;
        Log.d(TAG, "FaceCluster mDefalutMaxClusterFace:" + maxFaceCount +
                " size:" + length + " incre size:" + incrementSize);
        return incrementSize;
    }

    /**
     * path is used only when no instance exists; later calls return the existing handle unchanged.
     */
    public static FaceClusterProxy getInstance(String path) {
        if (instance == null) {
            instance = new FaceClusterProxy(path);
        }
        breakRequested = false;
        return instance;
    }

    private void createHandle(String path) {
        handle = FaceLibrary.cvFaceCreateCluster(path);
        Log.v(TAG, "FaceCreateCluster handle:" + handle);
    }


    /**
     * Removes every element after the first targetSize, so the list keeps its head. With
     * targetSize 2, [4, 9, 13, 20] becomes [4, 9].
     */
    private void removeBeyond(Iterator<Integer> it, int targetSize) {
        int i = 0;
        while (it.hasNext()) {
            it.next();
            if (i >= targetSize) {
                it.remove();
            }
            ++i;
        }
    }

    /**
     * Appends group 1's members to group 0, creating group 0 if absent, then removes key 1. The
     * map is changed in place and also returned.
     */
    private ConcurrentHashMap<Integer, List<Integer>> mergeGroupOne(
            ConcurrentHashMap<Integer,
                    List<Integer>> clusterListTemp) {
        Iterator<Integer> it = clusterListTemp.keySet().iterator();
        while (it.hasNext()) {
            int key = it.next();
            List<Integer> groupOneList = clusterListTemp.get(key);
            if (key == 1) {
                Log.d(TAG, "resetGroupId key=1 size:" + groupOneList.size());
                if (clusterListTemp.containsKey(0)) {
                    clusterListTemp.get(0).addAll(groupOneList);
                } else {
                    clusterListTemp.put(0, groupOneList);
                }
                it.remove();
            }
        }
        return clusterListTemp;
    }

    private int compareFeatureMode(List<IFaceFeatureInfo> faceFeatureInfos, int[] baseGroup) {
        float[] qualityScoreTemp = null;
        if (faceVerifier == null) {
            Log.e(TAG, "FaceClusterProxy FaceVerify is null");
            return -1;
        }
        // Tracks the highest id in use, so ids made by ++lastId do not clash with existing groups.
        int lastId = -1;
        for (int i = 0; i < baseGroup.length; i++) {
            if (lastId <= baseGroup[i]) {
                lastId = baseGroup[i];
            }
        }

        for (int i = 0; i < baseGroup.length; i++) {
            float maxScore = 0.0f;
            int maxId = -1;
            // Only group-0 faces are resolved. Candidates skip faces in groups 0 and 2. Ids change
            // in place, so a face resolved earlier in this loop becomes a candidate for later
            // ones.
            if (baseGroup[i] != 0) continue;
            qualityScoreTemp = null;
            for (int j = 0; j < baseGroup.length; j++) {
                if (i == j || baseGroup[j] == 0 || baseGroup[j] == 2) continue;
                int[] group = new int[2];
                qualityScoreTemp = new float[2];
                List<IFaceFeatureInfo> faceFeatureInfoTemp = new ArrayList<>();
                faceFeatureInfoTemp.add(faceFeatureInfos.get(i));
                faceFeatureInfoTemp.add(faceFeatureInfos.get(j));
                // The pair [i, j] is clustered natively so that readQualityScores gives face i's
                // score at index 0. Below 0.2 the face goes to group 2 and its search stops.
                clusterFeatures(faceFeatureInfoTemp, group);
                readQualityScores(qualityScoreTemp);
                if (qualityScoreTemp[0] < 0.2f) {
                    baseGroup[i] = 2;
                    ConcurrentHashMap<Integer, Float> hashMap = new ConcurrentHashMap<>();
                    hashMap.put(baseGroup[i], qualityScoreTemp[0]);
                    clusterScores.put(i, hashMap);
                    Log.i(TAG, "runCompareFeatureMode low quality face，index:" + i + ",group id set 2");
                    break;
                }

                if (faceVerifier == null) {
                    Log.e(TAG, "runCompareFeatureMode mFaceVerify == null");
                    return -1;
                }

                float subScore = faceVerifier.compareFeature(faceFeatureInfos.get(i).getFeature(),
                        faceFeatureInfos.get(j).getFeature());

                // The >= test means that on equal scores the later candidate wins.
                if (subScore >= maxScore) {
                    maxScore = subScore;
                    maxId = j;
                }
            }
            if (baseGroup[i] == 2) continue;
            // Example: if the best match is in group 1 and lastId is 7, both faces move to new
            // group 8. If the match is in group 5, the face joins 5. Below the threshold, or with
            // no candidate, the face goes to group 1.
            if (maxScore >= matchThreshold) {
                if (baseGroup[maxId] == 1) {
                    ++lastId;
                    baseGroup[i] = lastId;
                    baseGroup[maxId] = lastId;
                } else {
                    baseGroup[i] = baseGroup[maxId];
                }
            } else {
                baseGroup[i] = 1;
            }
            // A score is stored only if at least one candidate was checked. A face with no
            // candidates gets group 1 and no entry.
            if (qualityScoreTemp != null) {
                ConcurrentHashMap<Integer, Float> hashMap = new ConcurrentHashMap<>();
                hashMap.put(baseGroup[i], qualityScoreTemp[0]);
                Log.d(TAG, "runCompareFeatureMode baseGroup[i:" + i + "]:" + baseGroup[i] +
                        " qualityScoreTemp[0]:" + qualityScoreTemp[0] + " maxScore:" + maxScore);
                clusterScores.put(i, hashMap);
            }
        }
        return 0;
    }

    /**
     * Keeps group 0 whole and drops group 2. Every other group keeps its first round(size × rate)
     * members, at least 1. At rate 0.6 a group of 7 keeps round(4.2) = 4.
     */
    private void useCommonSample(ConcurrentHashMap<Integer, List<Integer>> clusterMapSample, float rate) {
        Iterator<Integer> it = clusterMapSample.keySet().iterator();
        int cmdSampedSize = 0;
        while (it.hasNext()) {
            Integer key = it.next();
            Log.d(TAG, "useCommonClusterSample  clone.get(" + key + ").size():" +
                    clusterMapSample.get(key).size());
            if (key == 0) {
                continue;
            } else if (key == 2) {
                it.remove();
                continue;
            } else {

                List<Integer> clusterList = clusterMapSample.get(key);
                Iterator<Integer> listIt = clusterList.iterator();
                int remainLength = Math.round(clusterList.size() * rate);
                if (remainLength == 0) {
                    remainLength = 1;
                }
                Log.d(TAG, "useCommonClusterSample key:" + key + " size:" + clusterList.size());
                this.removeBeyond(listIt, remainLength);
                cmdSampedSize = cmdSampedSize + remainLength;
                Log.d(TAG, "After useCommonClusterSample rate : " + rate + " clone.get" +
                        "(" + key + ").size():" + clusterMapSample.get(key).size() + " remainLength:"
                        + remainLength);
            }
        }
        Log.d(TAG, "useCommonClusterSample  clusterListTemp size():" +
                this.countMembers(clusterMapSample) + " length:" + cmdSampedSize);
    }

    /**
     * Also clears the singleton, so the next getInstance creates a new native handle.
     */
    @Override
    protected void release() {
        FaceLibrary.cvFaceDestroyCluster(handle);
        if (clusterScores != null) {
            clusterScores.clear();
            clusterScores = null;
        }
        breakRequested = false;
        instance = null;
    }

    /**
     * One native call over all features. baseGroup is both input and output: batching fills it
     * with earlier ids before the call and reads the new ids after. Returns the native code, or -1
     * if either argument is null or the lengths differ.
     */
    public int clusterFeatures(List<IFaceFeatureInfo> faceFeatureInfos, int[] baseGroup) {
        if (baseGroup == null || faceFeatureInfos == null || baseGroup.length != faceFeatureInfos.size()) {
            Log.e(TAG, "group  Illegal param !!!");
            return -1;
        }

        int size = faceFeatureInfos.size();
        byte[][] faceFeatures = new byte[size][];

        for (int i = 0; i < size; ++i) {
            faceFeatures[i] = faceFeatureInfos.get(i).getFeature();
        }

        FaceLibrary.cvFaceCluster(handle, faceFeatures, baseGroup, resultCode);

        return resultCode[0];
    }

    public int cluster(List<IFaceFeatureInfo> faceFeatureInfos, int[] baseGroup) {
        if (baseGroup == null || faceFeatureInfos == null || baseGroup.length != faceFeatureInfos.size()) {
            Log.e(TAG, "group  Illegal param !!!");
            return -1;
        }
        int result;
        if(faceFeatureInfos.size() > maxFaceCount) {
            Log.d(TAG, "run faceClusterSample count:" + faceFeatureInfos.size());
            result = clusterInBatches(faceFeatureInfos, baseGroup);
        } else {
            // Drops batch scores from an earlier run, so fillQualityScores reads the native scores
            // for this call.
            if (clusterScores != null) {
                clusterScores.clear();
                clusterScores = null;
            }
            result = clusterFeatures(faceFeatureInfos, baseGroup);
        }
        return result;
    }

    /**
     * Reads per-face scores from the most recent native cluster call. A failure is only logged.
     */
    public void readQualityScores(float[] qualityScores) {
        FaceLibrary.getClusterQualityScore(this.handle, qualityScores, this.resultCode);
        this.checkResult();
    }

    /**
     * Uses clusterScores when it has entries, walking indices 0 to its size minus one and copying
     * each entry's single score. Positions without an entry keep their old value. Otherwise the
     * scores are read from the native handle.
     */
    public void fillQualityScores(float[] qualityScores) {
        if(qualityScores == null || qualityScores.length == 0) {
            Log.e(TAG, "FaceCluster getClusterQualityScore quality_scores array is invail");
            return;
        }
        if(clusterScores != null && clusterScores.size() > 0) {
            for (int i = 0; i < clusterScores.size(); i++) {
                if (clusterScores.get(i) != null && clusterScores.size() > 0) {
                    Iterator<Integer> it = clusterScores.get(i).keySet().iterator();
                    while (it.hasNext()) {
                        int key = it.next();
                        qualityScores[i] = clusterScores.get(i).get(key);
                    }
                }
            }
        } else {
            FaceLibrary.getClusterQualityScore(handle, qualityScores, resultCode);
            checkResult();
        }
    }

    /**
     * Expects one threshold per feature of the next cluster call, in the same order.
     */
    public void setQualityThresholds(float[] qualityThresholds) {
        FaceLibrary.loadQualityThreshold(this.handle, qualityThresholds, this.resultCode);
        this.checkResult();
    }

    public void setClusterLogEnabled(boolean enableLog) {
        FaceLibrary.OpenClusterLog(this.handle, enableLog);
    }

    public void setAffinityThreshold(float threshold) {
        // Each setter passes its value to the native handle; a failed call is only logged.
        FaceLibrary.setClusterAffinityThreshold(this.handle, threshold, this.resultCode);
        this.checkResult();
    }

    public void setPasserByThreshold(int threshold) {
        FaceLibrary.setClusterPasserByThreshold(this.handle, threshold, this.resultCode);
        this.checkResult();
    }

    public void setQualityThreshold(float threshold) {
        FaceLibrary.setClusterQualityThreshold(this.handle, threshold, this.resultCode);
        this.checkResult();
    }
}
