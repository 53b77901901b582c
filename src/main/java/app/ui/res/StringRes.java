/*
 * Gives this package's code string resource ids from the app's R class under its own constant
 * names; several close names, such as cancel and strCancel or goToSettings and go_to_settings, are
 * separate resources with their own text. The class holds only these constants and cannot be
 * instantiated.
 */
package app.ui.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringRes {

    /**
     * allow and dont_allow are a separate pair from confirm and cancel.
     */
    public static final int allow = R.string.allow;
    public static final int apkVerifyFailed = R.string.apkVerifyFailed;
    public static final int appName = R.string.appName;
    public static final int autoDiscernSubtitle = R.string.autoDiscernSubtitle;
    /**
     * Ids only: if a caller formats a string such as autoDiscernTimeFormat with getString(id,
     * args), the arguments must match the placeholders in the resource text, which nothing here
     * checks.
     */
    public static final int autoDiscernTimeFormat = R.string.autoDiscernTimeFormat;
    public static final int autoDiscernTitle = R.string.autoDiscernTitle;
    public static final int avatarTitle = R.string.avatarTitle;
    /**
     * Two strings, one per state; a caller picks between them, this class only holds both ids.
     */
    public static final int batteryOptimizationIgnored = R.string.batteryOptimizationIgnored;
    public static final int batteryOptimizationNotIgnored = R.string.batteryOptimizationNotIgnored;
    /**
     * cancel and strCancel are separate resources, as are confirm and strConfirm; changing the
     * text of one leaves the other as it is.
     */
    public static final int cancel = R.string.cancel;
    public static final int checkUpdateFailed = R.string.checkUpdateFailed;
    public static final int choose_at_least_one_path = R.string.choose_at_least_one_path;
    /**
     * The clear-log dialog has its own title and message, apart from the logDialog strings further
     * down.
     */
    public static final int clearLogDialogMessage = R.string.clearLogDialogMessage;
    public static final int clearLogDialogTitle = R.string.clearLogDialogTitle;
    public static final int clearLogSuccess = R.string.clearLogSuccess;
    public static final int close = R.string.close;
    public static final int confirm = R.string.confirm;
    public static final int customerServiceHelpTitle = R.string.customerServiceHelpTitle;
    public static final int deleteLogFiles = R.string.deleteLogFiles;
    public static final int delete_success = R.string.delete_success;
    /**
     * deselect_all and select_all are distinct from strCancelSelectAll and strSelectAll.
     */
    public static final int deselect_all = R.string.deselect_all;
    public static final int dont_allow = R.string.dont_allow;
    /**
     * downloadFailed and download_failed differ only in case style but are two resources.
     */
    public static final int downloadFailed = R.string.downloadFailed;
    public static final int download_detail_title = R.string.download_detail_title;
    public static final int download_failed = R.string.download_failed;
    /**
     * The two size variants are separate resources; this class sets no rule for choosing between
     * them.
     */
    public static final int download_failed_size_2 = R.string.download_failed_size_2;
    public static final int download_failed_size_3 = R.string.download_failed_size_3;
    public static final int download_image = R.string.download_image;
    /**
     * download_image_progress and download_video_progress are separate from download_image and
     * download_video.
     */
    public static final int download_image_progress = R.string.download_image_progress;
    public static final int download_video = R.string.download_video;
    public static final int download_video_progress = R.string.download_video_progress;
    public static final int edit_name = R.string.edit_name;
    /**
     * The empty texts pair with the tab_downloaded and tab_downloading labels but are separate
     * ids.
     */
    public static final int empty_downloaded = R.string.empty_downloaded;
    public static final int empty_downloading = R.string.empty_downloading;
    public static final int exit = R.string.exit;
    public static final int face_size_filter_hint = R.string.face_size_filter_hint;
    public static final int feedback = R.string.feedback;
    /**
     * goToSettings, go_to_settings and open_settings are three different resources.
     */
    public static final int goToSettings = R.string.goToSettings;
    public static final int go_to_settings = R.string.go_to_settings;
    /**
     * identify_on and identify_off are separate strings; a caller chooses one by state.
     */
    public static final int identify_off = R.string.identify_off;
    public static final int identify_on = R.string.identify_on;
    public static final int identify_running_tip = R.string.identify_running_tip;
    public static final int identify_setting_subtitle = R.string.identify_setting_subtitle;
    public static final int identify_setting_title = R.string.identify_setting_title;
    public static final int keepAliveTitle = R.string.keepAliveTitle;
    public static final int keepLogFiles = R.string.keepLogFiles;
    public static final int latestVersion = R.string.latestVersion;
    public static final int loadFailedText = R.string.loadFailedText;
    public static final int loadSuccessText = R.string.loadSuccessText;
    public static final int load_image_failed = R.string.load_image_failed;
    /**
     * The logDialog strings are three separate ids; the same holds for the sampleDialog strings.
     */
    public static final int logCompressFailed = R.string.logCompressFailed;
    public static final int logDialogConfirm = R.string.logDialogConfirm;
    public static final int logDialogMessage = R.string.logDialogMessage;
    public static final int logDialogTitle = R.string.logDialogTitle;
    public static final int mobile_data_message = R.string.mobile_data_message;
    public static final int mobile_data_title = R.string.mobile_data_title;
    public static final int modify_name_failed = R.string.modify_name_failed;
    public static final int modify_name_success = R.string.modify_name_success;
    public static final int modifying_name = R.string.modifying_name;
    public static final int name_cannot_be_empty = R.string.name_cannot_be_empty;
    public static final int open_settings = R.string.open_settings;
    public static final int paths_removed_saved = R.string.paths_removed_saved;
    public static final int permission_title = R.string.permission_title;
    public static final int person_information = R.string.person_information;
    /**
     * Three separate strings; any ordering by First, Second and Third lives in the callers, not
     * here.
     */
    public static final int publishModeFirst = R.string.publishModeFirst;
    public static final int publishModeSecond = R.string.publishModeSecond;
    public static final int publishModeThird = R.string.publishModeThird;
    public static final int quick_clear_header_subtitle = R.string.quick_clear_header_subtitle;
    public static final int quick_clear_header_title = R.string.quick_clear_header_title;
    public static final int quick_clear_item_title = R.string.quick_clear_item_title;
    public static final int sampleDialogConfirm = R.string.sampleDialogConfirm;
    public static final int sampleDialogMessage = R.string.sampleDialogMessage;
    public static final int sampleDialogTitle = R.string.sampleDialogTitle;
    public static final int sampleNameText = R.string.sampleNameText;
    public static final int save = R.string.save;
    /**
     * saveImageFailed, saveImageMessage and saveImageSuccess are separate from loadFailedText and
     * loadSuccessText.
     */
    public static final int saveImageFailed = R.string.saveImageFailed;
    public static final int saveImageMessage = R.string.saveImageMessage;
    public static final int saveImageSuccess = R.string.saveImageSuccess;
    public static final int select_all = R.string.select_all;
    public static final int select_image_or_video_only = R.string.select_image_or_video_only;
    public static final int settingTitle = R.string.settingTitle;
    public static final int shareTitle = R.string.shareTitle;
    /**
     * storagePermissionDenied and storage_permission_required are two different resources.
     */
    public static final int storagePermissionDenied = R.string.storagePermissionDenied;
    public static final int storage_permission_required = R.string.storage_permission_required;
    public static final int strCancel = R.string.strCancel;
    public static final int strCancelSelectAll = R.string.strCancelSelectAll;
    public static final int strConfirm = R.string.strConfirm;
    public static final int strDayFormat = R.string.strDayFormat;
    /**
     * strDeleteConfirmMessage, strDeleteFailed and strDeleteSuccess are distinct from
     * delete_success.
     */
    public static final int strDeleteConfirmMessage = R.string.strDeleteConfirmMessage;
    public static final int strDeleteFailed = R.string.strDeleteFailed;
    public static final int strDeleteSuccess = R.string.strDeleteSuccess;
    public static final int strSelect = R.string.strSelect;
    public static final int strSelectAll = R.string.strSelectAll;
    public static final int strSelected = R.string.strSelected;
    public static final int strYearMonthFormat = R.string.strYearMonthFormat;
    public static final int tab_downloaded = R.string.tab_downloaded;
    public static final int tab_downloading = R.string.tab_downloading;
    public static final int updateDownloading = R.string.updateDownloading;
    public static final int updateSizeFormat = R.string.updateSizeFormat;
    public static final int uploadLogTitle = R.string.uploadLogTitle;
    public static final int userProtocolText = R.string.userProtocolText;
    public static final int versionFormat = R.string.versionFormat;
    /**
     * video_play_error and video_play_failed are two separate resources.
     */
    public static final int video_play_error = R.string.video_play_error;
    public static final int video_play_failed = R.string.video_play_failed;
    public static final int zipPercentFormat = R.string.zipPercentFormat;

    /**
     * Private constructor: the class is never instantiated and only its static ids are used.
     */
    private StringRes() {
    }
}
