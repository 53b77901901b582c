/*
 * Publishes a single album page. The JSON task content becomes an album item, its diff is
 * rewritten by the DiffSplitter using the task's uploaded resource IDs, the updated item is
 * written back into the task, and a save request is sent. The album type picks the split:
 * "smart_id_grow_album" splits by paths with the order ID, and any other type splits files with
 * the album, page and version. Empty content, a missing diff or resource ID, an empty split
 * result, a leftover "storage/" path, or an exception while splitting or sending all return null.
 */
package com.soldelix.bizgroup.publish.task;

import android.text.TextUtils;
import android.util.Base64;

import app.service.ServiceManager;

import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.UpdateDiffItem;
import com.soldelix.bizgroup.service.DiffSplitter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumPublishHelper extends BasePublishHelper {

    public AlbumPublishHelper(TimelineService service) {
        super(service);
    }

    @Override
    public BaseResponse publish(PublishTask task) {
        long id = task.getId();
        if (!TextUtils.isEmpty(task.getContent())) {
            try {
                PublishAlbumItem item = GsonUtils.getGson()
                        .fromJson(task.getContent(), PublishAlbumItem.class);
                // A diff is required; without one there is nothing to split and the task is not
                // sent.
                if (item == null || TextUtils.isEmpty(item.getDiff())) {
                    return null;
                }

                List<UpdateDiffItem> diffItems = new ArrayList<>();
                boolean success = true;
                // Resources come from the task itself, not from the item, and the first one
                // without a resource ID stops the whole task.
                for (PublishResource resource : task.getResources()) {
                    if (TextUtils.isEmpty(resource.getResourceId())) {
                        com.winom.olog.Log.error("AlbumPublishHelper", "id=" + id +
                                " resId is null: " + resource);
                        success = false;
                        break;
                    }
                    String path;
                    // The local path is preferred with the MD5 as fallback; unlike the list
                    // helper, an item is added even when both are empty.
                    if (TextUtils.isEmpty(resource.getPath())) {
                        path = resource.getMd5();
                    } else {
                        path = resource.getPath();
                    }

                    UpdateDiffItem diffItem = new UpdateDiffItem
                            (resource.getChildElementId(), resource.getResourceId(), path);
                    diffItems.add(diffItem);
                }
                if (success) {
                    // This broader catch covers the split, the Base64 decode and the blocking
                    // network call, turning any of their failures into a logged null.
                    try{
                        if (TextUtils.equals(task.getAlbumType(), "smart_id_grow_album")) {
                            DiffSplitter diffSplitter = ServiceManager.getInstance().
                                    getService(DiffSplitter.class);
                            androidx.core.util.Pair result = diffSplitter.splitDiffPaths(diffItems,
                                    item.getDiff(), item.getOrderId());
                            // A null pair and an empty second value both count as a failed split.
                            if (result != null && !TextUtils.isEmpty((CharSequence) result.second)) {
                                item.setDiff((String) result.second);
                                // Writing the JSON back keeps the rewritten diff in the task
                                // content.
                                task.setContent(GsonUtils.getGson().toJson(item));
                            } else {
                                com.winom.olog.Log.error("AlbumPublishHelper", "id=" + id +
                                        " generate diff error");
                                return null;
                            }
                        } else {
                            DiffSplitter diffSplitter = ServiceManager.getInstance().
                                    getService(DiffSplitter.class);
                            androidx.core.util.Pair result = diffSplitter.splitDiffFiles(diffItems,
                                    item.getDiff(), item.getAlbumId(),
                                    item.getPageId(), item.getVersion());
                            if (result != null && !TextUtils.isEmpty((CharSequence) result.second)) {
                                item.setDiff((String) result.second);
                                task.setContent(GsonUtils.getGson().toJson(item));
                            } else {
                                com.winom.olog.Log.error("AlbumPublishHelper", "id=" + id +
                                        " generate diff error");
                                return null;
                            }
                        }

                        // Fractions below 1 become percent and other values stay: 0.6 becomes 60,
                        // while 1.5 stays 1.5.
                        item.setProgress(item.getProgress() * 100 >= 100 ?
                                item.getProgress() : item.getProgress() * 100);
                        String content = new String(Base64.decode(item.getDiff(), Base64.NO_PADDING));
                        // A decoded diff that still contains "storage/" blocks the send.
                        if (content.contains("storage/")) {
                            com.winom.olog.Log.error("AlbumPublishHelper", "上传了不对的本地文件: " + id);
                            return null;
                        }
                        // The album ID is passed in two argument positions, and the target ID
                        // comes from the task rather than the item.
                        return service.saveAlbum(new TimelineService.SaveAlbumRequest
                                (item.getOrderId(), item.getAlbumId(),item.getPageId(), task.getTargetId(),
                                        item.getDiff(), item.getProgress(), item.getAlbumId(),
                                        item.getVersion())).blockingFirst();
                    } catch (Exception e) {
                        com.winom.olog.Log.exception("AlbumPublishHelper", "id=" + id +
                                " parse diff error", e);
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (JsonSyntaxException e) {
                // Malformed content JSON is logged and falls through to null.
                com.winom.olog.Log.exception("AlbumPublishHelper", "id=" + id
                        + " Json error", e);
            }
        }
        return null;
    }
}
