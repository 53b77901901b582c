/*
 * Lists effect packs, where each pack has an effect download and an optional logo download, and
 * lets the user pick one. A click records clickedPosition, then either selects the pack at once
 * when both parts are ready or starts the missing download. Each view holder listens to its pack's
 * effect, and its logoListener listens to the logo. Their callbacks either redraw the progress
 * overlays through updateProgress or finish the pick through selectPack. Listeners are attached in
 * onBindViewHolder and detached in onViewRecycled, using the holder's boundItem to find the same
 * pack again.
 */
package com.soldelix.bizgroup.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.BizResources;
import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.ViewIdRes;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectPackItem;
import com.soldelix.bizgroup.widget.EffectDownloadView;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

public class EffectPackAdapter extends ItemListAdapter<EffectPackItem, EffectPackAdapter.EffectPackViewHolder> {

    public interface OnChoosePackListener {
        void onChoosePackSuccess();
    }

    /**
     * Row that shows the selection mark, or -1 before anything is selected; getSelectedEffectItem
     * allows for getItem returning null here.
     */
    private int selectedPosition = -1;
    /**
     * Row the user last clicked; a download that finishes on any other row only redraws its
     * progress and does not change the selection.
     */
    private int clickedPosition = -1;

    private int cornerRadius = 10;

    /**
     * Told once a clicked pack becomes the new selection; may be null.
     */
    private OnChoosePackListener listener;

    public EffectPackAdapter(boolean isAnimEffect) {
    }

    public EffectItem getSelectedEffectItem() {
        // Returns null when getItem yields nothing for the current selection, otherwise the effect
        // of the selected pack.
        return getItem(selectedPosition) == null ? null : getItem(selectedPosition).getEffectItem();
    }

    public EffectPackItem getSelectedPackItem() {
        return getItem(selectedPosition);
    }

    @Override
    public void onBindViewHolder(EffectPackViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        EffectPackItem packItem = getItem(position);
        EffectItem effect = packItem.getEffectItem();
        // Remembered so onViewRecycled detaches from exactly the pack this holder was bound to.
        holder.boundItem = packItem;

        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The cover value is the loader's source tag; the placeholder shows until it resolves.
        builder.setTag(effect.getCover());
        builder.setPlaceholderResId(BizResources.effect_cover_placeholder);
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCornerRadius(cornerRadius);
        builder.setTransformation(options);
        builder.setTarget(holder.coverView);
        loader.display(builder.build());
        holder.nameView.setText(effect.getName());
        // The holder itself receives the effect's download callbacks until onViewRecycled removes
        // it.
        effect.addOnTaskChangeListener(holder);

        Downloadable logoItem = packItem.getLogoItem();
        if (logoItem != null) {
            logoItem.addOnTaskChangeListener(holder.logoListener);
        }

        if (selectedPosition == position) {
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedView.setVisibility(View.GONE);
        }

        // Draws the overlays from the current download states, so a rebound row does not keep a
        // previous pack's progress.
        updateProgress(holder);
    }

    @Override
    public EffectPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EffectPackViewHolder(getInflater(parent.getContext()).inflate(LayoutRes.item_effect_pack, parent, false));
    }

    @Override
    public void onViewRecycled(EffectPackViewHolder holder) {
        // A holder that was never bound has no listeners to detach.
        EffectPackItem packItem = holder.boundItem;
        if (packItem == null) {
            super.onViewRecycled(holder);
            return;
        }
        // Cleared first, so a second recycle of this holder takes the early return instead of
        // removing listeners twice.
        holder.boundItem = null;
        Downloadable effect = packItem.getEffectItem();
        Downloadable logoItem = packItem.getLogoItem();
        if (logoItem != null) {
            logoItem.removeOnTaskChangeListener(holder.logoListener);
        }
        effect.removeOnTaskChangeListener(holder);
        super.onViewRecycled(holder);
    }

    /**
     * Only stores the value; the caller must notify the affected rows for the mark to move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setClickedPosition(int clickedPosition) {
        this.clickedPosition = clickedPosition;
    }

    public void setOnChoosePackListener(OnChoosePackListener listener) {
        this.listener = listener;
    }

    /**
     * Hides all three overlays, then shows at most one: the effect's state decides first, and the
     * logo's state counts only once the effect has succeeded. When the effect has succeeded and
     * the logo is absent or done, every overlay stays hidden.
     */
    public void updateProgress(EffectPackViewHolder holder) {
        int position = holder.getAdapterPosition();
        // -1 means the holder has no current adapter position, which can happen when a download
        // callback arrives after the row is gone.
        if (position == -1) {
            return;
        }
        holder.progressView.setVisibility(View.GONE);
        holder.failedView.setVisibility(View.GONE);
        holder.pendingView.setVisibility(View.GONE);
        final EffectPackItem packItem = this.getItem(position);
        Downloadable effect = packItem.getEffectItem();
        Downloadable logoItem = packItem.getLogoItem();
        if (effect.isFailed()) {
            holder.failedView.setVisibility(View.VISIBLE);
        } else if (effect.isProcessing()) {
            // Worked case: effect max 100 and current 60 with the logo still pending gives a bar
            // at 30 of 100.
            holder.progressView.setMax(effect.getMax());
            if (logoItem == null || logoItem.isSucceed()) {
                holder.progressView.setCurrent(effect.getCurrent());
            } else {
                // the effect download counts for the first half while the logo is still pending
                holder.progressView.setCurrent((long) (effect.getCurrent() * 0.5));
            }
            holder.progressView.setVisibility(View.VISIBLE);
        } else if (!effect.isSucceed()) {
            holder.pendingView.setVisibility(View.VISIBLE);
        } else {
            if (logoItem != null) {
                if (logoItem.isFailed()) {
                    holder.failedView.setVisibility(View.VISIBLE);
                } else if (logoItem.isProcessing()) {
                    holder.progressView.setMax(logoItem.getMax());
                    // The logo fills the second half. With a logo max of 200 and current 100, the
                    // bar shows 100 + 50 = 150 of 200.
                    holder.progressView.setCurrent((long) (logoItem.getMax() * 0.5 + logoItem.getCurrent() * 0.5));
                    holder.progressView.setVisibility(View.VISIBLE);
                } else if (!logoItem.isSucceed()){
                    holder.pendingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Caches the row's views and serves as the effect download listener, while the logo gets a
     * separate listener object whose success leads straight to selection.
     */
    @NBSInstrumented
    public class EffectPackViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, Downloadable.OnTaskChangeListener
    {

        EffectDownloadView progressView;
        TextView nameView;
        View coverView;
        View selectedView;
        View failedView;
        View pendingView;
        /**
         * A separate object is needed because the holder already implements the same interface for
         * the effect. Logo success calls selectPack, while failure and progress only redraw.
         */
        Downloadable.OnTaskChangeListener logoListener;
        EffectPackItem boundItem;

        public EffectPackViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(ViewIdRes.iv_effect_cover);
            nameView = (TextView) itemView.findViewById(ViewIdRes.tv_effect_name);
            progressView = (EffectDownloadView) itemView.findViewById(ViewIdRes.view_effect_progress);
            selectedView = itemView.findViewById(ViewIdRes.view_effect_selected);
            failedView = itemView.findViewById(ViewIdRes.view_effect_failed);
            pendingView = itemView.findViewById(ViewIdRes.view_effect_pending);
            logoListener = new Downloadable.OnTaskChangeListener() {
                @Override
                public void onLoadSuccess() {
                    // In this class the logo download is only started after the effect has
                    // succeeded, so logo success means the whole pack is ready.
                    selectPack();
                }

                @Override
                public void onLoadFail() {
                    updateProgress(EffectPackViewHolder.this);
                }

                @Override
                public void onZipProgress(int progress) {

                }

                @Override
                public void onDownloading() {
                    updateProgress(EffectPackViewHolder.this);
                }
            };
            itemView.setOnClickListener(this);
        }

        /**
         * Only the row the user last clicked may take the selection. If the user has since clicked
         * another pack, finishing here just redraws this row's progress.
         */
        private void selectPack() {
            if (getAdapterPosition() != clickedPosition) {
                updateProgress(this);
                return;
            }
            if (selectedPosition != clickedPosition) {
                int oldSelectedPos = selectedPosition;
                selectedPosition = clickedPosition;
                // Both rows are rebound so onBindViewHolder hides the old mark and shows the new
                // one. For example, a selection of 2 and a click of 5 refreshes rows 2 and 5.
                notifyItemChanged(oldSelectedPos);
                notifyItemChanged(selectedPosition);
                if (listener != null) {
                    listener.onChoosePackSuccess();
                }
            } else {
                updateProgress(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Every return path below calls onClickEventExit, to pair with this enter call.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int pos = getAdapterPosition();
            if (pos == -1) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // Set before any download starts, so the completion callbacks can tell whether this
            // row is still the one the user wants.
            clickedPosition = pos;
            final EffectPackItem packItem = EffectPackAdapter.this.getItem(pos);
            Downloadable effect = packItem.getEffectItem();
            Downloadable logoItem = packItem.getLogoItem();
            if (effect.isSucceed()) {
                if (logoItem == null || logoItem.isSucceed()) {
                    selectPack();
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                } else {
                    // The logo's completion is reported to logoListener, which then selects the
                    // pack.
                    logoItem.checkAndStartDownload();
                }
            } else {
                Context context = v.getContext();
                // Only the effect download is gated on network availability; the logo branch above
                // starts without this check.
                if (!NetworkUtils.isNetWorkAvailable()) {
                    ToastHelper.getInstance().showShortToast(context, StringRes.network_unavailable);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // Progress and the final result come back through this holder's onDownloading,
                // onLoadSuccess and onLoadFail.
                effect.checkAndStartDownload();
            }
            NBSActionInstrumentation.onClickEventExit();
        }

        @Override
        public void onDownloading() {
            updateProgress(this);
        }

        @Override
        public void onLoadSuccess() {
            int position = getAdapterPosition();
            if (position == -1) {
                return;
            }
            //当下载成功之后如果效果logo资源未下载，应该继续下载；反之，则将选中标志情况
            final EffectPackItem packItem = EffectPackAdapter.this.getItem(position);
            Downloadable logoItem = packItem.getLogoItem();
            // A started logo download reports its success through logoListener, which calls
            // selectPack once the logo is in.
            if (logoItem != null && !logoItem.isSucceed()) {
                logoItem.checkAndStartDownload();
            } else {
                selectPack();
            }
        }

        @Override
        public void onLoadFail() {
            // Redraws so updateProgress shows the failed overlay.
            updateProgress(this);
        }

        @Override
        public void onZipProgress(int progress) {

        }
    }

}
