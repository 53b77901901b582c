/*
 * Shows pages as a picker in cells half of the screen width minus 100 dp wide, where tapping a row
 * toggles it in the adapter's selected list, tapping its cover opens a preview, and a button in
 * the first row selects or clears all. Each PageViewHolder's listeners edit the selected list and
 * then ask RecyclerView for a rebind with payload 0. The three-argument onBindViewHolder handles
 * that payload by redrawing only the check icon and cover. A full bind loads the page image, sets
 * the name and applies the same selection state, so the two bind paths must stay in step.
 */
package com.soldelix.bizalbum.ui.quickcopy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.ui.preview.PreViewActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import album.storage.PageRelationInfo;
import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PageSelectAdapter extends ItemListAdapter<PageRelationInfo, PageSelectAdapter.PageViewHolder> {

    /**
     * Selected items in tap order. Membership is tested with ArrayList.contains, so it relies on
     * PageRelationInfo.equals. The getter hands out this live list, which the click listeners
     * change and every bind reads.
     */
    @NotNull
    private ArrayList<PageRelationInfo> selected = new ArrayList<>();

    /**
     * Looks up its views once in the constructor and attaches all three click listeners there. The
     * casts assume layout_choose_page holds views of these types under these ids.
     */
    public final class PageViewHolder extends RecyclerView.ViewHolder {
        @NotNull
        private final ImageView checkIcon;
        @NotNull
        private final BaseImageView cover;
        @NotNull
        private final TextView name;
        @NotNull
        private final TextView selectText;

        public PageViewHolder(@NotNull View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tv_select);
            this.selectText = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tv_name);
            this.name = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.iv_check);
            this.checkIcon = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(R.id.cover);
            this.cover = (BaseImageView) findViewById4;
            ((View) this.itemView).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // Position is NO_POSITION while the row is being removed or is not yet laid
                    // out. The tap is then ignored, since getItem would have no valid index.
                    if (PageViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        PageRelationInfo item = PageSelectAdapter.this.getItem(PageViewHolder.this.getAdapterPosition());
                        // An item already selected is removed and any other is appended, so taps
                        // never add a duplicate. The cover changes at once, and the payload 0
                        // rebind below sets the check icon and cover again from the list.
                        if (PageSelectAdapter.this.getSelected().contains(item)) {
                            PageSelectAdapter.this.getSelected().remove(item);
                            PageViewHolder.this.getCover().setVisibility(View.GONE);
                        } else {
                            PageSelectAdapter.this.getSelected().add(item);
                            PageViewHolder.this.getCover().setVisibility(View.VISIBLE);
                        }
                        // Payload 0 routes to the payload onBindViewHolder, which redraws only the
                        // selection state and does not reload the image.
                        PageSelectAdapter.this.notifyItemChanged(PageViewHolder.this.getAdapterPosition(), 0);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.selectText.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // The select-all state lives only in the button text. If it reads
                    // unselect_all, the selection is cleared; otherwise it becomes every item.
                    // Either way the text then flips.
                    String obj = PageViewHolder.this.getSelectText().getText().toString();
                    int textRes = R.string.unselect_all;
                    if (Intrinsics.areEqual(obj, AppUtils.getString(textRes))) {
                        PageViewHolder.this.getSelectText().setText(AppUtils.getString(R.string.select_all));
                        PageSelectAdapter.this.getSelected().clear();
                    } else {
                        PageViewHolder.this.getSelectText().setText(AppUtils.getString(textRes));
                        // The list is cleared before addAll so items chosen earlier are not added
                        // twice. Afterwards it holds getItems in adapter order.
                        PageSelectAdapter.this.getSelected().clear();
                        PageSelectAdapter.this.getSelected().addAll(PageSelectAdapter.this.getItems());
                    }
                    // Every row is rebound with payload 0 so all check icons follow the new list.
                    // That rebind leaves the button text as set above.
                    PageSelectAdapter.this.notifyItemRangeChanged(0, PageSelectAdapter.this.getItemCount(), 0);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.cover.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (PageViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        PageRelationInfo item = PageSelectAdapter.this.getItem(PageViewHolder.this.getAdapterPosition());
                        View view2 = PageViewHolder.this.itemView;
                        Context context = view2.getContext();
                        // The preview intent carries the tapped item's order, sheet, album, user
                        // and page ids plus its diff, and is started from the row's own context.
                        PreViewActivity.IntentFactory intentFactory = PreViewActivity.Companion;
                        View view3 = PageViewHolder.this.itemView;
                        Context context2 = view3.getContext();
                        context.startActivity(intentFactory.createIntent(context2, item.getOrderId(), item.getSheetId(), item.getAlbumId(), item.getUserId(), item.getPageId(), item.getDiff()));
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        @NotNull
        public final ImageView getCheckIcon() {
            return this.checkIcon;
        }

        @NotNull
        public final BaseImageView getCover() {
            return this.cover;
        }

        @NotNull
        public final TextView getName() {
            return this.name;
        }

        @NotNull
        public final TextView getSelectText() {
            return this.selectText;
        }
    }

    /**
     * Cell width in pixels: the screen width minus 100 dp, halved. With a 1080 px screen and
     * dpToPx(100) returning 300, each cell is 390 px.
     */
    private final int itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100)) / 2f);

    @NotNull
    public final ArrayList<PageRelationInfo> getSelected() {
        return this.selected;
    }

    @Override
    public void onBindViewHolder(@NotNull PageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Only the row at position 0 shows the select-all button. Recycled holders bound elsewhere
        // hide it again.
        holder.getSelectText().setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        PageRelationInfo item = getItem(position);
        // Scales the page's height-to-width ratio to the cell width, so a square page asks for
        // itemWidth on both sides once rounded.
        float height = item.getHeight() / item.getWidth() * this.itemWidth;
        AlbumImageRequest request = new AlbumImageRequest(holder.getCover(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getUserId(), null, null, null, this.itemWidth, kotlin.math.MathKt.roundToInt(height), null, 2496, null);
        AlbumImageLoader.INSTANCE.display(request, true);
        holder.getName().setText(item.getName());
        // A selected row gets the selected icon and a visible cover. The early return stops the
        // unselected branch below from overriding that.
        if (this.selected.contains(item)) {
            holder.getCheckIcon().setBackgroundResource(R.drawable.ic_selected);
            holder.getCover().setVisibility(View.VISIBLE);
            return;
        }
        holder.getCheckIcon().setBackgroundResource(R.drawable.ic_unselected);
        holder.getCover().setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(@NotNull PageViewHolder holder, int position, @NotNull List<Object> payloads) {
        // An empty payload list means a full rebind, which is handed to the superclass.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        for (Object obj : payloads) {
            // Only payload 0 is handled. It repeats the selection part of the full bind, and any
            // other payload value changes nothing here.
            if (Intrinsics.areEqual(obj, 0)) {
                PageRelationInfo item = getItem(position);
                if (this.selected.contains(item)) {
                    holder.getCheckIcon().setBackgroundResource(R.drawable.ic_selected);
                    holder.getCover().setVisibility(View.VISIBLE);
                } else {
                    holder.getCheckIcon().setBackgroundResource(R.drawable.ic_unselected);
                    holder.getCover().setVisibility(View.GONE);
                }
            }
        }
    }

    @NotNull
    @Override
    public PageViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, since RecyclerView attaches the row itself.
        View view = getInflater(parent.getContext()).inflate(R.layout.layout_choose_page, parent, false);
        return new PageViewHolder(view);
    }
}
