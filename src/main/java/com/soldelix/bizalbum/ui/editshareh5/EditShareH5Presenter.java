/*
 * Builds an editable share layout from groups of photos and publishes it. loadData stores the
 * groups and, on a worker thread, checks that every album template package and font is ready. If
 * any is not ready, the view shows a loading UI and no items are built. Otherwise, or whenever
 * loadAlbums is called, buildPageIndex indexes every template page by its photo-slot count.
 * buildEditItems then fills one randomly chosen matching template per chunk of photos. commit
 * turns the edited item list into one publish task. Every result is posted back through
 * postIfViewAlive with a null check on the view.
 */
package com.soldelix.bizalbum.ui.editshareh5;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.soldelix.bizalbum.model.AddEditItem;
import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.EditShareAlbumPage;
import com.soldelix.bizalbum.model.EditShareTextItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.TextItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.share.AlbumLoader;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumElement;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbumSheet;
import com.soldelix.tonot.libmediaeffect.page.LQPageImage;
import com.soldelix.tonot.libmediaeffect.widgets.LQWidgetItem;
import com.soldelix.tonot.uibase.BasePresenter;
import com.sensetime.faceapi.model.FaceInfo;
import com.winom.olog.Logger2;

import app.album.check.PublishUserCallback;
import app.album.pack.AlbumPackManager;
import app.album.pack.FontPackManager;
import app.service.ServiceManager;
import album.image.AlbumResourceItem;
import album.image.AlbumRenderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class EditShareH5Presenter extends BasePresenter<EditShareView> {
    private static final String TAG = "EditShareH5Presenter";
    /**
     * Maps a photo-slot count (always above zero) to the template pages with that many slots.
     * buildPageIndex appends to it and never clears it, and createSharePage reads it.
     */
    private final SparseArray<List<EditShareAlbumPage>> pagesByPhotoCount = new SparseArray<>();
    /**
     * Image ids of a template page in element order; the photo at position i in createSharePage
     * fills the slot with id i.
     */
    private final HashMap<EditShareAlbumPage, List<String>> pageImageIds = new HashMap<>();
    /**
     * Holds the caller's inner lists themselves, so splitting groups larger than three in
     * buildEditItems removes photos from the caller's lists.
     */
    private final List<List<PhotoFeatureItem>> photoGroups = new ArrayList<>();
    /**
     * Only stored and returned through the accessors below; commit neither reads nor sets it.
     */
    private boolean committed;

    public EditShareH5Presenter(EditShareView view) {
        super(view);
    }

    @SuppressLint("CheckResult")
    public void loadData(final List<List<PhotoFeatureItem>> items) {
        photoGroups.addAll(items);
        ThreadManager.getInstance().executeWithErrorCallback(new Runnable() {
            @Override
            public void run() {
                // Any exception on the worker thread lands in onError and becomes loadFail,
                // including the IllegalArgumentException thrown by createSharePage.
                checkPackages();
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger2.errorWithCause(TAG, "load Data fail", e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        EditShareView view = getView();
                        if (view != null) {
                            view.loadFail();
                        }
                    }
                });
            }
        });
    }

    private void checkPackages() {
        AlbumPackManager manager = AlbumPackManager.getInstance();
        // A null list means the query itself failed, which is different from an empty list of
        // albums.
        final List<AlbumItem> albums = manager.loadAlbumList();
        if (albums == null) {
            Logger2.error(TAG, "query album error");
            postIfViewAlive(new Runnable() {
                @Override
                public void run() {
                    EditShareView view = getView();
                    if (view != null) {
                        view.loadFail();
                    }
                }
            });
            return;
        }
        final List<AlbumItem> failedAlbums = new ArrayList<>();
        HashSet<String> fontSet = new HashSet<>();
        for (AlbumItem item : albums) {
            if (!item.isSucceed()) {
                failedAlbums.add(item);
            }
            // Fonts are collected from every album, including albums that are not ready.
            fontSet.addAll(item.getFontSet());
        }
        final List<FontItem> fonts = FontPackManager.getInstance().getFonts(fontSet);
        if (fonts == null) {
            Logger2.error(TAG, "query font error");
            postIfViewAlive(new Runnable() {
                @Override
                public void run() {
                    EditShareView view = getView();
                    if (view != null) {
                        view.loadFail();
                    }
                }
            });
            return;
        }
        final List<FontItem> failedFonts = new ArrayList<>();
        for (FontItem item : fonts) {
            if (!item.isSucceed()) {
                failedFonts.add(item);
            }
        }

        // Indexing starts straight away only when no album and no font has failed; otherwise this
        // call ends after asking the view to show the loading UI.
        if (failedAlbums.isEmpty() && failedFonts.isEmpty()) {
            buildPageIndex();
            return;
        }
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                EditShareView view = getView();
                if (view != null) {
                    view.showPackageLoadingView(failedAlbums, failedFonts);
                }
            }
        });
    }

    private void buildEditItems() {
        final List<Object> editItems = new ArrayList<>();
        // The list always starts with a TextItem and an empty type-1 text item; commit publishes
        // the type-1 text as a resource of type 1.
        editItems.add(new TextItem());
        editItems.add(new EditShareTextItem("", 1));
        for (List<PhotoFeatureItem> group : photoGroups) {
            // Groups with more than 3 photos are split into random chunks of 1 to 3 photos
            while (group.size() > 3) {
                // Chunk size is 1 to 3. For a group of 7 photos, a chunk of 2 leaves 5 and a chunk
                // of 3 leaves 2; the loop stops at 2, and those last 2 become the final page.
                int pageCount = new Random().nextInt(3) + 1;
                List<PhotoFeatureItem> result = new ArrayList<>();
                Iterator<PhotoFeatureItem> iterator = group.iterator();
                while (iterator.hasNext()) {
                    result.add(iterator.next());
                    iterator.remove();
                    if (result.size() == pageCount) {
                        break;
                    }
                }
                // Each page is preceded by an AddEditItem, and one more is added after the last
                // group, so add markers and pages alternate.
                editItems.add(new AddEditItem(true));
                editItems.add(createSharePage(result));
            }
            // A group that was empty from the start adds nothing.
            if (group == null || group.isEmpty()) {
                continue;
            }
            editItems.add(new AddEditItem(true));
            // A group of 1 to 3 photos becomes one page. If no template has that slot count,
            // createSharePage throws and the whole build ends in loadFail.
            editItems.add(createSharePage(group));
        }
        editItems.add(new AddEditItem(true));
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                EditShareView view = getView();
                if (view != null) {
                    view.loadSuccess(editItems);
                }
            }
        });
    }

    public void loadAlbums() {
        ThreadManager.getInstance().executeWithErrorCallback(new Runnable() {
            @Override
            public void run() {
                buildPageIndex();
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger2.errorWithCause(TAG, "parse album error", e);
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        EditShareView view = getView();
                        if (view != null) {
                            view.loadFail();
                        }
                    }
                });
            }
        });
    }

    /**
     * Albums that fail to load and sheets that fail to load are skipped. A null album list reports
     * loadFail to the view.
     */
    private void buildPageIndex() {
        AlbumPackManager manager = AlbumPackManager.getInstance();
        List<AlbumItem> albums = manager.loadAlbumList();
        if (albums == null) {
            Logger2.error(TAG, "query album error");
            postIfViewAlive(new Runnable() {
                @Override
                public void run() {
                    EditShareView view = getView();
                    if (view != null) {
                        view.loadFail();
                    }
                }
            });
            return;
        }
        for (AlbumItem albumItem : albums) {
            // The album is loaded from the unpacked package path, keyed by the package md5 below.
            LQAlbum album = AlbumLoader.loadAlbum(albumItem.getUnZipPath());
            if (album == null) {
                continue;
            }
            String albumId = albumItem.getMd5();
            for (String sheetId : album.getSheets()) {
                LQAlbumSheet sheet = album.loadSheet(sheetId);
                if (sheet == null) {
                    continue;
                }
                for (LQAlbumPage page : sheet.getPages()) {
                    // Template entry with a null diff; createSharePage never changes it and builds
                    // a filled copy instead, so one template can back many pages.
                    EditShareAlbumPage pageItem = new EditShareAlbumPage(albumId, sheetId, page.getId(), null);
                    // Size comes from the inflated layout; if inflation returns null, the width
                    // and height keep their defaults.
                    LQWidgetItem item = album.inflatePage(page.getLayout());
                    if (item != null) {
                        pageItem.setWidth(item.getSize().getWidth());
                        pageItem.setHeight(item.getSize().getHeight());
                    }
                    int photoCount = 0;
                    List<String> imageIds = new ArrayList<>();
                    for (LQAlbumElement element : page.getElements()) {
                        // Adds up image slots across all elements and records their ids in the
                        // same order, so imageIds.size() equals photoCount.
                        photoCount += element.getImages().length;
                        for (LQPageImage imageItem : element.getImages()) {
                            imageIds.add(imageItem.getId());
                        }
                    }
                    // Pages without image slots are not indexed and can never be picked.
                    if (photoCount > 0) {
                        if (pagesByPhotoCount.indexOfKey(photoCount) >= 0) {
                            pagesByPhotoCount.get(photoCount).add(pageItem);
                        } else {
                            List<EditShareAlbumPage> pages = new ArrayList<>();
                            pages.add(pageItem);
                            pagesByPhotoCount.put(photoCount, pages);
                        }
                        pageImageIds.put(pageItem, imageIds);
                    }
                }
            }
        }
        // Runs on the same worker thread, after the index is complete, because createSharePage
        // needs it.
        buildEditItems();
    }

    private EditShareAlbumPage createSharePage(List<PhotoFeatureItem> photos) {
        // The key is the chunk size, so the chosen template has exactly as many slot ids as there
        // are photos, and ids.get(i) stays in range.
        List<EditShareAlbumPage> editShareAlbumPageList = pagesByPhotoCount.get(photos.size());
        if (editShareAlbumPageList == null) {
            throw new IllegalArgumentException("editShareAlbumPage is null");
        }
        // The template is picked uniformly at random among pages with that slot count.
        EditShareAlbumPage editShareAlbumPage = editShareAlbumPageList.get(new Random().nextInt(editShareAlbumPageList.size()));
        final List<String> ids = pageImageIds.get(editShareAlbumPage);
        if (ids == null) {
            throw new IllegalArgumentException("element is null");
        }
        List<AlbumResourceItem> resources = new ArrayList<>();
        for (int i = 0, size = photos.size(); i < size; i++) {
            PhotoInfo photoInfo = photos.get(i).getPhotoInfo();
            FaceInfo faceInfo = photos.get(i).getFaceInfo();
            // Face rectangle relative to the cropped photo size
            RectF faceRect = new RectF(0f, 0f, 1f, 1f);
            if (faceInfo != null) {
                int cropWidth = photoInfo.getCropWidth();
                int cropHeight = photoInfo.getCropHeight();
                // The face rectangle is scaled into the crop size. A 800x600 crop with a face at
                // 200,150 to 600,450 gives 0.25,0.25 to 0.75,0.75.
                faceRect.set(faceInfo.faceRect.left / (float) cropWidth,
                        faceInfo.faceRect.top / (float) cropHeight,
                        faceInfo.faceRect.right / (float) cropWidth,
                        faceInfo.faceRect.bottom / (float) cropHeight);
            }
            String resourceId = ids.get(i);
            AlbumResourceItem resourceItem = new AlbumResourceItem(resourceId, true, photoInfo.getMd5(), photoInfo.getPath(), 0, 16, null);
            resourceItem.setRect(faceRect);
            resources.add(resourceItem);
        }
        // Encodes the template with these resources into a diff string; a null result throws, and
        // the error callback then reports loadFail.
        String diff = AlbumRenderManager.INSTANCE.encodePage(
                editShareAlbumPage.getAlbumId(), "",
                editShareAlbumPage.getSheetId(),
                editShareAlbumPage.getPageId(),
                resources, null, false, -1);
        if (diff == null) {
            throw new IllegalArgumentException("diff is null");
        }
        // The copy carries the diff and the template's size; this is what the view edits and
        // commit later publishes.
        EditShareAlbumPage page = new EditShareAlbumPage(editShareAlbumPage.getAlbumId(),
                editShareAlbumPage.getSheetId(), editShareAlbumPage.getPageId(), diff);
        page.setWidth(editShareAlbumPage.getWidth());
        page.setHeight(editShareAlbumPage.getHeight());
        return page;

    }

    public boolean getCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public void commit(final List<?> items) {
        // An empty list reports commitFail at once on the caller's thread, without posting, and
        // nothing is published.
        if (items.isEmpty()) {
            EditShareView view = getView();
            if (view != null) {
                view.commitFail();
            }
            Logger2.error(TAG, "commit error isCommit ");
            return;
        }
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<PublishTask> taskList = new ArrayList<>();
                List<PublishResource> resources = new ArrayList<>();
                for (Object o : items) {
                    PublishResource resource = new PublishResource();
                    if (o instanceof EditShareTextItem) {
                        EditShareTextItem item = (EditShareTextItem) o;
                        // Type-1 text is published as resource type 1, and type-2 text is left out
                        // entirely. Any other type keeps the resource's default type.
                        if (item.getType() == 1) {
                            resource.setType(1);
                        } else if (item.getType() == 2) {
                            continue;
                        }
                        resource.setEffect(false);
                        // A text resource carries its text in the resource id with effect off.
                        resource.setResourceId(item.getText());
                        resources.add(resource);

                    } else if (o instanceof EditShareAlbumPage) {
                        // An album page is serialized as a JSON PublishAlbumItem into the md5
                        // field with effect on. Items of any other class, such as TextItem or
                        // AddEditItem, are skipped.
                        resource.setEffect(true);
                        EditShareAlbumPage page = (EditShareAlbumPage) o;
                        PublishAlbumItem item = new PublishAlbumItem("", 0,
                                "", page.getSheetId(), page.getAlbumId(), page.getPageId(),
                                0.f, 0.f, page.getDiff(), 0, 0f, null, null);
                        Gson gson = GsonUtils.getGson();
                        resource.setMd5(gson.toJson(item));
                        resources.add(resource);
                    }
                }
                // All collected resources, in list order, go into this one task.
                PublishTask publishTask = new PublishTask();
                publishTask.setType(9);
                publishTask.setResources(resources);
                publishTask.setPubKind(11);
                publishTask.setPriority(0);
                publishTask.setRemark("");
                taskList.add(publishTask);

                // Every resource goes into this single task. commitSuccess is then posted to the
                // view.
                ServiceManager.getInstance().getService(PublishUserCallback.class).onUsersPublished(taskList);
                // This Runnable has no error callback, so a failure in it never posts commitFail.
                postIfViewAlive(new Runnable() {
                    @Override
                    public void run() {
                        EditShareView view = getView();
                        if (view != null) {
                            view.commitSuccess();
                        }
                    }
                });
            }
        });
    }
}
