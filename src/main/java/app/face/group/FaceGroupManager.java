/*
 * Runs face detection and clustering over a list of image and video files, through one
 * process-wide instance. startGroup takes queued priority files first and then the given files,
 * and hands each one to a worker pool. Worker threads call detectFacesInFile, which decodes the
 * image or samples video frames, detects faces, and appends the filtered FaceFeature objects to a
 * shared list. Between batches the loop waits for every worker through a counting semaphore, then
 * calls groupFaces, which clusters all the faces gathered so far and maps cluster ids to user
 * group ids through assignGroupId. Progress, intermediate groups and the final result go out
 * through FaceGroupCallback instances, while GroupController listeners and a LiveData flag are
 * updated on the main thread. Atomic flags let other threads stop, interrupt, pause or wake the
 * loop, which may block on one monitor until a user decision arrives or on another until new
 * priority files arrive.
 */
package app.face.group;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import androidx.lifecycle.MutableLiveData;

import androidx.core.util.Pair;

import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.ImageFeature;
import com.sensetime.faceapi.model.FaceFeature;

import app.imageutil.BitmapUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceGroupManager {
    private static final String TAG = "FaceGroupManager";
    // Control Variables
    private AtomicBoolean grouping = new AtomicBoolean(false);
    /**
     * Set true once a run passes its guards, so a second startGroup call returns at once. Cleared
     * at the end of the run, or on the early return for empty or unlicensed input.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True from the moment the loop parks on imageLock after all listed files are submitted.
     * Cleared when the run ends.
     */
    private AtomicBoolean waitingForImage = new AtomicBoolean(false);

    /**
     * Written only with postValue, so any thread may change it. It becomes true when a run begins
     * and false when the run finishes or returns early.
     */
    private MutableLiveData<Boolean> groupingState = new MutableLiveData<>(false);

    /**
     * Plain HashSet whose members are iterated inside runnables posted to the main thread.
     */
    private Set<GroupController> listeners = new HashSet<>();
    /**
     * Read only through snapshotCallbacks, which copies it under this set's own lock before any
     * callback is invoked.
     */
    private Set<FaceGroupCallback> callbacks = Collections.synchronizedSet(new HashSet<>());

    /**
     * Holds the md5 of every file seen in the current run, seeded from the caller's set in
     * startGroup. detectFacesInFile skips any file whose md5 is already here, so identical content
     * under two paths is detected once.
     */
    private Set<String> md5Set = new HashSet<>();
    /**
     * Set by requestStop and cleared only by clearStopRequest; startGroup does not reset it. While
     * it is set, every run leaves its loop at the first check.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Reset at the start of each startGroup. When it is set at the end of a run, the final
     * refreshUnnamedGroups pass is skipped.
     */
    private AtomicBoolean interruptRequested = new AtomicBoolean(false);
    /**
     * Serializes appends to the shared face list, which several detection workers reach at the
     * same time.
     */
    private final Object resultLock = new Object();
    /**
     * Monitor on which startGroup waits after reporting onGroupInterrupted. setInterrupted
     * notifies it.
     */
    private final Object interruptLock = new Object();

    /**
     * When set, threadCountFor may choose a single worker, and the loop may park on imageLock
     * after the last listed file.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * Monitor woken by enqueuePriorityFile and resumeDetection so a parked loop re-checks for
     * work.
     */
    private final Object imageLock = new Object();
    /**
     * Fair semaphore with one permit, used as a mutex around priorityQueue. Unlike synchronized it
     * is not reentrant, so the acquire and release helpers must not nest on one thread.
     */
    private Semaphore priorityPermits = new Semaphore(1, true);
    /**
     * FIFO of files added by enqueuePriorityFile. Each loop iteration in startGroup takes from
     * here before taking the next listed file.
     */
    private LinkedList<FaceGroupItem> priorityQueue = new LinkedList<>();
    /**
     * Score cache filled by putCachedFaces and read by restoreSmileScores to carry smile and face
     * scores over to fresh detections. Cleared when a run is stopped or interrupted.
     */
    private Map<String, FaceFeature[]> faceCache = new HashMap<>();

    /**
     * Lazy holder idiom: the JVM initializes INSTANCE once, on the first getInstance call, and
     * class initialization is thread-safe.
     */
    private static class InstanceHolder {
        static FaceGroupManager INSTANCE = new FaceGroupManager();
    }

    private FaceGroupManager() {
    }

    public static FaceGroupManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Posted to the main thread at the end of startGroup. Calls pause() on every registered
     * controller.
     */
    private void notifyGroupDone() {
        for (GroupController controller: listeners) {
            controller.pause();
        }
    }

    private void clearGroupingState() {
        groupingState.postValue(false);
    }

    private void setIdleState() {
        groupingState.postValue(false);
    }

    /**
     * Posted to the main thread when a run starts. It flips the LiveData to true and calls stop()
     * on each controller.
     */
    private void setRunningState() {
        groupingState.postValue(true);
        for (GroupController controller: listeners) {
            controller.stop();
        }
    }

    /**
     * Posted to the main thread by resetCallbacks. Calls start() on each controller.
     */
    private void notifyListenersCleared() {
        for (GroupController controller: listeners) {
            controller.start();
        }
    }

    private void releasePriorityLock() {
        priorityPermits.release();
    }

    /**
     * If the wait is interrupted, it logs and falls back to an uninterruptible acquire. The caller
     * therefore holds the permit whenever this returns, and its matching release stays balanced.
     */
    private void acquirePriorityLock() {
        try {
            priorityPermits.acquire(1);
        } catch (InterruptedException e) {
            com.winom.olog.Log.exception(TAG, "lockPriorityQueue failed", e);
            priorityPermits.acquireUninterruptibly(1);
        }
    }

    /**
     * Reads the queue without the permit, as a cheap pre-check. pollPriorityFile re-checks under
     * the permit before removing anything.
     */
    private boolean hasPriorityFiles() {
        return !priorityQueue.isEmpty();
    }

    private void clearPriorityQueue() {
        if (!hasPriorityFiles()) {
            return;
        }
        acquirePriorityLock();
        priorityQueue.clear();
        releasePriorityLock();
    }

    private void clearFaceCache() {
        faceCache.clear();
    }

    /**
     * The outer empty check avoids taking the permit when nothing is queued. The inner check
     * covers another thread emptying the queue in between. Returns null when no item is left.
     */
    private FaceGroupItem pollPriorityFile() {
        if (priorityQueue.isEmpty()) {
            return null;
        }
        acquirePriorityLock();
        FaceGroupItem item = null;
        if (!priorityQueue.isEmpty()) {
            item = priorityQueue.removeFirst();
            com.winom.olog.Log.debug(TAG, "Get a priority file: " + item.getPath());
        }
        releasePriorityLock();
        return item;
    }

    /**
     * Always returns true. Waiters on imageLock are woken only while a run is started, so a loop
     * parked after its last file picks up the new item. Otherwise the item waits for the next
     * startGroup.
     */
    public boolean enqueuePriorityFile(FaceGroupItem file) {
        acquirePriorityLock();
        priorityQueue.addLast(file);
        releasePriorityLock();
        if (isStarted()) {
            wakeImageWaiters();
        }
        com.winom.olog.Log.info(TAG, "enQueuePriorityFile: " + file.getPath());
        return true;
    }

    public void pauseDetection() {
        paused.set(true);
    }

    /**
     * Clears the pause and wakes a loop parked in the shouldWaitForImages branch, which then
     * re-checks its loop condition.
     */
    public void resumeDetection() {
        paused.set(false);
        wakeImageWaiters();
    }

    /**
     * Example: not paused gives 3 threads; paused with 10 items gives 1; paused with 11 items
     * gives 3.
     */
    private int threadCountFor(int itemCount) {
        return (!isPaused() || itemCount > 10) ? 3 : 1;
    }

    private void wakeImageWaiters() {
        synchronized (imageLock) {
            imageLock.notifyAll();
        }
    }

    /**
     * Copies the non-null callbacks into a new HashSet while holding the callbacks set's monitor,
     * the same lock its add and remove take. Notification loops then iterate a private copy, so a
     * callback may register or unregister during delivery. Order is not preserved.
     */
    private Set<FaceGroupCallback> snapshotCallbacks() {
        Set<FaceGroupCallback> callbackSet = Collections.synchronizedSet(callbacks);
        Set<FaceGroupCallback> safeSet = new HashSet<>();
        synchronized (callbacks) {
            for (FaceGroupCallback callback : callbackSet) {
                if (callback != null) {
                    safeSet.add(callback);
                }
            }
        }

        return safeSet;
    }

    /**
     * Removes from the caller's list any item whose path is also in the priority queue, so a file
     * is not detected twice in one run. Paths are collected under the permit and compared after
     * releasing it.
     */
    private void removeQueuedDuplicates(List<FaceGroupItem> files) {
        if (!hasPriorityFiles()) {
            return;
        }

        Set<String> queuePath = new HashSet<>();
        acquirePriorityLock();
        for (FaceGroupItem item : priorityQueue) {
            queuePath.add(item.getPath());
        }
        releasePriorityLock();
        if (queuePath.size() <= 0) {
            return;
        }

        Iterator<FaceGroupItem> iter = files.iterator();
        while (iter.hasNext()) {
            FaceGroupItem iterItem = iter.next();
            if (queuePath.contains(iterItem.getPath())) {
                com.winom.olog.Log.warnFormat(TAG, "Found duplicated file %s in priority queue", iterItem.getPath());
                iter.remove();
            }
        }
    }

    /**
     * Runs on a detection worker. The parameters shadow the fields: in startGroup, md5Set receives
     * resultFile and faceCount receives numAfterMerge, so each file's face count feeds the
     * step-size check. The final release returns the permit taken before this task was submitted.
     */
    private void detectAndCount(FaceGroupItem fileItem, List faceInfos, float sizeFilter, AtomicInteger fileNum, AtomicInteger noFaceFile, Set md5Set, AtomicInteger faceCount, Semaphore lock) {
        long startFaceDetect = System.currentTimeMillis();
        Pair res = detectFacesInFile(fileItem, faceInfos, sizeFilter);
        fileNum.incrementAndGet();
        int resultCode = (Integer) res.first;
        // A code of -1 (duplicate md5, empty md5, decode failure or skipped video) matches neither
        // branch and is counted only in fileNum. The md5 set is locked because several workers add
        // to it at once.
        if (resultCode == 0) {
            noFaceFile.incrementAndGet();
        } else if (resultCode > 0) {
            synchronized (md5Set) {
                md5Set.add(res.second);
            }
            faceCount.addAndGet(resultCode);
        }
        lock.release();
    }

    /**
     * Group ids 0 to 2 mean unassigned; 1 and 2 are reset to 0 here. Ids above 2 are clusters. For
     * each cluster the method records an existing user id in gid2Uid, runs the cluster proxy over
     * all faces, and collects faces from the first unassigned index onward whose cluster changed.
     * It returns the count from assignGroupId and the faces that were kept.
     */
    private Pair<Integer, List<IFaceFeatureInfo>> groupFaces(List<IFaceFeatureInfo> allFaces, Set<String> md5Set, boolean useAngle, boolean sizeDiff, AtomicInteger faceCount, SparseBooleanArray groupMap, SparseArray<Set<String>> groupResult, Set<Integer> usedIds, Set<Integer> newId, SparseIntArray gid2Uid, float doubtRatio, float sizeRatio) {
        long start = System.currentTimeMillis();
        long startCompare = System.currentTimeMillis();

        // The descending sort places clustered faces first and unassigned faces last, so
        // startIndex becomes the start of the unassigned tail. Without it, startIndex is simply
        // the first face with id 0 in the current order.
        if (useAngle) {
            sortAndBatchByGroup(allFaces);
        }

        long startCluster = System.currentTimeMillis();
        int[] groupIds = new int[allFaces.size()];
        int startIndex = -1;
        float[] quality = new float[allFaces.size()];
        for (int i = 0; i < allFaces.size(); i++) {
            FaceFeature faceInfo = (FaceFeature) allFaces.get(i);
            quality[i] = faceInfo.getQuality();
            // Only faces with ids below 3 are normalized. Clustered faces keep their id, which is
            // copied into groupIds as the clustering input.
            if (faceInfo.getGroupId() < 3) {
                if (faceInfo.getGroupId() == 1 || faceInfo.getGroupId() == 2) {
                    faceInfo.setGroupId(0);
                    faceInfo.setUserGroupId(0);
                }

                // 找到第一个没有被归类的人脸位置
                if (startIndex == -1 && faceInfo.getGroupId() == 0) {
                    startIndex = i;
                }
            } else {
                // Records the first user id seen for each cluster, skipping faces that are
                // selected or have no user id (0).
                if (!faceInfo.isSelected() && gid2Uid.indexOfKey(faceInfo.getGroupId()) < 0 && faceInfo.getUserGroupId() != 0) {
                    gid2Uid.put(faceInfo.getGroupId(), faceInfo.getUserGroupId());
                }
            }

            groupIds[i] = faceInfo.getGroupId();
        }

        // If no face is unassigned, scanning starts at 0, so every face whose cluster changes is
        // considered.
        if (startIndex == -1) {
            startIndex = 0;
        }

        if (gid2Uid.size() == 0) {
            for (int i = 0; i < allFaces.size(); i++) {
                FaceFeature face = (FaceFeature) allFaces.get(i);
                if (face.getGroupId() < 3) {
                    break;
                }
                if (!face.isSelected() && gid2Uid.indexOfKey(face.getGroupId()) < 0 && face.getUserGroupId() != 0) {
                    gid2Uid.put(face.getGroupId(), face.getUserGroupId());
                }
            }
        }

        float[] scores = new float[allFaces.size()];
        startCluster = System.currentTimeMillis();
        // With sizeDiff, each face's quality is passed as a per-face threshold before clustering.
        com.sensetime.faceapi.FaceClusterProxy cluster = FaceClusterProxy.getInstance().getCluster(doubtRatio, sizeRatio);
        if (sizeDiff) {
            cluster.setQualityThresholds(quality);
        }
        // The code afterwards reads groupIds[i] as the new cluster id of face i; the cluster
        // call's return value is only logged.
        com.winom.olog.Log.info(TAG, "group result: " + cluster.cluster(allFaces, groupIds));
        // Scores are indexed like allFaces and are stored on each face as its feature score below.
        cluster.fillQualityScores(scores);
        startCluster = System.currentTimeMillis();

        List<IFaceFeatureInfo> moreThanFourFaces = new ArrayList<>();
        int faceNum = 0;
        SparseArray<Set<String>> gid2SocialUnhitted = new SparseArray<>();
        for (int i = startIndex; i < allFaces.size(); i++) {
            FaceFeature item = (FaceFeature) allFaces.get(i);
            item.setFeatureScore(scores[i]);
            // A face counts as newly joined when its new id is a cluster id above 2 and differs
            // from its previous id. Its md5 is gathered per cluster so the keep rule can count
            // distinct files.
            if (groupIds[i] > 2 && groupIds[i] != item.getGroupId()) {
                moreThanFourFaces.add(item);
                if (gid2SocialUnhitted.indexOfKey(groupIds[i]) >= 0) {
                    gid2SocialUnhitted.get(groupIds[i]).add(item.getMd5());
                } else {
                    Set<String> fileSet = new HashSet<>();
                    fileSet.add(item.getMd5());
                    gid2SocialUnhitted.put(groupIds[i], fileSet);
                }
            }
            // Every face from startIndex onward receives its new id, whether or not it was
            // collected.
            item.setGroupId(groupIds[i]);
        }
        long endCluster = System.currentTimeMillis();

        // Keep rule example: cluster 7 has no user id and gained faces from files a, b and c,
        // giving 3 md5s, so each of those faces is reset to 0 and dropped. A face from a fourth
        // file d brings it to 4, and then all of them are assigned.
        if (!moreThanFourFaces.isEmpty()) {
            for (Iterator<IFaceFeatureInfo> it = moreThanFourFaces.iterator(); it.hasNext(); ) {
                FaceFeature face = (FaceFeature) it.next();
                int gid = face.getGroupId();
                if (gid2Uid.indexOfKey(gid) >= 0) {
                    faceNum += assignGroupId(face, gid2Uid, groupResult, groupMap, md5Set, usedIds, newId);
                } else {
                    boolean hasMoreThanFourFaces = gid2SocialUnhitted.get(gid) != null && gid2SocialUnhitted.get(gid).size() >= 4;
                    if (hasMoreThanFourFaces) {
                        faceNum += assignGroupId(face, gid2Uid, groupResult, groupMap, md5Set, usedIds, newId);
                        // faceCount grows once per face kept through the four-file rule. Faces
                        // joining a cluster that already has a user id do not add to it.
                        faceCount.incrementAndGet();
                    } else {
                        face.setGroupId(0);
                        it.remove();
                    }
                }
            }
            endCluster = System.currentTimeMillis();
        }

        return new Pair<>(faceNum, moreThanFourFaces);
    }

    /**
     * Sorts the list in place, descending by group id. Each consecutive run sharing one cluster id
     * above 2 is passed to FaceBatchUtils.processBatch before being appended. Faces with ids of 2
     * or less pass through unchanged, and the list is then refilled in the new order.
     */
    private void sortAndBatchByGroup(List<IFaceFeatureInfo> allFaces) {
        // 按Group id由大到小排列
        Collections.sort(allFaces, groupIdComparator);
        List<IFaceFeatureInfo> sorted = new ArrayList<>();
        List<IFaceFeatureInfo> single = new ArrayList<>();
        int lastGroupId = 0;
        for (IFaceFeatureInfo faceFeature : allFaces) {
            if (faceFeature.getGroupId() <= 2) {
                if (!single.isEmpty()) {
                    FaceBatchUtils.processBatch(single);
                    sorted.addAll(single);
                    single.clear();
                }
                sorted.add(faceFeature);
                continue;
            }

            // lastGroupId starts at 0, so the first cluster id above 2 always starts a new run.
            // Each id change flushes the previous run.
            if (faceFeature.getGroupId() != lastGroupId) {
                FaceBatchUtils.processBatch(single);
                sorted.addAll(single);
                single.clear();
                lastGroupId = faceFeature.getGroupId();
            }

            single.add(faceFeature);
        }

        if (!single.isEmpty()) {
            FaceBatchUtils.processBatch(single);
            sorted.addAll(single);
            single.clear();
        }

        allFaces.clear();
        allFaces.addAll(sorted);
    }

    /**
     * If the cluster id has a mapping, that user id is used. Otherwise the cluster id itself
     * becomes the user id, is added to newIds unless listed in usedIds, and is stored in gid2Uid
     * so later faces of the same cluster reuse it. Example: gid 9 is unmapped and unused, so the
     * user id is 9, newIds gains 9, and gid2Uid gets 9→9.
     */
    private int assignGroupId(FaceFeature item, SparseIntArray gid2Uid, SparseArray<Set<String>> gid2File,
                                     SparseBooleanArray groupMap, Set<String> md5Set, Set<Integer> usedIds, Set<Integer> newIds) {
        // 通过Group Id获取UserId
        int resId = item.getGroupId();
        if (gid2Uid.indexOfKey(resId) >= 0) {
            resId = gid2Uid.get(resId);
        } else {
            // 否则作为新的UserId进行存储
            if (!usedIds.contains(resId)) {
                newIds.add(resId);
            }
            gid2Uid.put(resId, resId);
        }
        item.setUserGroupId(resId);

        if (gid2File.indexOfKey(resId) >= 0) {
            gid2File.get(resId).add(item.getMd5());
        } else {
            Set<String> fileSet = new HashSet<>();
            fileSet.add(item.getMd5());
            gid2File.put(resId, fileSet);
        }

        // groupMap中该分组为false时置为true
        if (!groupMap.get(resId, true)) {
            // Reached only for an existing false entry. Because the default is true, ids absent
            // from groupMap are not added.
            groupMap.put(resId, true);
        }

       // Removing the value means each i() is counted at most once within one groupFaces pass.
       if (md5Set.contains(item.getMd5())) {
           md5Set.remove(item.getMd5());
           return 1;
       } else {
           return 0;
       }
    }

    /**
     * Sets the interrupt flag and wakes any waiter on interruptLock. The loop acts on the flag at
     * its next check. A loop parked on imageLock is not woken by this call.
     */
    public void stopGrouping() {
        setInterrupted(true);
        interruptRequested.set(true);
    }

    /**
     * Each callback is reset on the calling thread; the controllers are restarted later on the
     * main thread.
     */
    public void resetCallbacks() {
        for (FaceGroupCallback callback : snapshotCallbacks()) {
            callback.reset();
        }
        ThreadManager.getInstance().runOnMainThread(() -> {
            this.notifyListenersCleared();
        });
    }

    /** 重新对未命名人脸进行聚类 */
    public void refreshUnnamedGroups(float doubtRatio, float sizeRatio, boolean sizeDiff, boolean releaseCluster) {
        // 当前已聚类的人脸信息
        List<IFaceFeatureInfo> allFaces = new ArrayList<>();

        // Re-clusters every face the callbacks currently report, followed by their cached
        // features. It returns early when getFeatures yields none, so cached features alone never
        // trigger a pass.
        for (FaceGroupCallback callback : snapshotCallbacks()) {
            List<IFaceFeatureInfo> faceList = callback.getFeatures();
            if (faceList != null) {
                allFaces.addAll(faceList);
            }
        }
        if (allFaces.isEmpty()) {
            return;
        }

        for (FaceGroupCallback callback : snapshotCallbacks()) {
            List<IFaceFeatureInfo> faceList = callback.getCachedFeatures();
            if (faceList != null) {
                allFaces.addAll(faceList);
            }
        }
        if (allFaces.isEmpty()) {
            return;
        }

        long startCompare = System.currentTimeMillis();

        // Uses the same id normalization as groupFaces: ids 1 and 2 become 0, and startIndex is
        // the first unassigned face.
        int[] groupIds = new int[allFaces.size()];
        int startIndex = -1;
        float[] quality = new float[allFaces.size()];
        for (int i = 0; i < allFaces.size(); i++) {
            FaceFeature faceInfo = (FaceFeature) allFaces.get(i);
            quality[i] = faceInfo.getQuality();
            if (faceInfo.getGroupId() < 3) {
                if (faceInfo.getGroupId() == 1 || faceInfo.getGroupId() == 2) {
                    faceInfo.setGroupId(0);
                    faceInfo.setUserGroupId(0);
                }
                if (startIndex == -1 && faceInfo.getGroupId() == 0) {
                    startIndex = i;
                }
            }
            groupIds[i] = faceInfo.getGroupId();
        }

        if (startIndex == -1) {
            startIndex = 0;
        }

        float[] scores = new float[allFaces.size()];
        long startCluster = System.currentTimeMillis();
        com.sensetime.faceapi.FaceClusterProxy cluster = FaceClusterProxy.getInstance().getCluster(doubtRatio, sizeRatio);
        if (sizeDiff) {
            cluster.setQualityThresholds(quality);
        }
        com.winom.olog.Log.info(TAG, "refreshUnnamedGroup group result: " + cluster.cluster(allFaces, groupIds));
        cluster.fillQualityScores(scores);

        // For a face whose user group id is above 2 and whose new cluster id is a different id
        // above 2, the pair (user id, cluster id) is recorded. Each such face adds one pair, so
        // the list may contain repeats.
        List<Pair<Integer, Integer>> mergeParis = new ArrayList<>();
        for (int i = startIndex; i < allFaces.size(); i++) {
            FaceFeature item = (FaceFeature) allFaces.get(i);
            int groupId = item.getUserGroupId();
            if (groupId > 2) {
                if (groupIds[i] > 2 && groupIds[i] != groupId) {
                    Pair<Integer, Integer> mp = new Pair<>(groupId, groupIds[i]);
                    mergeParis.add(mp);
                }
            }
        }
        if (!mergeParis.isEmpty()) {
            for (FaceGroupCallback callback : snapshotCallbacks()) {
                callback.setMergePairs(mergeParis);
            }
        }

        // With releaseCluster false, this method posts notifyRefreshDone and releases the cluster
        // itself. startGroup passes true and releases the cluster after its final callbacks.
        if (!releaseCluster) {
            ThreadManager.getInstance().runOnMainThread(() -> {
                notifyRefreshDone();
            });
            FaceClusterProxy.getInstance().releaseCluster();
        }
    }

    /**
     * Calls pause() on each controller, the same as notifyGroupDone does.
     */
    private void notifyRefreshDone() {
        for (GroupController listener: listeners) {
            listener.pause();
        }
    }

    /**
     * Runs one whole pass on the calling thread and blocks until it ends. Detection runs on the
     * pool, while clustering, waits and callbacks run here. stepOne, stepTwo and stepThree set how
     * many newly detected faces must accumulate before the next clustering, for small, medium and
     * large face totals.
     */
    public void startGroup(List<FaceGroupItem> originFiles, List<IFaceFeatureInfo> usedFaceInfos,
                           SparseArray<Set<String>> groupDirectors, SparseBooleanArray groupMap, Set<String> md5Set,
                           Set<Integer> usedIds, int stepOne, int stepTwo, int stepThree, boolean useAngle,
                           boolean useQuality, float maxSize, float doubtRatio, float sizeRatio, float sizeFilter,
                           boolean userOp) {
        // Cleared first so an interrupt from an earlier run does not end this one. stopRequested
        // is left as it is.
        interruptRequested.set(false);

        // On null or empty input, or without a license, callbacks are reset, the started flag is
        // cleared and the LiveData goes idle, with no detection.
        if (originFiles == null || originFiles.size() == 0 || !FaceLicenseManager.getInstance().isLicensed()) {
            com.winom.olog.Log.error(TAG, "File Array empty or license not available.");
            resetCallbacks();
            started.set(false);
            ThreadManager.getInstance().runOnMainThread(() -> {
                this.setIdleState();
            });
            return;
        }

        // A run already in progress makes this call return without doing anything.
        if (started.get()) {
            return;
        }

        removeQueuedDuplicates(originFiles);

        waitingForImage.set(false);
        grouping.set(true);
        started.set(true);

        // Replaces the field's contents with the caller's known md5s, which detectFacesInFile
        // consults to skip files already handled.
        this.md5Set.clear();
        this.md5Set.addAll(md5Set);

        ThreadManager.getInstance().runOnMainThread(() -> this.setRunningState());
        long start = System.currentTimeMillis();
        long startFaceDetect = start;

        com.winom.olog.Log.info(TAG, "Step One: " + stepOne + " Two: " + stepTwo + " Three: " + stepThree + " useAngle: " + useAngle + " LoadPhotoQuality: " + useQuality + " sizeFilter: " + sizeFilter);

        int total = originFiles.size();
        Set<String> resultFile = new HashSet<>();
        AtomicInteger fileNum = new AtomicInteger(0);
        AtomicInteger noFaceFile = new AtomicInteger(0);
        AtomicInteger faceCount = new AtomicInteger(0);
        SparseIntArray gid2Uid = new SparseIntArray();
        // numAfterMerge starts at the number of faces already present and grows as workers add
        // face counts. preNumAfterMerge holds its value at the last clustering, so their
        // difference is the number of faces found since then.
        AtomicInteger numAfterMerge = new AtomicInteger(usedFaceInfos.size());
        AtomicInteger preNumAfterMerge = new AtomicInteger(usedFaceInfos.size());
        HashSet<Integer> newIds = new HashSet<>();

        // The worker count is fixed for the whole run from the list size.
        int threadNum = threadCountFor(total);
        // Each submission takes one permit and detectAndCount returns it, so at most threadNum
        // files are in flight. Taking all threadNum permits waits for every in-flight detection to
        // finish.
        Semaphore lock = new Semaphore(threadNum);
        FaceThreadPool faceDetectPool = FaceThreadPool.getInstance();
        faceDetectPool.init(maxSize, threadNum);
        com.winom.olog.Log.info(TAG, "After init detector: " + MemoryUtils.getMemoryInfo());

        int fileIndex = 0;
        // Runs while listed files remain or priority files are queued. Once the list is used up,
        // each newly queued priority file keeps the loop going.
        while (fileIndex < originFiles.size() || hasPriorityFiles()) {
            // On a stop or interrupt, queued priority files and the score cache are dropped.
            // In-flight detections are still awaited after the loop.
            if (stopRequested.get() || interruptRequested.get()) {
                clearPriorityQueue();
                clearFaceCache();
                break;
            }
            FaceGroupItem item = pollPriorityFile();
            if (item == null && fileIndex < originFiles.size()) {
                item = originFiles.get(fileIndex);
                fileIndex++;
            }
            if (item == null) {
                break;
            }
            lock.acquireUninterruptibly();
            // Effectively final copies for the lambda. finishFile aliases numAfterMerge, so
            // detected faces count toward the step-size check.
            AtomicInteger finishFile = numAfterMerge;
            AtomicInteger noFace = noFaceFile;
            AtomicInteger fileSet = fileNum;
            FaceGroupItem fileItem = item;
            faceDetectPool.execute(() ->
                    detectAndCount(fileItem, usedFaceInfos, sizeFilter, fileSet, noFace, resultFile, finishFile, lock));

            for (FaceGroupCallback callback : snapshotCallbacks()) {
                // Progress reports the index into the list; priority files do not advance it.
                callback.onProgress(fileIndex, total);
            }

            // 根据已聚类的人脸数量决定聚类步长
            if (fileIndex < originFiles.size()) {
                int curNumber = numAfterMerge.get();
                int numDiff = curNumber - preNumAfterMerge.get();
                // Example: curNumber 250 falls in the 100 to 999 band, and with stepTwo 50 and
                // only 30 new faces, the loop submits the next file without clustering. After the
                // last listed file the check is skipped, so clustering always runs.
                if ((curNumber < 100 && numDiff < stepOne) || (100 <= curNumber && curNumber < 1000 && numDiff < stepTwo) ||
                        (curNumber >= 1000 && numDiff < stepThree)) {
                    continue;
                }
            }

            // 等待所有检测任务完成
            lock.acquireUninterruptibly(threadNum);

            // This rebinds only the parameter. The caller's set is untouched, and groupFaces
            // receives a copy of the md5s of files where faces were found, since assignGroupId
            // removes the ones it counts and resultFile's size is reported at the end.
            md5Set = new HashSet<>(resultFile);
            // 记录本次聚类前聚类缓存中的人脸数
            int beforeNum = numAfterMerge.get();
            startFaceDetect = System.currentTimeMillis();
            // The call receives the same usedFaceInfos list the workers append to, and at this
            // point every worker has finished.
            Pair<Integer, List<IFaceFeatureInfo>> result = groupFaces(usedFaceInfos, md5Set,
                    useAngle, useQuality, faceCount, groupMap, groupDirectors,
                    usedIds, newIds, gid2Uid, doubtRatio, sizeRatio);
            int mergeNum = result.first;
            /* 聚类后新增的人脸信息 */
            List<IFaceFeatureInfo> needToStoreAndRecluster = result.second;
            // 通过回调将获取聚类的中间状态结果返回
            if (!needToStoreAndRecluster.isEmpty()) {
                // Callbacks receive only the faces that joined a cluster in this pass, together
                // with the run start time and the current progress.
                for (FaceGroupCallback callback : snapshotCallbacks()) {
                    callback.onGroupComplete(needToStoreAndRecluster, start, fileIndex, total, newIds);
                }
            }

            // When userOp is set and 300 files are reached, callbacks are told the pass is paused,
            // and the loop waits on interruptLock while holding every detection permit. userOp is
            // then cleared, so this pause happens at most once per run.
            if (userOp && fileIndex >= 300) {
                synchronized (interruptLock) {
                    for (FaceGroupCallback callback : snapshotCallbacks()) {
                        callback.onGroupInterrupted(fileIndex);
                    }
                    try {
                        // Woken by setInterrupted or stopGrouping. If the interrupt flag is set,
                        // the next loop check ends the run.
                        interruptLock.wait();
                    } catch (InterruptedException e) {
                        com.winom.olog.Log.exception(TAG, "startGroup", e);
                    }
                    userOp = false;
                }
            }

            // After the list is used up, and while paused with one worker and an empty priority
            // queue, the loop waits on imageLock until enqueuePriorityFile or resumeDetection
            // wakes it, then re-evaluates its condition.
            if (fileIndex >= originFiles.size() && shouldWaitForImages(threadNum)) {
                synchronized (imageLock) {
                    try {
                        com.winom.olog.Log.info(TAG, "Waiting new image to recognize...");
                        waitingForImage.set(true);
                        imageLock.wait();
                    } catch (InterruptedException e) {
                        com.winom.olog.Log.exception(TAG, "WaitingForMoreImage has been interrupted", e);
                    }
                }
            }

            // Returns all permits so the next iteration can submit work.
            lock.release(threadNum);
            // Stores the face count from this clustering, so the next step check measures only
            // faces found after it.
            preNumAfterMerge.set(beforeNum);
        }
        // Waits for detections still in flight after a break, then returns the permits.
        lock.acquireUninterruptibly(threadNum);
        lock.release(threadNum);

        // The pool is released only after the drain above, so no worker is still using its
        // detector.
        FaceThreadPool.getInstance().release();

        long end = System.currentTimeMillis();
        com.winom.olog.Log.info(TAG, "total group cost: " + (end - start));
        // The final re-cluster runs only for a run that was not interrupted. It passes true so
        // that the refresh neither posts notifyRefreshDone nor releases the cluster.
        if (!interruptRequested.get()) {
            refreshUnnamedGroups(doubtRatio, sizeRatio, useQuality, true);
        }
        // Cleared before the final callbacks, so isGrouping reads false while onClusterResult
        // runs.
        grouping.set(false);

        for (FaceGroupCallback callback : snapshotCallbacks()) {
            // Arguments: files with no face, distinct files with faces, files processed including
            // skipped ones, and faces kept through the four-file rule.
            callback.onClusterResult(usedFaceInfos, noFaceFile.get(), resultFile.size(), fileNum.get(), faceCount.get(), groupDirectors, groupMap, newIds);
        }

        ThreadManager.getInstance().runOnMainThread(() -> {
            this.notifyGroupDone();
        });
        FaceClusterProxy.getInstance().releaseCluster();

        // Cleared after every callback, so a startGroup call made from inside a callback of this
        // run returns at the started guard.
        started.set(false);
        waitingForImage.set(false);

        ThreadManager.getInstance().runOnMainThread(() -> {
            this.clearGroupingState();
        });
    }

    /**
     * True only when paused, when running a single worker, and when no priority file is waiting.
     */
    private boolean shouldWaitForImages(int lastThreadNumber) {
        return isPaused() && lastThreadNumber == 1 && !hasPriorityFiles();
    }

    /**
     * Returns the face count and the file's md5, or -1 with the md5 when the file is skipped. Each
     * skip also calls bindName on every callback.
     */
    private Pair<Integer, String> detectFacesInFile(FaceGroupItem item, List<IFaceFeatureInfo> faceInfoList, float scale) {
        String mediaPath = item.getPath();
        String md5 = FileUtils.getFileMd5(mediaPath);
        boolean fileMd5Exist;
        synchronized (md5Set) {
            // The md5 is added before detection starts, so of two workers given identical content,
            // only the first proceeds. An empty md5 is treated as already seen.
            fileMd5Exist = TextUtils.isEmpty(md5) || !md5Set.add(md5);
        }
        if (fileMd5Exist) {
            com.winom.olog.Log.error(TAG, "Md5 is null or exists: " + md5 + " " + mediaPath);
            for (FaceGroupCallback callback : snapshotCallbacks()) {
                callback.bindName(mediaPath, md5);
            }
            return new Pair<>(-1, md5);
        }
        // Images are decoded from their bounds using FaceLicenseManager.trackIntervalMs as the
        // last argument. If detection then reports -1, the file is decoded again with
        // detectIntervalMs and detected without the ten-face check.
        if (!item.isVideo()) {
            item.setVideo(false);
            BitmapFactory.Options options = BitmapUtil.decodeBounds(mediaPath);
            Bitmap scaleBitmap = (options.outWidth > 0 && options.outHeight > 0) ?
                    BitmapUtil.decodeScaledFile(mediaPath, options.outWidth, options.outHeight, FaceLicenseManager.trackIntervalMs) : null;
            if (!BitmapUtils.isValidBitmap(scaleBitmap)) {
                com.winom.olog.Log.error(TAG, "createScaleBitmap fail: " + mediaPath);

                for (FaceGroupCallback callback : snapshotCallbacks()) {
                    callback.bindName(mediaPath, md5);
                }
                return new Pair<>(-1, md5);
            }

            // 步长为宽度*3
            ImageFeature imageFeature = new ImageFeature(scaleBitmap.getWidth(), scaleBitmap.getHeight(), scaleBitmap.getWidth() * 3);

            int resultFaceCount = 0;
            // The stride is the width times 3, for 3 bytes per BGR pixel. Example: a 640×480
            // bitmap gives a stride of 1920 and a buffer of 1920×480 = 921600 bytes.
            byte[] curImg = new byte[imageFeature.getStride() * imageFeature.getHeight()];
            BitmapUtils.toBgr(scaleBitmap, curImg);
            // The bitmap is recycled right after conversion; detection works only on the byte
            // copy.
            BitmapUtils.recycleBitmap(scaleBitmap);
            long bitmapDateTaken = FileUtils.getExifDate(item.getPath());
            resultFaceCount = detectAndStoreFaces(mediaPath, 0, imageFeature, curImg, bitmapDateTaken, md5, faceInfoList, 0, scale, true);
            // -1 means ten or more faces were kept on a still image with the check on. The second
            // call passes false, so it cannot return -1 again.
            if (resultFaceCount == -1) {
                scaleBitmap = BitmapUtil.decodeScaledFile(mediaPath, options.outWidth, options.outHeight, FaceLicenseManager.detectIntervalMs);
                if (!BitmapUtils.isValidBitmap(scaleBitmap)) {
                    com.winom.olog.Log.error(TAG, "createScaleBitmap fail: " + mediaPath);
                    for (FaceGroupCallback callback : snapshotCallbacks()) {
                        callback.bindName(mediaPath, md5);
                    }
                    return new Pair<>(-1, md5);
                }
                imageFeature = new ImageFeature(scaleBitmap.getWidth(), scaleBitmap.getHeight(), scaleBitmap.getWidth() * 3);
                curImg = new byte[imageFeature.getStride() * imageFeature.getHeight()];
                BitmapUtils.toBgr(scaleBitmap, curImg);
                BitmapUtils.recycleBitmap(scaleBitmap);
                resultFaceCount = detectAndStoreFaces(mediaPath, 0, imageFeature, curImg, bitmapDateTaken, md5, faceInfoList, 0, scale, false);
            }

            int finalResultFaceCount = resultFaceCount;
            for (FaceGroupCallback callback : snapshotCallbacks()) {
                // Reports the original and detected dimensions, the date, the face count, the file
                // size, a type of 0 for images and a duration of 0.
                callback.reportStatistics(md5, mediaPath, options.outWidth, options.outHeight, imageFeature.getWidth(), imageFeature.getHeight(),
                        bitmapDateTaken, finalResultFaceCount, item.getSize(), 0, 0);

                if (finalResultFaceCount == 0) {
                    callback.onFailure(md5);
                }
            }

            return new Pair<>(resultFaceCount, md5);
        } else {
            item.setVideo(true);
            int maxTrackFrames = FaceLicenseManager.maxTrackCount;
            int faceCount = 0;
            int videoWidth = 0;
            int videoHeight = 0;
            Bitmap bitmap;
            // The retriever is released on every exit after it is created: on a bad path, on a
            // skipped duration, and after sampling.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(mediaPath);
            } catch (Exception e) {
                com.winom.olog.Log.error(TAG, "Invalid Video Path: " + mediaPath);
                for (FaceGroupCallback callback : snapshotCallbacks()) {
                    callback.bindName(mediaPath, md5);
                }
                MediaUtils.release(mediaMetadataRetriever);
                return new Pair<>(-1, md5);
            }
            long dateTaken = FileUtils.getVideoDate(mediaPath);

            // If any metadata value is missing or unparsable, the exception is logged and the
            // values not yet set stay 0. Because duration is parsed first, a missing rotation
            // leaves a valid duration but a width and height of 0.
            int duration = 0;
            try {
                String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Integer.parseInt(durationStr);

                // 根据视频的旋转角度交换宽高
                String viewdioVideoRotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                int rotation = Integer.parseInt(viewdioVideoRotation);
                if (rotation == 90 || rotation == 270) {
                    videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                } else {
                    videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
            } catch (Exception e) {
                com.winom.olog.Log.exception(TAG, "ExtractMetadata fail: " + mediaPath, e);
            }

            // Videos with no readable duration, or longer than 120000 ms (two minutes), are
            // skipped.
            if (duration == 0 || duration > 120 * 1000) {
                com.winom.olog.Log.error(TAG, "Video Duration Skip " + mediaPath + " duration: " + duration);
                for (FaceGroupCallback callback : snapshotCallbacks()) {
                    callback.bindName(mediaPath, md5);
                }
                MediaUtils.release(mediaMetadataRetriever);

                return new Pair<>(-1, md5);
            }
            // Example: a duration of 60000 ms with maxTrackFrames 5 gives an interval of 15000, so
            // frames are sampled at 0, 15000, 30000, 45000 and 60000 ms.
            int interval = duration / (maxTrackFrames - 1);
            int frameWidth = videoWidth;
            int frameHeight = videoHeight;
            byte[] previousData = null;
            for (int i = 0; i <= duration; i += interval) {
                // getFrameAtTime takes microseconds, hence ×1000. Since the duration is at most
                // 120000, i × 1000 stays at or below 120,000,000 and fits in an int.
                bitmap = mediaMetadataRetriever.getFrameAtTime(i * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                Bitmap scaleBitmap = BitmapUtils.scaleBitmap(bitmap, FaceLicenseManager.trackIntervalMs);
                if (BitmapUtils.isValidBitmap(scaleBitmap)) {
                    final ImageFeature imageFeature = new ImageFeature(scaleBitmap.getWidth(), scaleBitmap.getHeight(), scaleBitmap.getWidth() * 3);
                    frameWidth = imageFeature.getWidth();
                    frameHeight = imageFeature.getHeight();
                    byte[] curImg = new byte[imageFeature.getStride() * imageFeature.getHeight()];
                    BitmapUtils.toBgr(scaleBitmap, curImg);
                    BitmapUtils.recycleBitmap(scaleBitmap);
                    // Seeking to the closest sync frame can return the same keyframe for nearby
                    // timestamps, so a frame identical byte for byte to the previous one is
                    // skipped.
                    if (Arrays.equals(curImg, previousData)) {
                        continue;
                    }
                    previousData = curImg;
                    // The frame time in ms is added to each face index, so faces from different
                    // frames get distinct indexes. Example: 2 faces at 15000 ms get 15000 and
                    // 15001.
                    faceCount += detectAndStoreFaces(mediaPath, 1, imageFeature, curImg, dateTaken, md5, faceInfoList, i, scale, false);
                }
            }

            for (FaceGroupCallback callback : snapshotCallbacks()) {
                callback.reportStatistics(md5, mediaPath, videoWidth, videoHeight, frameWidth, frameHeight,
                        dateTaken, faceCount, item.getSize(), 1, duration);

                if (faceCount == 0) {
                    callback.onFailure(md5);
                }
            }
            MediaUtils.release(mediaMetadataRetriever);

            return new Pair<>(faceCount, md5);
        }
    }

    /**
     * Drops faces cut off by the image edge, keeps faces whose area ratio is at least scale times
     * the largest ratio, then stamps them and appends them to the shared list. Returns 0 when
     * nothing is detected or nothing is kept.
     */
    private int detectAndStoreFaces(String mediaPath, int mediaType, ImageFeature imageFeature,
                                           byte[] curImg, long dateTaken, String md5, List<IFaceFeatureInfo> faceInfoList,
                                           int offsetForTimeStamp, float scale, boolean checkImageRatioAndFaceSize) {
        final long startDetectOneImg = System.currentTimeMillis();
        FaceFeature[] faces = detectFaces(mediaPath, mediaType, imageFeature, curImg, offsetForTimeStamp);
        final long endDetectOneImg = System.currentTimeMillis();
        if (faces == null || faces.length == 0) {
            return 0;
        }
        // Cached scores are looked up with mediaPath as the key.
        restoreSmileScores(mediaPath, faces);
        List<FaceFeature> result = new LinkedList<>();
        double maxRatio = 0;
        // 过滤被图片边缘截掉的脸
        for (FaceFeature faceFeature: faces) {
            if (faceFeature.getFaceInfo() == null || faceFeature.getFaceInfo().faceRect == null) {
                continue;
            }
            Rect rect = faceFeature.getFaceInfo().faceRect;
            float faceWidth = rect.width();
            // A face may extend past the edge by up to 15% of its width on the left or right, 5%
            // of its height at the top and 10% at the bottom. Example: a 100-wide face with left
            // -10 passes, since the limit is -15; with left -20 it is dropped.
            if (rect.left < -faceWidth * 0.15f) {
                continue;
            }
            if (rect.top < -rect.height() * 0.05f) {
                continue;
            }
            if (rect.right > imageFeature.getWidth() + faceWidth * 0.15f) {
                continue;
            }
            if (rect.bottom > imageFeature.getHeight() + rect.height() * 0.1f) {
                continue;
            }
            // Only faces that pass the edge checks have their area ratio set here and count toward
            // maxRatio.
            double ratio = faceAreaRatio(faceFeature, imageFeature);
            faceFeature.setFaceAreaSize(ratio);
            if (ratio > maxRatio) {
                maxRatio = ratio;
            }
        }
        // Example: maxRatio 8 (percent) and scale 0.5 give a limit of 4, so faces under 4% of the
        // image are dropped. If maxRatio is 0, nothing is kept.
        double limit = maxRatio * scale;
        for (FaceFeature faceFeature: faces) {
            if (maxRatio > 0 && faceFeature.getFaceAreaSize() >= limit) {
                result.add(faceFeature);
            }
        }

        int maxEdge = Math.max(imageFeature.getWidth(), imageFeature.getHeight());
        // This return happens before any face is stamped, announced or appended, so the retry in
        // detectFacesInFile starts clean.
        if (result.size() >= 10 && mediaType == 0 && checkImageRatioAndFaceSize) {
            return -1;
        }
        // 设置人脸特征信息中的md5和日期
        for (final FaceFeature faceFeature : result) {
            faceFeature.setMd5(md5);
            faceFeature.setPhotoTime(dateTaken);
        }

        for (FaceGroupCallback callback : snapshotCallbacks()) {
            callback.onFacesDetected(result);
        }

        // Appends under resultLock because several workers write to the same list.
        synchronized (resultLock) {
            faceInfoList.addAll(result);
            return result.size();
        }
    }

    /**
     * Detection runs only on FaceThreadPool worker threads, using the detector, attribute handle
     * and tracker held by the current thread. It returns null on any other thread or when nothing
     * is found.
     */
    private FaceFeature[] detectFaces(String mediaPath, int mediaType, ImageFeature imageFeature,
                                         byte[] image, int offsetForTimeStamp) {
        boolean fromThreadPool = (Thread.currentThread() instanceof FaceThreadPool.WorkerThread);
        // 仅在检测线程池的线程中进行检测
        if (!fromThreadPool) {
            return null;
        }
        FaceThreadPool.WorkerThread thread = (FaceThreadPool.WorkerThread) Thread.currentThread();
        final FaceInfo[] faceInfos = thread.getDetector().detect(image, FaceLicenseManager.imageFormat,
                imageFeature.getWidth(), imageFeature.getHeight(), imageFeature.getStride(), com.sensetime.faceapi.model.Direction.UP);

        final FaceFeature[] faces;
        if (faceInfos != null && faceInfos.length != 0) {
            faces = new FaceFeature[faceInfos.length];
            for (int i = 0; i < faces.length; i++) {
                final FaceInfo faceInfo = faceInfos[i];
                final FaceAttrInfo attrInfo = thread.getHandle().detect(image, FaceLicenseManager.imageFormat,
                        imageFeature.getWidth(), imageFeature.getHeight(), imageFeature.getStride(), faceInfo);
                byte[] featureBuffer = thread.getTracker().getFeatureBytes(image, FaceLicenseManager.imageFormat, imageFeature.getWidth(), imageFeature.getHeight(), imageFeature.getStride(),
                        faceInfo);
                // 保存检测到的人脸特征信息
                faces[i] = new FaceFeature();
                // Adding the frame offset keeps indexes apart across video frames; for images the
                // offset is 0.
                faces[i].setFaceIndex(i + offsetForTimeStamp);
                faces[i].setFeature(featureBuffer);
                faces[i].setFaceInfo(faceInfo);
                faces[i].setPath(mediaPath);
                faces[i].setType(mediaType);
                // This is the raw number of detections in the image, counted before edge and size
                // filtering.
                faces[i].setFaceCount(faceInfos.length);
                faces[i].setAttrInfo(attrInfo);
            }
        } else {
            faces = null;
        }
        return faces;
    }

    private FaceFeature[] getCachedFaces(String md5) {
        return faceCache.get(md5);
    }

    /**
     * Both arrays are sorted by face rectangle area, largest first, so faces are paired by size
     * rank. The cached array is sorted in place; the detected array is copied first, so the
     * caller's order stays unchanged.
     */
    private void restoreSmileScores(String md5, FaceFeature[] faces) {
        FaceFeature[] cachedFace = getCachedFaces(md5);
        if (cachedFace == null || faces == null || cachedFace.length <= 0 || faces.length <= 0) {
            return;
        }

        // The arguments are reversed to give a descending order by area.
        Comparator<FaceFeature> comparator = (p1, p2) -> Long.compare(p2.getFaceRectArea(), p1.getFaceRectArea());

        FaceFeature[] mFaces = new FaceFeature[faces.length];
        for (int i = 0; i < faces.length; i++) {
            mFaces[i] = faces[i];
        }

        Arrays.sort(mFaces, comparator);
        Arrays.sort(cachedFace, comparator);

        com.winom.olog.Log.debug(TAG, "Save happy score for: " + md5);
        int maxSize = 5;
        // Example: 3 cached faces and 2 detected faces, so the largest detected face takes the
        // largest cached face's smile and face score and the other gets 0. The same happens when
        // more than 5 faces are cached.
        if (cachedFace.length != faces.length || cachedFace.length > maxSize) {
            com.winom.olog.Log.info(TAG, "Found different faces or too many faces: " + md5);
            for (int i = 0; i < faces.length; i++) {
                if (i == 0) {
                    mFaces[i].getAttrInfo().smileScore = cachedFace[i].getAttrInfo().smileScore;
                    mFaces[i].setFaceScore(cachedFace[i].getFaceScore());
                    continue;
                }

                mFaces[i].getAttrInfo().smileScore = 0.0f;
                mFaces[i].setFaceScore(0.0f);
            }
            return;
        }

        // With equal counts of at most 5, each detected face takes the scores of the cached face
        // of the same size rank; pairs with a missing attribute are skipped.
        for (int i = 0; i < cachedFace.length; i++) {
            if (mFaces[i].getAttrInfo() == null || cachedFace[i].getAttrInfo() == null) {
                continue;
            }
            mFaces[i].getAttrInfo().smileScore = cachedFace[i].getAttrInfo().smileScore;
            mFaces[i].setFaceScore(cachedFace[i].getFaceScore());
        }
    }

    public void addListener(GroupController listener) {
        listeners.add(listener);
    }

    public void removeListener(GroupController listener) {
        listeners.remove(listener);
    }

    public void addCallback(FaceGroupCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(FaceGroupCallback callback) {
        callbacks.remove(callback);
    }

    public void clearStopRequest() {
        stopRequested.set(false);
    }

    /**
     * setInterrupted(false) lets a loop paused at 300 files continue. true wakes it and ends the
     * run at the next check.
     */
    public void setInterrupted(boolean interrupted) {
        interruptRequested.set(interrupted);
        synchronized (interruptLock) {
            interruptLock.notifyAll();
        }
    }

    public MutableLiveData<Boolean> getGroupingState() {
        return groupingState;
    }

    /**
     * Entries remain across runs until a run is stopped or interrupted.
     */
    public void putCachedFaces(String key, FaceFeature[] faces) {
        faceCache.put(key, faces);
    }

    /**
     * The flag stays set until clearStopRequest is called, so it also ends runs started later.
     */
    public void requestStop() {
        stopRequested.set(true);
    }

    public boolean isWaitingForImage() {
        return waitingForImage.get();
    }

    public boolean isPaused() {
        return paused.get();
    }

    public boolean isStarted() {
        return started.get();
    }

    public boolean isGrouping() {
        return grouping.get();
    }

    /** 人脸面积占图片面积的百分比 */
    private double faceAreaRatio(FaceFeature faceFeature, ImageFeature imageFeature) {
        if (faceFeature == null || faceFeature.getFaceInfo() == null || faceFeature.getFaceInfo().faceRect == null ||
                imageFeature == null) {
            return 0;
        }
        Rect faceRect = faceFeature.getFaceInfo().faceRect;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        // Face area as a percentage of the image area. Example: a 100×120 face in a 640×480 image
        // gives 12000 / 307200 × 100 ≈ 3.91.
        float ratio = (float) ((faceRect.bottom - faceRect.top) * (faceRect.right - faceRect.left)) / (imageFeature.getWidth() * imageFeature.getHeight()) * 100.0f;
        return ratio;
    }

    /**
     * Orders by group id, highest first, so clustered faces come before unassigned ones.
     */
    private Comparator<IFaceFeatureInfo> groupIdComparator = (p1, p2) -> {
        // Only pairs in which both faces are unassigned fall back to quality.
        if (p1.getGroupId() == 0 && p2.getGroupId() == 0) {
            // Qualities are compared as floats, highest first. The stable sort keeps the order of
            // equal qualities.
            return Float.compare(p2.getQuality(), p1.getQuality());
        }
        // 从大到小进行排序
        return p2.getGroupId() - p1.getGroupId();
    };
}
