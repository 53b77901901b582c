/*
 * Propagates an element's change to the album pages that use it, re-rendering each affected page's
 * diff through AlbumRenderManager and writing element and page rows back through the DAOs from
 * AlbumDatabaseManager. modifySpecialElement renders one element into its page, then
 * updateRelatedElements applies it to every element row sharing its child element id and type.
 * updateElementPages instead re-renders every page holding elements of a given type through
 * addAlbumResource and applyElementDiff. Both fan-out methods run one pool task per row, at most
 * five at a time, and return only after all of them end.
 */
package app.album.render;

import com.soldelix.growalbum.model.TextErrorItem;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;
import com.winom.olog.Logger2;

import album.batch.AlbumLayoutUtils;
import app.album.db.AlbumDatabaseManager;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

public final class ElementVisibleManager {
    public static final ElementVisibleManager instance = new ElementVisibleManager();

    public final boolean isPhotoType(int type) {
        return type == 4 || type == 2;
    }

    public final boolean isGroupType(int type) {
        return type == 103 || type == 104;
    }

    private ElementVisibleManager() {
    }

    /**
     * Re-renders the whole page from its current diff with the given resources; callers treat a
     * null or empty result as failure.
     */
    public final String computeDiff(PageRelationInfo info, ArrayList<AlbumResourceItem> albumResources) {
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(albumResources, "albumResources");
        // mask 320 leaves both false flags to the callee's defaults
        return AlbumRenderManager.INSTANCE.renderPage(info.getAlbumId(), info.getUserId(), info.getOrderId(), info.getPageId(), albumResources, info.getDiff(), false, -1, false, new TextErrorItem());
    }

    /**
     * Returns false and changes nothing when rendering yields no diff. On success it sets visible
     * to 1 when isHidden() is true and 0 otherwise, gives the page the new diff and state 1 in
     * memory, then blocks until related rows are updated; neither passed object is written here.
     */
    public final boolean modifySpecialElement(ElementRelationInfo elementRelationInfo, PageRelationInfo pageInfo) {
        Intrinsics.checkNotNullParameter(elementRelationInfo, "elementRelationInfo");
        Intrinsics.checkNotNullParameter(pageInfo, "pageInfo");
        String renderElement = AlbumRenderManager.INSTANCE.renderElement(elementRelationInfo, pageInfo.getDiff());
        if (renderElement == null || renderElement.length() == 0) {
            Logger2.warn("ElementVisibleManager", "specialElementModify  diff ==null");
            return false;
        }
        elementRelationInfo.setVisible(elementRelationInfo.isHidden() ? 1 : 0);
        pageInfo.setDiff(renderElement);
        pageInfo.setState(1);
        updateRelatedElements(elementRelationInfo, pageInfo);
        return true;
    }

    public final void updateRelatedElements(final ElementRelationInfo elementRelationInfo, final PageRelationInfo pageInfo) {
        Intrinsics.checkNotNullParameter(elementRelationInfo, "elementRelationInfo");
        Intrinsics.checkNotNullParameter(pageInfo, "pageInfo");
        final PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
        final ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementDao();
        // An empty result makes the loop skip and the final acquire return at once.
        List<ElementRelationInfo> findByChildElementAndType = elementDao.findByChildElementAndType(elementRelationInfo.getChildElementId(), elementRelationInfo.getType());
        // at most five tasks run at once; taking all five permits afterwards waits for every task
        final Semaphore semaphore = new Semaphore(5);
        Iterator<ElementRelationInfo> it = findByChildElementAndType.iterator();
        while (it.hasNext()) {
            final ElementRelationInfo next = it.next();
            // Taken before submitting, so the loop stalls while five tasks are running.
            semaphore.acquireUninterruptibly();
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                    String diff;
                    // Related elements whose page row is missing are skipped without changes.
                    PageRelationInfo findByKeys = pageDao.findByKeys(next.getOrderId(), next.getUserId(), next.getAlbumId(), next.getSheetId(), next.getPageId());
                    if (findByKeys != null) {
                        // The group is inflated from the source page, not the related one, and
                        // rendered against the related page's own diff.
                        LQImageGroup inflateGroup = AlbumLayoutUtils.INSTANCE.inflateGroup(pageInfo);
                        if (inflateGroup != null && (diff = AlbumRenderManager.INSTANCE.renderWidget(elementRelationInfo, findByKeys.getDiff(), inflateGroup)) != null && diff.length() != 0) {
                            // Only a non-empty render updates anything: the related element takes
                            // the source's visibility, md5, path, local size and edited flag, and
                            // its page takes the new diff and the source page's state.
                            findByKeys.setDiff(diff);
                            findByKeys.setState(pageInfo.getState());
                            next.setVisible(elementRelationInfo.getVisible());
                            next.setMd5(elementRelationInfo.getMd5());
                            next.setPath(elementRelationInfo.getPath());
                            next.setLocalHeight(elementRelationInfo.getLocalHeight());
                            next.setLocalWidth(elementRelationInfo.getLocalWidth());
                            next.setEdited(elementRelationInfo.getEdited());
                            // The element row is written before the page diff.
                            elementDao.updateElement(next);
                            pageDao.updateDiffById(findByKeys);
                        }
                    }
                    } finally {
                        // Released in finally so a task that throws still returns its permit;
                        // otherwise the closing acquire of five permits would block forever.
                        semaphore.release();
                    }
                }
            });
        }
        semaphore.acquireUninterruptibly(5);
    }

    /**
     * Re-renders every page containing elements of the given element's type, pointing each
     * matching element at that element's md5 and writing results back.
     */
    public final void updateElementPages(final ElementRelationInfo element) {
        Intrinsics.checkNotNullParameter(element, "element");
        final PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
        final ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementDao();
        List<PageRelationInfo> findPagesByElementType = pageDao.findPagesByElementType(element.getType());
        final Semaphore semaphore = new Semaphore(5);
        for (final PageRelationInfo pageRelationInfo : findPagesByElementType) {
            semaphore.acquireUninterruptibly();
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                    List<ElementRelationInfo> findOrderedByPage = elementDao.findOrderedByPage(pageRelationInfo.getOrderId(), pageRelationInfo.getUserId(), pageRelationInfo.getAlbumId(), pageRelationInfo.getSheetId(), pageRelationInfo.getPageId());
                    // Pages with no element rows are skipped.
                    if (!(findOrderedByPage == null || findOrderedByPage.isEmpty())) {
                        ArrayList<ElementRelationInfo> elementList = new ArrayList<>();
                        ArrayList<AlbumResourceItem> albumResources = new ArrayList<>();
                        for (ElementRelationInfo elementRelationInfo : findOrderedByPage) {
                            if (elementRelationInfo.getType() == element.getType()) {
                                // Path gets the source's md5, and addAlbumResource then copies
                                // path into md5, so both end equal to it.
                                elementRelationInfo.setPath(element.getMd5());
                                ElementVisibleManager.instance.addAlbumResource(albumResources, elementRelationInfo, elementList);
                            }
                        }
                        ElementVisibleManager.instance.applyElementDiff(elementList, pageRelationInfo, albumResources);
                    }
                    } finally {
                        semaphore.release();
                    }
                }
            });
        }
        semaphore.acquireUninterruptibly(5);
    }

    /**
     * Builds the resource from the current path before setting md5 to that path and edited to 1,
     * then records the element so applyElementDiff can persist it.
     */
    public final void addAlbumResource(ArrayList<AlbumResourceItem> albumResources, ElementRelationInfo elementInfo, ArrayList<ElementRelationInfo> elementList) {
        Intrinsics.checkNotNullParameter(albumResources, "albumResources");
        Intrinsics.checkNotNullParameter(elementInfo, "elementInfo");
        Intrinsics.checkNotNullParameter(elementList, "elementList");
        // mask 24 leaves the last two arguments to the constructor's defaults
        albumResources.add(new AlbumResourceItem(elementInfo.getChildElementId(), elementInfo.isFullType(), elementInfo.getPath(), null, 0, 24, null));
        elementInfo.setMd5(elementInfo.getPath());
        elementInfo.setEdited(1);
        elementList.add(elementInfo);
    }

    public final void applyElementDiff(ArrayList<ElementRelationInfo> elementList, PageRelationInfo info, ArrayList<AlbumResourceItem> albumResources) {
        Intrinsics.checkNotNullParameter(elementList, "elementList");
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(albumResources, "albumResources");
        // No resources means no render and no writes.
        if (!albumResources.isEmpty()) {
            String computeDiff = computeDiff(info, albumResources);
            // On a failed render nothing is persisted, though the elements in elementList already
            // carry the in-memory changes made by addAlbumResource.
            if (computeDiff == null || computeDiff.length() == 0) {
                Logger2.error("ElementVisibleManager", "diff error pageId " + info.getPageId());
                return;
            }
            info.setDiff(computeDiff);
            // Each element row is written first, then the page's new diff.
            for (ElementRelationInfo elementRelationInfo : elementList) {
                AlbumDatabaseManager.INSTANCE.getElementDao().updateElement(elementRelationInfo);
            }
            AlbumDatabaseManager.INSTANCE.getPageDao().updateDiffById(info);
        }
    }
}
