/*
 * Declares the callbacks an album editing screen implements to receive results of its work, such
 * as a renamed class, reselected photos, refreshed groups and pages, loaded tags or a failed load.
 * It also exposes the current page items and starts a zip download for templates and fonts with a
 * progress display.
 */
package com.soldelix.bizteacher.ui.mix;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizteacher.model.AlbumGroupItem;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.growalbum.model.QueryTemplatItem;

import app.data.local.WordBankInfo;

import java.util.List;

public interface AlbumEditView2 {
    //修改班级名称
    void onUpdateClassName(String className);

    //选择制作图片
    void onPhotosReSelected();

    //填写文本
    void onFillText(boolean autoBuild);

    //选择图片页面
    void onAlbumPagesSelected(int selectType, int pageSize);

    //更新相册分组
    void onUpdateAlbumGroup(List<AlbumGroupItem> pageItems, String uniqueId);

    //刷新页面
    void onUpdateAlbumPages(List<AlbumPageItem> newPageItems, int selectedPage);

    //加载数据失败
    void onLoadDataFailed();

    //加载标签成功
    void onLoadTagSuccess(List<WordBankInfo> tagList);

    List<AlbumPageItem> getPageItems();

    void downloadZipAndShowProgress(List<QueryTemplatItem.LlOrBlItem> llOrBlItems, List<FontItem> fontItems);
}
