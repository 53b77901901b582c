/*
 * Gives this package's code layout resource ids from the app's R class under its own constant
 * names, in upper, camel and snake case; the class holds only these constants and cannot be
 * instantiated.
 */
package app.resources.ids;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    /**
     * The uppercase name still points at the item_single_detail layout; the case of a constant
     * name says nothing about the resource.
     */
    public static final int ITEM_SINGLE_DETAIL = R.layout.item_single_detail;
    /**
     * Camel-case constant for the activity_multi_edit layout; callers use the constant name, not
     * the resource name.
     */
    public static final int activityMultiEdit = R.layout.activity_multi_edit;
    public static final int activity_album_commit = R.layout.activity_album_commit;
    public static final int activity_effect_view = R.layout.activity_effect_view;
    /**
     * The constant name drops the album suffix: it holds the activity_quick_copy_album layout, not
     * one named activity_quick_copy.
     */
    public static final int activity_quick_copy = R.layout.activity_quick_copy_album;
    public static final int activity_update_record = R.layout.activity_update_record;
    /**
     * album_commit and album_commit_tip are layouts separate from activity_album_commit.
     */
    public static final int album_commit = R.layout.album_commit;
    public static final int album_commit_tip = R.layout.album_commit_tip;
    /**
     * dialogImportProgress and importProgress are two different layouts.
     */
    public static final int dialogImportProgress = R.layout.dialog_import_progress;
    public static final int dialog_school_select = R.layout.dialog_school_select;
    public static final int dialog_text_input = R.layout.dialog_text_input;
    public static final int edit_text = R.layout.edit_text;
    public static final int edit_title = R.layout.edit_title;
    public static final int importProgress = R.layout.import_progress;
    public static final int importWifiTip = R.layout.import_wifi_tip;
    public static final int itemResourceOrRetain = R.layout.item_resource_or_retain;
    public static final int item_album_progress = R.layout.item_album_progress;
    /**
     * item_edit_title, itemEdit and edit_title each name a different layout.
     */
    public static final int item_edit_title = R.layout.item_edit_title;
    public static final int itemEdit = R.layout.item_edit;
    public static final int item_photo_date = R.layout.item_photo_date;
    public static final int item_school = R.layout.item_school;
    public static final int item_select_photo = R.layout.item_select_photo;
    public static final int item_student_album = R.layout.item_student_album;
    public static final int layoutDragPreview = R.layout.layout_drag_preview;
    public static final int layout_smart = R.layout.layout_smart;
    public static final int layout_student_select_photo = R.layout.layout_student_select_photo;
    public static final int list_title_item = R.layout.list_title_item;
    public static final int multi_edit_h5_activity = R.layout.multi_edit_h5_activity;
    public static final int previewLayout = R.layout.preview_layout;
    public static final int select_photo_layout = R.layout.select_photo_layout;
    public static final int single_select_photo_layout = R.layout.single_select_photo_layout;
    public static final int smartPhotoItem = R.layout.smart_photo_item;
    public static final int speedEditTextItem = R.layout.speed_edit_text_item;
    public static final int theme_item = R.layout.theme_item;
    public static final int updateRecordItem = R.layout.update_record_item;

    private LayoutRes() {
    }
}
