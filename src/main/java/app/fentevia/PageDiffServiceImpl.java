/*
 * Implements DiffSplitter with the media-effect library by rewriting image resource ids inside
 * encoded widget or page diff content. Each split method builds a diff from the content bytes,
 * applies every replacement in the list, encodes the result and returns a pair of an id and the
 * encoded string. A failed build, replacement or encode returns null, and the diff is released in
 * a finally block. onError hands the page id to PublishBridgeManager, and buildDiffUrl asks the
 * album image loader for a bitmap file path.
 */
package app.fentevia;

import android.widget.ImageView;

import app.album.pack.AlbumPackManager;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.util.AppProperties;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizgroup.model.UpdateDiffItem;
import com.soldelix.bizgroup.service.DiffSplitter;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.tonot.libmediaeffect.LQMediaEffect;
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;

import java.util.List;

public class PageDiffServiceImpl implements DiffSplitter {

    public PageDiffServiceImpl() {
        // The returned tag is not used.
        LQMediaEffect.getTAG();
    }

    @Override
    public void onError(int pageId) {
        PublishBridgeManager.getInstance().setPublishMode(pageId);
    }

    @Override
    public androidx.core.util.Pair<String, String> splitDiffFiles(List<UpdateDiffItem> list, String content, String albumId, String widgetPath, int pageIndex) {
        AlbumItem albumItem = AlbumPackManager.getInstance().getAlbum(albumId);
        // An album id unknown to AlbumPackManager yields null before any diff work.
        if (albumItem == null) {
            return null;
        }
        String pId = albumItem.getPId();
        // With nothing to replace, the content comes back unchanged next to the album's pId, and
        // no diff is built.
        if (list.isEmpty()) {
            return new androidx.core.util.Pair<>(pId, content);
        }
        // getBytes and the later new String both use the platform default charset, so the bytes
        // and the string use the same encoding.
        LQWidgetDiff diff = LQWidgetDiff.GenDiff(albumItem.getPId(), pageIndex, widgetPath, content.getBytes());
        if (diff != null) {
            try {
                // 所有资源替换成功后才编码
                for (UpdateDiffItem updateDiffItem : list) {
                    // The first failed replacement returns null, so nothing is encoded and earlier
                    // replacements in this diff are discarded.
                    if (!diff.replaceImageResID(updateDiffItem.getChildElementId(), updateDiffItem.getOldResId(), updateDiffItem.getResId())) {
                        com.winom.olog.Log.error("PageDiffServiceImpl", "replaceImageResID error ChildElementId:=" + updateDiffItem.getChildElementId() + " oldResid:=" + updateDiffItem.getOldResId() + " resId:=" + updateDiffItem.getResId());
                        return null;
                    }
                }
                byte[] encode = diff.encode();
                if (encode != null) {
                    return new androidx.core.util.Pair<>(pId, new String(encode));
                }
                return null;
            } finally {
                // Runs on every exit from the try, including the early null returns, so each built
                // diff is released exactly once.
                diff.release();
            }
        }
        return null;
    }

    @Override
    public androidx.core.util.Pair<String, String> splitDiffPaths(List<UpdateDiffItem> list, String content, String albumId) {
        // Unlike splitDiffFiles, there is no album lookup, and the first element of the pair is
        // always an empty string.
        if (list.isEmpty()) {
            return new androidx.core.util.Pair<>("", content);
        }
        // Builds the diff from the whole page content instead of from album, page index and widget
        // path.
        LQWidgetDiff diff = LQAlbumPageDiff.GenDiff(content.getBytes());
        if (diff != null) {
            try {
                // 所有资源替换成功后才编码
                for (UpdateDiffItem updateDiffItem : list) {
                    if (!diff.replaceImageResID(updateDiffItem.getChildElementId(), updateDiffItem.getOldResId(), updateDiffItem.getResId())) {
                        com.winom.olog.Log.error("PageDiffServiceImpl", "updateGrowDiff " + ("replaceImageResID error ChildElementId:=" + updateDiffItem.getChildElementId() + " oldResid:=" + updateDiffItem.getOldResId() + " resId:=" + updateDiffItem.getResId()));
                        return null;
                    }
                }
                byte[] encode = diff.encode();
                if (encode != null) {
                    return new androidx.core.util.Pair<>("", new String(encode));
                }
                return null;
            } finally {
                diff.release();
            }
        }
        return null;
    }

    @Override
    public String buildDiffUrl(String diff, String albumId, String sheetId, String pageId, String elementId, String resId) {
        // Width and height are 0 and the optional arguments are null; the ImageView is created on
        // the application context.
        AlbumImageRequest albumImageRequest = new AlbumImageRequest(new ImageView(AppProperties.getInstance().getContext()), albumId, sheetId, pageId, elementId, resId, null, null, null, 0, 0, null);
        // The constructor takes no diff, so it is attached before the path lookup.
        albumImageRequest.setDiff(diff);
        return AlbumImageLoader.INSTANCE.getBitmapFilePath(albumImageRequest);
    }
}
