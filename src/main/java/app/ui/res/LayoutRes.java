/*
 * Gives this package's code layout resource ids from the app's R class, with camel-case constants
 * for some snake-case resource names and unchanged names for the rest; the class holds only these
 * constants and cannot be instantiated.
 */
package app.ui.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    /**
     * Camel-case constants map to snake-case resources, here activity_auto_discern; renaming a
     * layout file means changing the R reference, not the constant name.
     */
    public static final int activityAutoDiscern = R.layout.activity_auto_discern;
    public static final int activityAvatar = R.layout.activity_avatar;
    public static final int activityCommonWebView = R.layout.activity_common_web_view;
    public static final int activityCustomerServiceHelp = R.layout.activity_customer_service_help;
    public static final int activityKeepAlive = R.layout.activity_keep_alive;
    public static final int activitySetUploadQuality = R.layout.activity_set_upload_quality;
    public static final int activitySetting = R.layout.activity_setting;
    public static final int activityUploadLog = R.layout.activity_upload_log;
    /**
     * This run of constants keeps the resource's snake-case name unchanged.
     */
    public static final int activity_choose_path = R.layout.activity_choose_path;
    public static final int activity_download_detail = R.layout.activity_download_detail;
    public static final int activity_download_list = R.layout.activity_download_list;
    public static final int activity_identify_setting = R.layout.activity_identify_setting;
    public static final int activity_person_information = R.layout.activity_person_information;
    public static final int activity_preview_video = R.layout.activity_preview_video;
    public static final int activity_publish_preview = R.layout.activity_publish_preview;
    public static final int activity_quick_clear = R.layout.activity_quick_clear;
    /**
     * dialogUpdate (dialog_update) and dialog_input are separate layouts.
     */
    public static final int dialogUpdate = R.layout.dialog_update;
    public static final int dialog_input = R.layout.dialog_input;
    public static final int fragment_download = R.layout.fragment_download;
    public static final int itemAvatar = R.layout.item_avatar;
    public static final int item_choose_album = R.layout.item_choose_album;
    /**
     * item_download and item_download_detail are distinct layouts, as are activity_download_list
     * and activity_download_detail.
     */
    public static final int item_download = R.layout.item_download;
    public static final int item_download_detail = R.layout.item_download_detail;
    public static final int item_edit_date = R.layout.item_edit_date;
    public static final int item_publish_preview = R.layout.item_publish_preview;
    /**
     * The header and photo entries for quick clear are two separate layouts.
     */
    public static final int item_quick_clear_header = R.layout.item_quick_clear_header;
    public static final int item_quick_clear_photo = R.layout.item_quick_clear_photo;
    public static final int layoutSampleDownload = R.layout.layout_sample_download;
    public static final int layoutTaskProgress = R.layout.layout_task_progress;
    public static final int layoutUserProtocol = R.layout.layout_user_protocol;

    /**
     * Private constructor: no instances, only the static ids.
     */
    private LayoutRes() {
    }
}
