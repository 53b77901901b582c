/*
 * Maps layout resource ids to static final int fields for inflation with LayoutInflater.inflate or
 * setContentView. Field spelling does not always match the resource; for example,
 * ACTIVITY_UPDATE_RECORD reads R.layout.activity_update_record and ITEM_GALLERY_ALBUM reads
 * R.layout.item_gallery_album.
 */
package app.resource2;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    public static final int ACTIVITY_UPDATE_RECORD = R.layout.activity_update_record;
    public static final int ITEM_GALLERY_ALBUM = R.layout.item_gallery_album;
    public static final int activityQuickCopy = R.layout.activity_quick_copy;
    public static final int activity_gallery_album = R.layout.activity_gallery_album;
    public static final int activity_modify_template = R.layout.activity_modify_template;
    /**
     * albumCommitLayout reads R.layout.album_commit_layout and itemQuickCopy reads
     * R.layout.item_quick_copy, so a search for the field name will not find the layout file.
     */
    public static final int albumCommitLayout = R.layout.album_commit_layout;
    public static final int itemQuickCopy = R.layout.item_quick_copy;
    public static final int item_album_commit = R.layout.item_album_commit;
    public static final int item_album_commit_tip = R.layout.item_album_commit_tip;
    public static final int item_album_photo = R.layout.item_album_photo;
    public static final int item_choose_page = R.layout.item_choose_page;
    public static final int item_edit_date = R.layout.item_edit_date;
    public static final int item_poster_title = R.layout.item_poster_title;
    public static final int item_update_record = R.layout.item_update_record;
    public static final int layout_grow_drag_preview = R.layout.layout_grow_drag_preview;

    /**
     * Private and empty, which blocks instantiation.
     */
    private LayoutRes() {
    }
}
