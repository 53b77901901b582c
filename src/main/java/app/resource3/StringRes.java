/*
 * Maps string resource ids to static final int fields, each copied from the same-named R.string
 * entry, for lookups such as Context.getString or TextView.setText. Entries that sound alike are
 * separate resources, so each must be chosen by exact name.
 */
package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringRes {

    /**
     * cancel and cancelButton are two R.string entries with separate ids. Editing one string's
     * text leaves the other unchanged.
     */
    public static final int cancel = R.string.cancel;
    public static final int cancelButton = R.string.cancelButton;
    public static final int closeButton = R.string.closeButton;
    /**
     * confirmButton, okButton and closeButton are three distinct entries, not one shared label.
     */
    public static final int confirmButton = R.string.confirmButton;
    public static final int copy_success = R.string.copy_success;
    public static final int countTipMessage = R.string.countTipMessage;
    public static final int durationMessage = R.string.durationMessage;
    public static final int go_to_settings = R.string.go_to_settings;
    /**
     * guideAction, the four guideTip* fields and guideTitle are six separate strings, each with
     * its own id.
     */
    public static final int guideAction = R.string.guideAction;
    public static final int guideTip = R.string.guideTip;
    public static final int guideTipAbove = R.string.guideTipAbove;
    public static final int guideTipShort = R.string.guideTipShort;
    public static final int guideTipTop = R.string.guideTipTop;
    public static final int guideTitle = R.string.guideTitle;
    public static final int laterButton = R.string.laterButton;
    public static final int load_finished = R.string.load_finished;
    public static final int loading = R.string.loading;
    public static final int noDataMessage = R.string.noDataMessage;
    public static final int okButton = R.string.okButton;
    public static final int permission_record_audio_denied = R.string.permission_record_audio_denied;
    public static final int recognize_failed = R.string.recognize_failed;
    public static final int recognizer_unavailable = R.string.recognizer_unavailable;
    public static final int startButton = R.string.startButton;
    public static final int summaryMessage = R.string.summaryMessage;
    public static final int text_too_long = R.string.text_too_long;
    public static final int viewButton = R.string.viewButton;

    /**
     * A private constructor stops instantiation.
     */
    private StringRes() {
    }
}
