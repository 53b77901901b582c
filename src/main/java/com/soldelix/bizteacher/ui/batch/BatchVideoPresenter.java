/*
 * Supplies a batch video picker with a class's linked entities as sorted name items and with image
 * and video files scanned from the device media store. loadClasses picks a class, preferring the
 * stored current class id, and chains into loadChildrenOfClass; loadVideos scans unless the mode
 * is data. Mode, editItems and selectedVideos are set by the caller beforehand and decide which
 * scanned items are marked selected, and selectedVideos is also edited in place by
 * BatchVideoAdapter. View callbacks here arrive on background threads, not the main thread.
 */
package com.soldelix.bizteacher.ui.batch;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchEditVideoItem;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.winom.olog.Log;
import app.download.EntityBiz;
import app.util.AppProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatchVideoPresenter extends BasePresenter<BatchVideoView> {
    private static String TAG = "BatchVideoPresenter";
    /**
     * Shared with BatchVideoAdapter, which reads and edits it through getSelectedVideos;
     * setSelectedVideos swaps the whole list.
     */
    private List<BatchVideoItem> selectedVideos = new ArrayList<>();
    /**
     * Compared against data, add and modify; loadVideos calls equals on it, so it must be set
     * before that call.
     */
    private String mode;
    private List<BatchEditVideoItem> editItems = new ArrayList<>();
    private EntityDao entityStore;
    private EntityRelationDao classStore;

    public BatchVideoPresenter(BatchVideoView baseView) {
        super(baseView);
        this.entityStore = DataCenter.getAccountStorage().getEntityDao();
        this.classStore = DataCenter.getAccountStorage().getEntityRelationDao();
    }

    public List<BatchEditVideoItem> getEditItems() {
        return editItems;
    }

    public List<BatchVideoItem> getSelectedVideos() {
        return selectedVideos;
    }

    public String getMode() {
        return mode;
    }

    @SuppressLint("CheckResult")
    public void loadChildrenOfClass(String clsId) {
        Log.info(TAG, "loadChildrenOfClass ----> start classId = " + clsId);
        // Both the work and the result handling run on the io scheduler, so getPersonSuccess and
        // getPersonFail are called off the main thread. A null relation list makes fromCallable
        // fail, which lands in onGetPersonError.
        io.reactivex.Observable.fromCallable(() -> queryClassChildren(clsId))
                .map(list -> {
                    List<String> uidList = new ArrayList<>();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        EntityRelation rel = (EntityRelation) it.next();
                        uidList.add(rel.getEntityB());
                    }
                    return uidList;
                })
                .flatMap(list -> EntityBiz.loadEntityInfos(list))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(list -> onChildrenLoaded(clsId, list), err -> onGetPersonError(clsId, err));
    }

    private void onGetPersonError(String classId, Throwable throwable) throws Exception {
        if (getView() != null) {
            getView().getPersonFail(classId);
        }
        postIfViewAlive(() -> Log.info(TAG, "loadChildrenOfClass ----> fail classId = " + classId));
    }

    private List queryClassChildren(String clsId) throws Exception {
        return this.classStore.findAllByEntityA(clsId);
    }

    /**
     * A null entry still gives an item with first letter #. An empty list is reported through
     * getPersonFail, so a class with nothing linked looks the same as a failed load.
     */
    private void onChildrenLoaded(String classId, List list) throws Exception {
        List items = new ArrayList();
        EntityInfo info;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            info = (EntityInfo) iterator.next();
            BatchNameItem ni = new BatchNameItem();
            String pinyin = "";
            String first = "#";
            if (info != null) {
                ni.setChildId(info.getUid());
                ni.setNickName(info.getNickname());
                pinyin = PinyinUtils.toPinyin(info.getNickname());
                if (!TextUtils.isEmpty(pinyin)) {
                    first = pinyin.substring(0, 1).toUpperCase();
                }
            }
            ni.setPinyin(pinyin);
            ni.setFirstLetter(first);
            items.add(ni);
        }
        if (!CollectionUtils.isEmpty(items)) {
            Collections.sort(items);
            if (getView() != null) {
                getView().getPersonSuccess(items, classId);
            }
            postIfViewAlive(() -> Log.info(TAG, "loadChildrenOfClass ----> end classId = " + classId));
        } else {
            if (getView() != null) {
                getView().getPersonFail(classId);
            }
            postIfViewAlive(() -> Log.info(TAG, "loadChildrenOfClass ----> null fail classId = " + classId));
        }
    }

    @SuppressLint("CheckResult")
    public void loadClasses() {
        Log.info(TAG, "loadClass ---> start");
        // Errors go straight to onLoadClassError; results are handled on the io scheduler as in
        // loadChildrenOfClass.
        io.reactivex.Observable.fromCallable(() -> queryEntities()).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(list -> onEntitiesLoaded(list), err -> getView().onLoadClassError());
    }

    private List queryEntities() throws Exception {
        return this.entityStore.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4);
    }

    /**
     * The stored current class id is used only when the list is non-empty. If no id is stored and
     * the first entry is null, neither a load nor a view callback happens.
     */
    private void onEntitiesLoaded(List list) throws Exception {
        EntityInfo clsInfo;
        if (!CollectionUtils.isEmpty(list)) {
            String classid = DataCenter.getAccountStorage().getCurrentClassId();
            if (!TextUtils.isEmpty(classid)) {
                loadChildrenOfClass(classid);
            } else if (list.get(0) != null) {
                clsInfo = (EntityInfo) list.get(0);
                loadChildrenOfClass(clsInfo.getUid());
            }
        } else {
            if (getView() != null) {
                getView().onLoadClassError();
            }
        }
        postIfViewAlive(() -> {
            Log.info(TAG, "loadClass ---> end");
        });
    }

    @SuppressLint("CheckResult")
    public void loadVideos() {
        // In data mode the scan is skipped and an empty list is reported at once; otherwise the
        // scan runs on a ThreadManager thread, so its callbacks also arrive off the main thread.
        if (getMode().equals("data")) {
            if (getView() != null) {
                getView().onLoadSuccess(new ArrayList<>());
            }
            return;
        }
        ThreadManager.getInstance().execute(() -> loadLocalVideos());
    }

    private void loadLocalVideos() {
        postIfViewAlive(() -> {
            Log.info(TAG, "load video start");
        });
        String[] projection = new String[]{"_id", MediaStore.Images.ImageColumns.DATA, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
        // Matches images or videos with a size above 0; the DATE_TAKEN ordering requested here is
        // replaced by the sort on the added time below.
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + ") AND " +
                MediaStore.Images.ImageColumns.SIZE + ">0";
        String[] selectionArgs = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        Cursor cursor = AppProperties.getInstance().getContext().getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection, selection, selectionArgs, MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        // A null cursor produces no callback; an empty one produces onLoadFail.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                Map<String, Long> keys;
                List<BatchVideoItem> result;
                if (cursor.moveToFirst()) {
                    String filePath = "";
                    String mime = "";
                    long duration = -1;
                    long time = -1;
                    // Paths seen so far; a repeated path keeps only its first row.
                    keys = new HashMap<>();
                    result = new ArrayList<>();
                    while (true) {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        if (!TextUtils.isEmpty(filePath) && !keys.containsKey(filePath)) {
                            BatchVideoItem item = new BatchVideoItem();
                            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                            time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                            // Digit count decides the unit in the check below; a 13-digit
                            // millisecond value is left unscaled.
                            int len = String.valueOf(time).length();
                            mime = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                            int type = 0;
                            // Type is 1 when the MIME type contains video, else 0.
                            if (mime.contains("video")) {
                                type = 1;
                            }
                            PhotoInfo info = new PhotoInfo();
                            info.setPath(filePath);
                            info.setDuration(duration);
                            // a 10-digit timestamp is in seconds
                            if (len == 10) {
                                time = time * 1000;
                            }
                            info.setTime(time);
                            info.setType(type);
                            item.setPhotoInfo(info);
                            // In add mode an item is marked when any edit item's list contains it,
                            // in modify mode when selectedVideos does; other modes mark nothing.
                            // Matching relies on BatchVideoItem equality.
                            if (TextUtils.equals(mode, "add")) {
                                for (BatchEditVideoItem editItem : editItems) {
                                    if (!CollectionUtils.isEmpty(editItem.getList())
                                            && editItem.getList().contains(item)) {
                                        item.setSelected(true);
                                    }
                                }
                            } else if (TextUtils.equals(mode, "modify")) {
                                if (!CollectionUtils.isEmpty(selectedVideos) && selectedVideos.contains(item)) {
                                    item.setSelected(true);
                                }
                            }
                            result.add(item);
                            keys.put(filePath, duration);
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    // Newest first by the converted time: times 5000 and 9000 end up as 9000 then
                    // 5000.
                    Collections.sort(result, (left, right) ->
                            Long.compare(right.getPhotoInfo().getTime(), left.getPhotoInfo().getTime()));
                    if (getView() != null) {
                        getView().onLoadSuccess(result);
                    }
                }
            } else {
                if (getView() != null) {
                    getView().onLoadFail();
                }
            }
            // Closed in both the empty and the non-empty branch.
            cursor.close();
        }
    }

    public void setEditItems(List<BatchEditVideoItem> editItems) {
        this.editItems = editItems;
    }

    public void setSelectedVideos(List<BatchVideoItem> selectedVideos) {
        this.selectedVideos = selectedVideos;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
