/*
 * Collects the app's generated view ids from R.id under the field names that UI code passes to
 * findViewById. The dialogs in app.ui.res.dialog look their widgets up through these fields rather
 * than through R directly. Every field is a public static final int copied from an R.id entry,
 * except one that holds a literal value. The class holds no state and cannot be instantiated.
 */
package app.ui.res;

import com.soldelix.memory.R;

/**
 * View Ids.
 */
public final class ViewIds {

  /**
   * UserProtocolDialog wires these two buttons: agree records consent and close ends the process.
   * Both ids must exist in the user protocol layout, or findViewById returns null and the
   * setOnClickListener call throws.
   */
  public static final int agreeButtonId = R.id.bt_agree;
  public static final int closeButtonId = R.id.bt_close;
  /**
   * SampleDownloadDialog writes the formatted count of bytes downloaded so far into this view. The
   * field name and the resource name differ, so search for both when renaming.
   */
  public static final int currentSizeTextId = R.id.receny_cnt;

  /**
   * The download progress bar in SampleDownloadDialog; its progress and max are set from the
   * download's byte counts cast to int.
   */
  public static final int progressBarId = R.id.zip_progress;

  /**
   * These three are looked up on TaskProgressDialog's inflated view rather than on the window, so
   * they must be inside the task progress layout.
   */
  public static final int taskProgressId = R.id.task_progress;
  public static final int taskExtraInfoId = R.id.tv_task_extra_info;
  public static final int taskTitleId = R.id.tv_task_title;

  /**
   * Besides showing the total size, SampleDownloadDialog uses this view's post() to return to the
   * main thread after a successful download. If the id is missing, that final close step never
   * runs.
   */
  public static final int totalSizeTextId = R.id.total_size;

  /**
   * Receives the spanned protocol text with its two clickable links, so it must resolve to a
   * TextView.
   */
  public static final int protocolTextId = R.id.tv_protocol_text;
  /**
   * SampleDownloadDialog shows the unzip percentage here while the downloaded archive is
   * extracted.
   */
  public static final int zipPercentTextId = R.id.zip_percent_text;
  /**
   * Ids from several screens are interleaved from here on; the order carries no meaning, since
   * each field stands alone.
   */
  public static final int acceptId = R.id.accept;
  public static final int etIpId = R.id.et_ip;
  public static final int actionBindWeixinQqDingId = R.id.action_bind_weixin_qq_ding;
  public static final int etPwId = R.id.et_pw;
  public static final int actionLoginId = R.id.action_login;
  public static final int etPw2Id = R.id.et_pw2;
  public static final int bundleTrueId = R.id.bundle_true;
  public static final int flHeadId = R.id.fl_head;
  public static final int captionId = R.id.caption;
  public static final int gridviewPhotoId = R.id.gridviewPhoto;
  public static final int checkMobileId = R.id.check_mobile;
  public static final int gvCalendarId = R.id.gv_calendar;
  public static final int clearCacheId = R.id.clear_cache;
  public static final int helpTvId = R.id.help_tv;
  public static final int emailAddrId = R.id.email_addr;
  public static final int holidayTvId = R.id.holiday_tv;
  public static final int enjoySoundId = R.id.enjoy_sound;
  /**
   * Holds the same R.id.iv_avatar value as the iv_avatar field further down, so either name yields
   * the same int.
   */
  public static final int ivAvatarId = R.id.iv_avatar;
  public static final int leftCoverId = R.id.left_cover;
  public static final int mainAreaId = R.id.main_area;
  public static final int imgSetId = R.id.img_set;
  public static final int menuViewId = R.id.menu_view;
  public static final int itemAddressId = R.id.item_address;
  public static final int moreId = R.id.more;
  public static final int loginNameId = R.id.login_name;
  public static final int navViewId = R.id.nav_view;
  public static final int messageId = R.id.message;
  public static final int outputId = R.id.output;
  public static final int personListviewId = R.id.person_listview;
  public static final int parentPagerId = R.id.parent_pager;
  public static final int qrCodeId = R.id.qr_code;
  public static final int registStudiosAddressId = R.id.regist_studios_address;
  public static final int recyclerId = R.id.recycler;
  public static final int registTextId = R.id.regist_text;
  public static final int rlBottomId = R.id.rl_bottom;
  public static final int rlRegistBtnId = R.id.rl_regist_btn;
  public static final int extraViewId = 2131297628;

  public static final int scanCodeId = R.id.scan_code;
  public static final int settintsId = R.id.settints;
  public static final int sharePicLayoutId = R.id.share_pic_layout;
  public static final int showListviewId = R.id.show_listview;
  public static final int ttt30Id = R.id.ttt30;
  public static final int toMyEmailId = R.id.to_my_email;

  public static final int updateVersionId = R.id.update_version;
  public static final int useCntId = R.id.use_cnt;
  public static final int uploadpicId = R.id.uploadpic;
  public static final int usrHeadId = R.id.usr_head;
  public static final int alhpaId = R.id.alhpa;
  public static final int exitBtnId = R.id.exit_btn;
  public static final int selectButtonId = R.id.select_button;
  public static final int btn1Id = R.id.btn1;
  public static final int headMsgId = R.id.head_msg;
  public static final int tvSelectPosId = R.id.tv_select_pos;
  public static final int btn2Id = R.id.btn2;
  public static final int headPicId = R.id.head_pic;
  public static final int tvSelectTimeId = R.id.tv_select_time;
  public static final int btn3Id = R.id.btn3;
  public static final int headerEditId = R.id.header_edit;
  public static final int viewSelectTimeId = R.id.view_select_time;
  public static final int contentsId = R.id.contents;
  public static final int imgShareId = R.id.img_share;
  public static final int viewShowTimeId = R.id.view_show_time;
  public static final int contractId = R.id.contract;
  public static final int indexBottomId = R.id.index_bottom;
  public static final int viewStartTimeId = R.id.view_start_time;
  public static final int contractTextId = R.id.contract_text;
  public static final int indexTopId = R.id.index_top;
  public static final int viewStopTimeId = R.id.view_stop_time;
  public static final int itemDotId = R.id.item_dot;
  public static final int writeNoteId = R.id.write_note;
  public static final int drawerId = R.id.drawer;
  public static final int yearMonthId = R.id.year_month;
  public static final int drawerLayoutId = R.id.drawer_layout;
  /**
   * SampleDownloadDialog looks this id up and assigns the result to a TextView. In the sample
   * download layout it must therefore be a TextView, or a ClassCastException occurs when the
   * dialog is created.
   */
  public static final int llLastSampleNameBottomId = R.id.ll_last_sample_name_bottom;
  public static final int exitAppId = R.id.exit_app;
  public static final int llTouristNameId = R.id.ll_touristName;
  public static final int firstDateId = R.id.first_date;
  public static final int noteLayoutId = R.id.note_layout;
  public static final int fromGalleryId = R.id.fromGallery;
  public static final int notePicId = R.id.note_pic;
  public static final int groupNameId = R.id.group_name;
  public static final int picCntId = R.id.pic_cnt;
  public static final int headId = R.id.head;
  public static final int rlInputId = R.id.rl_input;
  public static final int headLayoutId = R.id.head_layout;
  public static final int rlShowAllId = R.id.rl_show_all;
  public static final int imgCloseId = R.id.img_close;
  public static final int scheduleStartTimeId = R.id.schedule_start_time;
  public static final int imgHelpId = R.id.img_help;
  public static final int secondDateId = R.id.second_date;
  public static final int imgMsgId = R.id.img_msg;
  public static final int itemCbId = R.id.item_cb;
  public static final int studioNameId = R.id.studio_name;
  public static final int itemHeaderId = R.id.item_header;
  public static final int itemTotalCountId = R.id.item_total_count;
  public static final int textHourId = R.id.text_hour;
  public static final int lastSampleImgId = R.id.last_sample_img;
  public static final int textMinuteId = R.id.text_minute;
  public static final int lastSampleLayoutId = R.id.last_sample_layout;
  public static final int textSecondId = R.id.text_second;
  public static final int lastSampleNameId = R.id.last_sample_name;
  public static final int toolBarId = R.id.tool_bar;
  public static final int llLastArivalTimeId = R.id.ll_last_arival_time;
  public static final int userCenterId = R.id.user_center;

  /**
   * The private constructor keeps this class a pure holder of constants.
   */
  private ViewIds() {
  }

    // Names the callers use, each the app resource of that name.
    public static final int autoDiscernArrow = R.id.autoDiscernArrow;
    public static final int autoDiscernText = R.id.autoDiscernText;
    public static final int autoGotoCameraToggle = R.id.autoGotoCameraToggle;
    public static final int autoStartToggle = R.id.autoStartToggle;
    public static final int batteryStatusText = R.id.batteryStatusText;
    public static final int btn_delete = R.id.btn_delete;
    public static final int cb_select = R.id.cb_select;
    public static final int cellularSyncToggle = R.id.cellularSyncToggle;
    public static final int checkUpdateText = R.id.checkUpdateText;
    public static final int cl_path = R.id.cl_path;
    public static final int classCard = R.id.classCard;
    public static final int classCardName = R.id.classCardName;
    public static final int clearLogText = R.id.clearLogText;
    public static final int customViewContainer = R.id.customViewContainer;
    public static final int customerServiceImage = R.id.customerServiceImage;
    public static final int debugEntry = R.id.debugEntry;
    public static final int delete = R.id.delete;
    /**
     * In this id and in percentTextId, progressLayoutId, sizeTextId and updateButtonId, the
     * resource name itself ends in Id, and the field mirrors it exactly.
     */
    public static final int descTextId = R.id.descTextId;
    public static final int disabledIcon = R.id.disabledIcon;
    public static final int download = R.id.download;
    public static final int durationText = R.id.durationText;
    public static final int empty = R.id.empty;
    public static final int empty_view = R.id.empty_view;
    public static final int enabledIcon = R.id.enabledIcon;
    public static final int errorView = R.id.errorView;
    public static final int et_input = R.id.et_input;
    public static final int et_name = R.id.et_name;
    public static final int faceSettingEntry = R.id.faceSettingEntry;
    public static final int generalSettingLayout = R.id.generalSettingLayout;
    public static final int hdQualityItem = R.id.hdQualityItem;
    public static final int helpGuideText = R.id.helpGuideText;
    public static final int helpQuestionText = R.id.helpQuestionText;
    public static final int highQualityToggle = R.id.highQualityToggle;
    public static final int identifySettingArrow = R.id.identifySettingArrow;
    public static final int identifySettingText = R.id.identifySettingText;
    public static final int item_check = R.id.item_check;
    public static final int item_download = R.id.item_download;
    /**
     * Same value as ivAvatarId above; both refer to R.id.iv_avatar.
     */
    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_back = R.id.iv_back;
    public static final int iv_check = R.id.iv_check;
    public static final int iv_clear = R.id.iv_clear;
    public static final int iv_finished = R.id.iv_finished;
    public static final int iv_image = R.id.iv_image;
    public static final int iv_select = R.id.iv_select;
    public static final int iv_thumb = R.id.iv_thumb;
    public static final int iv_video = R.id.iv_video;
    public static final int iv_video_mark = R.id.iv_video_mark;
    public static final int keepAliveEntry = R.id.keepAliveEntry;
    public static final int layout_edit_name = R.id.layout_edit_name;
    public static final int lockScreenToggle = R.id.lockScreenToggle;
    public static final int lunar = R.id.lunar;
    public static final int magic_indicator = R.id.magic_indicator;
    public static final int mobile_data_tip = R.id.mobile_data_tip;
    public static final int originalQualityItem = R.id.originalQualityItem;
    public static final int percentTextId = R.id.percentTextId;
    public static final int photo_view = R.id.photo_view;
    public static final int progressLayoutId = R.id.progressLayoutId;
    public static final int publishModeText = R.id.publishModeText;
    /**
     * recyclerView and recycler_view are two separate resources despite the similar names, and
     * recyclerId is a third. A layout must declare the exact one its code looks up.
     */
    public static final int recyclerView = R.id.recyclerView;
    public static final int recycler_view = R.id.recycler_view;
    public static final int sampleEntry = R.id.sampleEntry;
    public static final int sampleEntryDivider = R.id.sampleEntryDivider;
    public static final int scale_image = R.id.scale_image;
    public static final int select_all = R.id.select_all;
    public static final int selectedMark = R.id.selectedMark;
    public static final int sizeTextId = R.id.sizeTextId;
    public static final int standardQualityItem = R.id.standardQualityItem;
    public static final int startButton = R.id.startButton;
    public static final int startLabel = R.id.startLabel;
    public static final int stopButton = R.id.stopButton;
    public static final int tb_identify = R.id.tb_identify;
    public static final int thumb = R.id.thumb;
    public static final int tv_address = R.id.tv_address;
    public static final int tv_album_name = R.id.tv_album_name;
    public static final int tv_count = R.id.tv_count;
    public static final int tv_date = R.id.tv_date;
    public static final int tv_date_day = R.id.tv_date_day;
    public static final int tv_fail_reason = R.id.tv_fail_reason;
    public static final int tv_header_subtitle = R.id.tv_header_subtitle;
    public static final int tv_header_title = R.id.tv_header_title;
    public static final int tv_help_one = R.id.tv_help_one;
    public static final int tv_help_two = R.id.tv_help_two;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_name_hint = R.id.tv_name_hint;
    public static final int tv_path = R.id.tv_path;
    public static final int tv_retry = R.id.tv_retry;
    public static final int tv_select = R.id.tv_select;
    public static final int tv_select_all = R.id.tv_select_all;
    public static final int tv_status = R.id.tv_status;
    public static final int tv_threshold = R.id.tv_threshold;
    public static final int tv_threshold_set = R.id.tv_threshold_set;
    public static final int tv_time = R.id.tv_time;
    public static final int tv_title = R.id.tv_title;
    public static final int tv_type = R.id.tv_type;
    public static final int tv_year_month = R.id.tv_year_month;
    public static final int updateButtonId = R.id.updateButtonId;
    public static final int uploadLogButton = R.id.uploadLogButton;
    public static final int uploadLogText = R.id.uploadLogText;
    public static final int uploadQualityText = R.id.uploadQualityText;
    public static final int versionText = R.id.versionText;
    public static final int video_player = R.id.video_player;
    public static final int view_pager = R.id.view_pager;
    public static final int webContainer = R.id.webContainer;
    public static final int webViewAnchor = R.id.webViewAnchor;
}
