/*
 * Builds the teacher home screen: a collapsible header holding a horizontal report list, an upload
 * status strip, a progress card, a banner and a search entry, above a two-page pager of gallery
 * and group fragments. The presenter loads data and pushes it back through the HomeView callbacks,
 * while EventBus events handled on the main thread drive paging, scroll locking, the badge,
 * reloads and the summary item in the report list. Upload state comes from
 * onPublishProgressChanged or from a pause check run on a worker thread, and ends up in the status
 * strip and progress card. After changing those parts, most helpers call updateContainerVisibility
 * so the header container collapses once every part is hidden. Views are bound in onViewCreated,
 * which registers on the bus only at its end, and onDestroyView unregisters.
 */
package com.soldelix.bizteacher.ui.group.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.bizalbum.ui.albumprogress.AlbumProgressActivity;
import com.soldelix.bizteacher.model.HomeDataReportItem;
import com.soldelix.bizteacher.ui.combine.CombineListActivity;
import com.soldelix.bizteacher.ui.datareport.DataReportActivity;
import com.soldelix.bizteacher.ui.gallery.GalleryFragment;
import com.soldelix.bizteacher.ui.group.adapter.HomeDataReportAdapter;
import com.soldelix.bizteacher.ui.group.GroupFragment;
import com.soldelix.bizteacher.ui.search.SearchGroupActivity;
import com.soldelix.bizteacher.ui.upload.UploadListActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.widget.FreezableViewPager;
import com.soldelix.tonot.uibase.widget.RefreshLayout;
import com.soldelix.tonot.uibase.widget.ColorTitleView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.winom.olog.Logger2;

import app.events.EventPoster;
import app.face.group.FaceGroupManager;
import app.config.UrlBuilder;
import app.model2.PageInfo;
import app.core.common.base.event.HomeDoubleClickEvent;
import app.core.common.base.event.RecognizeItemRemovedEvent;
import app.core.common.base.event.DataChangedEvent;
import app.model2.ToggleHolder;
import app.config2.UserConfig;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import com.soldelix.tonot.uibase.BackPressHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements HomeView for HomePresenter, which onCreatePresenter creates and the inherited
 * presenter field exposes to the handlers below.
 */
@NBSInstrumented
public class HomeFragment extends MvpFragment<HomePresenter> implements HomeView {
	private MagicIndicator tabIndicator;
	private FreezableViewPager contentPager;
	/**
	 * One slot per pager page, 0 for the gallery and 1 for the group page; filled when the adapter
	 * creates a page or when instantiateItem returns one restored by the fragment manager, and
	 * read by handleBackPressed.
	 */
	private Fragment[] pageFragments = new Fragment[2];
	// 当前页面
	private int currentPage = 0;
	private View combineEntryView;
	private View reportCardView;
	private View statusView;
	private TextView statusTextView;
	private TextView reportCountText;
	private TextView reportPercentText;
	private TextView progressTextView;
	private View uploadStatusView;
	private View emptyProgressView;
	private View progressBarView;
	private RefreshLayout refreshLayout;
	private AppBarLayout appBarLayout;
	private HomeDataReportAdapter reportAdapter;
	private RecyclerView reportRecyclerView;
	private View searchView;
	private View bannerView;
	/**
	 * Account user config holding boolean key 17 for the combine entry and string key 19 for
	 * stored names; assigned in setupPagerAndTabs, so it is null until onViewCreated has reached
	 * that call.
	 */
	private UserConfig configStore;
	private View contentContainer;
	private FrameLayout errorLayout;
	private ImageView closeErrorIcon;
	private TextView userNamesText;
	private View tipsCloseView;
	private ImageView statusImageView;
	// 是否在发布状态
	private boolean isPublishing = false;

	/**
	 * Bus event whose position selects the pager page through onEvent(PageEvent).
	 */
	private static class PageEvent {
		int position;
	}

	/**
	 * Carries the inverse of scrollability: lock true freezes pager swiping and hides the app bar;
	 * postCanScroll builds it.
	 */
	private static class CanScrollEvent {
		boolean lock;

		public CanScrollEvent(boolean lock) {
			this.lock = lock;
		}
	}

	/**
	 * Removes only the first item of type 0, the summary that onEvent(PageInfo) inserts, and stops
	 * at once because removal shifts the later indices; the full refresh keeps the shown positions
	 * consistent.
	 */
	private void removeSummaryItem() {
		if (!CollectionUtils.isEmpty(reportAdapter.getData())) {
			for (int i = 0; i < reportAdapter.getData().size(); i++) {
				HomeDataReportItem reportItem = reportAdapter.getData().get(i);
				if (reportItem.getType() == 0) {
					reportAdapter.getData().remove(i);
					reportAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Fixed two-page adapter; setupPagerAndTabs passes behavior 1, which in FragmentPagerAdapter
	 * resumes only the current page.
	 */
	private class HomePagerAdapter extends FragmentPagerAdapter {
		HomePagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation the fragment manager can return an existing fragment without
			// calling getItem, so the slot is filled here if still empty; a slot that is already
			// set is kept.
			Object obj = super.instantiateItem(container, position);
			if (pageFragments[position] == null && obj instanceof Fragment) {
				pageFragments[position] = (Fragment) obj;
			}
			return obj;
		}

		@Override
		public Fragment getItem(int position) {
			return createPageFragment(position);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	/**
	 * Hiding the app bar also drops the pager's scrolling behavior, so the pager is no longer laid
	 * out relative to the bar; showing it installs a fresh ScrollingViewBehavior. Setting the
	 * layout params again makes the coordinator apply the change.
	 */
	private void setAppBarVisible(boolean visible) {
		if (visible) {
			appBarLayout.setVisibility(View.VISIBLE);
			CoordinatorLayout.LayoutParams para = (CoordinatorLayout.LayoutParams) contentPager.getLayoutParams();
			para.setBehavior(new AppBarLayout.ScrollingViewBehavior());
			contentPager.setLayoutParams(para);
		} else {
			appBarLayout.setVisibility(View.GONE);
			CoordinatorLayout.LayoutParams para = (CoordinatorLayout.LayoutParams) contentPager.getLayoutParams();
			para.setBehavior(null);
			contentPager.setLayoutParams(para);
		}
	}

	private void setCurrentPage(int position) {
		contentPager.setCurrentItem(position);
	}

	/**
	 * Picks the upload-list tab: 0 while publishing, when no network is available, or when the
	 * config forbids mobile data and Wi-Fi is off; otherwise 1. With a null config, being online
	 * and idle is enough for 1.
	 */
	private void openUploadList() {
		boolean isWifi = false;
		if (isPublishing || !NetworkUtils.isNetWorkAvailable()) {
			isWifi = true;
		}
		if (!isWifi) {
			UserConfig config = DataCenter.getAccountStorage().getUserConfig();
			if (config != null) {
				if (!config.isMobileNetworkAllowed() && !NetworkUtils.isWifiConnected()) {
					isWifi = true;
				}
			}
		}
		startActivity(UploadListActivity.newIntent(getContext(), isWifi ? 0 : 1));
	}

	/**
	 * Static so callers without this instance can lock or unlock paging through the bus; canScroll
	 * false posts lock true. The event only arrives while this fragment is registered.
	 */
	public static void postCanScroll(boolean canScroll) {
		EventBus.getDefault().post(new HomeFragment.CanScrollEvent(!canScroll));
	}

	/**
	 * While the face group manager is not started, shows the combine entry if flag 17 is set and
	 * refreshes the stored names; once it is started, the entry is hidden. A cleared flag leaves
	 * the entry's visibility as it was.
	 */
	private void updateCombineTip() {
		if (!FaceGroupManager.getInstance().isStarted()) {
			if (configStore.getBoolean(17, false)) {
				combineEntryView.setVisibility(View.VISIBLE);
			}
			showUserNames();
		} else {
			combineEntryView.setVisibility(View.GONE);
		}
	}

	/**
	 * Paused variant of the status strip; its close button is hidden, unlike in the uploading and
	 * completed variants, so this state cannot be dismissed by the user.
	 */
	private void showNoTaskStatus() {
		statusView.setVisibility(View.VISIBLE);
		statusView.setBackgroundColor(AppUtils.getColor(ColorIds.status_paused));
		statusTextView.setText(StringIds.upload_paused);
		tipsCloseView.setVisibility(View.GONE);
		statusImageView.setImageResource(DrawableIds.ic_status_paused);
		updateContainerVisibility();
	}

	/**
	 * The pause check runs on a worker thread; refreshPauseState posts its result back to the main
	 * thread before any view is touched.
	 */
	private void postRefreshStatus() {
		ThreadManager.getInstance().execute(this::refreshPauseState);
	}

	private void showUploadingStatus() {
		statusView.setVisibility(View.VISIBLE);
		statusView.setBackgroundColor(AppUtils.getColor(ColorIds.status_uploading));
		statusTextView.setText(StringIds.uploading);
		tipsCloseView.setVisibility(View.VISIBLE);
		statusImageView.setImageResource(DrawableIds.ic_status_uploading);
		updateContainerVisibility();
	}

	/**
	 * Collapses the header container only when all five listed children are GONE; INVISIBLE counts
	 * as shown.
	 */
	private void updateContainerVisibility() {
		if (reportRecyclerView.getVisibility() == View.GONE
				&& bannerView.getVisibility() == View.GONE
				&& reportCardView.getVisibility() == View.GONE
				&& statusView.getVisibility() == View.GONE
				&& searchView.getVisibility() == View.GONE) {
			contentContainer.setVisibility(View.GONE);
		} else {
			contentContainer.setVisibility(View.VISIBLE);
		}
	}

	private void showCompletedStatus() {
		statusView.setVisibility(View.VISIBLE);
		statusView.setBackgroundColor(AppUtils.getColor(ColorIds.status_completed));
		statusTextView.setText(StringIds.upload_completed);
		tipsCloseView.setVisibility(View.VISIBLE);
		statusImageView.setImageResource(DrawableIds.ic_status_completed);
		updateContainerVisibility();
	}

	/**
	 * Shows the progress card with the finished and failed counts, e.g. 3 and 1, formatted into
	 * the upload_progress string; both texts take one of two fixed colors chosen by isPublishing.
	 */
	private void showProgress(int finished, int failed) {
		reportCardView.setVisibility(View.VISIBLE);
		int color;
		if (isPublishing) {
			color = Color.parseColor("#FF827A");
		} else {
			color = Color.parseColor("#109D99");
		}
		reportCountText.setTextColor(color);
		reportCountText.setText(AppUtils.getFormattedString(StringIds.upload_progress, finished, failed));
		reportPercentText.setTextColor(color);
	}

	/**
	 * Page 0 is the gallery and any other index the group page; the new instance is also stored in
	 * pageFragments so back handling can reach it.
	 */
	private Fragment createPageFragment(int position) {
		MvpFragment pageFragment;
		if (position == 0) {
			pageFragment = new GalleryFragment();
		} else {
			pageFragment = new GroupFragment();
		}
		pageFragments[position] = pageFragment;
		return pageFragment;
	}

	/**
	 * Reads key 19 as a JSON array of names, e.g. ["A","B"], and shows it joined with the
	 * enumeration comma as "A、B" in the error layout; an empty or null value hides the layout.
	 * Nothing changes while the face group manager is started.
	 */
	private void showUserNames() {
		if (!FaceGroupManager.getInstance().isStarted()) {
			String namesData = configStore.getString(19);
			if (!TextUtils.isEmpty(namesData)) {
				errorLayout.setVisibility(View.VISIBLE);
				Gson gson = GsonUtils.getGson();
				Type listType = new TypeToken<List<String>>() {
				}.getType();
				// The TypeToken gives Gson the full List<String> type, so the elements are parsed
				// as strings.
				List<String> names = (List<String>) (!(gson instanceof Gson) ? gson.fromJson(namesData, listType)
						: NBSGsonInstrumentation.fromJson(gson, namesData, listType));
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < names.size(); i++) {
					if (i > 0) {
						sb.append("、");
					}
					sb.append(names.get(i));
				}
				userNamesText.setText(sb.toString());
			} else {
				errorLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Toggles the search entry, then recomputes the header container.
	 */
	private void setBadgeVisible(boolean enable) {
		if (enable) {
			searchView.setVisibility(View.VISIBLE);
		} else {
			searchView.setVisibility(View.GONE);
		}
		updateContainerVisibility();
	}

	/**
	 * Shows the report list only when the adapter holds items; unlike the other visibility
	 * helpers, it does not recompute the header container.
	 */
	private void updateReportListVisibility() {
		if (CollectionUtils.isEmpty(reportAdapter.getData())) {
			if (reportRecyclerView.getVisibility() == View.VISIBLE) {
				reportRecyclerView.setVisibility(View.GONE);
			}
		} else {
			if (reportRecyclerView.getVisibility() == View.GONE) {
				reportRecyclerView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void hideStatus() {
		statusView.setVisibility(View.GONE);
		updateContainerVisibility();
	}

	/**
	 * Hides the banner and stores the choice in the user config, which bindBannerView reads when
	 * the view is built.
	 */
	private void onBannerCloseClick(View view) {
		bannerView.setVisibility(View.GONE);
		DataCenter.getAccountStorage().getUserConfig().setShowBanner(false);
	}

	private void hideProgress() {
		reportCardView.setVisibility(View.GONE);
		updateContainerVisibility();
	}

	/**
	 * These getters return views bound in onViewCreated, so each is null before that has run.
	 */
	public AppBarLayout getAppBarLayout() {
		return appBarLayout;
	}

	public TextView getProgressTextView() {
		return progressTextView;
	}

	public View getUploadStatusView() {
		return uploadStatusView;
	}

	public View getEmptyProgressView() {
		return emptyProgressView;
	}

	public View getProgressBarView() {
		return progressBarView;
	}

	/**
	 * Any positive count shows the search entry; zero or a negative count hides it.
	 */
	@Override
	public void setBadgeCount(int count) {
		setBadgeVisible(count > 0);
	}

	/**
	 * Forwards back presses only to a current page that implements BackPressHandler; an index past
	 * the two slots, an empty slot or any other page returns false and leaves back handling to the
	 * host.
	 */
	@Override
	public boolean handleBackPressed() {
		if (currentPage >= 2) {
			return false;
		}
		Fragment fragment = pageFragments[currentPage];
		if (fragment instanceof BackPressHandler) {
			return ((BackPressHandler) fragment).handleBackPressed();
		}
		return false;
	}

	/**
	 * Retaining the instance keeps fields such as pageFragments and currentPage across
	 * configuration changes while the views are rebuilt through onViewCreated; tracing hooks wrap
	 * the super call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracingInFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
	}

	@Override
	protected HomePresenter onCreatePresenter() {
		return new HomePresenter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), HomeFragment.class.getName(), container);
		View view = inflater.inflate(ResourceIds.fragment_home, container, false);
		NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
				HomeFragment.class.getName());
		return view;
	}

	/**
	 * Undoes the bus registration made in setupPagerAndTabs so events stop reaching view fields
	 * once the view is gone; a rebuilt view registers again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Pager swiping and app bar visibility always change together.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CanScrollEvent event) {
		contentPager.setCanScroll(!event.lock);
		setAppBarVisible(!event.lock);
	}

	/**
	 * A home double-click expands the app bar again if it is collapsed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onHomeDoubleClick(HomeDoubleClickEvent event) {
		appBarLayout.setExpanded(true);
	}

	/**
	 * Routes upload progress into the strip and card. A global pause hides the card and re-runs
	 * the pause check. Otherwise, e.g. (5, 0, uploading, not finished) shows the uploading strip
	 * and hides the card; (2, 2, idle, not finished) shows the completed strip; (1, 3, uploading,
	 * not finished) shows the uploading strip and a card reading 1 and 3; finish true always shows
	 * the card.
	 */
	@Override
	public void onPublishProgressChanged(int finished, int failed, boolean uploading, boolean finish) {
		Logger2.info("HomeFragment", "onPublishProgressChanged: %d:%d:%b:%b", finished, failed, uploading, finish);
		boolean pause = NetworkUtils.isPauseAllTask();
		if (pause) {
			hideProgress();
			postRefreshStatus();
		} else if (!uploading && !finish && failed > 0 && finished == failed) {
			presenter.clearItems();
			hideProgress();
			isPublishing = false;
			showCompletedStatus();
		} else {
			if (uploading) {
				isPublishing = true;
				showUploadingStatus();
			} else {
				// When not uploading, the strip comes from the pause check, which hides it unless
				// tasks are paused.
				postRefreshStatus();
			}
			// The card stays only while finishing or while more failed than finished, e.g. 1 and
			// 3; otherwise the presenter's items are cleared.
			if (!finish && (failed == 0 || finished >= failed)) {
				presenter.clearItems();
				hideProgress();
			} else {
				showProgress(finished, failed);
			}
		}
	}

	/**
	 * Binding order matters: bindBannerView calls updateContainerVisibility, which reads the list,
	 * card, status and search views, so those are bound first; setupPagerAndTabs runs last because
	 * it starts loads and registers for bus events that use every bound view.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindProgressViews(view);
		contentContainer = view.findViewById(IdRes.content_container);
		contentPager = view.findViewById(IdRes.content_pager);
		tabIndicator = view.findViewById(IdRes.tab_indicator);
		appBarLayout = view.findViewById(IdRes.app_bar);
		reportRecyclerView = view.findViewById(IdRes.report_list);
		refreshLayout = view.findViewById(IdRes.refresh_layout);
		refreshLayout.setOnRefreshListener(this::onRefresh);
		searchView = view.findViewById(IdRes.search_view);
		searchView.setOnClickListener(this::onSearchClick);
		appBarLayout = refreshLayout.findViewById(IdRes.app_bar);
		appBarLayout.addOnOffsetChangedListener(this::onAppBarOffset);
		errorLayout = view.findViewById(IdRes.error_layout);
		userNamesText = view.findViewById(IdRes.user_names);
		closeErrorIcon = view.findViewById(IdRes.close_error);
		errorLayout.setOnClickListener(this::onErrorClick);
		closeErrorIcon.setOnClickListener(this::onErrorDismiss);

		combineEntryView = view.findViewById(IdRes.combine_entry);
		combineEntryView.findViewById(IdRes.combine_action).setOnClickListener(this::onCombineClick);
		combineEntryView.findViewById(IdRes.combine_icon).setOnClickListener(this::onCombineClick);

		bindReportCard(view);
		bindStatusView(view);
		bindBannerView(view);
		setupPagerAndTabs();
	}

	/**
	 * Replaces the adapter's list with the presenter's items, stops the refresh spinner and shows
	 * or hides the list by emptiness.
	 */
	@Override
	public void showReportItems(List<HomeDataReportItem> items) {
		reportAdapter.setNewData(items);
		refreshLayout.setRefreshing(false);
		updateReportListVisibility();
	}

	@Override
	public void finishRefresh() {
		refreshLayout.setRefreshing(false);
		updateContainerVisibility();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PageEvent event) {
		setCurrentPage(event.position);
	}

	/**
	 * Keeps a type-0 summary item in step with the page index, which is also stored in
	 * presenter.pendingCount. When more pages remain, or the index is 0 or less, the summary is
	 * removed. Otherwise an existing summary takes the new count, or a new one goes right after
	 * the last type-3 item, or first if there is none: types [3, 1] with index 4 become [3, 0, 1]
	 * with count 4.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PageInfo event) {
		if (event != null) {
			presenter.pendingCount = event.getPageIndex();
			if (event.getHasMore()) {
				removeSummaryItem();
				// Returns before the list visibility is rechecked.
				return;
			}
			boolean iterate = false;
			if (event.getPageIndex() <= 0) {
				removeSummaryItem();
			} else if (!CollectionUtils.isEmpty(reportAdapter.getData())) {
				int position = 0;
				for (int i = 0; i < reportAdapter.getData().size(); i++) {
					HomeDataReportItem info = reportAdapter.getData().get(i);
					if (info.getType() == 0) {
						info.setCount(event.getPageIndex());
						// Notifies only this position with a payload, avoiding a full refresh.
						reportAdapter.notifyItemChanged(i, 100);
						iterate = true;
						break;
					} else if (info.getType() == 3) {
						position = i + 1;
					}
				}
				if (!iterate) {
					HomeDataReportItem summary = new HomeDataReportItem(0, event.getPageIndex());
					reportAdapter.getData().add(position, summary);
					reportAdapter.notifyDataSetChanged();
				}
			}
			updateReportListVisibility();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(DataChangedEvent event) {
		presenter.requestLoad();
	}

	/**
	 * Any network change re-runs the pause check.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(NetworkStatusEvent event) {
		if (event != null) {
			postRefreshStatus();
		}
	}

	/**
	 * A cancel recomputes the combine entry and the stored names.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventPoster.CancelEvent event) {
		updateCombineTip();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventPoster.FlagEvent event) {
		setBadgeVisible(event.getEnabled());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ToggleHolder event) {
		presenter.requestLoad();
	}

	/**
	 * These lifecycle overrides only wrap the super calls with tracing hooks.
	 */
	@Override
	public void onPause() {
		NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
		super.onPause();
	}

	@Override
	public void onResume() {
		NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
				HomeFragment.class.getName());
		super.onResume();
		NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
				HomeFragment.class.getName());
	}

	@Override
	public void onStart() {
		NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), HomeFragment.class.getName());
		super.onStart();
		NBSFragmentSession.fragmentStartEnd(getClass().getName(), HomeFragment.class.getName());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * The banner stays visible only when a user config exists and asks for it, and only then is
	 * its close button wired; the method ends by recomputing the header container.
	 */
	private void bindBannerView(View view) {
		bannerView = view.findViewById(IdRes.banner);
		UserConfig config = DataCenter.getAccountStorage().getUserConfig();
		if (config != null) {
			if (config.shouldShowBanner()) {
				bannerView.findViewById(IdRes.banner_close).setOnClickListener(this::onBannerCloseClick);
			} else {
				bannerView.setVisibility(View.GONE);
			}
		} else {
			bannerView.setVisibility(View.GONE);
		}
		updateContainerVisibility();
	}

	/**
	 * Tapping the card always opens the upload list on tab 0, whereas the status strip picks the
	 * tab through openUploadList.
	 */
	private void bindReportCard(View view) {
		reportCardView = view.findViewById(IdRes.report_card);
		reportCountText = reportCardView.findViewById(IdRes.report_count);
		reportPercentText = reportCardView.findViewById(IdRes.report_percent);
		reportCardView.setOnClickListener(this::onUploadEntryClick);
	}

	private void bindProgressViews(View view) {
		progressBarView = view.findViewById(IdRes.progress_bar);
		uploadStatusView = view.findViewById(IdRes.upload_status);
		emptyProgressView = view.findViewById(IdRes.empty_progress);
		progressTextView = view.findViewById(IdRes.progress_text);
	}

	/**
	 * Called on the worker thread from postRefreshStatus; the check runs there and only the view
	 * update is posted to the main thread.
	 */
	private void refreshPauseState() {
		final boolean pause = NetworkUtils.isPauseAllTaskAndCheckCount();
		ThreadManager.getInstance().runOnMainThread(() -> updateStatusByPause(pause));
	}

	/**
	 * Dispatches on item type after logging a statistics event: 1 and 2 open the data report for
	 * that type, 3 opens album progress with argument 6, 4 builds the statistics URL on a worker
	 * thread, and any other type, including the type-0 summary, is removed and announced with
	 * RecognizeItemRemovedEvent.
	 */
	private void onReportItemClick(BaseQuickAdapter adapter, View view, int position) {
		HomeDataReportItem item = reportAdapter.getData().get(position);
		if (item != null) {
			switch (item.getType()) {
				case 1: {
					StatisticsUploader.reportUmengEvent("GroupTaskInvite");
					startActivity(DataReportActivity.newIntent(view.getContext(), item.getType()));
					break;
				}
				case 3: {
					StatisticsUploader.reportUmengEvent("GroupTaskAlbum");
					startActivity(AlbumProgressActivity.newIntent(view.getContext(), 6));
					break;
				}
				case 2: {
					StatisticsUploader.reportUmengEvent("GroupTaskPublish");
					startActivity(DataReportActivity.newIntent(view.getContext(), item.getType()));
					break;
				}
				case 4: {
					StatisticsUploader.reportUmengEvent("GroupTaskDataReport");
					ThreadManager.getInstance().execute(() -> openDataStatistics());
					break;
				}
				default: {
					StatisticsUploader.reportUmengEvent("GroupTaskRecognize");
					// Removal uses the clicked position, so the full refresh below renumbers the
					// later items.
					reportAdapter.getData().remove(position);
					reportAdapter.notifyDataSetChanged();
					EventBus.getDefault().post(new RecognizeItemRemovedEvent());
					break;
				}
			}
		}
	}

	private void bindStatusView(View view) {
		statusView = view.findViewById(IdRes.status_view);
		statusTextView = statusView.findViewById(IdRes.status_text);
		tipsCloseView = statusView.findViewById(IdRes.status_close);
		statusImageView = statusView.findViewById(IdRes.status_image);
		tipsCloseView.setOnClickListener(this::onStatusCloseClick);
		statusView.setOnClickListener(this::onStatusClick);
	}

	private void onStatusCloseClick(View view) {
		hideStatus();
	}

	private void onStatusClick(View view) {
		openUploadList();
	}

	/**
	 * Routes to the in-app help page with the given URL and an empty title.
	 */
	private void openHelpPage(String url) {
		ARouter.getInstance()
				.build("/app/help")
				.withString("url", url)
				.withString("title", "")
				.navigation(getActivity());
	}

	/**
	 * Runs on a worker thread: finds the current entity by id and, when it has a uid, formats the
	 * uid into the statistics page URL; navigation is posted back through the report list's
	 * handler. Nothing opens when the entity or its uid is missing.
	 */
	private void openDataStatistics() {
		String entityId = DataCenter.getAccountStorage().getCurrentEntityId();
		EntityInfo entityInfo = DataCenter.getAccountStorage().getEntityDao().findByUid(entityId);
		if (entityInfo != null && entityInfo.getUid() != null) {
			String url = UrlBuilder.buildFormattedUrl("/teacher/index.html?pageType=dataStatistics&source=app&sid=%s", entityInfo.getUid());
			reportRecyclerView.post(() -> openHelpPage(url));
		}
	}

	/**
	 * Paused hides the card and shows the paused strip; not paused hides the strip, including any
	 * uploading or completed message.
	 */
	private void updateStatusByPause(boolean isPause) {
		if (isPause) {
			hideProgress();
			showNoTaskStatus();
		} else {
			hideStatus();
		}
	}

	/**
	 * Pull-to-refresh reloads through the presenter and posts ClearEvent on the bus.
	 */
	private void onRefresh() {
		presenter.requestLoad();
		EventBus.getDefault().post(new EventPoster.ClearEvent());
	}

	/**
	 * Refresh is enabled only at offset 0, when the app bar is fully expanded; any collapse gives
	 * a negative offset and disables pull-to-refresh so it does not compete with scrolling.
	 */
	private void onAppBarOffset(AppBarLayout appBarLayout, int offset) {
		refreshLayout.setEnabled(offset >= 0);
	}

	private void onErrorClick(View view) {
		ARouter.getInstance().build("/biz/groupError")
				.withInt("from", 1)
				.navigation(getActivity());
	}

	/**
	 * With an empty value stored and saved, showUserNames keeps the layout hidden until key 19 is
	 * set again.
	 */
	private void onErrorDismiss(View view) {
		errorLayout.setVisibility(View.GONE);
		configStore.putString(19, "");
		configStore.save();
	}

	/**
	 * Clearing flag 17 stops updateCombineTip from showing the entry again.
	 */
	private void onCombineClick(View view) {
		combineEntryView.setVisibility(View.GONE);
		startActivity(CombineListActivity.newIntent(view.getContext(), 0));
		configStore.putBoolean(17, false);
	}

	private void onSearchClick(View view) {
		startActivity(SearchGroupActivity.newIntent(view.getContext()));
	}

	private void onUploadEntryClick(View view) {
		startActivity(UploadListActivity.newIntent(getContext(), 0));
	}

	/**
	 * Starts the pause check and both presenter loads, reads the user config, builds the two-tab
	 * indicator, attaches the pager adapter and registers on the bus, then opens page 1 and sets
	 * up the report list.
	 */
	private void setupPagerAndTabs() {
		postRefreshStatus();
		presenter.requestLoad();
		presenter.requestRefresh();
		configStore = DataCenter.getAccountStorage().getUserConfig();
		CommonNavigator commonNavigator = new CommonNavigator(getActivity());
		commonNavigator.setAdapter(new CommonNavigatorAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public IPagerIndicator getIndicator(Context context) {
				LinePagerIndicator indicator = new LinePagerIndicator(context);
				indicator.setMode(1);
				indicator.setLineHeight(AppUtils.dpToPx(2.0F));
				indicator.setRoundRadius(AppUtils.dpToPx(2.0F));
				indicator.setColors(AppUtils.getColor(ColorIds.tab_indicator));
				indicator.setYOffset(AppUtils.dpToPx(10.0F));
				return indicator;
			}

			@Override
			public IPagerTitleView getTitleView(Context context, final int index) {
				ColorTitleView title = new ColorTitleView(context);
				title.setText(index == 0 ? StringIds.tab_gallery : StringIds.tab_group);
				title.setOnClickListener(view -> onTitleClick(index, view));
				return title;
			}

			private void onTitleClick(int index, View view) {
				contentPager.setCurrentItem(index);
			}
		});
		tabIndicator.setNavigator(commonNavigator);
		ViewPagerHelper.bind(tabIndicator, contentPager);
		// A limit of 2 keeps both pages attached once created, so the pageFragments entries stay
		// in use while switching.
		contentPager.setOffscreenPageLimit(2);
		contentPager.setAdapter(new HomePagerAdapter(getChildFragmentManager(), 1));
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				NBSActionInstrumentation.onPageSelectedEnter(position, this);
				// Reselecting the current page returns early; the tracing enter and exit calls
				// stay paired on both paths.
				if (position == currentPage) {
					NBSActionInstrumentation.onPageSelectedExit();
					return;
				}
				currentPage = position;
				NBSActionInstrumentation.onPageSelectedExit();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		EventBus.getDefault().register(this);

		// currentPage is set before the switch, so onPageSelected sees no change for page 1, the
		// group page.
		currentPage = 1;
		setCurrentPage(1);

		reportAdapter = new HomeDataReportAdapter(new ArrayList<>());
		// The report list scrolls horizontally.
		reportRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		reportRecyclerView.setAdapter(reportAdapter);
		reportAdapter.setOnItemClickListener(this::onReportItemClick);
	}

}
