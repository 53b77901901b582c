/*
 * Binds a PagedEntries group into a cell that holds a three-column photo grid and a content panel
 * listing the group's album entries. The grid is filled from data.pages. Its scroll spot is saved
 * into the same data object when the holder is recycled and restored on the next bind. The panel
 * shows only outside edit mode, and only while the presenter reports the group's config as
 * previewing; it rebuilds its entries from the recognized count and diffs them into a child
 * adapter. Integer and PositionPayload payloads let the outer list refresh one photo or all of
 * them without a full rebind.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import com.soldelix.bizteacher.ui.gallery.GalleryPresenter;
import com.soldelix.bizteacher.ui.gallery.item.AlbumEntry;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.PagedEntries;
import com.soldelix.bizteacher.ui.gallery.widget.ChildRecyclerView;
import com.soldelix.bizteacher.ui.gallery.widget.SafeGridLayoutManager;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.TypedItemList;

import java.util.List;

public class GroupItemBinder extends me.drakeet.multitype.ItemViewBinder<PagedEntries, GroupItemBinder.GroupViewHolder> {
    /**
     * Handled in the payload bind, where it both reruns bindChildren and is forwarded to every
     * photo cell.
     */
    public static final Integer PAYLOAD_EDIT_MODE = 10;

    private GalleryPresenter presenter;
    /**
     * A single decoration instance is shared by every holder's photo grid, since it holds only a
     * fixed offset.
     */
    private LeftSpacingDecoration spacingDecoration;
    private int itemWidth = 0;

    public GroupItemBinder(GalleryPresenter presenter) {
        this.presenter = presenter;
        spacingDecoration = new LeftSpacingDecoration();
        // Width of one grid column after subtracting 128.8 dp. On a 1080 px screen where
        // dpToPx(128.8f) yields 386, itemWidth is (1080 - 386) / 3 = 231, using integer division.
        itemWidth = (AppUtils.getScreenWidth() - AppUtils.dpToPx(128.8f)) / 3;
    }

    private void bindChildren(GroupViewHolder holder, PagedEntries data) {
        // Entering edit mode snaps the photo grid to its start or end before hiding the panel. The
        // VISIBLE check stops this from repeating once the panel is already hidden.
        if (presenter.inEditMode()) {
            if (holder.contentView.getVisibility() == View.VISIBLE) {
                scrollToEdge(holder);
                holder.contentView.setVisibility(View.GONE);
            }
        } else {
            if (presenter.isAlbumPreviewing(data.config)) {
                holder.contentView.setVisibility(View.VISIBLE);
                int photoCount = data.pages.size();
                // 实际图片行数
                int actualRows = (photoCount - 1) / 3 + 1;
                // 利用maxHeight
                int maxHeight = Math.max(itemWidth * actualRows, AppUtils.dpToPx(244));
                // Rows round up by thirds: 7 pages give (7 - 1) / 3 + 1 = 3 rows and 6 give 2.
                // Zero pages still give 1, because -1 / 3 truncates to 0. With itemWidth 231, 3
                // rows cap the album list at max(693, dpToPx(244)).
                holder.groupRecycler.setMaxHeight(maxHeight);
                int albumCount = presenter.getAlbumRecognizedCount(data.config);
                if (albumCount > 0) {
                    holder.groupRecycler.setVisibility(View.VISIBLE);
                    holder.titleText.setVisibility(View.GONE);
                    // Entries are regenerated from the recognized count on every bind before the
                    // child adapter receives them.
                    data.createEntries(albumCount);
                    updateChildAdapter(holder, data);
                    if (holder.contentView.getVisibility() == View.VISIBLE) {
                        hideArrowsAndScroll(holder.groupRecycler, holder.leftArrow, holder.rightArrow);
                    }
                } else {
                    // With no recognized albums, the list and both arrows are hidden and the empty
                    // tip built by setTitle takes their place.
                    holder.groupRecycler.setVisibility(View.GONE);
                    holder.leftArrow.setVisibility(View.INVISIBLE);
                    holder.rightArrow.setVisibility(View.INVISIBLE);
                    holder.titleText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.contentView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each arrow is shown only when canScrollInDirection returns true for its direction: 1 for the right arrow, -1
     * for the left. INVISIBLE keeps the arrows' space reserved.
     */
    public static void updateScrollArrows(ChildRecyclerView groupRecycler, View leftArrow, View rightArrow) {

        if (groupRecycler.canScrollInDirection(1)) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.INVISIBLE);
        }
        if (groupRecycler.canScrollInDirection(-1)) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both arrows are hidden at once, and updateScrollArrows is posted to the list's queue so the
     * scroll check runs after the adapter updates just dispatched.
     */
    private void hideArrowsAndScroll(ChildRecyclerView groupRecycler, View leftArrow, View rightArrow) {
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.INVISIBLE);
        groupRecycler.post(() -> {
            updateScrollArrows(groupRecycler, leftArrow, rightArrow);
        });
    }

    private void updateChildAdapter(GroupViewHolder holder, PagedEntries data) {
        // An empty adapter takes the list directly with a full refresh, since there is nothing to
        // diff against.
        if (holder.groupAdapter.getItemCount() <= 0) {
            holder.groupAdapter.setItems(data.entries);
            holder.groupAdapter.notifyDataSetChanged();
        } else {
            // oldList must be read before setItems replaces it. The diff is calculated first, then
            // the new list is installed, and only then are updates dispatched, so the positions
            // match what the adapter holds.
            List oldList = holder.groupAdapter.getItems();
            List newList = data.entries;
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldList.size();
                }

                @Override
                public int getNewListSize() {
                    return newList.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    AlbumEntry oldItem = (AlbumEntry) oldList.get(oldItemPosition);
                    AlbumEntry newItem = (AlbumEntry) newList.get(newItemPosition);
                    // Entries count as the same item when their titles match, with null titles
                    // handled by TextUtils.equals. areContentsTheSame always returns true, so
                    // matched entries get no change notification, only inserts, removals and
                    // moves.
                    return TextUtils.equals(oldItem.title, newItem.title);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return true;
                }
            });
            holder.groupAdapter.setItems(newList);
            diffResult.dispatchUpdatesTo(holder.groupAdapter);
        }
    }

    private void clearPadding(GroupViewHolder viewHolder, PagedEntries data) {
        if (viewHolder.contentView.getVisibility() == View.VISIBLE) {
            viewHolder.contentView.setPadding(0, 0, 0, 0);
        }
    }

    private void scrollToEdge(GroupViewHolder holder) {
        GridLayoutManager layoutManager = (GridLayoutManager) holder.photoRecycler.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        // If the first item is fully visible, the grid is posted back to offset 0. Otherwise, if
        // the last item is on screen, the grid is posted to the last position with an offset of a
        // third of the screen width, for example 360 px on a 1080 px screen. In any other scroll
        // spot nothing moves.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            holder.photoRecycler.post(() -> layoutManager.scrollToPositionWithOffset(0, 0));
        } else {
            int position = layoutManager.findLastVisibleItemPosition();
            if (position == holder.photoAdapter.getItemCount() - 1) {
                holder.photoRecycler.post(() -> layoutManager.scrollToPositionWithOffset(position, AppUtils.getScreenWidth() / 3));
            }
        }
    }

    @Override
    protected void onBindViewHolder(GroupViewHolder holder, PagedEntries data) {
        // A full bind always replaces the grid's items and refreshes them all, since the holder
        // may have shown a different group before.
        holder.photoAdapter.setItems(data.pages);
        holder.photoAdapter.notifyDataSetChanged();
        // 对相册进行定位。记住滚动到的第一行的位置（pageSize）和偏移（spanCount）
        LinearLayoutManager layoutManager = (GridLayoutManager) holder.photoRecycler.getLayoutManager();
        if (layoutManager != null) {
            // pageSize and spanCount here carry the adapter position and pixel top of the grid's
            // first child, as saved in onViewRecycled. A group saved at position 6 with top -40
            // scrolls back so that item 6 sits 40 px above the grid's top.
            layoutManager.scrollToPositionWithOffset(data.pageSize, data.spanCount);
        }
        // The holder keeps the data so onViewRecycled can write the scroll spot back and the
        // header tap can read config.
        holder.data = data;
        if (data.config != null) {
            bindChildren(holder, data);
            clearPadding(holder, data);
        }
    }

    @Override
    protected void onBindViewHolder(GroupViewHolder holder, PagedEntries data, List<Object> payloads) {
        // No payload means a full bind. Otherwise each payload is handled on its own and no full
        // rebind happens.
        if (CollectionUtils.isEmpty(payloads)) {
            onBindViewHolder(holder, data);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    // Edit-mode and select payloads can change whether the album panel shows, so
                    // they rerun bindChildren.
                    if (payload == PAYLOAD_EDIT_MODE
                            || payload == PhotoBinder.PAYLOAD_SELECT) {
                        bindChildren(holder, data);
                    }
                    if (payload == PAYLOAD_EDIT_MODE
                            || payload == PhotoBinder.PAYLOAD_ALL
                            || payload == PhotoBinder.PAYLOAD_SELECT
                            || payload == PhotoBinder.PAYLOAD_COUNT
                            || payload == PhotoBinder.PAYLOAD_FLAG) {
                        // These payloads pass unchanged to every photo cell in the grid; an empty
                        // grid gets a zero-length range.
                        holder.photoAdapter.notifyItemRangeChanged(0,
                                holder.photoAdapter.getItemCount(),
                                payload);
                    }
                }
                if (payload instanceof PositionPayload) {
                    PositionPayload positionPayload = (PositionPayload) payload;
                    // A PositionPayload targets one photo: position 4 refreshes only item 4 of
                    // this group's grid, with the carried payload.
                    holder.photoAdapter.notifyItemRangeChanged(positionPayload.position, 1, positionPayload.payload);
                }
            }
        }
    }

    @Override
    protected GroupViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(ResourceIds.item_photo_group, parent, false);
        return new GroupViewHolder(itemView);
    }

    @Override
    protected void onViewRecycled(GroupViewHolder holder) {
        // Saves the grid's scroll spot into the data object before the holder is reused, and the
        // next onBindViewHolder reads it back. getChildAt(0) is the first laid-out child, so its
        // top can be negative when it is partly scrolled off.
        if (holder.data != null) {
            if (holder.photoRecycler != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) holder.photoRecycler.getLayoutManager();
                if (layoutManager != null) {
                    View itemView = layoutManager.getChildAt(0);
                    if (itemView != null) {
                        holder.data.spanCount = itemView.getTop();
                        holder.data.pageSize = layoutManager.getPosition(itemView);
                    }
                }
            }
        }
        // The top padding is cleared so a reused holder starts with none. The super call comes
        // last, after the holder state has been saved.
        if (holder.contentView.getPaddingTop() != 0) {
            holder.contentView.setPadding(0, 0, 0, 0);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Each holder owns two adapters and their binders, built with the outer binder's presenter.
     * The child lists are set up once per holder and only refilled in bind.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ChildRecyclerView groupRecycler;
        private TypedItemList groupAdapter;
        private View leftArrow;
        private View rightArrow;
        private View contentView;
        private ChildRecyclerView photoRecycler;
        private TypedItemList photoAdapter;
        private View expandBar;

        /**
         * The group last bound. It is null until the first bind, which the header click checks
         * for.
         */
        private PagedEntries data;

        public GroupViewHolder(View itemView) {
            super(itemView);
            photoRecycler = itemView.findViewById(IdRes.photo_recycler);
            contentView = itemView.findViewById(IdRes.content_view);
            groupRecycler = itemView.findViewById(IdRes.group_recycler);
            leftArrow = itemView.findViewById(IdRes.left_arrow);
            rightArrow = itemView.findViewById(IdRes.right_arrow);
            titleText = itemView.findViewById(IdRes.title_text);
            setTitle();
            expandBar = itemView.findViewById(IdRes.extra_view);
            photoRecycler.setLayoutManager(new SafeGridLayoutManager(itemView.getContext(), 3));
            photoRecycler.addItemDecoration(spacingDecoration);
            photoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            photoRecycler.setHasFixedSize(true);

            groupRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext()));

            photoAdapter = new TypedItemList();
            photoAdapter.register(GalleryPhotoItem.class,
                new PhotoBinder(presenter));
            photoRecycler.setAdapter(photoAdapter);

            groupAdapter = new TypedItemList();
            groupAdapter.register(AlbumEntry.class, new AlbumItemBinder(presenter));
            groupRecycler.setAdapter(groupAdapter);

            titleText.setOnClickListener(this::onHeaderClick);
            // Keeps the bar's minimum height in step with the visible content height
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A hidden or zero-height panel hides the bar and stops there.
                    if (contentView.getVisibility() != View.VISIBLE || contentView.getHeight() <= 0) {
                        if (expandBar.getVisibility() == View.VISIBLE) {
                            expandBar.setVisibility(View.GONE);
                        }
                        return;
                    }
                    int contentHeight = contentView.getHeight();
                    int recyclerHeight = photoRecycler.getHeight();
                    int contentRecyclerHeight = Math.min(contentHeight, recyclerHeight);
                    // The minimum height is the smallest of the item, panel and grid heights: item
                    // 700, panel 600 and grid 500 give 500. When the value is unchanged, the bar
                    // is only re-shown, so setMinimumHeight, which requests a layout, is not
                    // called on every pass.
                    int minHeight = Math.min(itemView.getHeight(), contentRecyclerHeight);
                    int currentHeight = expandBar.getMinimumHeight();
                    if (minHeight == currentHeight) {
                        if (minHeight > 0 && expandBar.getVisibility() != View.VISIBLE) {
                            expandBar.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    if (minHeight <= 0) {
                        expandBar.setVisibility(View.GONE);
                    } else {
                        expandBar.setVisibility(View.VISIBLE);
                        expandBar.setMinimumHeight(minHeight);
                    }
                }
            });
        }

        private void setTitle() {
            String emptyDesc = AppUtils.getString2(StringIds.album_empty_tip);
            String current = AppUtils.getString2(StringIds.album_empty_action);
            SpannableStringBuilder ssb = new SpannableStringBuilder(emptyDesc + current);
            // Both spans cover only the action text, from the end of emptyDesc to the end of the
            // string. The size span reads 14 as dp because its second argument is true.
            ssb.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), emptyDesc.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new AbsoluteSizeSpan( 14, true), emptyDesc.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setText(ssb);
        }

        private void onHeaderClick(View view) {
            if (data == null || data.config == null) {
                return;
            }
            // Opens the mix editor for the group's timestamp with -1 as the third argument, while
            // album cells pass their own entry instead.
            presenter.openMixEdit(view, data.config.timestamp, -1);
        }
        
    }

    public static class PositionPayload {
        public int position;
        public Integer payload;

        public PositionPayload(int position, Integer payload) {
            this.position = position;
            this.payload = payload;
        }
    }

    public static class LeftSpacingDecoration extends RecyclerView.ItemDecoration {
        private int leftOffset = AppUtils.dpToPx(2);

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only cells taking exactly one span get the 2 dp left gap. Wider cells, and views
            // whose params are not grid params, get no offset.
            if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                if(((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize() == 1) {
                    outRect.set(leftOffset, 0, 0, 0);
                }
            }
        }
    }
}
