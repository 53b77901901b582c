/*
 * Loads one stored publish task and turns it into what the upload detail view shows, then shares
 * it. loadData hands loadInfo to ThreadManager. loadInfo fills publishRecord from the publish DAO,
 * collects photos, and builds either a title from entity and target nicknames or, for type 9, a
 * list of share items. It reports through loadDataComplete or loadDataError. share reads the same
 * publishRecord, so it can only succeed after a load has found a record with a remote id;
 * shareWithThumbnail then picks resource ids and renders a thumbnail from an album page before
 * posting shareSuccess or shareError.
 */
package com.soldelix.bizteacher.ui.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.JsonSyntaxException;
import com.soldelix.bizalbum.model.EditShareTextItem;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.util.AppProperties;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.StringIds;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@NBSInstrumented
public class UploadDetailPresenter extends BasePresenter<UploadListView> {
    /**
     * The three DAOs are fetched once, when the presenter is constructed, from the account storage
     * and the photo storage singleton.
     */
    private EntityDao entityManager = DataCenter.getAccountStorage().getEntityDao();
    private PhotoDao photoStore = StorageManager.getInstance().getPhotoDao();
    private PublishDao publishManager = DataCenter.getAccountStorage().getPublishDao();
    /**
     * Written by loadInfo and read by share, shareWithThumbnail and getPublishRecord. It is null
     * until a load finds a record, and a later load replaces it, setting it back to null when that
     * id is not found.
     */
    private PublishTask publishRecord;

    public UploadDetailPresenter(UploadListView uploadListView) {
        super(uploadListView);
    }

    /**
     * Builds a header from today's date, weekday and the current account's nickname, joined by
     * single spaces, and adds it as a kind-2 text item either at the end of list or at index 0.
     * With no account, the publisher part is formatted with an empty name.
     */
    private void addDateHeader(boolean appendToEnd, List<Object> list) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        // MONTH is zero-based, so March gives 2 + 1 = 3.
        String format = AppUtils.getFormattedString(StringIds.monthDayFormat, Integer.valueOf(instance.get(Calendar.MONTH) + 1), Integer.valueOf(instance.get(Calendar.DAY_OF_MONTH)));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(format);
        stringBuilder.append(" ");
        stringBuilder.append(AppUtils.getString2(DateUtils2.getWeekOfDay(instance)));
        stringBuilder.append(" ");
        stringBuilder.append(AppUtils.getFormattedString(StringIds.publisherFormat, DataCenter.getInstance().getAccount() == null ? "" : DataCenter.getInstance().getAccount().getNickname()));
        String header = stringBuilder.toString();
        if (appendToEnd) {
            list.add(new EditShareTextItem(header, 2));
        } else {
            list.add(0, new EditShareTextItem(header, 2));
        }
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality argument 10 does not change the
     * output. The stream is closed only after its bytes have been copied out.
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.reset();
        bitmap.compress(compressFormat, 10, byteArrayOutputStream);
        byte[] toByteArray = byteArrayOutputStream.toByteArray();
        IoUtils.closeQuietly(byteArrayOutputStream);
        return toByteArray;
    }

    /**
     * A missing record posts loadDataError and logs the id. Otherwise everything is gathered and
     * passed to loadDataComplete if a view is attached. The title is always empty for type 9, can
     * be empty for types 8 and 10 when both name parts are empty, and is never empty for other
     * types.
     */
    private void loadInfo(Long id) {
        this.publishRecord = this.publishManager.queryById(id);
        if (this.publishRecord == null) {
            postIfViewAlive(() -> notifyLoadError());
            String str = "UploadDetailPresenter";
            Logger2.error(str, "loadInfo info ==null  id =" + id);
            return;
        }
        List<PhotoInfo> photos = new ArrayList<>();
        List<Object> shareItems = new ArrayList<>();
        List<PublishResource> resources = this.publishRecord.getResources();
        int type = this.publishRecord.getType();
        // For type 7 only effect resources become photos, each built from its own path and md5.
        // For every other type a resource without an md5 is skipped. A resource with an md5 reuses
        // the stored PhotoInfo when the photo DAO knows that md5, and otherwise gets a fresh one
        // from the resource.
        if (!CollectionUtils.isEmpty(resources)) {
            for (PublishResource publishResource : resources) {
                if (type == 7) {
                    if (publishResource.isEffect()) {
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setPath(publishResource.getPath());
                        photoInfo.setMd5(publishResource.getMd5());
                        photos.add(photoInfo);
                    }
                } else if (!TextUtils.isEmpty(publishResource.getMd5())) {
                    PhotoInfo storedPhoto = this.photoStore.findByMd5(publishResource.getMd5());
                    if (storedPhoto != null) {
                        photos.add(storedPhoto);
                    } else {
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setPath(publishResource.getPath());
                        photoInfo.setMd5(publishResource.getMd5());
                        photos.add(photoInfo);
                    }
                }
            }
        }
        String relatedName;
        String entityName;
        // Both nicknames fall back to an empty string when the task has no entity id, when the
        // entity is not found, or when its nickname is empty. relatedName comes from
        // findFirstRelated on the same entity id.
        if (this.publishRecord.getEntityId() != null) {
            EntityInfo entity = this.entityManager.findByUid(this.publishRecord.getEntityId());
            if (entity != null && !TextUtils.isEmpty(entity.getNickname())) {
                entityName = entity.getNickname();
            } else {
                entityName = "";
            }
            EntityInfo related = this.entityManager.findFirstRelated(this.publishRecord.getEntityId());
            if (related != null && !TextUtils.isEmpty(related.getNickname())) {
                relatedName = related.getNickname();
            } else {
                relatedName = "";
            }
        } else {
            relatedName = "";
            entityName = "";
        }
        String firstTargetId;
        String targetNames;
        // Target ids that are empty, unknown or lack a nickname are skipped, and the rest are
        // joined with dots. Example: ids a, empty, b, c, where a and b have nicknames X and Y and
        // c has none, give targetNames X.Y and firstTargetId a. If no target has a name, both stay
        // empty.
        if (!CollectionUtils.isEmpty(this.publishRecord.getTargetIds())) {
            StringBuilder stringBuilder = new StringBuilder();
            firstTargetId = "";
            for (String targetId : this.publishRecord.getTargetIds()) {
                if (TextUtils.isEmpty(targetId)) {
                    continue;
                }
                EntityInfo target = this.entityManager.findByUid(targetId);
                if (target != null && !TextUtils.isEmpty(target.getNickname())) {
                    // The first named target also supplies the id passed to the view
                    if (TextUtils.isEmpty(stringBuilder.toString())) {
                        stringBuilder.append(target.getNickname());
                        firstTargetId = targetId;
                        continue;
                    }
                    stringBuilder.append(".");
                    stringBuilder.append(target.getNickname());
                }
            }
            targetNames = stringBuilder.toString();
        } else {
            targetNames = "";
            firstTargetId = "";
        }
        StringBuilder stringBuilder2 = new StringBuilder();
        String albumDescription = "";
        // Type 8 reads the task's extra as a PublishAlbumItem. The page index is zero-based, so
        // index 0 is shown as page 1. An empty extra or bad JSON leaves the description empty
        // instead of failing the load.
        if (this.publishRecord.getType() == 8) {
            if (!TextUtils.isEmpty(this.publishRecord.getExtra())) {
                try {
                    PublishAlbumItem publishAlbumItem = GsonUtils.getGson().fromJson(this.publishRecord.getExtra(), PublishAlbumItem.class);
                    albumDescription = publishAlbumItem != null ? AppUtils.getFormattedString(StringIds.albumPageFormat, publishAlbumItem.getTitle(), publishAlbumItem.getIndex() + 1) : "";
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    albumDescription = "";
                }
            } else {
                albumDescription = "";
            }
            // The title for types 8 and 10 is the target names, a space, then the entity name in
            // brackets, e.g. X.Y ( Z ). Either part is dropped when it is empty.
            if (!TextUtils.isEmpty(targetNames)) {
                stringBuilder2.append(targetNames);
                stringBuilder2.append(" ");
            }
            if (!TextUtils.isEmpty(entityName)) {
                stringBuilder2.append("( ");
                stringBuilder2.append(entityName);
                stringBuilder2.append(" )");
            }
        } else if (this.publishRecord.getType() == 10) {
            if (!TextUtils.isEmpty(this.publishRecord.getExtra())) {
                try {
                    PublishListAlbumItem publishListAlbumItem = GsonUtils.getGson().fromJson(this.publishRecord.getExtra(), PublishListAlbumItem.class);
                    if (publishListAlbumItem != null && !CollectionUtils.isEmpty(publishListAlbumItem.getList())) {
                        StringBuilder pageCountBuilder = new StringBuilder();
                        pageCountBuilder.append("共");
                        pageCountBuilder.append(publishListAlbumItem.getList().size());
                        pageCountBuilder.append("页");
                        albumDescription = pageCountBuilder.toString();
                    } else {
                        albumDescription = "";
                    }
                } catch (JsonSyntaxException e2) {
                    e2.printStackTrace();
                    albumDescription = "";
                }
            } else {
                albumDescription = "";
            }
            if (!TextUtils.isEmpty(targetNames)) {
                stringBuilder2.append(targetNames);
                stringBuilder2.append(" ");
            }
            if (!TextUtils.isEmpty(entityName)) {
                stringBuilder2.append("( ");
                stringBuilder2.append(entityName);
                stringBuilder2.append(" )");
            }
        } else if (type == 9) {
            // Plain resources become share text items; effect resources carry an album item as JSON in their md5
            for (int i = 0; i < this.publishRecord.getResources().size(); i++) {
                PublishResource publishResource = this.publishRecord.getResources().get(i);
                if (!publishResource.isEffect()) {
                    // Each plain resource becomes a text item built from its resource id: kind 1
                    // when the resource type is 1, kind 3 otherwise.
                    shareItems.add(new EditShareTextItem(publishResource.getResourceId(), publishResource.getType() == 1 ? 1 : 3));
                    // Only the first resource adds the date header. It goes after the item when
                    // that resource is type 1 and in front of it otherwise, so resources of type 1
                    // then type 2 give item, header, item.
                    if (i == 0) {
                        addDateHeader(publishResource.getType() == 1, shareItems);
                    }
                } else {
                    // When an effect resource comes first, the header is appended to a still empty
                    // list, so it leads. The album item parsed from the md5 follows it; unparsable
                    // JSON only drops that item.
                    if (i == 0) {
                        addDateHeader(false, shareItems);
                    }
                    if (!TextUtils.isEmpty(publishResource.getMd5())) {
                        try {
                            PublishAlbumItem publishAlbumItem = GsonUtils.getGson().fromJson(publishResource.getMd5(), PublishAlbumItem.class);
                            if (publishAlbumItem != null) {
                                shareItems.add(publishAlbumItem);
                            }
                        } catch (JsonSyntaxException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // With no named target, the title is the entity name and related name joined by a dot,
            // and the target prefix is put in front when anything was written. With a named
            // target, the title is the target names and entity name joined by a dot, with no
            // prefix and without the related name.
            if (TextUtils.isEmpty(firstTargetId)) {
                if (!TextUtils.isEmpty(entityName)) {
                    stringBuilder2.append(entityName);
                }
                if (!TextUtils.isEmpty(relatedName)) {
                    if (!TextUtils.isEmpty(entityName)) {
                        stringBuilder2.append(".");
                        stringBuilder2.append(relatedName);
                    } else {
                        stringBuilder2.append(relatedName);
                    }
                }
                if (stringBuilder2.length() != 0) {
                    stringBuilder2.insert(0, AppUtils.getString2(StringIds.targetPrefix));
                }
            } else {
                if (!TextUtils.isEmpty(targetNames)) {
                    stringBuilder2.append(targetNames);
                }
                if (!TextUtils.isEmpty(entityName)) {
                    if (!TextUtils.isEmpty(targetNames)) {
                        stringBuilder2.append(".");
                        stringBuilder2.append(entityName);
                    } else {
                        stringBuilder2.append(entityName);
                    }
                }
            }
            // Types other than 8, 9 and 10 never end with an empty title: type 4 with sub type 2
            // gets its own default title, and every other case gets the general one.
            if (stringBuilder2.length() == 0) {
                if (this.publishRecord.getType() == 4 && this.publishRecord.getSubType() == 2) {
                    stringBuilder2.append(AppUtils.getString2(StringIds.defaultSubTypeTitle));
                } else {
                    stringBuilder2.append(AppUtils.getString2(StringIds.defaultTitle));
                }
            }
        }
        String title = stringBuilder2.toString();
        // loadDataComplete is called directly here, not through postIfViewAlive, so it runs on the
        // thread that ran loadInfo.
        if (getView() != null) {
            getView().loadDataComplete(photos, title, targetNames, entityName, firstTargetId, this.publishRecord.getExtra(), albumDescription, shareItems);
        }
    }

    private void notifyLoadError() {
        if (getView() != null) {
            getView().loadDataError();
        }
    }

    /**
     * The three shareError helpers do the same thing. Each is posted from a different path: an
     * empty image path in the loop, bad album JSON, or a share with no remote id.
     */
    private void notifyShareErrorInLoop() {
        getView().shareError();
    }

    private void notifyShareErrorOnException() {
        getView().shareError();
    }

    /**
     * Reads the remote id from publishRecord when the posted call runs, not when the share
     * started.
     */
    private void notifyShareSuccess(byte[] thumbnail, String imageId, String secondImageId, String text) {
        getView().shareSuccess(this.publishRecord.getRemoteId(), thumbnail, imageId, secondImageId, text);
    }

    private void notifyShareErrorNoPublish() {
        getView().shareError();
    }

    /**
     * imageId ends as the id of the last plain type-1 resource, because each one overwrites it.
     * secondImageId keeps the first plain resource of any other type. Only effect resources with
     * an md5 are tried for the thumbnail. Once one of them yields a bitmap, later ones are
     * skipped; a null bitmap lets the next one be tried. An empty image path or bad JSON ends the
     * share with shareError and no success.
     */
    private void shareWithThumbnail(String text) {
        String imageId = "";
        String secondImageId = "";
        byte[] thumbnail = null;
        for (int i = 0; i < this.publishRecord.getResources().size(); i++) {
            PublishResource publishResource = this.publishRecord.getResources().get(i);
            if (!publishResource.isEffect()) {
                if (publishResource.getType() == 1) {
                    imageId = publishResource.getResourceId();
                } else if (TextUtils.isEmpty(secondImageId)) {
                    secondImageId = publishResource.getResourceId();
                }
            } else if (thumbnail == null && !TextUtils.isEmpty(publishResource.getMd5())) {
                // Render the first album page into a small thumbnail
                try {
                    PublishAlbumItem publishAlbumItem = GsonUtils.getGson().fromJson(publishResource.getMd5(), PublishAlbumItem.class);
                    if (publishAlbumItem != null) {
                        Context context = AppProperties.getInstance().getContext();
                        ImageView imageView = new ImageView(context);
                        String albumId = publishAlbumItem.getAlbumId();
                        String sheetId = publishAlbumItem.getSheetId();
                        String pageId = publishAlbumItem.getPageId();
                        ImageDisplayOptions displayOptions = new ImageDisplayOptions();
                        displayOptions.setCornerRadius(10.0F);
                        // Asks for a 100 by 100 page with corner radius 10. The ImageView is
                        // created only to fill the request and is not attached to any layout here.
                        AlbumImageRequest request = new AlbumImageRequest(imageView, "", albumId, sheetId, pageId, "", "", "", null, 100, 100,
                                displayOptions);
                        request.setDiff(publishAlbumItem.getDiff());
                        String imagePath = AlbumImageLoader.INSTANCE.getBitmapFilePath(request);
                        // An empty path ends the whole share with shareError instead of continuing
                        // without a thumbnail.
                        if (TextUtils.isEmpty(imagePath)) {
                            if (getView() != null) {
                                postIfViewAlive(() -> notifyShareErrorInLoop());
                            }
                            return;
                        }
                        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                        ImageDisplayOptions imageOptions = new ImageDisplayOptions();
                        imageOptions.setSource(imagePath);
                        imageOptions.setWidth(100);
                        imageOptions.setHeight(100);
                        Context viewContext = AppProperties.getInstance().getContext();
                        imageOptions.setImageView(new ImageView(viewContext));
                        // Loads the file at imagePath at 100 by 100. A non-null bitmap is turned
                        // into PNG bytes for the share.
                        Bitmap bitmap = imageLoader.loadBitmap(imageOptions.build());
                        if (bitmap != null) {
                            thumbnail = bitmapToBytes(bitmap);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    if (getView() != null) {
                        postIfViewAlive(() -> notifyShareErrorOnException());
                    }
                    return;
                }
            }
        }
        // The loop reassigns imageId, secondImageId and thumbnail, so they are copied into
        // effectively final locals that the lambda can capture. thumbnail may still be null here
        // when no effect resource produced a bitmap.
        String secondId = secondImageId;
        if (getView() != null) {
            byte[] thumbnailBytes = thumbnail;
            String firstId = imageId;
            postIfViewAlive(() -> notifyShareSuccess(thumbnailBytes, firstId, secondId, text));
        }
    }

    /**
     * Returns the last loaded task, or null before any load has found one. It is written on the
     * thread that ran loadInfo.
     */
    public PublishTask getPublishRecord() {
        return this.publishRecord;
    }

    @SuppressLint({"CheckResult"})
    public void loadData(Long id) {
        // Returns at once; the result arrives later through loadDataComplete or loadDataError.
        ThreadManager.getInstance().execute(() -> loadInfo(id));
    }

    public void share(String text) {
        // Fails fast, without starting any work, when nothing has been loaded or the task has no
        // remote id, since the success callback needs that id.
        if (this.publishRecord == null || TextUtils.isEmpty(this.publishRecord.getRemoteId())) {
            if (getView() != null) {
                postIfViewAlive(() -> notifyShareErrorNoPublish());
            }
            return;
        }
        ThreadManager.getInstance().execute(() -> shareWithThumbnail(text));
    }
}
