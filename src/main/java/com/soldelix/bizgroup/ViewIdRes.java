/*
 * Gives this package's code the view ids it uses as public int constants, each assigned straight
 * from the app's R.id field of the same name, so those callers read ids through this one holder.
 * The fields are in alphabetical order and carry no logic. Adding a view reference means adding a
 * field here under the same name as its R.id entry.
 */
package com.soldelix.bizgroup;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIdRes {

    /**
     * Each field holds the same int as its R.id counterpart, so a view found with ViewIdRes.avatar
     * and one found with R.id.avatar are the same view. If the layout id is renamed or removed,
     * this line stops compiling rather than failing at run time.
     */
    public static final int avatar = R.id.avatar;
    public static final int btn_preset = R.id.btn_preset;
    public static final int checkView = R.id.checkView;
    public static final int classTag = R.id.classTag;
    /**
     * The et_ ids sit together only because of the alphabetical order. Each is just an id; the
     * kind of view behind it is set by the layout that declares it, not here.
     */
    public static final int et_cluster_threshold = R.id.et_cluster_threshold;
    public static final int et_confidence = R.id.et_confidence;
    public static final int et_detect_threshold = R.id.et_detect_threshold;
    public static final int et_end_pitch = R.id.et_end_pitch;
    public static final int et_end_yaw = R.id.et_end_yaw;
    public static final int et_min_height = R.id.et_min_height;
    public static final int et_min_width = R.id.et_min_width;
    public static final int et_pitch_count = R.id.et_pitch_count;
    public static final int et_start_pitch = R.id.et_start_pitch;
    public static final int et_start_yaw = R.id.et_start_yaw;
    public static final int et_step_limit = R.id.et_step_limit;
    public static final int et_top_in_step = R.id.et_top_in_step;
    public static final int et_yaw_count = R.id.et_yaw_count;
    public static final int extraView = R.id.extraView;
    public static final int guide_grid = R.id.guide_grid;
    public static final int guide_header = R.id.guide_header;
    public static final int iv_effect_cover = R.id.iv_effect_cover;
    public static final int iv_guide_icon = R.id.iv_guide_icon;
    public static final int iv_new_add_group = R.id.iv_new_add_group;
    public static final int iv_publish_face = R.id.iv_publish_face;
    public static final int iv_string_image = R.id.iv_string_image;
    public static final int menu_save = R.id.menu_save;
    public static final int nameView = R.id.nameView;
    public static final int previous_stub = R.id.previous_stub;
    public static final int rv_picture_list = R.id.rv_picture_list;
    public static final int side_bar_name = R.id.side_bar_name;
    public static final int switch_feature = R.id.switch_feature;
    public static final int switch_sync = R.id.switch_sync;
    public static final int tv_action_count = R.id.tv_action_count;
    public static final int tv_confirm = R.id.tv_confirm;
    public static final int tv_count = R.id.tv_count;
    public static final int tv_direct_lift = R.id.tv_direct_lift;
    public static final int tv_effect_name = R.id.tv_effect_name;
    public static final int tv_guide_hint = R.id.tv_guide_hint;
    public static final int tv_guide_title = R.id.tv_guide_title;
    public static final int tv_menu = R.id.tv_menu;
    public static final int tv_next = R.id.tv_next;
    public static final int tv_section_title = R.id.tv_section_title;
    public static final int tv_side_bar_hint = R.id.tv_side_bar_hint;
    public static final int tv_skip = R.id.tv_skip;
    public static final int tv_tips = R.id.tv_tips;
    public static final int view_effect_failed = R.id.view_effect_failed;
    public static final int view_effect_pending = R.id.view_effect_pending;
    public static final int view_effect_progress = R.id.view_effect_progress;
    public static final int view_effect_selected = R.id.view_effect_selected;
    public static final int view_face_action = R.id.view_face_action;
    public static final int view_grouped_mark = R.id.view_grouped_mark;

    /**
     * With no instance possible, the class serves only as a namespace for its static ids.
     */
    private ViewIdRes() {
    }
}
