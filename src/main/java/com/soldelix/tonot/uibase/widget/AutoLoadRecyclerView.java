/*
 * A RecyclerView that adds load-more paging to any adapter. The caller's adapter is wrapped in
 * LoadMoreAdapter, which appends one footer row holding a shared BottomLoadingView while
 * hasMoreData is set. adapterDataObserver forwards the caller's change notifications to the
 * wrapper and switches an optional empty view. The scroll listener records the scroll direction
 * and calls loadMore when scrolling stops with the end of the list in view. loadMore sets
 * isLoading and calls the listener; setHasMore clears isLoading so the next load can start.
 * setHasMore dereferences the wrapper, so setAdapter must run first.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

public class AutoLoadRecyclerView extends OffsetRecyclerView {
	/**
	 * The adapter actually handed to super.setAdapter; a new one is built on every setAdapter
	 * call, so getAdapter returns this rather than the caller's adapter.
	 */
	private LoadMoreAdapter wrapperAdapter;

	/**
	 * The caller's adapter, observed through adapterDataObserver and returned by
	 * getAutoLoadRecyclerViewAdapter.
	 */
	private Adapter dataAdapter;
	private OnLoadMoreListener loadMoreListener;

	private View emptyView;
	private BottomLoadingView loadingView;
	/**
	 * Set on every onScrolled from the sign of dy, so a zero-dy callback resets it to false.
	 */
	private boolean scrollingTowardEnd = false;
	private boolean reverseLayout = false;
	// Loading flag. Indicates that loading is being made at the moment.
	private boolean isLoading = false;
	/**
	 * Makes isLoadingVisible return true; loadMore and setHasMore both reset it to false.
	 */
	private boolean loadingSuspended = false;
	// Has more data flag.
	private boolean hasMoreData = false;

	/**
	 * Data positions pass through to the wrapper unchanged because the footer sits after the last
	 * data row.
	 */
	private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			wrapperAdapter.notifyDataSetChanged();
			updateEmptyState();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			wrapperAdapter.notifyItemRangeChanged(positionStart, itemCount);
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
			wrapperAdapter.notifyItemRangeChanged(positionStart, itemCount, payload);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			// The wrapper reports zero rows for empty data, so when the inserted count equals the
			// new total the footer appears in the same step; e.g. an empty list gains 5 rows with
			// hasMoreData set, and the wrapper goes from 0 to 6.
			int footerCount = dataAdapter.getItemCount() == itemCount ? wrapperAdapter.getFooterCount() : 0;
			wrapperAdapter.notifyItemRangeInserted(positionStart, itemCount + footerCount);
			updateEmptyState();
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			wrapperAdapter.notifyItemMoved(fromPosition, toPosition);
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			// Once the data becomes empty the wrapper drops the footer too; e.g. removing the last
			// 3 rows with a footer present notifies 4 removals.
			int footerCount = dataAdapter.getItemCount() == 0 ? wrapperAdapter.getFooterCount() : 0;
			wrapperAdapter.notifyItemRangeRemoved(positionStart, itemCount + footerCount);
			updateEmptyState();
		}
	};

	public AutoLoadRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AutoLoadRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
		setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Counts rows on the wrapper, which is zero exactly when the data adapter is empty, and hides
	 * the list itself while the empty view shows.
	 */
	private void updateEmptyState() {
		if (emptyView != null && getAdapter() != null) {
			final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
			setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Expects a non-empty array; the staggered span count supplies its length.
	 */
	private int findMax(int[] lastPositions) {
		int max = lastPositions[0];
		for (int value : lastPositions) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	/**
	 * Returns one past the last visible position, so it equals the item count when the last row is
	 * on screen; e.g. 21 rows with row 20 visible gives 21. A layout manager that is neither grid
	 * nor staggered must be a LinearLayoutManager, or the cast throws.
	 */
	private int getLastPosition() {
		LayoutManager layoutManager = getLayoutManager();
		int lastPosition;
		if (layoutManager instanceof GridLayoutManager) {
			lastPosition = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager)layoutManager;
			int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
			staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
			lastPosition = findMax(lastPositions);
		} else {
			lastPosition = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
		}
		return lastPosition + 1;
	}

	private void initView() {
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (!hasMoreData) {
					return;
				}
				if (!scrollingTowardEnd) {
					return;
				}
				if (isLoading) {
					return;
				}
				if (loadMoreListener != null) {
					LayoutManager layoutManager = getLayoutManager();
					if (layoutManager == null) {
						return;
					}
					int lastPosition = getLastPosition();
					// Layout item counts include the footer, so this fires once the footer row is
					// visible; e.g. 20 data rows plus footer, last visible 20, gives 21 >= 21 and
					// loads.
					if (layoutManager.getChildCount() > 0 && layoutManager.getItemCount() >= layoutManager.getChildCount() &&
							lastPosition >= layoutManager.getItemCount()) {
						loadMore();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// A reversed layout grows toward the top, so its end is reached with negative dy.
				scrollingTowardEnd = reverseLayout ? dy < 0 : dy > 0;
			}
		});
		// Created once; every footer holder wraps this same view.
		if (loadingView == null) {
			loadingView = new BottomLoadingView(getContext());
		}
	}

	/**
	 * The isLoading guard means repeated triggers call the listener only once until setHasMore
	 * rearms it.
	 */
	public void loadMore() {
		if (loadMoreListener != null && !isLoading) {
			isLoading = true;
			loadingSuspended = false;
			if (loadingView != null) {
				loadingView.showLoading();
			}
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Must be called after each load finishes, or isLoading stays set and no further load starts;
	 * the full refresh is needed because the footer count may change.
	 */
	public void setHasMore(boolean hasMore) {
		isLoading = false;
		loadingSuspended = false;
		hasMoreData = hasMore;
		wrapperAdapter.notifyDataSetChanged();
	}

	public Adapter getAutoLoadRecyclerViewAdapter() {
		if (wrapperAdapter != null) {
			return wrapperAdapter.getWrappedAdapter();
		}
		return null;
	}

	public View getEmptyView() {
		return emptyView;
	}

	public BottomLoadingView getLoadingView() {
		return loadingView;
	}

	public OnLoadMoreListener getOnLoadMoreListener() {
		return loadMoreListener;
	}

	/**
	 * Sets the Adapter for the AutoLoadRecyclerView. This method overrides super implementation adding some logic
	 * related with setting adapter.
	 *
	 * @param adapter Adapter for the AutoLoadRecyclerView.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		// Unhooks the old adapter so its changes no longer reach the replaced wrapper.
		if (dataAdapter != null) {
			dataAdapter.unregisterAdapterDataObserver(adapterDataObserver);
			dataAdapter.onDetachedFromRecyclerView(this);
		}
		// The wrapper's attach step installs the grid span lookup from the current layout manager,
		// so setLayoutManager should come before setAdapter. A null adapter throws on the next
		// line.
		super.setAdapter(wrapperAdapter = new LoadMoreAdapter(adapter));
		adapter.registerAdapterDataObserver(adapterDataObserver);
		dataAdapter = adapter;
		dataAdapter.onAttachedToRecyclerView(this);
		updateEmptyState();
	}

	public void setEmptyView(final View emptyView) {
		this.emptyView = emptyView;
		updateEmptyState();
	}

	@Override
	public void setLayoutManager(LayoutManager layoutManager) {
		super.setLayoutManager(layoutManager);
		if (layoutManager instanceof LinearLayoutManager) {
			reverseLayout = ((LinearLayoutManager)layoutManager).getReverseLayout();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			reverseLayout = ((StaggeredGridLayoutManager)layoutManager).getReverseLayout();
		}
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * Positions 0 to n-1 map to the wrapped adapter's rows and position n, present only while
	 * hasMoreData, is the footer with view type -1.
	 */
	private class LoadMoreAdapter extends Adapter<ViewHolder> {
		private Adapter wrappedAdapter;

		LoadMoreAdapter(Adapter wrappedAdapter) {
			this.wrappedAdapter = wrappedAdapter;
		}

		/**
		 * True when loading is suspended or no layout manager is set, and also when more data
		 * exists, nothing is loading, a listener is set and the last visible position is still
		 * before the end; otherwise false.
		 */
		private boolean isLoadingVisible() {
			if (loadingSuspended) {
				return true;
			}
			if (hasMoreData && !isLoading && loadMoreListener != null) {
				LayoutManager layoutManager = getLayoutManager();
				if (layoutManager == null) {
					return true;
				}
				int lastPosition = getLastPosition();
				if (layoutManager.getChildCount() > 0 && layoutManager.getItemCount() >= layoutManager.getChildCount()) {
					return lastPosition < layoutManager.getItemCount();
				}
			}
			return false;
		}

		public Adapter getWrappedAdapter() {
			return wrappedAdapter;
		}

		int getFooterCount() {
			return hasMoreData ? 1 : 0;
		}

		/**
		 * With no footer the range is empty, so no position matches.
		 */
		boolean isFooterPosition(int index) {
			return index < getItemCount() && index >= getItemCount() - getFooterCount();
		}

		@Override
		public int getItemCount() {
			// Empty data yields zero rows even with hasMoreData, so an empty list shows no footer.
			return wrappedAdapter == null || wrappedAdapter.getItemCount() == 0 ? 0 : getFooterCount() + wrappedAdapter.getItemCount();
		}

		@Override
		public int getItemViewType(int position) {
			if (isFooterPosition(position)) {
				// The wrapped adapter must not use view type -1 itself, since onCreateViewHolder
				// turns that type into a footer holder.
				return -1;
			} else {
				return wrappedAdapter != null ? wrappedAdapter.getItemViewType(position) : -2;
			}
		}

		@Override
		public long getItemId(int position) {
			return wrappedAdapter != null ? wrappedAdapter.getItemId(position) : -1;
		}

		/**
		 * In a grid, the footer row spans the full width; other rows keep the original span size lookup.
		 */
		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			wrappedAdapter.onAttachedToRecyclerView(recyclerView);
			LayoutManager _layoutManager = recyclerView.getLayoutManager();
			if (_layoutManager instanceof GridLayoutManager) {
				final GridLayoutManager gridLayoutManager = (GridLayoutManager)_layoutManager;
				final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
				GridLayoutManager.SpanSizeLookup newLookup = new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						// Footer rows (-1) and rows of type -3 from the wrapped adapter take the
						// whole grid row; all others keep the previous lookup's span.
						return getItemViewType(position) == -1 || getItemViewType(position) == -3 ? gridLayoutManager.getSpanCount() : spanSizeLookup.getSpanSize(position);
					}
				};
				gridLayoutManager.setSpanSizeLookup(newLookup);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Data holders are bound at the same position because the wrapper does not shift data
			// rows.
			if (holder instanceof LoadingViewHolder) {
				LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
				if (isLoadingVisible()) {
					loadingViewHolder.loadingView.showFinished();
				} else {
					loadingViewHolder.loadingView.showLoading();
				}
			} else {
				wrappedAdapter.onBindViewHolder(holder, position);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
			if (holder instanceof LoadingViewHolder) {
				LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
				if (isLoadingVisible()) {
					loadingViewHolder.loadingView.showFinished();
				} else {
					loadingViewHolder.loadingView.showLoading();
				}
			} else {
				wrappedAdapter.onBindViewHolder(holder, position, payloads);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == -1) {
				// Every footer holder wraps the same loadingView instance.
				return new LoadingViewHolder(loadingView);
			}
			return wrappedAdapter.onCreateViewHolder(parent, viewType);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onViewAttachedToWindow(ViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
			// In a staggered grid the footer is made full width when it attaches, because its
			// layout params exist by then.
			if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams && isFooterPosition(holder.getLayoutPosition())) {
				StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams)lp;
				p.setFullSpan(true);
			}
			// Footer holders were not made by the wrapped adapter, so they are not passed to it.
			if (!(holder instanceof LoadingViewHolder)) {
				wrappedAdapter.onViewAttachedToWindow(holder);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onViewDetachedFromWindow(ViewHolder holder) {
			super.onViewDetachedFromWindow(holder);
			if (wrappedAdapter != null && !(holder instanceof LoadingViewHolder)) {
				wrappedAdapter.onViewDetachedFromWindow(holder);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onViewRecycled(ViewHolder holder) {
			super.onViewRecycled(holder);
			if (wrappedAdapter != null && !(holder instanceof LoadingViewHolder)) {
				wrappedAdapter.onViewRecycled(holder);
			}
		}

		@NBSInstrumented
		private class LoadingViewHolder extends ViewHolder implements View.OnClickListener {
			private BottomLoadingView loadingView;

			LoadingViewHolder(View view) {
				super(view);
				loadingView = (BottomLoadingView)view;
				loadingView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				NBSActionInstrumentation.onClickEventEnter(view, this);
				loadingView.showFinished();
				loadMore();
				NBSActionInstrumentation.onClickEventExit();
			}
		}
	}
}
