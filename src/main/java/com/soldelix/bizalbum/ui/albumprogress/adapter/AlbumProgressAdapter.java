/*
 * Binds album progress rows (counts, names and a live countdown to the item's end time) and
 * forwards make and commit clicks on a row to a listener by adapter position. Each bind cancels
 * the holder's previous timer before starting a new one, so a recycled row only counts down for
 * the item it now shows. Started timers are also kept in a map keyed by the row's time view, and
 * clearTimers cancels all of them at once. Binds with non-empty payloads change nothing on the
 * row.
 */
package com.soldelix.bizalbum.ui.albumprogress.adapter;

import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressPresenter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AlbumProgressAdapter extends me.drakeet.multitype.ItemViewBinder<AlbumProgressItem, AlbumProgressAdapter.ProgressViewHolder> {

    /**
     * Receives make and commit clicks; it is called without a null check, so it must be set before
     * any row is clicked.
     */
    private ProgressActionListener listener;
    /**
     * Millisecond lengths used to split the remaining time into days, hours, minutes and seconds.
     */
    private final long hourMillis = 3600000;
    private final long minuteMillis = 60000;
    private final long secondMillis = 1000;
    private final long dayMillis = 86400000;
    /**
     * One timer per time view: rebinding a recycled holder puts its new timer under the same key,
     * replacing the one cancelled at the start of that bind.
     */
    private HashMap<TextView, CountDownTimer> activeTimers;

    public interface ProgressActionListener {
        void onMakeClick(int position);
        void onCommitClick(int position);
    }

    public AlbumProgressAdapter(ProgressActionListener listener, AlbumProgressPresenter presenter) {
        this.listener = listener;
        this.activeTimers = new HashMap<>();
    }

    @Override
    protected ProgressViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(LayoutRes.item_album_progress, parent, false);
        return new ProgressViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ProgressViewHolder helper, AlbumProgressItem item) {
        helper.getCountView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_progress_count, item.getCount()));
        helper.getMakeProView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_progress_making_count, item.getCounting()));
        helper.getCommitProView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_progress_count, item.getCommitted()));
        // Visibility and texts are set on every bind because holders are reused and may still show
        // state from an earlier item.
        helper.getMakeTimeView().setVisibility(View.VISIBLE);
        helper.getAlbumNameView().setVisibility(View.VISIBLE);
        helper.getAlbumNameView().setText(item.getAlbumName());
        helper.getClassNameView().setText(item.getClassName());
        helper.getChildNameView().setVisibility(View.GONE);
        // Stops the countdown left from the holder's previous item so it cannot overwrite this
        // row's time text.
        if (helper.getTimer() != null) {
            CountDownTimer cdt = helper.getTimer();
            cdt.cancel();
        }
        // Remaining time is fixed at bind time; a zero or negative value means the end time has
        // passed, so no timer is started and the time-over text is shown.
        final long remaining = item.getEndTime() - System.currentTimeMillis();
        if (remaining > 0) {
            // Ticks every second; distance is the time still left at each tick.
            CountDownTimer timer = new CountDownTimer(remaining, 1000) {
                @Override
                public void onTick(long distance) {
                    String comma = "0";
                    String strTime;
                    String strHour;
                    String strMin;
                    String strSec;
                    // Splits distance by successive remainders. For example, 90,061,000 ms gives
                    // day 1, hour (90,061,000 − 86,400,000) / 3,600,000 = 1, minute 61,000 /
                    // 60,000 = 1 and second 1,000 / 1,000 = 1.
                    long day = distance / dayMillis;
                    long hour = (distance - day * dayMillis) / hourMillis;
                    long minute = (distance - day * dayMillis - hour * hourMillis) / minuteMillis;
                    long second = (distance - day * dayMillis - hour * hourMillis - minute * minuteMillis) / secondMillis;
                    // Values under 10 get a leading "0", so 1 becomes "01"; larger values,
                    // including days above 99, are shown in full.
                    strTime = day < 10 ? comma + day : String.valueOf(day);
                    strHour = hour < 10 ? comma + hour : String.valueOf(hour);
                    strMin = minute < 10 ? comma + minute : String.valueOf(minute);
                    strSec = second < 10 ? comma + second : String.valueOf(second);
                    // The display format is chosen from the remaining time at bind
                    if (remaining > dayMillis) {
                        helper.getMakeTimeView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_progress_day_hour, strTime, strHour));
                    } else if (hourMillis + 1 <= remaining && dayMillis >= remaining) {
                        helper.getMakeTimeView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_progress_hour_minute, strHour, strMin));
                    } else {
                        helper.getMakeTimeView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_progress_minute_second, strMin, strSec));
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();
            // The holder keeps the timer so its next bind can cancel it.
            helper.setTimer(timer);
            activeTimers.put(helper.getMakeTimeView(), helper.getTimer());
        } else {
            // No timer runs for this row, because the previous one was already cancelled above, so
            // this text stays fixed until the next bind.
            helper.getMakeTimeView().setText(AppUtils.getString(ResourceIdsSecondary.album_progress_time_over));
        }
    }

    @Override
    protected void onBindViewHolder(ProgressViewHolder helper, AlbumProgressItem item, List<Object> payloads) {
        // Non-empty payloads skip the bind entirely, so a partial update neither rewrites the
        // texts nor restarts the countdown.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, item, payloads);
        }
    }

    /**
     * 清除所有的倒计时
     */
    public final void clearTimers() {
        // Cancels every timer a bind has started and that is still tracked, then empties the map.
        // Holders still reference their cancelled timers, and cancelling one again on the next
        // bind has no further effect.
        for (Map.Entry<TextView, CountDownTimer> entry : activeTimers.entrySet()) {
            entry.getValue().cancel();
        }
        activeTimers.clear();
    }

    /**
     * Looks up the row's views once and wires the two click areas. The listeners read the adapter
     * position at click time, so they stay correct after the holder is reused for another
     * position.
     */
    public final class ProgressViewHolder extends RecyclerView.ViewHolder {

        private TextView childNameView;
        private TextView classNameView;
        private TextView albumNameView;
        private TextView countView;
        private TextView makeProView;
        private TextView commitProView;
        private TextView makeTimeView;
        private LinearLayout clickMakeLayout;
        private LinearLayout clickCommitLayout;
        private CountDownTimer timer;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(ResourceIdsPrimary.tv_child_name);
            this.childNameView = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(ResourceIdsPrimary.tv_class_name);
            this.classNameView = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(ResourceIdsPrimary.tv_album_name);
            this.albumNameView = (TextView) findViewById3;
            View findViewById4 = itemView.findViewById(ResourceIdsPrimary.tv_count);
            this.countView = (TextView) findViewById4;
            View findViewById5 = itemView.findViewById(ResourceIdsPrimary.tv_make_pro);
            this.makeProView = (TextView) findViewById5;
            View findViewById6 = itemView.findViewById(ResourceIdsPrimary.tv_commit_pro);
            this.commitProView = (TextView) findViewById6;
            View findViewById7 = itemView.findViewById(ResourceIdsPrimary.tv_make_time);
            this.makeTimeView = (TextView) findViewById7;
            View findViewById8 = itemView.findViewById(ResourceIdsPrimary.click_make);
            this.clickMakeLayout = (LinearLayout) findViewById8;
            View findViewById9 = itemView.findViewById(ResourceIdsPrimary.click_commit);
            this.clickCommitLayout = (LinearLayout) findViewById9;
            // The make area reports onMakeClick and the commit area reports onCommitClick, each
            // with the current adapter position.
            this.clickMakeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // NO_POSITION is reported while a row is being removed or not
                    // yet laid out. Such clicks are dropped rather than passed on with an invalid
                    // position.
                    if (ProgressViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AlbumProgressAdapter.this.listener.onMakeClick(ProgressViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.clickCommitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (ProgressViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AlbumProgressAdapter.this.listener.onCommitClick(ProgressViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final CountDownTimer getTimer() {
            return this.timer;
        }

        public final TextView getAlbumNameView() {
            return this.albumNameView;
        }

        public final TextView getChildNameView() {
            return this.childNameView;
        }

        public final TextView getClassNameView() {
            return this.classNameView;
        }

        public final TextView getCountView() {
            return this.countView;
        }

        public final TextView getMakeProView() {
            return this.makeProView;
        }

        public final TextView getMakeTimeView() {
            return this.makeTimeView;
        }

        public final TextView getCommitProView() {
            return this.commitProView;
        }

        public final void setTimer(CountDownTimer timer) {
            this.timer = timer;
        }
    }
}
