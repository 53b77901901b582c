/*
 * Lets the user pick photos from a list grouped by day and hands the picks back to the calling
 * screen. Photos travel from newIntent through StashHolder and are passed, with the child id, to
 * EliteGalleryPresenter. The presenter sends back a mixed list of day headers and photos, shown in
 * a 4-column grid where headers fill a whole row. Selection state lives in the presenter; the
 * adapters read it through the listener methods here, and selection changes end in refreshCount,
 * which rebinds rows and updates the title count. Confirming stashes the selected photos and
 * echoes the child and order ids in the result.
 */
package com.soldelix.bizteacher.ui.mix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.EliteGalleryStateItem;
import com.soldelix.bizteacher.ui.mix.albumpage.EliteGalleryAdapter;
import com.soldelix.bizteacher.ui.mix.albumpage.PhotoActionListener;
import com.soldelix.bizteacher.ui.mix.albumpage.PhotoAdapter;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.List;

@NBSInstrumented
public class EliteGalleryActivity extends MvpActivity<EliteGalleryPresenter>
		implements PhotoSelectionListener, PhotoActionListener, EliteGalleryAdapter.SelectionListener {
	public NBSTraceUnit _nbs_trace;

	// 滑动阈值，向上滑动超过2页显示
	private final int scrollThreshold = AppUtils.getScreenHeight() * 2;

	private EmptyRecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	/**
	 * Holds both EliteGalleryStateItem headers and PhotoInfo cells; the span lookup and
	 * refreshCount read it directly.
	 */
	private TypedItemList adapter;
	private View scrollTopButton;
	private TextView countText;
	private BaseImageView avatarView;
	private String childId;
	private String orderId;
	/**
	 * Nickname from onUpdateUserInfo, kept so refreshCount can prefix the count with it; null
	 * until a non-empty name arrives.
	 */
	private String userName;

	/**
	 * The photo list is not put in the intent; it is stashed in memory and taken back out in
	 * onInitView, so each intent built here should start the activity once.
	 */
	public static Intent newIntent(Context context, List<PhotoInfo> items, String childId, String orderId) {
		Intent intent = new Intent(context, EliteGalleryActivity.class);
		StashHolder.stashItems(items);
		intent.putExtra("child_id", childId);
		intent.putExtra("order_id", orderId);
		return intent;
	}

	private void readExtras(Intent intent) {
		if (intent == null) {
			return;
		}
		childId = intent.getStringExtra("child_id");
		orderId = intent.getStringExtra("order_id");
	}

	@Override
	protected EliteGalleryPresenter onCreatePresenter() {
		return new EliteGalleryPresenter(this);
	}

	@Override
	protected void onInitView(Bundle savedInstanceState) {
		super.onInitView(savedInstanceState);
		// Extras must be read before initPhotos below, because childId is passed to the presenter
		// there.
		readExtras(getIntent());
		initViews();
		// initRecyclerView must run before initScrollTop, which adds its scroll listener to
		// recyclerView.
		initRecyclerView();
		initScrollTop();
		presenter.initPhotos(StashHolder.<PhotoInfo>takeItems(), childId);
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		// Sets the layout whose ids the init methods look up.
		setContentView(ResourceIds.activity_elite_gallery);
	}

	private void initRecyclerView() {
		recyclerView = findViewById(IdRes.photo_list);

		// Four columns: a photo takes one cell, and any other item, such as a day header, takes
		// all four. For example, a header followed by 6 photos lays out as the header row, a row
		// of 4 and a row of 2.
		layoutManager = new GridLayoutManager(this, 4);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// adapter is assigned below, before setAdapter, so it exists by the time the grid
				// asks for span sizes.
				Object item = adapter.getItems().get(position);
				if (item instanceof PhotoInfo) {
					return 1;
				} else {
					return 4;
				}
			}
		});

		recyclerView.setLayoutManager(layoutManager);
		// Adds the 5dp gap that GridSpacingDecoration puts to the right of single-span photo
		// cells.
		recyclerView.addItemDecoration(new GridSpacingDecoration());

		adapter = new TypedItemList();
		adapter.register(EliteGalleryStateItem.class, new EliteGalleryAdapter(this));
		adapter.register(PhotoInfo.class, new PhotoAdapter(this));
		recyclerView.setAdapter(adapter);
	}

	private void initScrollTop() {
		scrollTopButton = findViewById(IdRes.scroll_top);
		scrollTopButton.setVisibility(View.INVISIBLE);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Re-checks the threshold on every scroll, so the button hides again when the user
				// scrolls back above two screens.
				if (EliteGalleryActivity.this.recyclerView.getOffset() >= scrollThreshold) {
					scrollTopButton.setVisibility(View.VISIBLE);
				} else {
					scrollTopButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		scrollTopButton.setOnClickListener(this::onScrollTopClick);
	}

	private void initViews() {
		findViewById(IdRes.back).setOnClickListener(this::onBackClick);
		findViewById(IdRes.confirm).setOnClickListener(this::onConfirmClick);
		countText = findViewById(IdRes.name);
		avatarView = findViewById(IdRes.avatar);
	}

	private void onScrollTopClick(View v) {
		// Jumps straight to the first item with no animation.
		layoutManager.scrollToPositionWithOffset(0, 0);
		// A synthetic down event stops any ongoing fling
		recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private void refreshCount() {
		// Rebinds every row with the refresh payload so that tick marks and the day headers'
		// all-selected state follow the new selection.
		adapter.notifyItemRangeChanged(0, adapter.getItemCount(), EliteGalleryAdapter.PAYLOAD_REFRESH);
		int count = presenter.getSelectedCount();
		// Shows "name(count)", or just "(3)" with 3 photos selected before any nickname is known.
		countText.setText((userName == null ? "" : userName) + "(" + count + ")");
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onConfirmClick(View v) {
		List<PhotoInfo> list = presenter.getSelectedPhotos();
		// With nothing selected, the activity finishes without setting a result.
		if (list.size() > 0) {
			Intent data = new Intent();
			data.putExtra("child_id", childId);
			data.putExtra("order_id", orderId);
			// The selected photos go back through StashHolder, and the intent carries only the
			// ids.
			StashHolder.stashItems(list);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	public boolean isPhotoAllSelected(long day) {
		return presenter.isDayAllSelected(day);
	}

	@Override
	public boolean isPhotoAutoFilled(PhotoInfo photoInfo) {
		return presenter.isAutoFilled(photoInfo);
	}

	@Override
	public boolean isPhotoSelected(PhotoInfo photo) {
		return presenter.isSelected(photo);
	}

	/**
	 * The presenter passes how many photos changed; it is not used because the whole list is
	 * refreshed.
	 */
	@Override
	public void onPhotoSelected(int index) {
		refreshCount();
	}

	@Override
	public void onPhotoUnSelected(int index) {
		refreshCount();
	}

	@Override
	public void onPhotosChanged(List list) {
		// Replaces the list wholesale; it is called once, after the presenter has built the header
		// and photo items.
		adapter.setItems(list);
		adapter.notifyDataSetChanged();
	}

	public void onSelectAll(long day) {
		onSelectAll(day, 0);
	}

	@Override
	public void onSelectClick(PhotoInfo item) {
		// Tapping an unselected photo adds it unless the limit has been reached, in which case
		// only a toast shows; tapping a selected photo removes it.
		if (!presenter.isSelected(item)) {
			if (!presenter.canSelectMore()) {
				ToastHelper.getInstance().showShortToast(this, StringIds.photo_select_limit);
			} else {
				presenter.selectPhoto(item);
				refreshCount();
			}
		} else {
			presenter.deselectPhoto(item);
			refreshCount();
		}
	}

	@Override
	public void onSelectOutOfLimit() {
		ToastHelper.getInstance().showShortToast(this, StringIds.photo_select_limit);
		// Refreshes because a select-all that hit the limit may already have added some photos of
		// the day.
		refreshCount();
	}

	@Override
	public void onUpdateUserInfo(String nickName, String path) {
		// Empty values are skipped, and the presenter sends "" when no user or cover record
		// exists.
		if (!TextUtils.isEmpty(nickName)) {
			countText.setText(nickName);
			userName = nickName;
		}
		if (!TextUtils.isEmpty(path)) {
			ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
			DisplayOptions.Builder builder = new DisplayOptions.Builder();
			builder.setTag(path);
			ImageDisplayOptions options = new ImageDisplayOptions();
			// Loads the cover path into the avatar view as a circle, through the app's ImageLoader
			// service.
			options.setCircle(true);
			builder.setTransformation(options);
			builder.setTarget(avatarView);
			loader.display(builder.build());
		}
	}

	@Override
	public void onSelectAll(long time, int pos) {
		// Toggles a whole day: it selects the rest of the day up to the limit, or clears the day
		// if every photo is already selected. The view refresh comes back through onPhotoSelected
		// or onPhotoUnSelected.
		if (!isPhotoAllSelected(time)) {
			presenter.selectAllOfDay(time);
		} else {
			presenter.deselectAllOfDay(time);
		}
	}

	@Override
	public boolean inEditMode() {
		// The gallery always runs in edit mode, so the adapters show selection controls.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The lifecycle overrides below wrap each super call in NBS instrumentation calls and add
		// no screen logic.
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		NBSAppInstrumentation.activityCreateEndIns();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	public void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	public void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	public void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}

	private static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;

		public GridSpacingDecoration() {
			spacing = AppUtils.dpToPx(5.0f);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only cells with span 1, the photos, get a right gap; full-width headers keep zero
			// offsets.
			if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
				int span = ((GridLayoutManager.LayoutParams)view.getLayoutParams()).getSpanSize();
				if (span == 1) {
					outRect.set(0, 0, spacing, 0);
				}
			}
		}
	}
}
