/*
 * Splits a run of photos into groups whose sizes match the image counts of the available body
 * layouts, then picks one layout for each group. The constructor buckets layouts by image count.
 * combine asks composeLayout for the group sizes and walks the photos in order, one group at a
 * time. Where several layouts compete, it scores them against the photos' sizes and face
 * rectangles with LQFaceShapeMatcher. It returns the distinct chosen layouts and, for each group,
 * an index into them. Failures return null.
 */
package com.soldelix.tonot.libmediaeffect.largePicture;

import android.graphics.RectF;
import android.util.Pair;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import com.soldelix.tonot.libmediaeffect.matcher.LQFaceShapeMatcher;
import com.winom.olog.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class LQLPLayoutCombiner {

    private static final String TAG = "LQPictureLayoutCombiner";

    /**
     * The key is a layout's image count, and the value holds every layout with that many images,
     * in input order.
     */
    private SparseArray<ArrayList<LQLPBodyInfo>> mBodyInfos = new SparseArray<>();

    public LQLPLayoutCombiner(ArrayList<LQLPBodyInfo> infos) {
        for (LQLPBodyInfo info : infos) {
            ArrayList<LQLPBodyInfo> currentInfos = mBodyInfos.get(info.getImages().size());
            if (currentInfos == null) {
                currentInfos = new ArrayList<>();
                mBodyInfos.append(info.getImages().size(), currentInfos);
            }
            currentInfos.add(info);
        }
    }

    /**
     * 将图片数拆分为各布局的图片数，并调整其排列顺序
     */
    private ArrayList<Integer> composeLayout(int count, boolean rand) {
        // Keys are sorted largest first, so the greedy scan below tries larger groups before
        // smaller ones.
        Integer[] keys = new Integer[mBodyInfos.size()];
        for (int i = 0; i < mBodyInfos.size(); ++i) {
            keys[i] = mBodyInfos.keyAt(i);
        }
        Arrays.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                if (o1.equals(o2)) {
                    return 0;
                } else {
                    return o1 < o2 ? 1 : -1;
                }
            }
        });

        boolean currentResult;
        ArrayList<Integer> out = new ArrayList<>();
        int currentMax = 0;
        int circle = 0;
        // Each pass takes the largest image count that is strictly below the remaining count.
        // Example with counts {3,2,1} and 6 photos: 3 is taken (3 left), then 2 (1 left), then no
        // key is below 1 and the loop stops. A count equal to the remainder is skipped by the
        // strict test.
        do {
            ++circle;
            currentResult = true;
            for (int i = 0; i < keys.length; ++i) {
                Integer key = keys[i];
                if (key >= count) {
                    continue;
                } else {
                    out.add(key);
                    count -= key;
                    currentResult = false;
                    break;
                }
            }
            if (currentResult == false && count != 0) {
                currentMax++;
                continue;
            }
            break;
        } while (currentMax < 2000);

        // When the pass counter reaches 2000, an empty list is returned, and combine reports that
        // as a failure.
        if (2000 == circle) {
            Logger2.error(TAG, "compose layout over max count");
            return new ArrayList<>();
        }

        // Any remainder is filled with the smallest image count, which may overshoot. With counts
        // {4,2} and 5 photos, 4 is taken and then 2 is added once, for a total of 6.
        if (count > 0) {
            Integer eKey = keys[keys.length - 1];
            for (;count > 0; count -= eKey) {
                out.add(eKey);
            }
        }

        // The list is non-increasing here: each greedy pick is at most the one before it, and the
        // filler is the smallest count. Each step appends the first remaining entry that is
        // strictly smaller than the last one appended, or else the front entry. So [3,3,2,2,1]
        // becomes [3,2,1,3,2].
        if (rand) {
            ArrayList<Integer> resultList = new ArrayList<>();
            resultList.add(out.remove(0));
            while (out.size() != 0) {
                int tail = resultList.size() - 1;
                int size = out.size();
                currentResult = true;
                for (int i = 0; i < size; ++i) {
                    int nextIndex = resultList.get(tail);
                    if (nextIndex <= out.get(i)) {
                        continue;
                    } else {
                        resultList.add(out.remove(i));
                        currentResult = false;
                        break;
                    }
                }
                if (currentResult) {
                    resultList.add(out.remove(0));
                }
            }
            return resultList;
        } else {
            ArrayList<Integer> resultList = new ArrayList<>();
            resultList.add(out.remove(0));
            while (out.size() != 0) {
                int tail = resultList.size() - 1;
                int size = out.size();
                currentResult = true;
                for (int i = size - 1; i > -1; --i) {
                    int nextIndex = resultList.get(tail);
                    if (nextIndex >= out.get(i)) {
                        continue;
                    } else {
                        resultList.add(out.remove(i));
                        currentResult = false;
                        break;
                    }
                }
                if (currentResult) {
                    resultList.add(out.remove(0));
                }

            }
            return resultList;
        }
    }

    /**
     * imgsSize and faceRect must be parallel lists with one entry per photo, and preview selects
     * the reordering branch of composeLayout. The result has one index per group, in the group
     * order.
     */
    public Pair<ArrayList<LQLPBodyInfo>, ArrayList<Integer>> combine(ArrayList<Size> imgsSize, ArrayList<RectF> faceRect, boolean preview) {
        if (imgsSize.size() != faceRect.size()) {
            Logger2.error(TAG, "image size face rect not equal " + imgsSize.size() + " " + faceRect.size());
            return null;
        }

        ArrayList<Integer> start1 = composeLayout(imgsSize.size(), preview);
        if (start1.isEmpty()) {
            Logger2.error(TAG, "compose layout failed " + imgsSize.size() + " " + preview + " " + mBodyInfos.toString());
            return null;
        }

        ArrayList<LQLPBodyInfo> infos = new ArrayList<>();
        ArrayList<Integer> infoIndex = new ArrayList<>();
        int currentIndex = 0;
        // currentIndex points at the first photo of the current group and wraps to 0 when the
        // groups add up to more than the photos.
        for (Integer key : start1) {
            ArrayList<LQLPBodyInfo> infos2 = mBodyInfos.get(key);
            if (infos2 == null || infos2.isEmpty()) {
                Logger2.error(TAG, "no layout widget count " + key);
                return null;
            }
            LQLPBodyInfo bestBodyInfo = null;
            // With a single candidate there is nothing to score, but currentIndex still advances
            // so that later groups read the right photos.
            if (1 == infos2.size()) {
               bestBodyInfo = infos2.get(0);
                boolean unique = true;
                int sameIndex = -1;
                // Layouts are deduplicated by name: a group that reuses an already chosen layout
                // gets that layout's existing index instead of a second copy.
                for (int i = 0; i < infos.size(); ++i) {
                    if (0 != bestBodyInfo.getLayout().compareTo(infos.get(i).getLayout())) {
                        continue;
                    }
                    unique = false;
                    sameIndex = i;
                    break;
                }
                if (!unique) {
                    infoIndex.add(sameIndex);
                } else {
                    infos.add(bestBodyInfo);
                    infoIndex.add(infos.size() - 1);
                }
                currentIndex = (currentIndex + key) % imgsSize.size();
                continue;
            }
            // Because best starts below zero, any score above -0.1 replaces it, and ties keep the
            // earlier layout since the test is strict.
            float best = -0.1f;
            ArrayList<SizeF> sizes = new ArrayList<>();
            ArrayList<RectF> rects = new ArrayList<>();
            // Collects the sizes and face rectangles of this group's key photos, wrapping from the
            // last photo back to the first.
            for (int i = 0; i < key; ++i) {
                sizes.add(new SizeF(imgsSize.get(currentIndex).getWidth(), imgsSize.get(currentIndex).getHeight()));
                rects.add(faceRect.get(currentIndex));
                ++currentIndex;
                if (currentIndex >= imgsSize.size()) {
                    currentIndex = 0;
                }
            }
            for (LQLPBodyInfo b : infos2) {
                ArrayList<LQLPBodyImage> bbi = b.getImages();
                ArrayList<SizeF> layoutSize = new ArrayList<>();
                for (LQLPBodyImage i : bbi) {
                    layoutSize.add(new SizeF(i.getWidth(), i.getHeight()));
                }
                // The highest match score between these photos and the layout's slot sizes wins.
                float f = LQFaceShapeMatcher.match(sizes, rects, layoutSize, key);
                if (f > best) {
                    best = f;
                    bestBodyInfo = b;
                }
            }
            // Only reached when no candidate scored above -0.1.
            if (bestBodyInfo == null) {
                Logger2.warn(TAG, "failed to best using first");
                bestBodyInfo = infos2.get(0);
            }
            boolean unique = true;
            int sameIndex2 = -1;
            for (int i = 0; i < infos.size(); ++i) {
                if (0 == bestBodyInfo.getLayout().compareTo(infos.get(i).getLayout())) {
                    unique = false;
                    sameIndex2 = i;
                    break;
                }
            }
            if (!unique) {
                infoIndex.add(sameIndex2);
            } else {
                infos.add(bestBodyInfo);
                infoIndex.add(infos.size() - 1);
            }
        }
        return new Pair<ArrayList<LQLPBodyInfo>, ArrayList<Integer>>(infos, infoIndex);
    }
}
