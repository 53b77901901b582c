/*
 * Holds a list of album photos with the ArtInfo records whose source is one of those photos, and
 * uses match results to copy group memberships from selected target photos onto those arts.
 * loadArtFromPhotos reads every stored ArtInfo, keeps those found for the given photos, indexes
 * their source photos by md5 and path, optionally sorts, then swaps in the list. buildMatchIndex
 * groups the list by originPath and offers the first item of each group as a match candidate, and
 * setSelected records the targets. loadMatchResult needs both of these to have run. It records
 * each picture-to-target pair and saves a GroupRelationInfo row for each group of the target that
 * the art is not yet in. Indexes are rebuilt whole and swapped in, the larger ones under this
 * object's monitor.
 */
package com.soldelix.bizteacher.ui.art.artdata;

import android.text.TextUtils;

import com.soldelix.bizgroup.model.GroupRelationState;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.winom.olog.Log;
import app.album.mix.ArtSaver;
import app.fentevia.GroupDataManager;
import app.cache.art.ArtInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArtGalleryData {
    // 已选择图片 map<path, item>
    private Map<String, GalleryPhotoItem> selectedArts;

    /**
     * Current photo list; loadArtFromPhotos stores the caller's list itself, so later sorting or
     * clearing acts on that same list.
     */
    private List<GalleryPhotoItem> arts = new ArrayList<>();
    /**
     * Path index of arts, rebuilt only by loadArtFromPhotos; setArts and clearArts leave it as it
     * was, and bindPhoto reads from it.
     */
    private Map<String, GalleryPhotoItem> artsByPath = new HashMap<>();

    // Map<path or md5, GalleryPhotoItem>
    private Map<String, GalleryPhotoItem> artsByKey;
    // Map<md5 or path, ArtInfo>
    private Map<String, ArtInfo> artInfoMap;

    // Map<path, GalleryPhotoItem>: first art of each gene group
    private Map<String, GalleryPhotoItem> geneArts;
    // gene path -> arts mapping.
    private Map<String, List<GalleryPhotoItem>> artsByGeneKey;
    // Map<targetPath, Set<picturePath>>
    private Map<String, Set<String>> picturesByTarget;
    /**
     * Group ids from the feature helper, set by loadGroupIds when a match result is applied;
     * insertRelations writes nothing for a group outside this set and returns 0 when it is empty.
     */
    private Set<Integer> groupIds;

    /**
     * selectedArts, geneArts, artsByGeneKey and groupIds stay null until setSelected,
     * buildMatchIndex and loadGroupIds run, so getSelected, getMatchPathsByTarget and (once a
     * match is recorded) getMatchTargetsByPhoto need those calls first.
     */
    public ArtGalleryData() {
        artsByKey = new HashMap<>();
        artInfoMap = new HashMap<>();
        picturesByTarget = new HashMap<>();
    }

    public boolean isSelected(GalleryPhotoItem item) {
        // A null map (before setSelected) counts as nothing selected; the lookup is by path only,
        // so another item with the same path also reports true.
        return selectedArts != null && selectedArts.get(item.path) != null;
    }

    /**
     * When no photo has an ArtInfo the method returns before any index or the arts list is
     * replaced, so the previous state stays.
     */
    public void loadArtFromPhotos(List<GalleryPhotoItem> photos, boolean needSort) {
        Log.info("ArtGalleryData", "Start loading art from photos.");
        // load art infos from storage
        Map<String, ArtInfo> artinfoMap = loadArtInfoMap();

        List<ArtInfo> artInfos = new ArrayList<>(photos.size());
        // Photos with an ArtInfo add it to artInfos; the rest are keyed by path and md5 in
        // keyedArts.
        Map<String, GalleryPhotoItem> keyedArts = collectUnmatched(photos, artinfoMap, artInfos);

        if (CollectionUtils.isEmpty(artInfos)) {
            return;
        }

        // index art infos and their source photos.
        setArtInfos(artInfos);
        // artInfoMap is rebuilt from only the infos found for these photos, then each info's
        // source photo joins keyedArts before it becomes artsByKey, which findArt reads.
        bindTargets(artInfos, keyedArts);
        if (needSort) {
            // Collections.sort reorders the caller's list in place.
            sortArts(photos);
        }

        synchronized (this) {
            // List and path index swap together so findByPath matches the new list.
            this.arts = photos;
            rebuildPathIndex();
        }
    }

    /**
     * Each key is a picture path looked up in geneArts and each value a target path looked up in
     * selectedArts; without buildMatchIndex and setSelected the whole map is ignored.
     */
    public void loadMatchResult(Map<String, String> map) {
        Log.info("ArtGalleryData", "loadMatchResult");
        applyMatchResult(map);
    }

    /**
     * Only a picture heading a gene group (a key of geneArts) is unlinked; the stored pair is its
     * originPath with targetPath, the same pair linkPicture saves.
     */
    public void unlinkPicture(String targetPath, String picturePath) {
        if (geneArts != null) {
            GalleryPhotoItem picture = geneArts.get(picturePath);
            if (picture != null) {
                // get picture source path of target
                DataCenter.getAccountStorage().getTagCache().removeByGeneAndCollectPath(picture.originPath, targetPath);
            }
        }
    }

    public void removePictureFromTarget(String targetPath, String picturePath) {
        // A missing target is a no-op here and an emptied set stays in the map; the stored link is
        // removed either way.
        Set<String> pictures = picturesByTarget.get(targetPath);
        if (pictures != null) {
            pictures.remove(picturePath);
        }
        Log.info("ArtGalleryData", "[removePictureFromTarget] " + picturesByTarget);
        unlinkPicture(targetPath, picturePath);
    }

    /**
     * Replaces the reference without rebuilding artsByPath, so bindPhoto keeps resolving against
     * the previous list's paths.
     */
    public void setArts(List<GalleryPhotoItem> arts) {
        this.arts = arts;
    }

    public void clearArts(long startTime, long endTime, int type) {
        // Empties the current list in place, which also empties the list the caller gave
        // loadArtFromPhotos; artsByPath still holds the old items.
        this.arts.clear();
    }

    public void setSelected(Set<GalleryPhotoItem> selected) {
        // A new map replaces any earlier selection, so an empty set leaves a non-null empty map:
        // isSelected is false and getSelectedPaths returns null.
        selectedArts = new HashMap<>(selected.size());
        if (CollectionUtils.isEmpty(selected)) {
            return;
        }
        for (GalleryPhotoItem item : selected) {
            // Items without a path cannot be keyed and are dropped; two items with one path keep
            // whichever comes later in iteration.
            if (TextUtils.isEmpty(item.path)) {
                continue;
            }
            selectedArts.put(item.path, item);
        }
    }

    public void linkPicture(String targetPath, String picturePath) {
        if (geneArts != null) {
            GalleryPhotoItem picture = geneArts.get(picturePath);
            if (picture != null) {
                // get picture source path of target
                DataCenter.getAccountStorage().getTagCache().saveGeneAndCollectPath(picture.originPath, targetPath);
            }
        }
    }

    public void addPictureToTarget(String targetPath, String picturePath) {
        // Sets are created on first use; a repeated pair adds nothing to the set, but linkPicture
        // still runs and saves the pair again.
        Set<String> pictures = picturesByTarget.get(targetPath);
        if (pictures == null) {
            pictures = new HashSet<>();
            picturesByTarget.put(targetPath, pictures);
        }
        pictures.add(picturePath);
        Log.info("ArtGalleryData", "[addPictureToTarget] " + picturesByTarget);
        linkPicture(targetPath, picturePath);
    }

    public List<GalleryPhotoItem> getArts() {
        return this.arts;
    }

    public int getArtCount() {
        return this.arts.size();
    }

    /**
     * Must run after the list is loaded and before loadMatchResult, which needs geneArts; returns
     * the paths of the group heads, or null when no art has an originPath.
     */
    public Set<String> buildMatchIndex() {
        // group arts by gene
        artsByGeneKey = new HashMap<>(arts.size());
        for (GalleryPhotoItem item : arts) {
            if (TextUtils.isEmpty(item.path)) {
                Log.info("ArtGalleryData", "Weird, no path for art.");
                continue;
            }
            // All arts sharing one originPath form one gene group; an item without one joins no
            // group and cannot be matched.
            if (item.originPath != null) {
                addToGroup(item.originPath, item);
            } else {
                Log.error("ArtGalleryData", "[getMatchPictures]itemGeneInfo is null: " +
                        item.path);
            }
        }
        // Sorting first makes the lowest sortKey the head that buildGeneIndex picks.
        sortGroupedArts();

        return buildGeneIndex();
    }

    public Collection<GalleryPhotoItem> getSelected() {
        // Throws if setSelected has never run, since selectedArts is then null.
        return selectedArts.values();
    }

    public Set<String> getSelectedPaths() {
        // Returns null, not an empty set, when nothing is selected.
        if (selectedArts != null && selectedArts.size() > 0) {
            Set<String> paths = new HashSet<>();
            for (GalleryPhotoItem item : selectedArts.values()) {
                paths.add(item.path);
            }
            return paths;
        }
        return null;
    }

    /**
     * Collects targets whose recorded pictures include path and whose own md5 belongs to groupId
     * per the task helper; e.g. targets A and B both hold path, A is in groups {2} and B in {2,
     * 7}: groupId 7 yields only B.
     */
    public Set<String> getMatchTargetsByPhoto(String path, int groupId) {
        Log.info("ArtGalleryData", "[getMatchTargetsByPhoto] path: " + path + " groupId: " + groupId);
        Set<String> matchTargets = new HashSet<>();
        if (picturesByTarget != null) {
            for (Map.Entry<String, Set<String>> entry : picturesByTarget.entrySet()) {
                Set<String> pictures = entry.getValue();
                if (pictures != null && pictures.contains(path)) {
                    String targetPath = entry.getKey();
                    // Targets not in the current selection, or without photo info, are skipped
                    // even if they hold the picture.
                    GalleryPhotoItem targetItem = selectedArts.get(targetPath);
                    if (targetItem != null && targetItem.photoInfo != null) {
                        String mD5 = targetItem.photoInfo.getMd5();
                        Set<Integer> targetGroupIds = GroupDataManager.getInstance().getTaskHelper().getGroupIdsByMd5(mD5);
                        Log.info("ArtGalleryData", "[getMatchTargetsByPhoto]targetPath: " + targetPath + " md5: " + mD5 + " targetGroupIds: " + targetGroupIds);
                        if (targetGroupIds.contains(groupId)) {
                            matchTargets.add(targetPath);
                        }
                    }
                }
            }
        }
        return matchTargets;
    }

    /**
     * Returns null when the target has no pictures; needs artsByGeneKey from buildMatchIndex.
     */
    public Set<String> getMatchPathsByTarget(String targetPath) {
        Set<String> picturePaths = picturesByTarget.get(targetPath);
        if (CollectionUtils.isEmpty(picturePaths)) {
            return null;
        }
        Set<String> genePaths = new HashSet<>();
        for (String picture : picturePaths) {
            // A picture resolves to its ArtInfo's gene path when it has one, else to its own path,
            // and every path in that group is added; e.g. a picture whose info gives gene path G,
            // with group G holding three arts, adds all three paths.
            String genePath = picture;
            ArtInfo info = artInfoMap.get(genePath);
            if (info != null && !TextUtils.isEmpty(info.getGenePath())) {
                genePath = info.getGenePath();
            }
            List<GalleryPhotoItem> subs = artsByGeneKey.get(genePath);
            if (CollectionUtils.isEmpty(subs)) {
                continue;
            }
            for (GalleryPhotoItem sub : subs) {
                genePaths.add(sub.path);
            }
        }
        return genePaths;
    }

    /**
     * md5 first, path as fallback; artsByKey holds unmatched photos and the source photos of
     * matched infos, so an item with its own ArtInfo is found only when it is also some info's
     * source.
     */
    private GalleryPhotoItem findArt(String md5, String path) {
        GalleryPhotoItem artItem = null;
        if (!TextUtils.isEmpty(md5)) {
            artItem = artsByKey.get(md5);
        }
        if (artItem == null && !TextUtils.isEmpty(path)) {
            artItem = artsByKey.get(path);
        }
        return artItem;
    }

    /**
     * Null when the item has no ArtInfo or the info's source is not in artsByKey.
     */
    private GalleryPhotoItem findSourceArt(GalleryPhotoItem item) {
        ArtInfo info = GalleryPhotoManager.lookupType(artInfoMap, item);
        if (info == null) {
            return null;
        }
        return findArt(info.getSourceMd5(), info.getSourcePath());
    }

    /**
     * Maps each feature item to its gallery item by md5, falling back to path; items without md5
     * or without a gallery item are skipped. Returns null for empty input, otherwise a HashSet, so
     * equal items collapse.
     */
    public static Collection<GalleryPhotoItem> collectArts(Collection<PhotoFeatureItem> photoFeatureItems) {
        if (CollectionUtils.isEmpty(photoFeatureItems)) {
            return null;
        }
        Set<GalleryPhotoItem> photoItems = new HashSet<>(photoFeatureItems.size());
        for (PhotoFeatureItem item : photoFeatureItems) {
            PhotoInfo info = item.getPhotoInfo();
            if (info == null || TextUtils.isEmpty(info.getMd5())) {
                continue;
            }
            GalleryPhotoItem photoItem = GalleryPhotoManager.getInstance().getPhotoByMd5(info.getMd5());
            if (photoItem == null && !TextUtils.isEmpty(info.getPath())) {
                photoItem = GalleryPhotoManager.getInstance().getPhotoByPath(info.getPath());
            }
            if (photoItem == null) {
                Log.warnFormat("ArtGalleryData", "Weird, can't find gallery info for %s", info.getMd5());
                continue;
            }
            photoItems.add(photoItem);
        }
        return photoItems;
    }

    /**
     * One relation per target group that is in groupIds and that the art is not already in; e.g.
     * target groups {3, 5}, groupIds {3, 4, 5}, art already in {5}: one insert, for group 3, and 1
     * is returned.
     */
    private int insertRelations(GalleryPhotoItem art, Set<GroupRelationState> targetRelation,
                                 Set<GroupRelationState> artRelation) {
        ArtInfo info = GalleryPhotoManager.lookupType(artInfoMap, art);
        if (CollectionUtils.isEmpty(groupIds)) {
            return 0;
        }
        Set<Integer> artGroupIds = null;
        if (!CollectionUtils.isEmpty(artRelation)) {
            artGroupIds = new HashSet<>(artRelation.size());
            for (GroupRelationState s : artRelation) {
                artGroupIds.add(s.groupId);
            }
        }
        int updateCount = 0;
        for (GroupRelationState state : targetRelation) {
            if (!groupIds.contains(state.groupId)
                    || (!CollectionUtils.isEmpty(artGroupIds) && artGroupIds.contains(state.groupId))) {
                continue;
            }
            // With info null, art.photoInfo is non-null here because updateRelationCount returns
            // early otherwise.
            String artMd5 = (info != null ? info.getMd5() : art.photoInfo.getMd5());
            insertRelation(artMd5, state.groupId);
            ++updateCount;
        }
        // Once an art with an ArtInfo gains relations, its PhotoInfo is inserted and attached to
        // the list item if that item had none.
        if (updateCount > 0 && info != null) {
            loadPhotoInfo(info);
        }
        return updateCount;
    }

    private PhotoInfo loadPhotoInfo(ArtInfo info) {
        // bindPhoto runs only when ArtSaver returns a record.
        PhotoInfo photoInfo = ArtSaver.insertPhotoInfo(info);
        if (photoInfo != null) {
            bindPhoto(info, photoInfo);
        }
        return photoInfo;
    }

    private boolean isMatchMapEmpty(Map<String, String> map) {
        // Any one of map, selection or gene heads being empty counts as empty, since updateMatches
        // reads all three.
        return (map == null || map.size() <= 0 || selectedArts == null || selectedArts.size() <= 0
                || geneArts == null || geneArts.size() <= 0);
    }

    private void sortArts(List<GalleryPhotoItem> arts) {
        if (CollectionUtils.isEmpty(arts)) {
            return;
        }
        Collections.sort(arts, new Comparator<GalleryPhotoItem>() {
            @Override
            public int compare(GalleryPhotoItem o1, GalleryPhotoItem o2) {
                // 降序
                findSourceArt(o1);
                findSourceArt(o2);
                // Items sharing originPath keep ascending sortKey order; otherwise the later EXIF
                // date of originPath comes first.
                if (TextUtils.equals(o1.originPath, o2.originPath)) {
                    return Integer.compare(o1.sortKey, o2.sortKey);
                }
                return Long.compare(FileUtils.getExifDate(o2.originPath), FileUtils.getExifDate(o1.originPath));
            }
        });
    }

    private void sortGroupedArts() {
        if (artsByGeneKey == null || artsByGeneKey.size() <= 0) {
            return;
        }
        for (List<GalleryPhotoItem> subArts : artsByGeneKey.values()) {
            if (subArts.size() < 2) {
                continue;
            }
            // Single-item groups are skipped; larger ones sort by ascending sortKey so index 0 is
            // the head.
            Collections.sort(subArts, new Comparator<GalleryPhotoItem>() {
                @Override
                public int compare(GalleryPhotoItem o1, GalleryPhotoItem o2) {
                    return Integer.compare(o1.sortKey, o2.sortKey);
                }
            });
        }
    }

    /**
     * Each pair is recorded and linked before its lookups are checked, so a pair whose source or
     * target is missing is still stored; returns the total number of relations inserted.
     */
    private int updateMatches(Map<String, String> map, Map<String, Set<GroupRelationState>> artRelationMap) {
        // update relations
        int ret = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Log.infoFormat("ArtGalleryData", "Loading match result for: %s, %s", entry.getKey(), entry.getValue());
            // Key is the picture and value the target, so the arguments swap here.
            addPictureToTarget(entry.getValue(), entry.getKey());
            GalleryPhotoItem source = geneArts.get(entry.getKey());
            GalleryPhotoItem picture = selectedArts.get(entry.getValue());
            // The target needs a photo md5, because its group memberships are looked up by md5.
            if (source == null || picture == null || picture.photoInfo == null
                    || TextUtils.isEmpty(picture.photoInfo.getMd5())) {
                Log.error("ArtGalleryData", "Weird, can't find target or picture.");
                continue;
            }

            Integer inc = updateArtRelation(artRelationMap, source, picture);
            if (inc == null) {
                Log.error("ArtGalleryData", "[updateRelationsAfterMatch]updateArtRelation failed");
                continue;
            }
            Log.infoFormat("ArtGalleryData", "Loaded match %d result for: %s, %s", inc, entry.getKey(), entry.getValue());
            ret += inc;
        }
        return ret;
    }

    private Integer updateArtRelation(Map<String, Set<GroupRelationState>> artRelationMap, GalleryPhotoItem source, GalleryPhotoItem picture) {
        // A missing ArtInfo is only logged; getMatchPictures then treats the source as an original
        // and uses it alone.
        if (GalleryPhotoManager.lookupType(artInfoMap, source) == null) {
            Log.error("ArtGalleryData", "Weird, can't find art info.");
        }
        // Expands the source to its whole gene group when its ArtInfo's source photo is found, so
        // every group member may gain relations.
        List<GalleryPhotoItem> arts = getMatchPictures(source);
        return updateRelations(artRelationMap, arts, picture);
    }

    private void applyMatchResult(Map<String, String> map) {
        if (isMatchMapEmpty(map)) {
            return;
        }
        // Relations are read once for the full time range and shared by all pairs; no relations or
        // no group ids end the call with no pair recorded.
        Map<String, Set<GroupRelationState>> artRelationMap = loadRelations();
        if (artRelationMap == null || artRelationMap.size() <= 0) {
            return;
        }
        if (!loadGroupIds()) {
            return;
        }

        int inc = updateMatches(map, artRelationMap);

        Log.info("ArtGalleryData", "updateRelationsAfterMatch: " + inc);
    }

    /**
     * Returns 0 when the target has no group relations; otherwise compares them with the art's
     * relations, keyed by its ArtInfo md5 if it has one, else by its photo md5.
     */
    private int updateRelationCount(Map<String, Set<GroupRelationState>> artRelationMap, GalleryPhotoItem art, GalleryPhotoItem picture) {
        ArtInfo info = GalleryPhotoManager.lookupType(artInfoMap, art);
        Set<GroupRelationState> targetRelation = artRelationMap.get(picture.photoInfo.getMd5());
        if (CollectionUtils.isEmpty(targetRelation)) {
            return 0;
        }
        Set<GroupRelationState> articleRelation;
        if (info != null) {
            articleRelation = artRelationMap.get(info.getMd5());
        } else {
            // original image
            if (art.photoInfo == null) {
                Log.error("ArtGalleryData", "Weird, original image has no photo info: " + art.path);
                // This early return also keeps insertRelations from reading a null photoInfo.
                return 0;
            }
            articleRelation = artRelationMap.get(art.photoInfo.getMd5());
        }
        return insertRelations(art, targetRelation, articleRelation);
    }

    /**
     * Sums inserts over the group; the picture's relations are read again for each art.
     */
    private int updateRelations(Map<String, Set<GroupRelationState>> artRelationMap, List<GalleryPhotoItem> arts, GalleryPhotoItem picture) {
        int ret = 0;
        for (GalleryPhotoItem art : arts) {
            if (GalleryPhotoManager.lookupType(artInfoMap, art) == null) {
                Log.error("ArtGalleryData", "Weird, can't find art info. It shoule be original image");
            }
            int updateCount = updateRelationCount(artRelationMap, art, picture);
            ret += updateCount;
        }
        return ret;
    }

    /**
     * groupId fills both group id fields; class group, retain and face index are set to 0 before
     * the task helper saves the row.
     */
    private void insertRelation(String md5, int groupId) {
        GroupRelationInfo relation = new GroupRelationInfo();
        relation.setGroupId(groupId);
        relation.setStGroupId(groupId);
        relation.setClassGroupId(0);
        relation.setMd5(md5);
        relation.setRetain(0);
        relation.setFaceIndex(0);
        GroupDataManager.getInstance().getTaskHelper().saveEntity(relation);
        Log.infoFormat("ArtGalleryData", "Insert relation %d for %s", groupId, relation.getMd5());
    }

    private void addToGroup(String geneKey, GalleryPhotoItem item) {
        List<GalleryPhotoItem> subArts = artsByGeneKey.get(geneKey);
        if (subArts == null) {
            subArts = new ArrayList<>();
            artsByGeneKey.put(geneKey, subArts);
        }
        subArts.add(item);
    }

    private void bindPhoto(ArtInfo artInfo, PhotoInfo photoInfo) {
        // Only an item still lacking photo info gets one; the lookup uses artsByPath, so an item
        // that arrived through setArts is not found.
        GalleryPhotoItem localArt = findByPath(artInfo.getPath());
        if (localArt != null && localArt.photoInfo == null) {
            Log.infoFormat("ArtGalleryData", "Bind photo info to %s ", artInfo.getPath());
            localArt.photoInfo = photoInfo;
        }
    }

    /**
     * Items without a path are left out; a repeated path keeps the later item.
     */
    private void rebuildPathIndex() {
        artsByPath.clear();
        if (CollectionUtils.isEmpty(arts)) {
            return;
        }
        for (GalleryPhotoItem item : arts) {
            if (TextUtils.isEmpty(item.path)) {
                continue;
            }
            artsByPath.put(item.path, item);
        }
    }

    /**
     * Each info is stored under both md5 and path, so one info may fill two entries; a key shared
     * by two infos keeps the later one.
     */
    private Map<String, ArtInfo> buildArtInfoMap(List<ArtInfo> artInfoList) {
        Map<String, ArtInfo> artinfoMap = new HashMap<>(artInfoList.size());
        for (ArtInfo info : artInfoList) {
            if (!TextUtils.isEmpty(info.getMd5())) {
                artinfoMap.put(info.getMd5(), info);
            }
            if (!TextUtils.isEmpty(info.getPath())) {
                artinfoMap.put(info.getPath(), info);
            }
        }
        return artinfoMap;
    }

    private void setArtInfos(List<ArtInfo> artInfoList) {
        // Built outside the lock and swapped in whole.
        Map<String, ArtInfo> newInfoMap = buildArtInfoMap(artInfoList);
        synchronized (this) {
            artInfoMap = newInfoMap;
        }
    }

    /**
     * On an empty result the earlier groupIds stay, and false stops applyMatchResult.
     */
    private boolean loadGroupIds() {
        Set<Integer> tempGroupIds = GroupDataManager.getInstance().getFeatureHelper().getGroupIds();
        if (CollectionUtils.isEmpty(tempGroupIds)) {
            return false;
        }
        groupIds = tempGroupIds;
        return true;
    }

    // keys photos without art info by path and md5; found art infos go to outArtInfos
    private Map<String, GalleryPhotoItem> collectUnmatched(List<GalleryPhotoItem> srcArts, Map<String, ArtInfo> artInfoMap, List<ArtInfo> outArtInfos) {
        Map<String, GalleryPhotoItem> keyedArts = new HashMap<>(srcArts.size());
        long minTime = Long.MAX_VALUE, maxTime = 0;
        for (GalleryPhotoItem item : srcArts) {
            minTime = Math.min(minTime, item.timeMillis);
            maxTime = Math.max(maxTime, item.timeMillis);
            ArtInfo info = GalleryPhotoManager.lookupType(artInfoMap, item);
            // A nonzero sortKey without an ArtInfo is only logged; the item is still keyed as
            // unmatched.
            if (info == null && item.sortKey != 0) {
                Log.warn("ArtGalleryData", "Weird, art info not match.");
            }
            if (info == null) {
                if (!TextUtils.isEmpty(item.path)) {
                    keyedArts.put(item.path, item);
                }
                if (item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.getMd5())) {
                    keyedArts.put(item.photoInfo.getMd5(), item);
                }
            } else {
                outArtInfos.add(info);
            }
        }
        return keyedArts;
    }

    /**
     * Looks up each info's source photo through GalleryPhotoManager, md5 then path, and adds it to
     * keyedArts, overwriting equal keys; infos whose source is not found are skipped.
     */
    private void bindTargets(List<ArtInfo> artInfos, Map<String, GalleryPhotoItem> keyedArts) {
        long minTime = Long.MAX_VALUE, maxTime = 0;
        for (ArtInfo info : artInfos) {
            GalleryPhotoItem item = findGalleryInfo(info.getSourceMd5(), info.getSourcePath());
            if (item == null) {
                continue;
            }
            minTime = Math.min(minTime, item.timeMillis);
            maxTime = Math.max(maxTime, item.timeMillis);
            if (!TextUtils.isEmpty(item.path)) {
                keyedArts.put(item.path, item);
            }
            if (item.photoInfo != null && !TextUtils.isEmpty(item.photoInfo.getMd5())) {
                keyedArts.put(item.photoInfo.getMd5(), item);
            }
        }

        synchronized (this) {
            // The map built in collectUnmatched becomes artsByKey itself.
            this.artsByKey = keyedArts;
        }
    }

    private GalleryPhotoItem findByPath(String path) {
        return artsByPath.get(path);
    }

    private Map<String, ArtInfo> loadArtInfoMap() {
        List<ArtInfo> infos = queryArtInfos();
        return buildArtInfoMap(infos);
    }

    private List<ArtInfo> queryArtInfos() {
        return DataCenter.getAccountStorage().getGroupCache().findByTimeRange(0L, Long.MAX_VALUE, -1);
    }

    /**
     * Same md5-then-path order as findArt, but against GalleryPhotoManager, so it can find photos
     * outside this list.
     */
    private GalleryPhotoItem findGalleryInfo(String md5, String path) {
        GalleryPhotoItem artItem = null;
        if (!TextUtils.isEmpty(md5)) {
            artItem = GalleryPhotoManager.getInstance().getPhotoByMd5(md5);
        }
        if (artItem == null && !TextUtils.isEmpty(path)) {
            artItem = GalleryPhotoManager.getInstance().getPhotoByPath(path);
        }
        return artItem;
    }

    private Map<String, Set<GroupRelationState>> loadRelations() {
        // Relations keyed by md5, the way updateRelationCount reads them.
        return GroupDataManager.getInstance().getTaskHelper().getGroupRelations(0L, Long.MAX_VALUE, false);
    }

    /**
     * 通过原图查找基因图/基因图的原图
     * item 原图/基因图
     */
    private List<GalleryPhotoItem> getMatchPictures(GalleryPhotoItem item) {
        // Returns just the item when it has no ArtInfo, when its source is not in artsByKey, or
        // when no group is keyed by the source's path; otherwise the whole group, which
        // buildMatchIndex keyed by originPath.
        ArtInfo info = GalleryPhotoManager.lookupType(artInfoMap, item);
        List<GalleryPhotoItem> subArts = new ArrayList<>();
        if (info == null) {
            Log.warn("ArtGalleryData", "[getMatchPictures]artinfo is null, it should be original pic");
            subArts.add(item);
        } else {
            // get original image.
            GalleryPhotoItem source = findArt(info.getSourceMd5(), info.getSourcePath());
            if (source == null) {
                Log.warnFormat("ArtGalleryData", "Weird, Can't find source for %s after matching.", info.getPath());
                subArts.add(item);
            } else {
                List<GalleryPhotoItem> geneGroup = artsByGeneKey.get(source.path);
                if (geneGroup == null) {
                    Log.warnFormat("ArtGalleryData", "Weird, Can't find arts of source %s", source.path);
                    subArts.add(item);
                } else {
                    subArts.addAll(geneGroup);
                }
            }
        }
        return subArts;
    }

    private Set<String> buildGeneIndex() {
        // With no groups, null is returned and geneArts keeps its earlier value; otherwise
        // geneArts is rebuilt from each group's index-0 item.
        if (artsByGeneKey != null && artsByGeneKey.size() > 0) {
            Set<String> pathsForMatch = new HashSet<>();
            // group header info.
            geneArts = new HashMap<>(artsByGeneKey.size());
            for (List<GalleryPhotoItem> items : artsByGeneKey.values()) {
                // Each list holds at least one item, since addToGroup creates a list only to add
                // to it.
                GalleryPhotoItem item = items.get(0);
                geneArts.put(item.path, item);
                pathsForMatch.add(item.path);
            }
            return pathsForMatch;
        }
        return null;
    }
}
