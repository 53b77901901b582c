/*
 * Shows album pages passed in through StashHolder in a vertical list, in one of three modes set by
 * the "type" extra. Preview mode hides the page header and adds a save action that publishes each
 * page's selected layout on a worker thread through one AlbumOpenHelper, then reports how many
 * albums and pages were saved. The two selection modes show the current page number and a select
 * button that returns the index and type, plus the order id in single mode. An EventBus object
 * event refreshes the row whose selectedPage object matches the event data.
 */
package com.soldelix.bizteacher.ui.mix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.ui.mix.albumpage.AlbumPageAdapter;
import com.soldelix.tonot.common.utils.ThreadManager;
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
import com.winom.olog.OLog;

import app.album.render.AlbumOpenHelper;
import app.statistics.EventTracker;
import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.events.EventPoster;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class MixPreviewActivity extends MvpActivity<MixPreviewPresenter> implements PageSelectionListener {

	/**
	 * Modes: preview-and-save (3, the default), select from all pages (2) and select a single
	 * album's page (1).
	 */
	public final static int TYPE_PREVIEW_ALBUM = 3;
	public final static int TYPE_SELECT_PAGE_ALL = 2;
	public final static int TYPE_SELECT_PAGE_SINGLE = 1;

	public NBSTraceUnit _nbs_trace;

	private EmptyRecyclerView pageRecyclerView;
	private TypedItemList adapter;
	private View emptyView;
	private int type = TYPE_PREVIEW_ALBUM;
	private TextView pageIndexText;
	/**
	 * Zero-based index of the current page, first taken from the "index" extra and then moved by
	 * onPageSelected; the header shows it plus one.
	 */
	private int selectedIndex = 0;
	/**
	 * Set on the UI thread when saving starts and cleared on the worker thread when savePages
	 * returns; it blocks a second save in the meantime.
	 */
	private boolean saving;

	@Override
	protected MixPreviewPresenter onCreatePresenter() {
		return new MixPreviewPresenter(this);
	}

	/**
	 * @param items          数据集合 (某些需要传递复杂集合的 可以用此方法，通过内存来共享数据)
	 * @param type           数据集合 内容控制
	 * @param index          集合 selectIndex
	 * @return Intent 跳转需要用到的Intent
	 */
	public static Intent newIntent(Context context, List<AlbumPageItem> items, int type, String albumName, String albumMaterial, int index) {
		Intent intent = new Intent(context, MixPreviewActivity.class);
		StashHolder.stashItems(items);
		intent.putExtra("type", type);
		intent.putExtra("album_name", albumName);
		intent.putExtra("album_material", albumMaterial);
		intent.putExtra("index", index);
		return intent;
	}

	@Override
	protected void onInitView(Bundle savedInstanceState) {
		super.onInitView(savedInstanceState);
		// A missing extra keeps the preview default. type and selectedIndex must be read before
		// the init calls below, which branch on them.
		type = getIntent().getIntExtra("type", type);
		selectedIndex = getIntent().getIntExtra("index", 0);
		initTitles();
		initRecyclerView();
		initHeader();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState) {
		super.onInitData(savedInstanceState);
		setContentView(ResourceIds.activity_mix_preview);
	}

	private void initHeader() {
		View headerView = findViewById(IdRes.page_header);
		if (isPreviewAlbum()) {
			headerView.setVisibility(View.GONE);
		} else {
			// pageIndexText is assigned only in the selection modes.
			pageIndexText = headerView.findViewById(IdRes.page_index);
			updatePageIndexText();
			headerView.findViewById(IdRes.select_page).setOnClickListener(this::onConfirmSelect);
		}
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public int getType() {
		return type;
	}

	private boolean isPreviewAlbum() {
		return TYPE_PREVIEW_ALBUM == type;
	}

	private boolean isSelectPageAll() {
		return TYPE_SELECT_PAGE_ALL == type;
	}

	private boolean isSelectPageSingle() {
		return TYPE_SELECT_PAGE_SINGLE == type;
	}

	private AlbumPageItem getFirstItem() {
		if (adapter.getItemCount() > 0) {
			// The adapter registers only AlbumPageItem, so the cast holds; it returns null when
			// the list is empty.
			return (AlbumPageItem) adapter.getItem(0);
		}
		return null;
	}

	private List<AlbumPageItem> getItems() {
		return (List<AlbumPageItem>) adapter.getItems();
	}

	private void initRecyclerView() {
		pageRecyclerView = findViewById(IdRes.page_list);
		emptyView = findViewById(IdRes.empty_view);
		pageRecyclerView.setLayoutManager(new LinearLayoutManager(
				this,
				RecyclerView.VERTICAL,
				false));
		adapter = new TypedItemList();
		adapter.register(AlbumPageItem.class, new AlbumPageAdapter(this));
		pageRecyclerView.setAdapter(adapter);
		pageRecyclerView.setEmptyView(emptyView);

		// Takes the pages stashed by newIntent, then scrolls smoothly to the starting index.
		adapter.setItems(StashHolder.takeItems());
		adapter.notifyDataSetChanged();
		pageRecyclerView.smoothScrollToPosition(getSelectedIndex());
	}

	private void initTitles() {
		initToolbar();
		TextView titleText = toolbar.findViewById(IdRes.title);
		TextView nameText = toolbar.findViewById(IdRes.name);
		TextView styleNameText = toolbar.findViewById(IdRes.material);
		String title = null;
		String name = null;
		String material = null;
		// Select-all shows title, album name and material; single shows title and name; preview
		// shows the preview title plus a save text on the right. Any field left empty is hidden
		// below.
		if (isSelectPageAll()) {
			title = AppUtils.getString(StringIds.select_page_title);
			name = getIntent().getStringExtra("album_name");
			material = getIntent().getStringExtra("album_material");
		} else if (isSelectPageSingle()) {
			title = AppUtils.getString(StringIds.select_page_title);
			name = getIntent().getStringExtra("album_name");
		} else if (isPreviewAlbum()) {
			title = AppUtils.getString(StringIds.preview_title);
			addRightTextView(true, getString(StringIds.save));
		}

		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(name)) {
			nameText.setText(name);
		} else {
			nameText.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(material)) {
			styleNameText.setText(material);
		} else {
			styleNameText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		EventTracker.reportEvent("AlbumPreviewBack");
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		NBSAppInstrumentation.activityCreateEndIns();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventPoster.ObjectEvent event) {
		int i = 0;
		for (AlbumPageItem item : getItems()) {
			// Compares by reference, so only the first row holding that exact selectedPage object
			// is rebound.
			if (item.selectedPage == event.data) {
				adapter.notifyItemChanged(i);
				break;
			}
			++i;
		}
	}

	@Override
	public void onPageSelected(int position) {
		NBSActionInstrumentation.onPageSelectedEnter(position, this);
		selectedIndex = position;

		updatePageIndexText();
		NBSActionInstrumentation.onPageSelectedExit();
	}

	private void onConfirmSelect(View v) {
		EventTracker.reportEvent("AlbumPreviewSelectPage");

		Intent result = new Intent();
		// In single mode, the order id comes from the first page, since the code reads it only
		// from item 0.
		result.putExtra("index", selectedIndex);
		result.putExtra("type", type);
		if (isSelectPageSingle()) {
			AlbumPageItem item = getFirstItem();
			if (null != item) {
				result.putExtra("order_id", item.getOrderId());
			}
		}
		setResult(RESULT_OK, result);
		finish();
	}

    private void updatePageIndexText() {
        pageIndexText.setText(AppUtils.getFormattedString(StringIds.page_index_format, (selectedIndex + 1)));
    }

	@Override
	protected void onRightTextAction(View view) {
		super.onRightTextAction(view);
		onSaveClick();
	}

	private void onSaveClick() {
		// A tap during a save shows a toast and does not start a second save.
		if (saving) {
			ToastHelper.getInstance().showShortToast(this, StringIds.saving_in_progress);
			return;
		}

		EventTracker.reportEvent("AlbumPreviewSave");

		saving = true;
		// Publishing runs off the UI thread; the result comes back through runOnUiThread.
		ThreadManager.getInstance().execute(() -> savePagesInBackground());
	}

	private void savePagesInBackground() {
		Pair result = savePages();
		// The flag is cleared before the toast is posted, so a new save can start as soon as the
		// result is known.
		saving = false;
		runOnUiThread(() -> onSaveComplete(result));
	}

	/**
	 * 保存所有页
	 */
	private Pair<Integer, Integer> savePages() {
		// One helper is created from the first page with a loaded album, and its uid and class id
		// are reused for every later page.
		AlbumOpenHelper open = null;
		int albums = 0;
		int pages = 0;
		for (AlbumPageItem item : getItems()) {
			// Pages whose album never loaded are skipped, and saving goes on with the rest.
			if (null == item.album) {
				OLog.e("MixPreviewActivity", "Album not loaded, save abort.");
				continue;
			}

			if (null == open) {
				open = new AlbumOpenHelper(this, item.getUid(), item.getClassId());
			}

			int ret = open.publishPages(item.album, item.selectedPage);
			// An album counts as saved when publishPages returns a positive page count. Returns of
			// 2, 0 and 3 give 2 albums and 5 pages.
			if (ret > 0) {
				++albums;
				pages += ret;
			}
		}

		if (albums > 0) {
			// The placeholder event is posted only when at least one album was saved.
			EventPoster.postPlaceholder();
		}
		return new Pair<>(albums, pages);
	}

	private void onSaveComplete(Pair data) {
		showSaveResult(data);
	}

	private void showSaveResult(Pair<Integer, Integer> result) {
		int albums = result.first;
		int pages = result.second;

		// A failure toast shows when either count is zero; otherwise a formatted message shows
		// both counts.
		if (albums <= 0 || pages <= 0) {
			ToastHelper.getInstance().showShortToast(this, StringIds.save_failed);
		} else {
			ToastHelper.getInstance().showShortMessage(this,
					AppUtils.getFormattedString(StringIds.save_result_format, albums, pages));
		}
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
}
