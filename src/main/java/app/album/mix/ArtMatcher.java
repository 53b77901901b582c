/*
 * Pairs each picture path with the art (target) path whose image features match it best, using a
 * native feature detector and matcher. The match method runs everything in order: it starts the
 * worker pool, resets the feature structures, loads face relations for the targets, and detects
 * features for targets and then pictures in parallel. After the pool is shut down, the two feature
 * arrays go to the matcher, and its index result is mapped back to paths. Worker threads and the
 * calling thread share the feature arrays, the path maps and the atomic counters, and progress
 * goes to the listener from both.
 */
package app.album.mix;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.libmediaeffect.pictureMatcher.LQPictureFeatureArray;
import com.soldelix.tonot.libmediaeffect.pictureMatcher.LQPictureMatcher;
import com.winom.olog.Log;
import app.fentevia.GroupDataManager;
import app.statistics.StatisticsUploader;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The art matcher correlates art and picture by image matching.
 */
public class ArtMatcher {

    /**
     * The matching progress.
     */
    public static class MatchProgress {
        /**
         * Detect stages report targets plus pictures as the total; match stages report the picture
         * count.
         */
        public int total;
        public int done;
        /**
         * Either TYPE_DETECT or TYPE_MATCH.
         */
        public int type;

        public MatchProgress(int type, int done, int total) {
            this.type = type;
            this.done = done;
            this.total = total;
        }

        static final int TYPE_DETECT = 1;
        static final int TYPE_MATCH = 2;
    }

    /**
     * The listener to matching events.
     */
    public interface MatchListener {
        /**
         * Called on each detect or match progress.
         * @param progress the progress.
         */
        void onProgress(MatchProgress progress);
    }

    // The root tag.
    private static final String TAG = "ArtMatcher";

    // The full detector rect.
    private RectF fullRect = new RectF(0, 0, 1, 1);
    // The thread manager to detect in parallel.
    private MatcherThreadManager threadManager;
    // The match listener.
    private MatchListener listener;
    // The total count of targets and pictures to detect.
    private int totalCount;
    // The picture count.
    private int pictureCount;

    // The detect/match done count.
    private final AtomicInteger detectDoneCount = new AtomicInteger(0);
    /**
     * Incremented once for each progress callback from the matcher.
     */
    private final AtomicInteger matchDoneCount = new AtomicInteger(0);

    // The target/picture features.
    private LQPictureFeatureArray targetFeatures;
    /**
     * Appended in the order detections finish, not the order of the input set, so a position here
     * only means something through picturePaths.
     */
    private LQPictureFeatureArray pictureFeatures;
    // The target/picture paths.
    private Map<Integer, String> targetPaths;
    /**
     * Maps a position in pictureFeatures to its file path; the key always equals the count of
     * entries present when the path was added.
     */
    private Map<Integer, String> picturePaths;
    // The target path -> relation.
    private Map<String, GroupRelationInfo> relations;

    private void detectAll(Set<String> source, LQPictureFeatureArray target,
                           Map<Integer, String> paths, boolean rect) {
        // Each submission takes a permit and each finished task returns one, so at most
        // DETECTOR_COUNT detections are queued or running at once.
        Semaphore semaphore = new Semaphore(MatcherThreadManager.DETECTOR_COUNT);
        for (String item : source) {
            semaphore.acquireUninterruptibly();
            threadManager.submit(() -> detectOne(rect, item, paths, target, semaphore));
        }
        // Taking every permit blocks until all submitted tasks have released theirs, which makes
        // this method return only after the whole set is detected.
        semaphore.acquireUninterruptibly(MatcherThreadManager.DETECTOR_COUNT);
    }

    /**
     * True when any edge lies at or beyond the image width or height; an edge exactly equal to the
     * width already counts as out of range.
     */
    private boolean willNotDraw(Rect rect, float width, float height) {
        return rect.right >= width || rect.bottom >= height
                || rect.left >= width || rect.top >= height;
    }

    /**
     * Builds a normalized crop around the target's face that widens sideways and runs far down, or
     * returns null if any input is missing or bad. For example, a face (100, 50, 200, 150) in a
     * 1000x2000 image gives left 100-150=-50 clamped to 0, right 200+150=350, bottom 150+100*6=750
     * and top 50. That yields (0, 0.025, 0.35, 0.375).
     */
    private RectF computeFaceRect(String path) {
        GroupRelationInfo item = relations.get(path);
        if (item == null || item.getFaceInfo() == null || item.getFaceInfo().faceRect == null) {
            return null;
        }
        GalleryPhotoItem photo = GalleryPhotoManager.getInstance().getPhotoByPath(path);
        if (photo == null || photo.photoInfo == null) {
            Log.warnFormat(TAG, "Weird, can't get photo info of %s.", path);
            return null;
        }
        Rect rect = item.getFaceInfo().faceRect;
        // The crop size is used first; a zero or negative crop size falls back to the full image
        // size.
        float width = photo.photoInfo.getCropWidth();
        float height = photo.photoInfo.getCropHeight();
        if (width <= 0 || height <= 0) {
            width = photo.photoInfo.getWidth();
            height = photo.photoInfo.getHeight();
        }
        if (width <= 0 || height <= 0) {
            Log.warnFormat(TAG, "Weird, can't find width/path for %s.", photo.photoInfo.getMd5());
            return null;
        }
        if (willNotDraw(rect, width, height)) {
            Log.warnFormat(TAG, "Weird, face rect of %s out of range.", photo.photoInfo.getMd5());
            return null;
        }
        float faceWidth = rect.width();
        float top = rect.top;
        float left = rect.left - faceWidth * 1.5f;
        float right = rect.right + faceWidth * 1.5f;
        float bottom = rect.bottom + rect.height() * 6;
        // Only left, right and bottom are clamped; top is kept from the face rect.
        if (left < 0) left = 0;
        if (bottom > height) bottom = height;
        if (right > width) right = width;
        return new RectF(left / width, top / height, right / width, bottom / height);
    }

    /**
     * Returns the single relation for this md5 that has face info. It returns null when there is
     * none, and also when two or more have face info, so ambiguous faces never pick a crop.
     */
    private GroupRelationInfo findRelation(String md5) {
        List<GroupRelationInfo> items = GroupDataManager.getInstance()
                .getTaskHelper().listByMd5(md5);
        if (CollectionUtils.isEmpty(items)) {
            Log.warnFormat(TAG, "Weird, can't find relation of %s", md5);
            return null;
        }
        GroupRelationInfo relation = null;
        for (GroupRelationInfo item : items) {
            if (item.getFaceInfo() == null) {
                continue;
            }
            if (relation == null) {
                relation = item;
            } else {
                Log.infoFormat(TAG, "Found multi relations of %s, skip.", md5);
                return null;
            }
        }
        return relation;
    }

    /**
     * Gives each match call fresh arrays and maps, sized by the input counts.
     */
    private void initStructures(int targetSize, int pictureSize) {
        targetFeatures = new LQPictureFeatureArray();
        targetPaths = new HashMap<>(targetSize);
        pictureFeatures = new LQPictureFeatureArray();
        picturePaths = new HashMap<>(pictureSize);
        new FloatPreference();
    }

    /**
     * Runs on a pool thread. The cast only holds because MatcherThreadManager builds every pool
     * thread as a DetectorWorker with its own detector.
     */
    private void detectOne(boolean rect, String path, Map<Integer, String> paths,
                           LQPictureFeatureArray target, Semaphore semaphore) {
        LQPictureFeatureArray source = new LQPictureFeatureArray();
        MatcherThreadManager.DetectorWorker worker =
                (MatcherThreadManager.DetectorWorker)Thread.currentThread();
        try {
            RectF select = rect ? computeFaceRect(path) : fullRect;
            // Pictures, and targets with no usable face relation, are detected over the full
            // frame.
            if (select == null) {
                select = fullRect;
            }
            Log.infoFormat(TAG, "Start detecting: %s, %s", path, select.toString());
            if (worker.getDetector().detect(path, 1000, select, source)) {
                // The put and the append must happen together under one lock. Otherwise the key
                // from paths.size() could drift from the feature's position in the array while
                // detections finish at the same time.
                synchronized (ArtMatcher.this) {
                    paths.put(paths.size(), path);
                    target.append(source);
                }
            } else {
                Log.error(TAG, "Detect failed.");
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            System.runFinalization();
            Log.error(TAG, "Detect OOM: " + MemoryUtils.getMemoryInfo());
        } finally {
            notifyProgress(MatchProgress.TYPE_DETECT,
                    detectDoneCount.incrementAndGet(), totalCount);
            source.release();
            semaphore.release();
        }
        Log.info(TAG, "End detecting: " + path);
    }

    /**
     * Ignores the matcher's own done and total values and counts its calls against pictureCount
     * instead.
     */
    private void onMatchProgress(int done, int total) {
        notifyProgress(MatchProgress.TYPE_MATCH, matchDoneCount.incrementAndGet(), pictureCount);
    }

    /**
     * Maps target paths to their single face relation. Targets that lack an md5 or a unique face
     * relation are left out, which makes computeFaceRect return null for them.
     */
    private void loadRelations(Collection<String> targets) {
        relations = new HashMap<>(targets.size());
        for (String item : targets) {
            GalleryPhotoItem photo = GalleryPhotoManager.getInstance().getPhotoByPath(item);
            if (photo == null || photo.photoInfo == null
                    || TextUtils.isEmpty(photo.photoInfo.getMd5())) {
                Log.warnFormat(TAG, "Weird, can't get md5 of %s", item);
                continue;
            }
            GroupRelationInfo relation = findRelation(photo.photoInfo.getMd5());
            if (relation != null) {
                relations.put(item, relation);
            }
        }
        Log.infoFormat(TAG, "Loaded %d relations for %d targets.", relations.size(), targets.size());
    }

    private Map<String, String> runMatching() {
        LQPictureMatcher matcher = new LQPictureMatcher();
        if (!matcher.isValid()) {
            Log.error(TAG, "Create matcher failed.");
            return null;
        }
        Log.infoFormat(TAG, "Start matching, target: %d, picture: %d",
                targetPaths.size(), picturePaths.size());
        // result[i] is the picture at position i in pictureFeatures, and its value is a position
        // in targetFeatures, or -1 for no match.
        int[] result = matcher.match(targetFeatures, pictureFeatures, this::onMatchProgress);
        matcher.release();
        Log.info(TAG, "End matching.");
        // Reports the match stage as complete whatever count the callbacks reached.
        notifyProgress(MatchProgress.TYPE_MATCH, pictureCount, pictureCount);
        // A result shorter than the number of detected pictures is treated as a failed match.
        if (result.length < picturePaths.size()) {
            Log.info(TAG, "Match failed.");
            return null;
        }
        Map<String, String> matched = new HashMap<>(result.length);
        for (int i = 0; i < result.length; ++i) {
            if (result[i] == -1) {
                continue;
            }
            String picturePath = picturePaths.get(i);
            String artPath = targetPaths.get(result[i]);
            // An index with no path in either map is logged and dropped rather than stored as an
            // empty mapping.
            if (TextUtils.isEmpty(picturePath) || TextUtils.isEmpty(artPath)) {
                Log.errorFormat(TAG, "Picture or target not match: %d:%d", i, result[i]);
            } else {
                matched.put(picturePath, artPath);
            }
        }
        return matched;
    }

    /**
     * Called from pool threads during detection, so the listener also runs on those threads, not
     * only on the caller's.
     */
    private void notifyProgress(int type, int done, int total) {
        if (listener != null) {
            listener.onProgress(new MatchProgress(type, done, total));
        }
    }

    /**
     * A new manager is made for every match call and released after detection.
     */
    private void startThreads() {
        threadManager = new MatcherThreadManager();
        threadManager.open(MatcherThreadManager.DETECTOR_COUNT);
    }

    private void releaseThreads() {
        if (threadManager != null) {
            threadManager.release();
        }
    }

    /**
     * value0 and value1 are the detect and match times in ms, value2 and value3 are the detected
     * target and picture counts, and spent_n is the total time.
     */
    private void reportCost(long detectCost, long matchCost) {
        Map<String, String> params = new HashMap<>();
        params.put("event", "ArtMatchCost");
        params.put("value0", String.valueOf(detectCost));
        params.put("value1", String.valueOf(matchCost));
        params.put("value2", String.valueOf(targetPaths.size()));
        params.put("value3", String.valueOf(picturePaths.size()));
        params.put("spent_n", String.valueOf(detectCost + matchCost));
        StatisticsUploader.INSTANCE.logParams(params);
    }

    /**
     * Gets the correlations of picture-target.
     *
     * @param targets the target paths.
     * @param pictures the picture paths.
     * @return picture path -> target path.
     */
    public Map<String, String> match(Set<String> targets, Set<String> pictures) {
        // A null or empty set on either side returns null before any thread is started.
        if (CollectionUtils.isEmpty(targets) || CollectionUtils.isEmpty(pictures)) {
            return null;
        }
        Log.info(TAG, "Start match.");
        startThreads();
        initStructures(targets.size(), pictures.size());
        long startAt = System.currentTimeMillis();
        // Must run before the target detection, because computeFaceRect reads the relations map
        // while detecting targets.
        loadRelations(targets);
        totalCount = targets.size() + pictures.size();
        pictureCount = pictures.size();
        notifyProgress(MatchProgress.TYPE_DETECT,0, totalCount);
        // Targets are cropped to the face area and pictures use the full frame; the two passes run
        // one after the other.
        detectAll(targets, targetFeatures, targetPaths, true);
        detectAll(pictures, pictureFeatures, picturePaths, false);
        // Blocks until the pool stops, so no detection can still be appending when matching reads
        // the arrays.
        releaseThreads();
        // Inputs that were not empty can still end here if every detection in one group failed.
        if (targetPaths.size() <= 0 || picturePaths.size() <= 0) {
            Log.info(TAG, "match failed");
            return null;
        }
        long detectAt = System.currentTimeMillis();
        Map<String, String> result = runMatching();
        reportCost(detectAt - startAt, System.currentTimeMillis() - detectAt);
        return result;
    }

    /**
     * Must be set before match is called to receive its progress; null turns reporting off.
     */
    public void setListener(MatchListener listener) {
        this.listener = listener;
    }
}
