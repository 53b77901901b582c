/*
 * Maps album string resources to static final int fields, each copied from one R.string entry.
 * Callers pass these ids to string lookups such as Context.getString or TextView.setText. The
 * class keeps no state, and nothing in it depends on the order of calls.
 */
package app.modules.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringRes {

    /**
     * album_commit_title, album_commit_title_other and album_commit_title_type_three are three
     * separate R.string entries with distinct ids, so using one in place of another changes the
     * text shown.
     */
    public static final int album_commit_title = R.string.album_commit_title;
    public static final int album_commit_title_other = R.string.album_commit_title_other;
    public static final int album_commit_title_type_three = R.string.album_commit_title_type_three;
    public static final int commit_action = R.string.commit_action;
    public static final int commit_confirm_cancel = R.string.commit_confirm_cancel;
    public static final int commit_confirm_message = R.string.commit_confirm_message;
    public static final int commit_confirm_ok = R.string.commit_confirm_ok;
    public static final int commit_confirm_title = R.string.commit_confirm_title;
    public static final int commit_failed = R.string.commit_failed;
    public static final int commit_success = R.string.commit_success;
    public static final int empty_commit_list = R.string.empty_commit_list;
    /**
     * load_failed and load_failed_flagged are separate string resources, and each field holds its
     * own id.
     */
    public static final int load_failed = R.string.load_failed;
    public static final int load_failed_flagged = R.string.load_failed_flagged;
    public static final int school_class_subtitle = R.string.school_class_subtitle;
    public static final int tab_committed_type_four = R.string.tab_committed_type_four;
    public static final int tab_committed_type_six = R.string.tab_committed_type_six;
    public static final int tab_committed_type_three = R.string.tab_committed_type_three;
    public static final int tab_wait_commit = R.string.tab_wait_commit;

    /**
     * The constructor is private and empty, so no instance can be made; with the class final, it
     * only holds constants.
     */
    private StringRes() {
    }
}
