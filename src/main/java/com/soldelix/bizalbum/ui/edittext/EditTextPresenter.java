/*
 * Turns album detail rows into editable text rows, saves edited resources back into the album
 * pages, and relays database change events to an EditTextView. The two load methods and
 * saveResources run their work with RxJava on the io scheduler and deliver the result on the
 * Android main thread, while saveItem and savePageInfo write through ThreadManager. Shared flags
 * steer these paths: common chooses theme-wide DAO writes over per-row ones, and offline and
 * processing decide which change events reach the view. onCreate registers the two change
 * listeners and onDestroy removes them, so the pair must bracket the presenter's life.
 */
package com.soldelix.bizalbum.ui.edittext;

import android.annotation.SuppressLint;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.ListDetailTitleItem;
import com.soldelix.bizalbum.model.RetainUpdateItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import album.image.AlbumRenderManager;
import album.image.AlbumResourceItem;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

public final class EditTextPresenter extends BasePresenter<EditTextView> {
    private boolean modified;
    /**
     * When true, saveItem, savePageInfo and saveResources use the theme-wide DAO calls; when false
     * they update single rows or mark pages synced.
     */
    private boolean common;
    /**
     * Set to true by saveResources; while it is true and offline is false, resourceListener drops
     * page change events.
     */
    private boolean processing;
    /**
     * Gates change events: itemListener forwards element changes only when this is true, and
     * resourceListener forwards page changes whenever it is true.
     */
    private boolean offline;
    /**
     * Starts at -1 and changes only through setPosition.
     */
    private int position = -1;

    private String title = "";
    private String theme = "";
    /**
     * Defaults to 1 and is overwritten by the load methods with the album scale of the first item
     * that has elements.
     */
    private float scale = 1;

    /**
     * Element change listener registered in onCreate; ItemListener decides when an event reaches
     * the view.
     */
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> itemListener = new ItemListener<>(this);

    public EditTextPresenter(EditTextView view) {
        super(view);
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getTheme() {
        return this.theme;
    }

    public final boolean getModified() {
        return this.modified;
    }

    public final float getScale() {
        return this.scale;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean getProcessing() {
        return this.processing;
    }

    public final boolean getCommon() {
        return this.common;
    }

    public final boolean getOffline() {
        return this.offline;
    }

    /**
     * Builds the edit rows off the main thread: for each SingleDetailItem that has elements, one
     * EditTitleItem followed by one EditTextItem per distinct element id, in first-seen order.
     * Items with a null or empty element collection add nothing, not even a title. The list goes
     * to loadSuccess, and any exception to loadError.
     */
    @SuppressLint("CheckResult")
    public final void loadDetailItems(final List<SingleDetailItem> list) {
        // Holder the anonymous callable can change, so the album scale is read only once per load,
        // from the first item that has elements.
        Ref.BooleanRef flag = new Ref.BooleanRef();
        flag.element = false;

        Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public final List<Object> call() {
                List<Object> result = new ArrayList<>();
                for (SingleDetailItem singleDetailItem : list) {
                    Collection<ElementRelationInfo> elementRelationInfos = singleDetailItem.getElementRelationInfos();
                    if (elementRelationInfos != null && !elementRelationInfos.isEmpty()) {
                        String pageName = singleDetailItem.getPageName();
                        PageRelationInfo pageInfo = singleDetailItem.getPageInfo();
                        result.add(new EditTitleItem(pageName, pageInfo, null, null, 12, null));
                        if (!flag.element) {
                            EditTextPresenter.this.setScale(AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumScale(singleDetailItem.getAlbumId()));
                            flag.element = true;
                        }
                        // Groups elements by element id; the linked map keeps groups in the order
                        // their ids first appear. Example: ids A, B, A give A:[A1, A2] and B:[B1],
                        // so two EditTextItems are added for this page.
                        LinkedHashMap linkedHashMap = new LinkedHashMap();
                        Iterable<ElementRelationInfo> elementList = singleDetailItem.getElementRelationInfos();
                        // Counts full-type elements across the whole page, not per group, and the
                        // same total is passed to every EditTextItem of this page.
                        int fullCount = 0;
                        for (ElementRelationInfo element : elementList) {
                            if (element.isFullType()) {
                                fullCount++;
                            }
                            if (linkedHashMap.containsKey(element.getElementId())) {
                                List existing = (List) linkedHashMap.get(element.getElementId());
                                if (!(existing == null || existing.isEmpty()) && (existing = (List) linkedHashMap.get(element.getElementId())) != null) {
                                    existing.add(element);
                                }
                            } else {
                                ArrayList arrayList = new ArrayList();
                                // The first element of a group is stored as a copy; later elements
                                // with the same id are appended as the original objects.
                                arrayList.add(new ElementRelationInfo(element));
                                linkedHashMap.put(element.getElementId(), arrayList);
                            }
                        }
                        Collection values = linkedHashMap.values();
                        Iterator it = values.iterator();
                        while (it.hasNext()) {
                            List<ElementRelationInfo> group = (List) it.next();
                            // Each group is copied again with the copy constructor, so every row
                            // gets newly created ElementRelationInfo objects.
                            ArrayList copies = new ArrayList();
                            // True if any element of this group is full type, while fullCount
                            // covers the page.
                            boolean hasFullType = false;
                            for (ElementRelationInfo elementRelationInfo : group) {
                                if (elementRelationInfo.isFullType()) {
                                    hasFullType = true;
                                }
                                copies.add(new ElementRelationInfo(elementRelationInfo));
                            }
                            String groupPageName = singleDetailItem.getPageName();
                            String orderId = singleDetailItem.getOrderId();
                            String sheetId = singleDetailItem.getSheetId();
                            String albumId = singleDetailItem.getAlbumId();
                            String childId = singleDetailItem.getChildId();
                            PageRelationInfo groupPageInfo = singleDetailItem.getPageInfo();
                            result.add(new EditTextItem(groupPageName, orderId, sheetId, albumId, childId, groupPageInfo, copies, 0, fullCount, hasFullType, null, 1024, null));
                        }
                    }
                }
                return result;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {
            @Override
            public final void accept(List<Object> infos) {
                // The result is dropped when getView returns null.
                EditTextView view = EditTextPresenter.this.getView();
                if (view != null) {
                    view.loadSuccess(infos);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable t) {
                Logger2.log("EditTextPresenter", "load data ----> " + t);
                EditTextPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        EditTextView view = EditTextPresenter.this.getView();
                        if (view != null) {
                            view.loadError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same conversion as loadDetailItems for a mixed list: each ListDetailTitleItem becomes an
     * EditTitleItem even if no elements follow it, each ListDetailItem with elements becomes one
     * EditTextItem per element id, and any other object is skipped. The user id fills the slot
     * where loadDetailItems passes the child id.
     */
    @SuppressLint("CheckResult")
    public final void loadListItems(final List<Object> list) {
        Ref.BooleanRef flag = new Ref.BooleanRef();
        flag.element = false;
        Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public final List<Object> call() {
                List<Object> result = new ArrayList<>();
                for (Object obj : list) {
                    if (obj instanceof ListDetailTitleItem) {
                        result.add(new EditTitleItem(((ListDetailTitleItem) obj).getName(), ((ListDetailTitleItem) obj).getPageInfo(), null, null, 12, null));

                    } else if (obj instanceof ListDetailItem) {
                        Collection<ElementRelationInfo> elementRelationInfos = ((ListDetailItem) obj).getElementRelationInfos();
                        if (elementRelationInfos == null || elementRelationInfos.isEmpty()) {
                            // A ListDetailItem without elements adds no rows and does not set the
                            // scale.
                            continue;
                        } else {
                            if (!flag.element) {
                                EditTextPresenter.this.setScale(AlbumDatabaseManager.INSTANCE.getAlbumDao().getAlbumScale(((ListDetailItem) obj).getAlbumId()));
                                flag.element = true;
                            }
                            LinkedHashMap<Object, List<ElementRelationInfo>> linkedHashMap = new LinkedHashMap<>();

                            Iterator<ElementRelationInfo> it = ((ListDetailItem) obj).getElementRelationInfos().iterator();
                            int fullCount = 0;
                            while (it.hasNext()) {
                                ElementRelationInfo next = it.next();
                                if (next.isFullType()) {
                                    fullCount++;
                                }
                                // Same grouping by element id as in loadDetailItems, with the
                                // first element of each group copied.
                                if (linkedHashMap.containsKey(next.getElementId())) {
                                    List existing = (List) linkedHashMap.get(next.getElementId());
                                    if (!(existing == null || existing.isEmpty()) && (existing = (List) linkedHashMap.get(next.getElementId())) != null) {
                                        existing.add(next);
                                    }
                                } else {
                                    ArrayList arrayList = new ArrayList();
                                    arrayList.add(new ElementRelationInfo(next));
                                    linkedHashMap.put(next.getElementId(), arrayList);
                                }
                            }

                            for (List<ElementRelationInfo> group : linkedHashMap.values()) {
                                ArrayList copies = new ArrayList();
                                boolean hasFullType = false;
                                for (ElementRelationInfo elementRelationInfo : group) {
                                    if (elementRelationInfo.isFullType()) {
                                        hasFullType = true;
                                    }
                                    copies.add(new ElementRelationInfo(elementRelationInfo));
                                }
                                result.add(new EditTextItem(((ListDetailItem) obj).getPageName(), ((ListDetailItem) obj).getOrderId(), ((ListDetailItem) obj).getSheetId(), ((ListDetailItem) obj).getAlbumId(), ((ListDetailItem) obj).getUserId(), ((ListDetailItem) obj).getPageInfo(), copies, 0, fullCount, hasFullType, null, 1024, null));
                            }

                        }
                    }
                }
                return result;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Object>>() {
            @Override
            public final void accept(List<Object> list) {
                Logger2.log("EditTextPresenter", "loadListData ----> success");
                if (EditTextPresenter.this.getView() != null) {
                    EditTextView view = EditTextPresenter.this.getView();
                    view.loadSuccess(list);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable t) {
                Logger2.log("EditTextPresenter", "loadListData ----> " + t);
                EditTextPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        if (EditTextPresenter.this.getView() != null) {
                            EditTextPresenter.this.getView().loadError();
                        }
                    }
                });
            }
        });
    }

    public final void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setCommon(boolean common) {
        this.common = common;
    }

    public final void setTheme(String theme) {
        this.theme = theme;
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Works in two passes on the io scheduler: it selects elements by type, encodes each affected
     * page with AlbumRenderManager, and only if every page encodes marks the chosen elements
     * edited and writes the pages. Types 1, 2, 4 and 5 select differently; any other type selects
     * nothing, so each page is still encoded with an empty list. The outcome goes to
     * setResourceSuccess.
     */
    @SuppressLint("CheckResult")
    public final void saveResources(final List<?> list, final int type) {
        // Set before the work starts, so from here on resourceListener forwards page events only
        // when offline is true; it stays true until setProcessing is called.
        this.processing = true;
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                // Collects the resources to encode per page id; rows that share a page id merge
                // their lists into one entry that keeps the page info of the first such row.
                // Example: two rows on page P give one RetainUpdateItem and one encodePage call.
                HashMap<Object, RetainUpdateItem> hashMap = new HashMap<>();
                for (Object obj : list) {
                    if (obj instanceof EditTextItem) {
                        ArrayList<AlbumResourceItem> arrayList = new ArrayList<>();
                        for (ElementRelationInfo elementRelationInfo : ((EditTextItem) obj).getElementRelationInfos()) {
                            // Full-type elements are never encoded or marked, whatever the type.
                            if (!elementRelationInfo.isFullType()) {
                                int resourceType = type;
                                // Type 2 takes every element with a path; type 1 also needs edited
                                // not 1 and an empty md5; type 4 needs only edited not 1 and an
                                // empty md5 and sends an empty path; type 5 takes every element
                                // with an empty path.
                                if (resourceType == 2) {
                                    String path = elementRelationInfo.getPath();
                                    if (!(path == null || path.length() == 0)) {
                                        String childElementId = elementRelationInfo.getChildElementId();
                                        boolean isFullType = elementRelationInfo.isFullType();
                                        arrayList.add(new AlbumResourceItem(childElementId, isFullType, elementRelationInfo.getPath(), null, 0, 24, null));
                                    }
                                } else if (resourceType == 1) {
                                    String path = elementRelationInfo.getPath();
                                    if (!(path == null || path.length() == 0) && elementRelationInfo.getEdited() != 1) {
                                        String md5 = elementRelationInfo.getMd5();
                                        if (md5 == null || md5.length() == 0) {
                                            String childElementId = elementRelationInfo.getChildElementId();
                                            boolean isFullType = elementRelationInfo.isFullType();
                                            arrayList.add(new AlbumResourceItem(childElementId, isFullType, elementRelationInfo.getPath(), null, 0, 24, null));
                                        }
                                    }
                                } else if (resourceType == 4) {
                                    if (elementRelationInfo.getEdited() != 1) {
                                        String md5 = elementRelationInfo.getMd5();
                                        if (md5 == null || md5.length() == 0) {
                                            String childElementId = elementRelationInfo.getChildElementId();
                                            boolean isFullType = elementRelationInfo.isFullType();
                                            arrayList.add(new AlbumResourceItem(childElementId, isFullType, "", null, 0, 24, null));
                                        }
                                    }
                                } else if (resourceType == 5) {
                                    arrayList.add(new AlbumResourceItem(elementRelationInfo.getChildElementId(), elementRelationInfo.isFullType(), "", null, 0, 24, null));
                                }
                            }
                        }
                        if (hashMap.containsKey(((EditTextItem) obj).getPageInfo().getPageId())) {
                            RetainUpdateItem retainUpdateItem = (RetainUpdateItem) hashMap.get(((EditTextItem) obj).getPageInfo().getPageId());
                            if (retainUpdateItem != null) {
                                retainUpdateItem.getList().addAll(arrayList);
                            }
                        } else {
                            hashMap.put(((EditTextItem) obj).getPageInfo().getPageId(), new RetainUpdateItem(((EditTextItem) obj).getPageInfo(), arrayList));
                        }
                    }
                }

                // A null diff marks failure but the loop continues, so every page is tried and
                // each page that did encode already holds its new diff in memory before the
                // failure check.
                boolean success = true;
                ArrayList<PageRelationInfo> pages = new ArrayList<>();
                for (RetainUpdateItem retainUpdateItem : hashMap.values()) {
                    // the trailing mask leaves the last two parameters at their defaults
                    String diff = AlbumRenderManager.INSTANCE.encodePage(retainUpdateItem.getPageInfo().getAlbumId(), retainUpdateItem.getPageInfo().getUserId(), retainUpdateItem.getPageInfo().getSheetId(), retainUpdateItem.getPageInfo().getPageId(), retainUpdateItem.getList(), retainUpdateItem.getPageInfo().getDiff(), false, -1);
                    if (diff == null) {
                        success = false;
                    } else {
                        retainUpdateItem.getPageInfo().setDiff(diff);
                    }
                    pages.add(retainUpdateItem.getPageInfo());
                }

                // On any encode failure, no element is marked and no page is written. The method
                // returns FALSE, and loadError is posted through postIfViewAlive.
                if (!success) {
                    Logger2.log("EditTextPresenter", "setResourceOrRetain iscommon=" + EditTextPresenter.this.getCommon() + " error diff is null");
                    EditTextPresenter.this.postIfViewAlive(new Runnable() {
                        @Override
                        public final void run() {
                            EditTextView view = EditTextPresenter.this.getView();
                            if (view != null) {
                                view.loadError();
                            }
                        }
                    });
                    return Boolean.FALSE;
                }
                // Second pass repeats the selection of the first and still matches the same
                // elements, because nothing has changed edited or md5 yet. Types 1 and 2 copy the
                // path into md5, and every selected element is set to edited 1 and saved through
                // saveItem.
                for (Object obj : list) {
                    if (obj instanceof EditTextItem) {
                        for (ElementRelationInfo elementRelationInfo : ((EditTextItem) obj).getElementRelationInfos()) {
                            if (!elementRelationInfo.isFullType()) {
                                int resourceType = type;
                                if (resourceType == 2) {
                                    String path = elementRelationInfo.getPath();
                                    if (!(path == null || path.length() == 0)) {
                                        elementRelationInfo.setMd5(elementRelationInfo.getPath());
                                        elementRelationInfo.setEdited(1);
                                        // Path-based types save with action 100; types 4 and 5
                                        // pass 102, which saveItem writes only outside common
                                        // mode.
                                        EditTextPresenter.this.saveItem(elementRelationInfo, 100, String.valueOf(((EditTextItem) obj).getPageInfo().getTheme()));
                                    }
                                } else if (resourceType == 1) {
                                    String path = elementRelationInfo.getPath();
                                    if (!(path == null || path.length() == 0) && elementRelationInfo.getEdited() != 1) {
                                        String md5 = elementRelationInfo.getMd5();
                                        if (md5 == null || md5.length() == 0) {
                                            elementRelationInfo.setMd5(elementRelationInfo.getPath());
                                            elementRelationInfo.setEdited(1);
                                            EditTextPresenter.this.saveItem(elementRelationInfo, 100, String.valueOf(((EditTextItem) obj).getPageInfo().getTheme()));
                                        }
                                    }
                                } else if (resourceType == 4) {
                                    if (elementRelationInfo.getEdited() != 1) {
                                        String md5 = elementRelationInfo.getMd5();
                                        if (md5 == null || md5.length() == 0) {
                                            elementRelationInfo.setEdited(1);
                                            EditTextPresenter.this.saveItem(elementRelationInfo, 102, String.valueOf(((EditTextItem) obj).getPageInfo().getTheme()));
                                        }
                                    }
                                } else if (resourceType == 5) {
                                    elementRelationInfo.setEdited(1);
                                    // Type 5 clears md5 instead of copying the path into it.
                                    elementRelationInfo.setMd5("");
                                    EditTextPresenter.this.saveItem(elementRelationInfo, 102, String.valueOf(((EditTextItem) obj).getPageInfo().getTheme()));
                                }
                            }
                        }
                    }
                }

                // Common mode writes the pages with updateThemePages, otherwise with
                // markPagesSynced; both receive every page with its new diff.
                PageRelationDao pageRelationDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
                if (EditTextPresenter.this.getCommon()) {
                    pageRelationDao.updateThemePages(pages);
                } else {
                    pageRelationDao.markPagesSynced(pages);
                }

                Logger2.log("EditTextPresenter", "setResourceOrRetain iscommon=" + EditTextPresenter.this.getCommon() + " ");
                return Boolean.TRUE;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean flag) {
                // Also receives FALSE after an encode failure, when loadError has already been
                // posted.
                EditTextView view = EditTextPresenter.this.getView();
                if (view != null) {
                    view.setResourceSuccess(flag);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable t) {
                Logger2.log("EditTextPresenter", "setResourceOrRetain  error ----> " + t);
                EditTextPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        EditTextView view = EditTextPresenter.this.getView();
                        if (view != null) {
                            // An exception anywhere in the callable reports false and leaves
                            // processing true.
                            view.setResourceSuccess(false);
                        }
                    }
                });
            }
        });
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Writes one element on a ThreadManager thread and returns at once; null input is ignored. In
     * common mode action 100 calls markEdited and 101 calls updateFileInfo with the theme, and any
     * other action, such as 102, writes nothing. Outside common mode every action calls
     * updateElement and the theme is unused.
     */
    @SuppressLint("CheckResult")
    public final void saveItem(final ElementRelationInfo elementRelationInfo, final int action, final String theme) {
        if (elementRelationInfo != null) {
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    ElementRelationDao elementRelationDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
                    if (EditTextPresenter.this.getCommon()) {
                        int currentAction = action;
                        if (currentAction == 100) {
                            elementRelationDao.markEdited(theme, elementRelationInfo);
                        } else if (currentAction == 101) {
                            elementRelationDao.updateFileInfo(theme, elementRelationInfo);
                        }
                    } else {
                        elementRelationDao.updateElement(elementRelationInfo);
                    }
                }
            });
        }
    }

    /**
     * Writes one page's diff the same way through PageInfoSaver; null input is ignored.
     */
    @SuppressLint("CheckResult")
    public final void savePageInfo(final PageRelationInfo pageRelationInfo, final String theme) {
        if (pageRelationInfo != null) {
            ThreadManager.getInstance().execute(new PageInfoSaver(pageRelationInfo, this, theme));
        }
    }

    /**
     * Registers both listeners under key 2, but only if the album relation store reports ready;
     * otherwise this presenter gets no change events.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AlbumDatabaseManager instance = AlbumDatabaseManager.INSTANCE;
        if (instance.isAlbumRelationReady()) {
            instance.getElementRelationDao().addListener(2, itemListener);
            instance.getPageRelationDao().addListener(2, resourceListener);
        }
    }

    /**
     * Removes the same listeners under the same key, again only when the store reports ready.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumDatabaseManager instance = AlbumDatabaseManager.INSTANCE;
        if (instance.isAlbumRelationReady()) {
            instance.getElementRelationDao().removeListener(2, itemListener);
            instance.getPageRelationDao().removeListener(2, resourceListener);
        }
    }

    /**
     * Forwards type 2 page changes when offline is true or no save is in progress. The page is
     * read by row id on the calling thread and handed to updateSuccess through postIfViewAlive.
     */
    private final BaseDao.ChangeListener<Long, PageRelationInfo> resourceListener = new BaseDao.ChangeListener<Long, PageRelationInfo>() {
        @Override
        public final void onChanged(int type, Long localId, int extra) {
            if ((getOffline() || !getProcessing()) && type == 2) {
                PageRelationDao pageRelationDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
                final PageRelationInfo pageInfo = pageRelationDao.findByRowId(localId);
                postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        EditTextView view = EditTextPresenter.this.getView();
                        if (view != null) {
                            view.updateSuccess(pageInfo);
                        }
                    }
                });
            }
        }
    };
}
