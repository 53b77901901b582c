/*
 * Lets code in base.kit.teacher name its text resources through this class instead of importing
 * com.soldelix.memory.R; every constant copies the R.string field of the same name, so turning one
 * into text still goes through Android resources, for example Context.getString.
 */
package base.kit.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class string {

    public static final int face_grouping_running = R.string.face_grouping_running;
    public static final int guide_group_date_format = R.string.guide_group_date_format;
    public static final int matching_list_empty_retry = R.string.matching_list_empty_retry;
    public static final int matching_list_guide_tip = R.string.matching_list_guide_tip;
    public static final int matching_list_load_failed = R.string.matching_list_load_failed;
    public static final int matching_list_none_matched = R.string.matching_list_none_matched;
    public static final int matching_list_title = R.string.matching_list_title;
    public static final int matching_list_unmatch = R.string.matching_list_unmatch;
    public static final int matching_success = R.string.matching_success;
    public static final int no_class = R.string.no_class;
    public static final int refresh_success = R.string.refresh_success;

    /**
     * Private constructor: the class only holds constants and has no instances.
     */
    private string() {
    }
}
