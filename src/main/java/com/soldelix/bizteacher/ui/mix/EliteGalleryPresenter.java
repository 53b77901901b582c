/*
 * Keeps the photo selection for the elite gallery and loads the data it shows. initPhotos moves
 * loading to a ThreadManager worker: it reads the auto-filled MD5 set, looks up the owner's
 * nickname and cover, sorts the photos newest first and inserts a header before each new day.
 * Results are posted to the view through postIfViewAlive. Selection is kept twice, as a flat list
 * and as per-day lists keyed by day start, and selectPhoto and deselectPhoto update both so that
 * day-level checks stay consistent.
 */
package com.soldelix.bizteacher.ui.mix;

import android.text.TextUtils;

import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.EliteGalleryStateItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.OLog;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EliteGalleryPresenter extends BasePresenter<PhotoSelectionListener> {
	private static String logTag = "SelectPhotoPresenter";

	private GroupDao albumRepository;
	private GroupRelationDao photoRepository;
	private EntityDao userStorage;

	/**
	 * Filled on the worker thread in loadData; until then it is null and isAutoFilled returns
	 * false.
	 */
	private Set<String> autoFilledMd5s;

	// 最多可以选择多少张图片
	private int maxSelectCount = 5;

	/**
	 * Selected photos in selection order; its size is what the title count and the limit check
	 * use.
	 */
	private List<PhotoInfo> selectedPhotos;
	/**
	 * Every loaded photo grouped by day start; it is filled in buildItems and used for the
	 * select-all and deselect-all loops.
	 */
	private Map<Long, List<PhotoInfo>> photosByDay;
	private Map<Long, List<PhotoInfo>> selectedByDay;

	public EliteGalleryPresenter(PhotoSelectionListener view) {
		super(view);

		selectedPhotos = new ArrayList<>();
		photosByDay = new HashMap<>();
		selectedByDay = new HashMap<>();

		initRepositories();
	}

	// 加载位图列表和用户信息
	public void initPhotos(final List<PhotoInfo> photos, final String owId) {
		ThreadManager.getInstance().execute(() -> loadData(photos, owId));
	}

	public boolean canSelectMore() {
		return maxSelectCount > selectedPhotos.size();
	}

	public int getSelectedCount() {
		return selectedPhotos == null ? 0 : selectedPhotos.size();
	}

	public List<PhotoInfo> getSelectedPhotos() {
		// Returns the live list, so later selection changes show through it.
		return selectedPhotos;
	}

	public boolean isAutoFilled(PhotoInfo photoInfo) {
		// Photos without an MD5 are never counted as auto-filled.
		return (autoFilledMd5s != null) && !TextUtils.isEmpty(photoInfo.getMd5()) && autoFilledMd5s.contains(photoInfo.getMd5());
	}

	public boolean isDayAllSelected(long day) {
		// A day with 3 photos and 2 selected gives 2 >= 3, which is false. A day with no loaded
		// photos counts as all selected, since 0 >= 0.
		return countSelectedOfDay(day) >= countAllOfDay(day);
	}

	public boolean isSelected(PhotoInfo photo) {
		return selectedPhotos.contains(photo);
	}

	public void selectPhoto(PhotoInfo photo) {
		// Checks neither duplicates nor the limit; callers check isSelected and canSelectMore
		// first.
		selectedPhotos.add(photo);

		addToDayMap(photo, selectedByDay);
	}

	public void deselectPhoto(PhotoInfo photo) {
		selectedPhotos.remove(photo);

		removeFromDayMap(photo, selectedByDay);
	}

	public void selectAllOfDay(long day) {
		List<PhotoInfo> photoList = photosByDay.get(day);
		if (photoList == null) {
			OLog.e(logTag, "Weird, can't get photo list.");
			return;
		}

		int count = 0;
		for (PhotoInfo photo : photoList) {
			// The limit is checked before each photo, so once 5 are selected the loop stops and
			// the view shows the limit toast. With 4 already selected and 3 unselected on the day,
			// one photo is added, then the toast fires, then onPhotoSelected(1).
			if (!canSelectMore()) {
				getView().onSelectOutOfLimit();
				break;
			}

			if (isSelected(photo)) {
				continue;
			}

			++count;
			selectPhoto(photo);
		}

		// The view is told only when at least one photo was actually added.
		if (count > 0) {
			getView().onPhotoSelected(count);
		}
	}

	public void deselectAllOfDay(long day) {
		List<PhotoInfo> photoList = photosByDay.get(day);
		if (photoList == null) {
			OLog.e(logTag, "Weird, can't get photo list.");
			return;
		}

		int count = 0;
		for (PhotoInfo photo : photoList) {
			if (!isSelected(photo)) {
				continue;
			}

			++count;
			deselectPhoto(photo);
		}

		if (count > 0) {
			getView().onPhotoUnSelected(count);
		}
	}

	private void addToDayMap(PhotoInfo photo, Map<Long, List<PhotoInfo>> map) {
		// Photos taken on the same calendar day share one key, the start of that day.
		long day = DateUtils.getDayStart(photo.getTime());
		List<PhotoInfo> list = map.get(day);
		if (list == null) {
			list = new ArrayList<>();
			map.put(day, list);
		}

		list.add(photo);
	}

	private void removeFromDayMap(PhotoInfo photo, Map<Long, List<PhotoInfo>> map) {
		long day = DateUtils.getDayStart(photo.getTime());
		List<PhotoInfo> list = map.get(day);
		if (list != null) {
			// Day lists that become empty stay in the map with size zero.
			list.remove(photo);
		}
	}

	private int countAllOfDay(long day) {
		List<PhotoInfo> list = photosByDay.get(day);
		return null == list ? 0 : list.size();
	}

	private int countSelectedOfDay(long day) {
		List<PhotoInfo> list = selectedByDay.get(day);
		return null == list ? 0 : list.size();
	}

	private void initRepositories() {
		userStorage = DataCenter.getAccountStorage().getEntityDao();
		albumRepository = GroupDataManager.getInstance().getFeatureHelper();
		photoRepository = GroupDataManager.getInstance().getTaskHelper();
	}

	private void notifyPhotosChanged(List list) {
		getView().onPhotosChanged(list);
	}

	private void loadData(List<PhotoInfo> numPhotos, String owId) {
		// The MD5 set is read before the items are posted, so it is ready when the photo rows
		// first bind.
		autoFilledMd5s = photoRepository.getAutoFilledMd5s();
		loadHeaderAndPhotos(numPhotos, owId);
	}

	private void notifyUserInfo(String nickName, String path) {
		getView().onUpdateUserInfo(nickName, path);
	}

	private void buildItems(List<PhotoInfo> photos) {
		// Sorts the caller's list in place, newest first.
		Collections.sort(photos, (o1, o2) -> Long.compare(o2.getTime(), o1.getTime()));

		List items = new ArrayList<>();
		long day = 0;
		for (PhotoInfo photo : photos) {
			long curDay = DateUtils.getDayStart(photo.getTime());
			// Because the list is sorted, each day's photos are contiguous and get one header. For
			// example, times on day A at 10:00, day B at 09:00 and day A at 08:00 become [header
			// A, A 10:00, A 08:00, header B, B 09:00].
			if (curDay != day) {
				day = curDay;
				items.add(new EliteGalleryStateItem(day));
			}

			addToDayMap(photo, photosByDay);
			items.add(photo);
		}

		postIfViewAlive(() -> notifyPhotosChanged(items));
	}

	private void loadHeaderAndPhotos(List<PhotoInfo> numPhotos, String owId) {
		// The user info is posted before the photo list.
		loadUserInfoAndCover(owId);
		// Sort by date. From latest to oldest.
		buildItems(numPhotos);
	}

	private void loadUserInfoAndCover(String owId) {
		GroupInfo feature = albumRepository.findByUserId(owId);
		EntityInfo userInfo = userStorage.findByUid(owId);
		// A missing user or group record becomes "", which the view treats as nothing to show.
		final String nickName = null != userInfo ? userInfo.getNickname() : "";
		final String cover = null != feature ? feature.getCoverPath() : "";

		postIfViewAlive(() -> notifyUserInfo(nickName, cover));
	}
}
