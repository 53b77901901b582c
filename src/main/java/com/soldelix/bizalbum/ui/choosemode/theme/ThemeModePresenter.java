/*
 * Builds the theme mode list from the album database and writes common element text back into it.
 * loadAlbumData runs on a ThreadManager worker, reads pages and elements through the two DAOs,
 * fills commonElements and posts the finished rows to the view. applyElement and
 * applyAlbumElements also run on a worker and report through showSaveResult. The page change
 * listener is registered in onCreate and removed in onDestroy, and while registered it posts
 * progress updates for changed pages.
 */
package com.soldelix.bizalbum.ui.choosemode.theme;

import android.text.TextUtils;

import com.soldelix.bizalbum.model.CommonElement;
import com.soldelix.bizalbum.model.ThemeModeChildItem;
import com.soldelix.bizalbum.model.ThemeModeItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.album.render.ElementVisibleManager;
import app.data.base.BaseDao;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme mode presenter: row 0 holds the tagged (common) pages, one per theme, with the common
 * elements; the other rows hold one theme each, one child per page position.
 */
public final class ThemeModePresenter extends BasePresenter<ThemeModeView> {
    private static final String TAG = "ThemeModePresenter";
    /** Element types that can be filled once for the whole album. */
    private static final int[] COMMON_TYPES = {14, 104, 110, 111, 112};

    private final PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
    private final ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
    /**
     * Filled by the latest loadAlbumData and read by applyAlbumElements, which therefore applies
     * nothing and reports success when called before any load.
     */
    private final List<CommonElement> commonElements = new ArrayList<>();
    /**
     * Looks up the changed page by row id and sends it to updateProgress; a row that cannot be
     * found is dropped.
     */
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageListener = (type, rowId, flag) -> {
        PageRelationInfo info = pageDao.findByRowId(rowId);
        if (info != null) {
            postIfViewAlive(() -> {
                ThemeModeView view = getView();
                if (view != null) {
                    view.updateProgress(info);
                }
            });
        }
    };

    public ThemeModePresenter(ThemeModeView view) {
        super(view);
    }

    public void loadAlbumData() {
        // The second lambda handles failures: the error is logged and the view gets an empty list,
        // so loadDataFinish is posted either way.
        ThreadManager.getInstance().execute(() -> {
            List<ThemeModeItem> items = new ArrayList<>();
            List<PageRelationInfo> tagged = pageDao.getTaggedPages();
            // Cleared before refilling so a repeated load does not duplicate elements.
            commonElements.clear();
            for (int type : COMMON_TYPES) {
                List<ElementRelationInfo> elements = elementDao.findByType(type);
                if (elements != null && !elements.isEmpty()) {
                    CommonElement element = new CommonElement(type, elementDao.getFormatByType(type));
                    // The shown text comes from the first element of the type, with null read as
                    // an empty string.
                    String text = elements.get(0).getMd5();
                    element.setText(text == null ? "" : text);
                    commonElements.add(element);
                }
            }
            // The common row exists only if there is a tagged page or an element of a common type;
            // with neither, the list starts at the first theme row.
            if (!tagged.isEmpty() || !commonElements.isEmpty()) {
                ThemeModeItem common = new ThemeModeItem(true, "");
                common.setName(AppUtils.getString(R.string.theme_mode_common));
                // The common row shows the album-wide edited ratio, while each tagged page below
                // it shows its theme's ratio.
                common.setProgress(elementDao.getOverallEditedRatio());
                for (PageRelationInfo page : tagged) {
                    String theme = page.getTheme() == null ? "" : page.getTheme();
                    common.getItems().add(childOf(page, theme, elementDao.getEditedRatioByTheme(theme)));
                }
                common.getCommonElements().addAll(commonElements);
                items.add(common);
            }
            for (String theme : pageDao.getThemes()) {
                ThemeModeItem item = new ThemeModeItem(false, theme);
                item.setName(theme);
                item.setProgress(elementDao.getEditedRatioByTheme(theme));
                for (PageRelationInfo page : pageDao.findByTheme(theme)) {
                    // Pages with a positive tag are left out of theme rows.
                    if (page.getTag() > 0) {
                        continue;
                    }
                    item.getItems().add(childOf(page, theme, elementDao.getEditedRatioByThemePosition(theme, page.getPosition())));
                }
                // A theme whose pages were all skipped adds no row.
                if (!item.getItems().isEmpty()) {
                    items.add(item);
                }
            }
            postIfViewAlive(() -> {
                ThemeModeView view = getView();
                if (view != null) {
                    view.loadDataFinish(items);
                }
            });
        }, e -> {
            Logger2.error(TAG, "load theme data fail", e);
            postIfViewAlive(() -> {
                ThemeModeView view = getView();
                if (view != null) {
                    view.loadDataFinish(new ArrayList<>());
                }
            });
        });
    }

    private static ThemeModeChildItem childOf(PageRelationInfo page, String theme, float progress) {
        // A page with an empty or null name is labelled with its theme.
        String name = TextUtils.isEmpty(page.getName()) ? theme : page.getName();
        return new ThemeModeChildItem(page.getOrderId(), page.getAlbumId(), page.getUserId(), page.getSheetId(),
                page.getPageId(), page.getPosition(), theme, name, null, progress);
    }

    /**
     * Writes the element's text into every element of its type and re-renders the pages holding it.
     */
    public void applyElement(CommonElement element) {
        ThreadManager.getInstance().execute(() -> postResult(apply(element)), e -> {
            Logger2.error(TAG, "apply element fail", e);
            postResult(false);
        });
    }

    /**
     * Applies every common element of the album again, the cleared ones included.
     */
    public void applyAlbumElements() {
        ThreadManager.getInstance().execute(() -> {
            boolean success = true;
            // Iterates a copy of the list; &= evaluates apply for every element even after a
            // failure, and the result is false if any one fails.
            for (CommonElement element : new ArrayList<>(commonElements)) {
                success &= apply(element);
            }
            postResult(success);
        }, e -> {
            Logger2.error(TAG, "apply album elements fail", e);
            postResult(false);
        });
    }

    private boolean apply(CommonElement element) {
        List<ElementRelationInfo> elements = elementDao.findByType(element.getType());
        // No stored element of this type means nothing to update, reported as failure.
        if (elements == null || elements.isEmpty()) {
            return false;
        }
        ElementRelationInfo source = elements.get(0);
        // The text goes on the first element of the type, and updateElementPages then re-renders
        // the pages for that element.
        source.setMd5(element.getText());
        ElementVisibleManager.instance.updateElementPages(source);
        return true;
    }

    private void postResult(boolean success) {
        postIfViewAlive(() -> {
            ThemeModeView view = getView();
            if (view != null) {
                view.showSaveResult(success);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for change kind 2 only; onDestroy must remove the same key and instance, which
        // is why the listener is a field.
        pageDao.addListener(2, pageListener);
    }

    @Override
    public void onDestroy() {
        pageDao.removeListener(2, pageListener);
        super.onDestroy();
    }
}
