/*
 * Holds the photos handed to the gallery, the select-mode flag and the selected items, all of
 * which the adapter reads while binding. loadData groups the photos by user on a ThreadManager
 * task: each photo's md5 is looked up through CheckAlbumService, and each returned string becomes
 * a user key. It then flattens the groups into a header row (type 1) followed by that user's photo
 * rows (type 2), and hands the list to the view through postIfViewAlive. A missing or empty photo
 * list, or any exception, delivers an empty list through the same loadSuccess call.
 */
package com.soldelix.growalbum.ui.special.gallery;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.growalbum.model.GalleryAlbumItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.album.check.CheckAlbumService;
import app.service.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GalleryAlbumPresenter extends BasePresenter<GalleryAlbumView> {
    /**
     * May be replaced through setPhotos, including with null, which loadData treats the same as an
     * empty list.
     */
    private ArrayList<PhotoInfo> photos = new ArrayList<>();
    private boolean selectMode;
    /**
     * The getter returns this list itself, so additions and removals by callers are exactly what
     * the adapter's contains check sees.
     */
    private ArrayList<GalleryAlbumItem> selectedItems = new ArrayList<>();

    public GalleryAlbumPresenter(GalleryAlbumView View) {
        super(View);
    }

    public final boolean isSelectMode() {
        return this.selectMode;
    }

    public final void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public final ArrayList<PhotoInfo> getPhotos() {
        return this.photos;
    }

    public final void setPhotos(ArrayList<PhotoInfo> photos) {
        this.photos = photos;
    }

    public final ArrayList<GalleryAlbumItem> getSelectedItems() {
        return this.selectedItems;
    }

    public final void loadData() {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public final void run() {
                ArrayList<PhotoInfo> photoList = GalleryAlbumPresenter.this.getPhotos();
                boolean hasPhotos = true;
                // The list is tested before any service lookup, so an empty album never touches
                // CheckAlbumService.
                if (photoList == null || photoList.isEmpty()) {
                    hasPhotos = false;
                }
                if (!hasPhotos) {
                    showEmptyResult();
                    return;
                }
                CheckAlbumService albumService = ServiceManager.getInstance().getService(CheckAlbumService.class);
                // Group the photos by the users they belong to
                HashMap<String, ArrayList<GalleryAlbumItem>> userMap = new HashMap<>();
                ArrayList<PhotoInfo> otherItems = new ArrayList<>();
                // Photos whose lookup yields no keys are only logged and collected; they get no
                // row in the result.
                Iterator<PhotoInfo> it = GalleryAlbumPresenter.this.getPhotos().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PhotoInfo photoInfo = it.next();
                    List<String> userIds = albumService.getPhotoPaths(photoInfo.getMd5());
                    if (userIds == null || userIds.isEmpty()) {
                        Logger2.error("SpecialAlbumPresenter", "userIds.isNullOrEmpty md5 " + photoInfo.getMd5());
                        otherItems.add(photoInfo);
                    } else {
                        // A photo linked to several keys gets a separate item per key. For
                        // example, a photo returning [u1, u2] appears once under u1 and once under
                        // u2.
                        for (String userId : userIds) {
                            ArrayList<GalleryAlbumItem> items = userMap.get(userId);
                            GalleryAlbumItem item = new GalleryAlbumItem();
                            item.setPhotoInfo(photoInfo);
                            item.setUserId(userId);
                            // The first photo seen for a key creates that key's list; later photos
                            // append in the order of the photo list.
                            if (items == null) {
                                ArrayList<GalleryAlbumItem> list = new ArrayList<>();
                                list.add(item);
                                userMap.put(userId, list);
                            } else {
                                items.add(item);
                            }
                        }
                    }
                }
                // Each user gets a title row followed by the user's photos
                ArrayList<GalleryAlbumItem> albumItems = new ArrayList<>();
                // HashMap iteration order is unspecified, so the order of user sections is not the
                // order users were first seen.
                for (Map.Entry<String, ArrayList<GalleryAlbumItem>> entry : userMap.entrySet()) {
                    AccountStorage accountStorage = DataCenter.getAccStg();
                    EntityInfo userInfo = accountStorage.getEntityDao().findByUid(entry.getKey());
                    GalleryAlbumItem titleItem = new GalleryAlbumItem();
                    String title;
                    // Falls back to an empty title when the user is unknown or has no nickname.
                    if (userInfo == null || (title = userInfo.getNickname()) == null) {
                        title = "";
                    }
                    titleItem.setTitle(title);
                    titleItem.setType(1);
                    albumItems.add(titleItem);
                    for (GalleryAlbumItem photoItem : entry.getValue()) {
                        // Types are assigned only here, while the rows are flattened, not when the
                        // items are created.
                        photoItem.setType(2);
                        albumItems.add(photoItem);
                    }
                }
                // The view is fetched again inside the posted task because it may have detached
                // while the grouping ran.
                GalleryAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        GalleryAlbumView view = GalleryAlbumPresenter.this.getView();
                        if (view != null) {
                            view.loadSuccess(albumItems);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            // On failure nothing partial is delivered; the screen gets the same empty list as an
            // empty album.
            @Override
            public final void onError(Exception exception) {
                Logger2.error("SpecialAlbumPresenter", "loadData error " + exception);
                showEmptyResult();
            }
        });
    }

    /**
     * Shared by the empty-input path and the error path so that both end in a single loadSuccess
     * with no items.
     */
    private final void showEmptyResult() {
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                GalleryAlbumView view = GalleryAlbumPresenter.this.getView();
                if (view != null) {
                    view.loadSuccess(new ArrayList<>());
                }
            }
        });
    }
}
