/*
 * Holds one date group's header row and fills it from a GalleryState. It shows a month-day title,
 * the year when that differs from the current one, and action views whose visibility depends on
 * edit mode, on the group's state and on an album status fetched from GalleryPresenter. Subclasses
 * supply the group through getGroupData, and each click handler reads it at tap time instead of
 * keeping the bound value. Recognize, select and select-all taps go back to the presenter, while
 * the report tap opens a routed page for that day's time range.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.StringIds;

import com.soldelix.bizteacher.ui.gallery.GalleryPresenter;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.bizteacher.ui.gallery.widget.RotatableImageView;

import java.util.Calendar;

public abstract class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
    /**
     * Used by the click actions and, during bind, to read edit mode, album status and the
     * recognized count.
     */
    private GalleryPresenter presenter;

    private TextView title;
    private TextView yearText;
    private TextView recognizeButton;
    private TextView countText;
    private TextView reportButton;
    private TextView selectText;
    private View actionContainer;
    private View selectAllView;
    private RotatableImageView progressIcon;
    private TextView actionText;
    private RotatableImageView statusIcon;

    public GroupHeaderViewHolder(View itemView, GalleryPresenter presenter) {
        super(itemView);

        this.presenter = presenter;

        title = itemView.findViewById(IdRes.title);
        yearText = itemView.findViewById(IdRes.year_text);
        recognizeButton = itemView.findViewById(IdRes.recognize_button);
        countText = itemView.findViewById(IdRes.count_text);
        reportButton = itemView.findViewById(IdRes.report_button);
        selectText = itemView.findViewById(IdRes.select_text);
        // actionContainer is looked up by the extra_view id, and bind toggles it together with
        // selectAllView.
        actionContainer = itemView.findViewById(IdRes.extra_view);
        selectAllView = itemView.findViewById(IdRes.select_all_view);
        progressIcon = itemView.findViewById(IdRes.progress_icon);
        actionText = itemView.findViewById(IdRes.action_text);
        statusIcon = itemView.findViewById(IdRes.status_icon);
        // Listeners are set once, here, and each one targets whatever getGroupData returns at the
        // moment of the tap, not the group passed to bind.
        recognizeButton.setOnClickListener(view -> onRecognizeClick(view));
        selectText.setOnClickListener(view ->
                onSelectClick(view));
        reportButton.setOnClickListener(this::onReportClick);
        selectAllView.setOnClickListener(this::onSelectAllClick);
    }

    /**
     * Read from the device clock on each call, so the year decision follows the current date
     * rather than a value fixed at construction.
     */
    private int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private void onReportClick(View view) {
        // The statistics event is sent before the null check, so it is counted even when no group
        // is available.
        StatisticsUploader.reportUmengEvent("GalleryReportDaily");
        GalleryState groupData = getGroupData();
        if (groupData == null) {
            return;
        }
        Context context = view.getContext();
        // Opens the grouped gallery route for a 24-hour window. end is start plus 86,400,000 ms
        // minus 1, so a group at timestamp 1,000 gives end 86,400,999, which includes the last
        // millisecond. The product 24 * 3600 * 1000 fits in an int before it is widened to long.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/newGalleryGrouped")
                .withLong("start", groupData.timestamp)
                .withLong("end", groupData.timestamp + 24 * 3600 * 1000 - 1)
                .withInt("from", 1)
                .navigation(context);
    }

    private void onRecognizeClick(View view) {
        StatisticsUploader.reportUmengEvent("GalleryRecognizeDaily");
        GalleryState groupData = getGroupData();
        if (groupData == null) {
            return;
        }
        presenter.queueAlbumGroup(groupData, true, false);
    }

    private void onSelectClick(View view) {
        StatisticsUploader.reportUmengEvent("GallerySelectDaily");
        GalleryState groupData = getGroupData();
        if (groupData == null) {
            return;
        }
        presenter.refreshAlbumSelection(groupData);
    }

    private void onSelectAllClick(View view) {
        GalleryState groupData = getGroupData();
        if (groupData == null) {
            return;
        }
        presenter.regroupAlbum(groupData);
    }

    /**
     * Returns the group this holder currently shows, or null, in which case the click handlers
     * return without calling the presenter.
     */
    public abstract GalleryState getGroupData();

    public void bind(GalleryState grouped) {
        Context context = title.getContext();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(grouped.timestamp);
        // Calendar.MONTH is zero-based, hence the +1: a timestamp falling on 5 March gives MONTH
        // 2, so the format receives 3 and 5.
        title.setText(context.getString(StringIds.month_day_format,
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
        // The year appears only for groups outside the current year, and INVISIBLE keeps its space
        // reserved when it is hidden.
        if (currentYear() != day.get(Calendar.YEAR)) {
            yearText.setVisibility(View.VISIBLE);
            yearText.setText(String.valueOf(day.get(Calendar.YEAR)));
        } else {
            yearText.setVisibility(View.INVISIBLE);
        }
        // Edit mode shows the select toggle and hides the recognize, count, report and select-all
        // views.
        if (presenter.inEditMode()) {
            selectText.setVisibility(View.VISIBLE);
            // The toggle offers unselect-all once selectedCount reaches photoCount. So 5 of 5
            // selected, and also 0 of 0, shows unselect_all, while 4 of 5 shows select_all.
            if (grouped.selectedCount >= grouped.photoCount) {
                selectText.setText(context.getString(StringIds.unselect_all));
            } else {
                selectText.setText(context.getString(StringIds.select_all));
            }
            recognizeButton.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            reportButton.setVisibility(View.GONE);
            selectAllView.setVisibility(View.GONE);
        } else {
            selectText.setVisibility(View.GONE);
            // Only states 0 to 6 are handled. Any other value leaves these three views with the
            // visibility from the previous bind.
            switch (grouped.state) {
                case 0:
                    recognizeButton.setVisibility(View.VISIBLE);
                    countText.setVisibility(View.GONE);
                    // In state 0 the report button appears only when availableCount is above zero.
                    if (grouped.availableCount > 0) {
                        reportButton.setVisibility(View.VISIBLE);
                    } else {
                        reportButton.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    recognizeButton.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                    // The progress format is filled with finishedRecognition and then
                    // waitingRecognition, in that order.
                    countText.setText(String.format(
                            context.getString(StringIds.recognize_progress_format),
                            grouped.finishedRecognition, grouped.waitingRecognition));
                    reportButton.setVisibility(View.GONE);
                    break;
                case 2:
                    recognizeButton.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(context.getString(StringIds.recognizing));
                    reportButton.setVisibility(View.GONE);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    recognizeButton.setVisibility(View.GONE);
                    countText.setVisibility(View.GONE);
                    reportButton.setVisibility(View.VISIBLE);
                    break;
            }

            // The album status is separate from grouped.state and drives selectAllView,
            // actionContainer and the two rotatable icons. Status 0 hides only selectAllView and
            // the container and leaves the icons as they were. An unknown status changes nothing.
            int albumStatus = presenter.getAlbumStatus(grouped);
            switch (albumStatus) {
                case 4:
                    selectAllView.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.VISIBLE);
                    // Statuses 4 and 3 mark selectAllView selected and show actionContainer.
                    // Statuses 1 and 2 clear the selection and keep the container INVISIBLE so its
                    // space stays reserved.
                    selectAllView.setSelected(true);
                    progressIcon.setVisibility(View.GONE);
                    actionText.setText(StringIds.album_action);
                    statusIcon.setImageResource(DrawableIds.ic_progress);
                    // statusIcon is started here and stopped in status 3, so whether the shared
                    // icon spins follows the status of the current bind.
                    statusIcon.startRotation();
                    statusIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    selectAllView.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.VISIBLE);
                    selectAllView.setSelected(true);
                    progressIcon.setVisibility(View.GONE);
                    int reportCount = presenter.getAlbumRecognizedCount(grouped);
                    // The count suffix appears only when it is positive: 3 recognized gives the
                    // album_action string followed by (3), and 0 leaves the bare string.
                    String reportStr = AppUtils.getString2(StringIds.album_action);
                    if (reportCount > 0) {
                        reportStr += "(" + reportCount + ")";
                    }
                    actionText.setText(reportStr);
                    statusIcon.setImageResource(DrawableIds.ic_reported);
                    statusIcon.stopRotation();
                    statusIcon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    selectAllView.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.INVISIBLE);
                    selectAllView.setSelected(false);
                    progressIcon.setVisibility(View.VISIBLE);
                    progressIcon.setImageResource(DrawableIds.ic_recognized);
                    progressIcon.stopRotation();
                    actionText.setText(StringIds.album_action);
                    statusIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    selectAllView.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.INVISIBLE);
                    selectAllView.setSelected(false);
                    progressIcon.setVisibility(View.VISIBLE);
                    progressIcon.setImageResource(DrawableIds.ic_progress);
                    progressIcon.startRotation();
                    actionText.setText(StringIds.album_action);
                    statusIcon.setVisibility(View.GONE);
                    break;
                case 0:
                    selectAllView.setVisibility(View.GONE);
                    actionContainer.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

}
