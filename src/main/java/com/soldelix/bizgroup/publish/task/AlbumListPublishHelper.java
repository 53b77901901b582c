/*
 * Publishes a multi-page album task. The task content is parsed as JSON into an album list, and
 * each page's diff is rewritten by the DiffSplitter using its resources' uploaded IDs. The
 * rewritten JSON is stored back into the task, then the pages and the zip data are sent in one
 * multipart request. A resource without an ID, a failed split, or a decoded diff containing
 * "storage/" aborts the whole task with null, as do empty content and malformed JSON.
 */
package com.soldelix.bizgroup.publish.task;

import android.text.TextUtils;
import android.util.Base64;

import app.service.ServiceManager;

import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.bizgroup.model.UpdateDiffItem;
import com.soldelix.bizgroup.service.DiffSplitter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.util.ArrayList;
import java.util.List;

public class AlbumListPublishHelper extends BasePublishHelper {

    public AlbumListPublishHelper(TimelineService service) {
        super(service);
    }

    @Override
    public BaseResponse publish(PublishTask task) {
        // The task ID is used only to tag log lines.
        long id = task.getId();
        if (!TextUtils.isEmpty(task.getContent())) {
            try {
                PublishListAlbumItem item = GsonUtils.getGson()
                        .fromJson(task.getContent(), PublishListAlbumItem.class);
                // A null parse or an empty page list returns null, so nothing is sent.
                if (item == null || CollectionUtils.isEmpty(item.getList())) {
                    return null;
                }

                List<TimelineService.SaveAlbumPageItem> pageItemList = new ArrayList<>();
                for (PublishAlbumItem albumItem : item.getList()) {
                    // Pages with no diff are skipped without error and get no entry in the
                    // request.
                    if (TextUtils.isEmpty(albumItem.getDiff())) {
                        continue;
                    }

                    List<UpdateDiffItem> diffItems = new ArrayList<>();
                    boolean success = true;
                    // One resource without an uploaded ID fails the whole task, not just this
                    // page.
                    for (PublishResource resource : albumItem.getResourceList()) {
                        if (TextUtils.isEmpty(resource.getResourceId())) {
                            com.winom.olog.Log.error("AlbumPublishHelper", "id=" + id +
                                    " resId is null: " + resource);
                            success = false;
                            break;
                        }
                        String path;
                        // The local path is preferred and the MD5 is the fallback; a resource with
                        // neither is left out of the diff items instead of failing.
                        if (TextUtils.isEmpty(resource.getPath())) {
                            path = resource.getMd5();
                        } else {
                            path = resource.getPath();
                        }

                        if (!TextUtils.isEmpty(path)) {
                            UpdateDiffItem diffItem =
                                    new UpdateDiffItem(resource.getChildElementId(),
                                            resource.getResourceId(), path);
                            diffItems.add(diffItem);
                        }
                    }

                    if (success) {
                        DiffSplitter diffSplitter = ServiceManager.getInstance().
                                getService(DiffSplitter.class);
                        androidx.core.util.Pair result = diffSplitter.splitDiffPaths(diffItems,
                                albumItem.getDiff(), albumItem.getOrderId());
                        // The split diff replaces the page's diff, and the whole list is
                        // reserialized into the task content each time, so the task content
                        // reflects every page split so far even if a later page aborts.
                        if (result.second != null) {
                            albumItem.setDiff((String) result.second);
                            task.setContent(GsonUtils.getGson().toJson(item));
                        } else {
                            com.winom.olog.Log.error("AlbumPublishHelper", "id=" + id +
                                    " generate diff error");
                            return null;
                        }
                    } else {
                        return null;
                    }

                    // Fractions under 1 are scaled to percent and values of 1 or more are kept:
                    // 0.42 becomes 42, while 3 stays 3.
                    albumItem.setProgress(albumItem.getProgress() * 100 >= 100 ?
                            albumItem.getProgress() : 100 * albumItem.getProgress());
                    // The diff is Base64 without padding, and a decoded diff that still contains
                    // "storage/" stops the whole upload with null.
                    String content = new String(Base64.decode(albumItem.getDiff(), Base64.NO_PADDING));
                    if (content.contains("storage/")) {
                        com.winom.olog.Log.error("AlbumPublishHelper", "上传了不对的本地文件: " + id);
                        return null;
                    }
                    pageItemList.add(new TimelineService.SaveAlbumPageItem(albumItem.getPageId(),
                            System.currentTimeMillis(),
                            albumItem.getDiff(),
                            albumItem.getProgress(),
                            albumItem.getVersion()));
                }
                // The list's raw data is sent as a zip file part named album, alongside the JSON
                // body.
                MultipartBody.Part part = MultipartBody.Part.createFormData("album", "album.zip",
                        RequestBody.create(MediaType.parse("application/zip"), item.getData()));
                // Unlike the per-page rule, list progress is capped: 0.42 becomes 42 and 2 becomes
                // 100.
                float progress = item.getProgress() * 100 >= 100 ? 100 : 100 * item.getProgress();
                String data = GsonUtils.getGson().toJson(new TimelineService.SaveAlbumListRequest(item.getOrderId(), item.getNewAlbumId(), item.getMd5(), item.getAlbumId(), pageItemList, progress));
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), data);
                return service.saveAlbumList(body, part).blockingFirst();
            } catch (JsonSyntaxException e) {
                // Only JSON syntax errors are caught here; they are logged and fall through to the
                // null return.
                com.winom.olog.Log.exception("AlbumPublishHelper", "id=" + id
                        + " Json error", e);
            }
        }
        return null;
    }
}
