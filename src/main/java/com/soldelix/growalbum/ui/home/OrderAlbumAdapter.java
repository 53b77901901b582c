/*
 * Shows each order album as a grid card with a cover, page count, date, remark and edited-ratio
 * label, and opens the single-work screen when a card is tapped. A full bind fills the text
 * fields, then bindOrderInfo loads the cover sized to itemWidth, then bindPriceStyle reloads the
 * ratio from the database on an IO thread and styles the label on the main thread. Each holder
 * keeps that load's Disposable, and a rebind or recycle disposes it so a late result cannot
 * restyle a holder now showing another item. className, mode and columnCount are only passed on to
 * the opened screen, while selectedItems switches the label's text format.
 */
package com.soldelix.growalbum.ui.home;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.album.AlbumDrawables;
import app.core.album.AlbumIds;
import app.core.album.AlbumLayouts;
import app.core.album.AlbumStrings;
import app.album.label.TypeMappersKt;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppUtils;
import app.album.render.AlbumBuilder;
import app.album.render.AlbumImageLoader;
import app.album.render.AlbumImageRequest;

import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import kotlin.math.MathKt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class OrderAlbumAdapter extends ItemListAdapter<AlbumBuilder, OrderAlbumAdapter.AlbumViewHolder> {
    /**
     * Empty until setClassName is called; it is passed through to SingleWorkActivity on click.
     */
    private String className = "";
    /**
     * Keyed by order id. Only an entry equal to Boolean.TRUE counts as selected, so a missing key
     * and a FALSE value both give the plain percent label.
     */
    private HashMap<String, Boolean> selectedItems = new HashMap<>();
    private int mode;
    private int columnCount = 4;
    /**
     * Computed once per adapter: screen width minus 100 dp, split three ways and truncated. For
     * example, a 1080 px screen where dpToPx(100) is 300 gives (1080 - 300) / 3 = 260 px.
     */
    private final int itemWidth = ((int) ((((float) AppUtils.getScreenWidth()) - AppUtils.dpToPx(100.0f)) / 3.0f));

    @NBSInstrumented
    public final class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView albumNameView;

        private final ImageView coverView;
        /**
         * Subscription of the latest ratio load for this holder; null until the first
         * bindPriceStyle.
         */
        private Disposable disposable;

        private final TextView nameView;

        private final TextView pageCountView;

        private final TextView progressView;

        /**
         * Looks up each child view once and makes the holder its own click listener, so every tap
         * on the card goes through onClick.
         */
        public AlbumViewHolder(View view) {
            super(view);
            this.coverView = (ImageView) view.findViewById(AlbumIds.cover);
            this.pageCountView = (TextView) view.findViewById(AlbumIds.page_count);
            this.nameView = (TextView) view.findViewById(AlbumIds.name);
            this.albumNameView = (TextView) view.findViewById(AlbumIds.album_name);
            this.progressView = (TextView) view.findViewById(AlbumIds.progress);
            view.setOnClickListener(this);
        }

        public final TextView getAlbumNameView() {
            return this.albumNameView;
        }

        public final ImageView getCoverView() {
            return this.coverView;
        }

        public final Disposable getDisposable() {
            return this.disposable;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getPageCountView() {
            return this.pageCountView;
        }

        public final TextView getProgressView() {
            return this.progressView;
        }

        public final void setDisposable(Disposable disposable) {
            this.disposable = disposable;
        }

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            // The item is read from the adapter position at tap time, not at bind time, and the
            // screen opens only when getItem returns an item.
            AlbumBuilder item = OrderAlbumAdapter.this.getItem(getAdapterPosition());
            if (item != null) {
                // The fixed 0 argument and the adapter's className, mode and columnCount are
                // passed along with the item's owner, template and order ids.
                view.getContext().startActivity(SingleWorkActivity.Companion.createIntent(view.getContext(), item.getOwnerId(), item.getTemplateId(), OrderAlbumAdapter.this.getClassName(), item.getOrderId(), 0, OrderAlbumAdapter.this.getMode(), OrderAlbumAdapter.this.getColumnCount()));
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    /**
     * Expects an item at position i. Sets the label from the item's current scale, which can still
     * be the value from before bindPriceStyle reloads it, and loads the first page as the cover
     * when there is one.
     */
    private final void bindOrderInfo(AlbumViewHolder viewHolder, int i) {
        AlbumBuilder item = getItem(i);
        PageRelationInfo page = item.getPageAt(0);
        // Selected orders get the percent wrapped in progressFormat, and all others get the bare
        // percent.
        if (Objects.equals(this.selectedItems.get(item.getOrderId()), Boolean.TRUE)) {
            viewHolder.getProgressView().setText(AppUtils.getFormattedString(AlbumStrings.progressFormat, new Object[]{TypeMappersKt.formatPercent(item.getScale())}));
        } else {
            viewHolder.getProgressView().setText(TypeMappersKt.formatPercent(item.getScale()));
        }
        if (page != null) {
            // Cover height keeps the page's aspect ratio at the item width
            float coverHeight = page.getHeight() * this.itemWidth / page.getWidth();
            // For a page 800 wide and 1200 high with itemWidth 260, coverHeight is 1200 * 260 /
            // 800 = 390, so the request asks for 260 x 390.
            AlbumImageLoader instance = AlbumImageLoader.INSTANCE;
            ImageView coverView = viewHolder.getCoverView();
            String orderId = item.getOrderId();
            String albumId = item.getAlbumId();
            AlbumImageLoader.INSTANCE.loadImage(new AlbumImageRequest(coverView, orderId, albumId, page.getSheetId(), page.getPageId(), page.getUserId(), null, null, null, this.itemWidth, MathKt.roundToInt(coverHeight), null, 2496, null), true);
        }
    }

    private final void bindPriceStyle(AlbumViewHolder albumViewHolder, int i) {
        AlbumBuilder item = getItem(i);
        // The earlier load is cancelled first; without this, a result for the item this holder
        // showed before could arrive later and overwrite the label.
        Disposable disposable = albumViewHolder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
        // Reload the edited ratio in the background, then show it on the main thread
        albumViewHolder.setDisposable(Observable.fromCallable(new LoadItemStateCallable<>(item)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public final void accept(Boolean it) {
                // Same text rule as bindOrderInfo, now applied to the scale just loaded by the
                // callable.
                if (Objects.equals(OrderAlbumAdapter.this.getSelectedItems().get(item.getOrderId()), Boolean.TRUE)) {
                    TextView progressView = albumViewHolder.getProgressView();
                    int progressFormat = AlbumStrings.progressFormat;
                    AlbumBuilder albumBuilder = item;
                    progressView.setText(AppUtils.getFormattedString(progressFormat, new Object[]{TypeMappersKt.formatPercent(albumBuilder.getScale())}));
                } else {
                    TextView progressView2 = albumViewHolder.getProgressView();
                    AlbumBuilder albumBuilder2 = item;
                    progressView2.setText(TypeMappersKt.formatPercent(albumBuilder2.getScale()));
                }
                AlbumBuilder albumBuilder3 = item;
                int i;
                // Exact float comparison: only a scale of exactly 1.0 gets the positive color and
                // icon, so 0.999 is styled as negative.
                if (albumBuilder3.getScale() == 1.0f) {
                    albumViewHolder.getProgressView().setTextColor(Color.parseColor("#1FD3E0"));
                    i = AlbumDrawables.iconPositive;
                } else {
                    albumViewHolder.getProgressView().setTextColor(Color.parseColor("#FF5E54"));
                    i = AlbumDrawables.iconNegative;
                }
                // The icon goes on the left side; the top, right and bottom drawables are cleared.
                albumViewHolder.getProgressView().setCompoundDrawables(AppUtils.getDrawable(i), null, null, null);
                AlbumBuilder albumBuilder4 = item;
                // A ratio of 0 or below hides the label. Anything above 0 shows it.
                if (albumBuilder4.getScale() > 0) {
                    albumViewHolder.getProgressView().setVisibility(View.VISIBLE);
                } else {
                    albumViewHolder.getProgressView().setVisibility(View.GONE);
                }
            }
        }));
    }

    public final String getClassName() {
        return this.className;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    public final int getMode() {
        return this.mode;
    }

    public final HashMap<String, Boolean> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder albumViewHolder, int i) {
        super.onBindViewHolder(albumViewHolder, i);
        AlbumBuilder rawItem = getItem(i);
        albumViewHolder.getPageCountView().setText(AppUtils.getFormattedString(AlbumStrings.pageCountFormat, new Object[]{rawItem.countPages()}));
        albumViewHolder.getNameView().setText(rawItem.getDateText());
        albumViewHolder.getAlbumNameView().setText(rawItem.getRemarkText());
        bindOrderInfo(albumViewHolder, i);
        bindPriceStyle(albumViewHolder, i);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder albumViewHolder, int i, List<Object> list) {
        // An empty payload list means a full rebind, so it goes to super instead of the partial
        // path below.
        if (list.isEmpty()) {
            super.onBindViewHolder(albumViewHolder, i, list);
            return;
        }
        AlbumBuilder rawItem = getItem(i);
        Iterator<Object> it = list.iterator();
        // Payloads are handled in order. ElementRelationInfo, 0 and 1 each restart the ratio load,
        // 2 refreshes only the date text, and any other payload is ignored. With payloads [0, 1]
        // the second load disposes the first, so only one result reaches the label.
        while (it.hasNext()) {
            Object next = it.next();
            if (next instanceof ElementRelationInfo) {
                bindPriceStyle(albumViewHolder, i);
            } else if (Objects.equals(next, 0)) {
                bindPriceStyle(albumViewHolder, i);
            } else if (Objects.equals(next, 1)) {
                bindPriceStyle(albumViewHolder, i);
            } else if (Objects.equals(next, 2)) {
                albumViewHolder.getNameView().setText(rawItem.getDateText());
            }
        }
        // Runs after every partial bind, so the label text and cover are refreshed even when only
        // the date payload arrived.
        bindOrderInfo(albumViewHolder, i);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate = getInflater(viewGroup.getContext()).inflate(AlbumLayouts.albumItem, viewGroup, false);
        return new AlbumViewHolder(inflate);
    }

    @Override
    public void onViewRecycled(AlbumViewHolder albumViewHolder) {
        // Disposing here stops a pending ratio load from writing into a holder that the pool will
        // give to another item.
        super.onViewRecycled(albumViewHolder);
        Disposable disposable = albumViewHolder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
