/*
 * Drives the group-guide flow as a process-wide singleton. It opens the add-student guide dialog
 * and a set of confirm dialogs for counts, class duration and history. Their buttons either
 * navigate to the grouped gallery or run a shared reset. Counts, class statistics and the guiding
 * flag arrive through setters and are read back when dialogs are built. The guide dialog and the
 * gallery prompt are kept in fields and reused for the same context or activity until their
 * dismiss methods null them; the other confirm dialogs are built fresh on each call. Resetting
 * posts GuideResetEvent and ToggleHolder(true) on the default EventBus so other screens can react.
 */
package com.soldelix.bizgroup.guide;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizgroup.dialog.AddStudentDialog;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.dialog.StatusDialog;

import app.util.ActivityStack;
import app.util.AppUtils;
import com.app.core.common.event.GuideResetEvent;
import com.app.core.common.event.GuideShowEvent;
import app.model2.ToggleHolder;
import app.config2.UserConfig;
import app.resource3.StringRes;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Map;

public class GuideDialogManager {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed manager to
     * other threads.
     */
    private static volatile GuideDialogManager instance = null;

    private StatusDialog tipPopup;
    private ConfirmDialog confirmDialog;
    private AddStudentDialog guideDialog;
    /**
     * The context the cached guideDialog was built with; a different context object forces a new
     * dialog in showGuideDialog.
     */
    private Context guideContext;
    /**
     * The activity the cached confirmDialog belongs to, compared by identity in showGalleryPrompt.
     */
    private Activity confirmActivity;
    /**
     * Per-user class timing keyed by account user id; null until setClassStatistics is called.
     */
    private Map<String, ClassStatistic> classStatistics;
    private boolean guiding = false;

    private int pendingCount = 0;
    private int totalCount = 0;

    private GuideDialogManager() {
    }

    /**
     * Used by the history dialog's neutral button; it resets before dismissing, whereas
     * dismissThenReset dismisses first.
     */
    private void resetAndDismiss(DialogInterface dialog, int which) {
        resetGuide();
        dialog.dismiss();
    }

    /**
     * Checks once without locking and again inside the class lock, so a single instance is created
     * and only the first callers synchronize.
     */
    public static GuideDialogManager getInstance() {
        if (instance == null) {
            synchronized (GuideDialogManager.class) {
                if (instance == null) {
                    instance = new GuideDialogManager();
                }
            }
        }

        return instance;
    }

    /**
     * Start and end times for one user's class; only their difference is used here.
     */
    public static class ClassStatistic {
        public int startTime;
        public int endTime;
    }

    /**
     * Returns endTime minus startTime for the current user, or 0 when there is no user id, no map
     * or no entry. For example, start 100 and end 160 give 60. An end before the start gives a
     * negative value, which the duration dialogs treat like missing data.
     */
    private int getClassDuration() {
        String uid = DataCenter.getAccountStorage().getUserId();
        if (TextUtils.isEmpty(uid) || classStatistics == null) {
            return 0;
        }

        ClassStatistic classStatistic = classStatistics.get(uid);
        if (classStatistic == null) {
            return 0;
        } else {
            return classStatistic.endTime - classStatistic.startTime;
        }
    }

    /**
     * Shared exit path of the guide: clears the guiding flag, closes the guide dialog (dropping
     * the cached instance if it was showing), closes the edit page and notifies listeners.
     * ToggleHolder(true) is posted here whatever the mode, unlike in postModeChange.
     */
    private void resetGuide() {
        setGuiding(false);
        dismissGuideDialog();
        AppUtils.closeEditPage();
        EventBus.getDefault().post(new GuideResetEvent());
        EventBus.getDefault().post(new ToggleHolder(true));
    }

    private void dismissThenReset(DialogInterface dialog, int which) {
        dialog.dismiss();
        resetGuide();
    }

    private void resetAndDismissOnCancel(DialogInterface dialog, int which) {
        resetGuide();
        dialog.dismiss();
    }

    /**
     * Ends the edit session without the full reset: the guiding flag stays set and no reset events
     * are posted.
     */
    private void clearAndDismiss(DialogInterface dialog, int which) {
        AppUtils.closeEditPage();
        dismissGuideDialog();
        dialog.dismiss();
    }

    private void resetAndDismissOnSkip(DialogInterface dialog, int which) {
        resetGuide();
        dialog.dismiss();
    }

    /**
     * Only status 5, the same value showTipPopup passes to showStatus, records the tip as shown
     * and dismisses the popup; other results leave it open. A missing user config skips the flag
     * but still dismisses.
     */
    private void onTipResult(int result) {
        if (result == 5) {
            UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();
            if (userConfig != null) {
                userConfig.setTipShown(true);
            }

            tipPopup.dismiss();
        }
    }

    /**
     * Ignored when no guide dialog exists yet, so call it after showGuideDialog.
     */
    public void setGuideData(List<Object> arrayList) {
        if (guideDialog != null) {
            guideDialog.setNewStudents(arrayList);
        }
    }

    public void setGuiding(boolean guiding) {
        this.guiding = guiding;
    }


    /**
     * Locks on the singleton, which is this same instance, while replacing the map reference. The
     * map is stored as given, and a null makes every duration read 0.
     */
    public void setClassStatistics(Map<String, ClassStatistic> classStatistics) {
        synchronized (GuideDialogManager.getInstance()) {
            com.winom.olog.Log.debugFormat("GuideDialogManager", "setClassStatistic: %d", classStatistics == null ? 0 : classStatistics.size());
            this.classStatistics = classStatistics;
        }
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * Builds a new dialog on every call. Confirm only dismisses, close also ends the edit page,
     * and cancel dismisses and then runs the full reset.
     */
    public void showCountTipDialog(Context context, int count) {
        if (context == null) {
            return;
        }

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setTitle(Html.fromHtml(AppUtils.getFormattedString(StringRes.countTipMessage, count)));
        builder.setCloseIcon(true);
        builder.setPositiveButton(StringRes.confirmButton, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(StringRes.closeButton, (dialog, which) -> {
            AppUtils.closeEditPage();
            dialog.dismiss();
        });
        builder.setNeutralButton(StringRes.cancelButton, this::dismissThenReset);
        builder.create().show();
    }

    /**
     * The dialog is created once per context and reused until dismissGuideDialog clears it. GuideShowEvent and
     * the listener are set only on creation. userConfig is captured here and read later when
     * counts arrive, so it must be non-null by then.
     */
    public void showGuideDialog(final Context context) {
        // Rebuilds when nothing is cached or the caller passes a different context object
        // (identity, not equals).
        if (guideDialog == null || guideContext != context) {
            guideDialog = new AddStudentDialog(context);
            guideContext = context;
            EventBus.getDefault().post(new GuideShowEvent());
            UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();

            guideDialog.setListener(new AddStudentDialog.GroupCountListener() {
                private void dismissAndReset(DialogInterface dialog, int which) {
                    GuideDialogManager.this.resetGuide();
                    dialog.dismiss();
                }

                @Override
                public void onSubmit(int count) {
                    // A positive count shows a summary first and leaves navigation to the view
                    // button; zero or less goes straight to the grouped gallery.
                    if (count > 0) {
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
                        builder.setTitle(Html.fromHtml(AppUtils.getFormattedString(StringRes.summaryMessage, count)));
                        builder.setFullscreen(true);
                        builder.setCloseIcon(true);
                        builder.setPositiveButton(StringRes.okButton, (dialog, which) -> dialog.dismiss());
                        builder.setNegativeButton(StringRes.viewButton, (dialog, which) -> {
                            // Reads the grouped start value from the captured user config at click
                            // time and passes it as the start extra.
                            ARouter.getInstance().build("/biz/galleryGrouped").withLong("start", userConfig.getGroupedStart()).navigation(context);
                            dialog.dismiss();
                        });
                        builder.create().show();
                    } else {
                        ARouter.getInstance().build("/biz/galleryGrouped").withLong("start", userConfig.getGroupedStart()).navigation(context);
                    }
                }

                @Override
                public void onCancel(int count) {
                    // With a positive count the user can still back out: ok only closes the
                    // summary and cancel resets the guide. With nothing counted the guide resets
                    // immediately.
                    if (count > 0) {
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
                        builder.setTitle(Html.fromHtml(AppUtils.getFormattedString(StringRes.summaryMessage, count)));
                        builder.setPositiveButton(StringRes.okButton, (dialog, which) -> dialog.dismiss());
                        builder.setFullscreen(true);
                        builder.setCloseIcon(true);
                        builder.setNegativeButton(StringRes.cancelButton, this::dismissAndReset);
                        builder.create().show();
                    } else {
                        GuideDialogManager.this.resetGuide();
                    }
                }
            });
        }

        // Runs for both a reused and a freshly built dialog.
        guideDialog.show();
    }

    /**
     * Shows the current user's class duration, or the no-data text when it is 0 or negative. Ok
     * dismisses and closes the edit page without resetting; cancel performs the full reset.
     */
    public void showDurationDialog(Context context) {
        if (context == null) {
            return;
        }

        int duration = getClassDuration();
        CharSequence message = duration <= 0 ? AppUtils.getString2(StringRes.noDataMessage) :
                Html.fromHtml(AppUtils.getFormattedString(StringRes.durationMessage, duration));

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setTitle(message);
        builder.setCloseIcon(true);
        builder.setPositiveButton(StringRes.okButton, (dialog, which) -> {
            dialog.dismiss();
            AppUtils.closeEditPage();
        });
        builder.setNegativeButton(StringRes.cancelButton, this::resetAndDismissOnCancel);
        builder.create().show();
    }

    /**
     * Same message as showDurationDialog, but ok also closes the guide dialog and cancel resets
     * before dismissing.
     */
    public void showDurationPrompt(Context context) {
        if (context == null) {
            return;
        }

        int duration = getClassDuration();
        CharSequence message = duration <= 0 ? AppUtils.getString2(StringRes.noDataMessage) :
                Html.fromHtml(AppUtils.getFormattedString(StringRes.durationMessage, duration));

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setTitle(message);
        builder.setCloseIcon(true);
        builder.setPositiveButton(StringRes.okButton, this::clearAndDismiss);
        builder.setNegativeButton(StringRes.cancelButton, this::resetAndDismissOnSkip);
        builder.create().show();
    }

    /**
     * Created and shown only on the first call. Nothing here clears tipPopup, so later calls do
     * nothing, even after onTipResult dismisses it.
     */
    public void showTipPopup(View view, Activity activity) {
        if (tipPopup == null) {
            tipPopup = new StatusDialog(activity);
            tipPopup.setOnStatusListener(this::onTipResult);
            tipPopup.showStatus(view, 5);
        }
    }

    /**
     * Offers to start grouping only when the activity is on top of the stack, the count is
     * positive and the user has no grouped items yet. The start button opens the grouped gallery
     * at 0 with from set to 1.
     */
    public void showGalleryPrompt(int count, Activity activity) {
        UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();
        if (activity == null || !ActivityStack.getInstance().isTop(activity)
                || count <= 0 || userConfig.getGroupedCount() > 0) {
            return;
        }

        // Built against the calling activity and reused for it until dismissConfirmDialog
        // clears the field.
        if (confirmDialog == null || confirmActivity != activity) {
            confirmActivity = activity;
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.setTitle(StringRes.guideTitle);
            builder.setPositiveButton(StringRes.startButton, (dialog, which) -> {
                ARouter.getInstance().build("/biz/galleryGrouped").withLong("start", 0).withInt("from", 1).navigation(activity);
                dialog.dismiss();
            });
            builder.setNegativeButton(StringRes.laterButton, (dialog, which) -> dialog.dismiss());
            confirmDialog = builder.create();
        }


        // Skips an activity that is finishing, and does not show a second time a dialog already on
        // screen.
        if (!activity.isFinishing() && !confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Shows the pending count from setPendingCount, which stays 0 until set. The buttons mirror
     * showCountTipDialog, except that the neutral one resets before dismissing.
     */
    public void showHistoryDialog(Context context) {
        if (context == null) {
            return;
        }

        int count = getPendingCount();
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setTitle(Html.fromHtml(AppUtils.getFormattedString(StringRes.summaryMessage, count)));
        builder.setCloseIcon(true);
        builder.setPositiveButton(StringRes.confirmButton, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(StringRes.closeButton, (dialog, which) -> {
            AppUtils.closeEditPage();
            dialog.dismiss();
        });
        builder.setNeutralButton(StringRes.cancelButton, this::resetAndDismiss);
        builder.create().show();
    }

    /**
     * Forwarded as the guide dialog's excluded count; dropped when no dialog exists.
     */
    public void setGuideProgress(int progress) {
        if (guideDialog != null) {
            guideDialog.setExcludedCount(progress);
        }
    }

    /**
     * Forwarded as the guide dialog's photo count; dropped when no dialog exists.
     */
    public void setGuideMode(int mode) {
        if (guideDialog != null) {
            guideDialog.setPhotoCount(mode);
        }
    }

    /**
     * Returns true only when a showing dialog was closed. A built but hidden dialog stays cached
     * and is reused by the next showGuideDialog call with the same context.
     */
    public boolean dismissGuideDialog() {
        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
            guideDialog = null;
            return true;
        }

        return false;
    }

    /**
     * Like dismissGuideDialog, keeps the cached dialog when it is not showing.
     */
    public void dismissConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Posts the toggle state only when the user config mode is 2; other modes post nothing.
     */
    public void postModeChange(boolean toggled) {
        UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();
        if (userConfig.getMode() == 2) {
            EventBus.getDefault().post(new ToggleHolder(toggled));
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean isGuiding() {
        return guiding;
    }
}
