/*
 * Lets view-lookup code in base.kit.teacher refer to view ids through this class rather than
 * importing com.soldelix.memory.R; each constant takes its value from the R.id field of the same
 * name, so changed ids carry over without edits here.
 */
package base.kit.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class id {

    public static final int back_button = R.id.back_button;
    public static final int change_class = R.id.change_class;
    public static final int class_button = R.id.class_button;
    public static final int class_name = R.id.class_name;
    public static final int date_text = R.id.date_text;
    public static final int duration_text = R.id.duration_text;
    public static final int empty_view = R.id.empty_view;
    public static final int face_text = R.id.face_text;
    public static final int id_recycler_view = R.id.id_recycler_view;
    public static final int id_refresh_layout = R.id.id_refresh_layout;
    public static final int other_class_name = R.id.other_class_name;
    public static final int progress_text = R.id.progress_text;
    public static final int selected_mask = R.id.selected_mask;
    public static final int thumb_view = R.id.thumb_view;
    public static final int tip_text = R.id.tip_text;
    public static final int video_icon = R.id.video_icon;
    public static final int year_text = R.id.year_text;

    /**
     * Private so the class stays a holder of constants and is never instantiated.
     */
    private id() {
    }
}
