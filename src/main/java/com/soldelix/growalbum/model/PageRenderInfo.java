/*
 * Holds, in public mutable fields, a QueryOrderItem.DiffItem, a PageRelationInfo, sheet and page
 * indexes, two LQImageGroup references, and the LQAlbum with its sheet, page, layout and
 * background resources. There is no constructor or method, so references start null and indexes 0
 * until a caller assigns them.
 */
package com.soldelix.growalbum.model;

import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResBackground;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumSheet;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;

import album.storage.PageRelationInfo;

public class PageRenderInfo {
    public QueryOrderItem.DiffItem diffItem;
    public PageRelationInfo pageInfo;
    public int sheetIndex;
    public int pageIndex;
    public LQImageGroup layoutGroup;
    public LQImageGroup diffGroup;
    public LQAlbum album;
    public LQAlbumSheet sheet;
    public LQAlbumPage page;
    public LQAlbumResLayout layout;
    public LQAlbumResBackground background;
}
