/*
 * Shows a screen for reviewing grouped photos and videos, choosing which to publish, writing text
 * for each item by typing, copying or speech, and then publishing through the presenter. The
 * presenter loads data in one of two ways: camera data from maps stashed by createClassIntent, or
 * gallery data. loadSuccess then fills two adapters: a horizontal strip of group avatars and a
 * vertical list of items. Selection state lives in each NewPublishItem's select list, reached
 * through presenter.getGroupData() keyed by group id. Every selection change is followed by
 * recounting the avatars and rebinding rows with a payload. The presenter's needRefresh flag
 * blocks a second upload tap while a publish is pending.
 */
package com.soldelix.bizteacher.ui.publish.newpublish;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.adapter.NewPublishAvatarAdapter;
import com.soldelix.bizteacher.adapter.NewPublishGroupAdapter;
import com.soldelix.bizteacher.model.NewPublishAvatarItem;
import com.soldelix.bizteacher.model.NewPublishItem;
import com.soldelix.bizteacher.ui.publish.handle.HandlePhotoActivity;
import com.soldelix.bizteacher.ui.publish.preview.UploadPreviewActivity;
import com.soldelix.bizteacher.ui.wordbank.WordBankActivity;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.lib.common.base.event.PublishSuccessEvent;
import app.statistics.EventTracker;
import app.config2.UserConfig;
import app.util.AppUtils;
import com.soldelix.memory.R;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the presenter's view, as the listener for the item adapter's actions and as the
 * speech-to-text layout's listener, so most public methods here are callbacks from those three
 * sources.
 */
@NBSInstrumented
public final class NewPublishActivity extends MvpActivity<NewPublishPresenter> implements NewPublishView, NewPublishGroupAdapter.PublishActionListener, AudioToTextLayout.Listener {

    public static final String TAG = "NewPublishActivity";
    /**
     * The only factory instance. Its constructor is private and this is the one place that calls
     * it; both static newIntent overloads delegate to it.
     */
    public static final NewIntentFactory Companion = new NewIntentFactory();

    /**
     * Read once, in the constructor, from the account storage's meta store; only the publish
     * dialog reads it, to decide whether its icon can be toggled.
     */
    private UserConfig userConfigDao;
    /**
     * Marker drawn to the right of the active filter label; it is loaded in onInitView before
     * refreshFilterState can run.
     */
    private Drawable selectedIndicator;
    /**
     * Row index in the item adapter that receives speech text. onAudioStart sets it through a
     * posted runnable, and every reader checks it against the item count before use.
     */
    private int currentIndex;
    /**
     * Text the current row held when recording started or the last segment ended. Each slice is
     * appended to this base rather than to the row's live text, so a newer partial result replaces
     * an older one: base "Hi " with slice "the" gives "Hi the", and the next slice "there" gives
     * "Hi there", not "Hi thethere".
     */
    private String currentContent;
    private RecyclerView recyclerView;
    private RecyclerView avatarRecyclerView;
    private AudioToTextLayout audioToTextLayout;
    private ImageView ivTop;
    private View viewAvatarBottom;
    private NewPublishAvatarAdapter avatarAdapter;
    private LinearLayoutManager avatarLinearLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private NewPublishGroupAdapter groupAdapter;
    private Group groupEmpty;
    private TextView tvOk;
    private Group stateGroup;
    /**
     * Holds the first completely visible row position, or -1 when no row is fully on screen. It
     * decides which video row owns the player.
     */
    private int lastVisiblePosition;
    private TextView tvState;
    private TextView tvAll;
    private TextView tvPhoto;
    private TextView tvVideo;
    private LinearLayout llAudio;
    private TextView tvUnSelect;
    private TextView tvFillText;
    private TextView tvUpload;
    public NBSTraceUnit _nbs_trace;

    /**
     * Fetches the user config at construction, so DataCenter must already hold account storage
     * before this activity is instantiated.
     */
    public NewPublishActivity() {
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        UserConfig userConfig = accountStorage.getMetaStore();
        this.userConfigDao = userConfig;
    }

    /**
     * Builds the gallery-flow intent: "date" becomes the presenter's start time and
     * "single_result" becomes its from-camera flag.
     */
    public static final Intent newIntent(Context context, long date, boolean singleResult) {
        return Companion.createIntent(context, date, singleResult);
    }

    /**
     * Builds the class-flow intent. The two maps are not put in the intent; they are stashed in
     * StashHolder and taken back in onInitView.
     */
    public static final Intent newIntent(Context context, HashMap<Integer, ArrayList<Object>> selectHashMap,
            HashMap<Integer, ArrayList<Object>> unSelectHashMap, String classId) {
        return Companion.createClassIntent(context, selectHashMap, unSelectHashMap, classId);
    }

    /**
     * With at least one avatar entry, the strip, its divider and the upload button show; with
     * none, only the empty-state group shows. loadSuccess calls this after the adapters are
     * filled.
     */
    private final void updateEmptyState() {
        if (!avatarAdapter.getData().isEmpty()) {
            avatarRecyclerView.setVisibility(View.VISIBLE);
            viewAvatarBottom.setVisibility(View.VISIBLE);
            groupEmpty.setVisibility(View.GONE);
            tvUpload.setVisibility(View.VISIBLE);
        } else {
            tvUpload.setVisibility(View.GONE);
            groupEmpty.setVisibility(View.VISIBLE);
            viewAvatarBottom.setVisibility(View.GONE);
            avatarRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the speech layout is visible. It resets the UI and releases the engine
     * asynchronously, and leaves the panel container as it is.
     */
    private final void stopAudio() {
        if (audioToTextLayout.getVisibility() == View.VISIBLE) {
            audioToTextLayout.resetUiAsync();
            audioToTextLayout.releaseEngineAsync();
        }
    }

    /**
     * Posted rather than called directly because the scroll listener invokes it, and RecyclerView
     * throws if its adapter is notified while it is computing a layout or scrolling. The player
     * payload rebinds only the player part of the row.
     */
    private final void notifyPlayerChanged(int position) {
        recyclerView.post(() -> {
            groupAdapter.notifyItemChanged(
                    position,
                    NewPublishGroupAdapter.PAYLOAD_PLAYER
            );
        });
    }

    /**
     * The focus request runs even when the panel is already hidden, so any text field in a row
     * loses focus on each call.
     */
    private final void hideAudioPanel() {
        if (llAudio.getVisibility() == View.VISIBLE) {
            llAudio.setVisibility(View.GONE);
            audioToTextLayout.resetUiAsync();
            audioToTextLayout.releaseEngineAsync();
            AppUtils.hideKeyboard(audioToTextLayout);
        }
        recyclerView.requestFocus();
    }

    /**
     * Confirms a publish. withUnselected is passed on to presenter.publish, and the second
     * argument is 1 when the listener receives which == 5 and 0 otherwise. Only cancelling clears
     * needRefresh here; after a confirm the flag stays set until onPublishSuccess or onPublishFail
     * clears it.
     */
    private final void showPublishDialog(boolean withUnselected) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.publish_dialog_title);
        builder.setIconToggleable(userConfigDao.isSetting32());
        builder.setPositiveButton(R.string.publish_dialog_confirm, (dialog, which) -> {
            dialog.dismiss();
            showLoadingDialog();
            presenter.publish(withUnselected, which != 5 ? 0 : 1);
        });
        builder.setNegativeButton(R.string.publish_dialog_cancel, (dialog, which) -> {
            dialog.dismiss();
            presenter.setNeedRefresh(false);
        });
        builder.create().show();
    }

    /**
     * For each avatar, sums the selected counts of all items in that group from the presenter's
     * map. For example, a group whose two items select 2 and 3 photos shows 5. A group id missing
     * from the map shows 0.
     */
    private final void refreshAvatarCounts() {
        int size = avatarAdapter.getData().size();
        for (int i = 0; i < size; i++) {
            NewPublishAvatarItem avatarItem = avatarAdapter.getData().get(i);
            ArrayList<NewPublishItem> list = presenter.getGroupData().get(avatarItem.getGroupId());
            int selectCount = 0;
            if (list != null) {
                for (NewPublishItem newPublishItem : list) {
                    selectCount += newPublishItem.getSelect().size();
                    newPublishItem.getPhotos().size();
                }
            }
            avatarItem.setCount(selectCount);
            // payload 2: only the count changed
            avatarAdapter.notifyItemChanged(i, 2);
        }
    }

    /**
     * Writes the text into items of every group. With onlyEmpty set, only items whose content is
     * null or zero-length are changed, so existing text is kept. The whole list is then rebound
     * with the content payload.
     */
    private final void fillContent(String content, boolean onlyEmpty) {
        for (ArrayList<NewPublishItem> list : presenter.getGroupData().values()) {
            for (NewPublishItem newPublishItem : list) {
                if (onlyEmpty) {
                    String current = newPublishItem.getContent();
                    if (current == null || current.length() == 0) {
                        newPublishItem.setContent(content);
                    }
                } else {
                    newPublishItem.setContent(content);
                }
            }
        }
        groupAdapter.notifyItemRangeChanged(0, groupAdapter.getItemCount(), NewPublishGroupAdapter.PAYLOAD_CONTENT);
    }

    /**
     * Recomputes the group-wide "person select" flag for the group of the given row. It is true
     * only when the group has at least one photo and every photo is selected: 4 of 4 gives true, 3
     * of 4 gives false, and 0 of 0 gives false. Only the first list row of that group receives the
     * flag and the refresh, and the avatar counts are then recomputed.
     */
    private final void updatePersonSelect(int position) {
        NewPublishItem newPublishItem = groupAdapter.getData().get(position);
        ArrayList<NewPublishItem> arrayList = presenter.getGroupData().get(newPublishItem.getGroupId());
        int photoCount = 0;
        int selectCount = 0;
        if (!(arrayList == null || arrayList.isEmpty())) {
            for (NewPublishItem next : arrayList) {
                selectCount += next.getSelect().size();
                photoCount += next.getPhotos().size();
            }
        }
        int size = groupAdapter.getData().size();
        for (int i = 0; i < size; i++) {
            NewPublishItem item = groupAdapter.getData().get(i);
            if (newPublishItem.getGroupId() == item.getGroupId()) {
                item.setPersonSelect(selectCount == photoCount && photoCount > 0);
                groupAdapter.notifyItemChanged(i, NewPublishGroupAdapter.PAYLOAD_STATE);
                break;
            }
        }
        refreshAvatarCounts();
    }

    /**
     * Replaces each item's selection according to the presenter's photo limit. An item is selected
     * whole or not at all. Limit 0 selects every item, limit 1 only type-0 items, and limit 2 only
     * type-1 items, the same type the scroll listener gives a player. Any other limit, including
     * the 3 set by the "unselect" filter, leaves everything cleared. Each selection is a copy of
     * the photos list, so later changes to select do not alter photos.
     */
    private final void applyFilter(List<? extends NewPublishItem> list) {
        for (NewPublishItem newPublishItem : list) {
            newPublishItem.getSelect().clear();
            if (presenter.getPhotoLimit() == 1) {
                if (newPublishItem.getType() == 0) {
                    newPublishItem.getSelect().addAll(new ArrayList<>(newPublishItem.getPhotos()));
                }
            } else if (presenter.getPhotoLimit() == 2) {
                if (newPublishItem.getType() == 1) {
                    newPublishItem.getSelect().addAll(new ArrayList<>(newPublishItem.getPhotos()));
                }
            } else if (presenter.getPhotoLimit() == 0) {
                newPublishItem.getSelect().addAll(new ArrayList<>(newPublishItem.getPhotos()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the base class's setup, including its init
        // hooks, falls inside the traced span.
        NBSTraceEngine.startTracing(NewPublishActivity.class.getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected NewPublishPresenter onCreatePresenter() {
        return new NewPublishPresenter(this);
    }

    /**
     * Relies on the views bound in onInitData, so that hook must already have run. It wires both
     * adapters and all listeners, reads the launch extras and starts the first load behind a
     * loading dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();
        setTitle(R.string.publish_title);
        audioToTextLayout.setListener(this);
        avatarAdapter = new NewPublishAvatarAdapter(new ArrayList<>());
        // Tapping the avatar whose group id equals presenter.getSelectPosition() does nothing.
        // Otherwise it looks for the first list row of that group; on a match it marks the avatar
        // selected, loads parents for the avatar's user and scrolls that row to the top. With no
        // matching row, only the event is reported.
        avatarAdapter.setOnItemClickListener((adapter, view, position) -> {
            NewPublishAvatarItem newPublishAvatarItem = avatarAdapter.getData().get(position);
            if (newPublishAvatarItem.getGroupId() == presenter.getSelectPosition()) {
                return;
            }
            EventTracker.reportUmengEvent("PublishChangeGroup");
            int size = groupAdapter.getData().size();
            for (int i = 0; i < size; i++) {
                Object groupObj = groupAdapter.getData().get(i);
                if (newPublishAvatarItem.getGroupId() == ((NewPublishItem) groupObj).getGroupId()) {
                    avatarAdapter.setSelectedGroupId(newPublishAvatarItem.getGroupId());
                    presenter.loadParents(newPublishAvatarItem.getUserId());
                    linearLayoutManager.scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        });
        avatarLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        avatarRecyclerView.setLayoutManager(avatarLinearLayoutManager);
        avatarRecyclerView.setAdapter(avatarAdapter);
        groupAdapter = new NewPublishGroupAdapter(new ArrayList<>(), presenter, this);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(groupAdapter);
        // Returning false leaves scrolling and clicks to the RecyclerView itself. Any touch on the
        // list closes the audio panel and clears the edited row (-1).
        recyclerView.setOnTouchListener((v, event) -> {
            hideAudioPanel();
            groupAdapter.setEditPosition(-1);
            return false;
        });
        // Runs two tasks on each scroll: it gives the inline player to at most one video row, and
        // it keeps the avatar selection in step with the group at the top of the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView scrolledView, int dx, int dy) {
                super.onScrolled(scrolledView, dx, dy);
                int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                lastVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                // No row is fully visible, for example when one tall row fills the screen. Only
                // the first video row found holding the player loses it, because of the break.
                if (lastVisiblePosition < 0) {
                    int size = groupAdapter.getData().size();
                    for (int index = 0; index < size; index++) {
                        NewPublishItem item = groupAdapter.getData().get(index);
                        if (item.getType() == 1 && item.isHasPlayer()) {
                            item.setHasPlayer(false);
                            notifyPlayerChanged(index);
                            break;
                        }
                    }
                } else {
                    // Only the video row at the fully visible position gets the player, and every
                    // other video row drops it. Rows are notified only when their flag actually
                    // changes. For example, with row 0 a photo row and rows 1 and 2 video rows,
                    // position 1 gives row 1 the player and takes it from row 2. If the fully
                    // visible row is not a video row, all video rows lose the player.
                    int size = groupAdapter.getData().size();
                    for (int index = 0; index < size; index++) {
                        NewPublishItem item = groupAdapter.getData().get(index);
                        if (item.getType() == 1) {
                            if (index == lastVisiblePosition) {
                                if (!item.isHasPlayer()) {
                                    item.setHasPlayer(true);
                                    notifyPlayerChanged(index);
                                }
                            } else if (item.isHasPlayer()) {
                                item.setHasPlayer(false);
                                notifyPlayerChanged(index);
                            }
                        }
                    }
                }
                // The offset treats every earlier row as the same height as the first visible one.
                // For example, height 800, firstPosition 7 and top -300 give 5600 + 300 = 5900,
                // which shows the button.
                View childAt = linearLayoutManager.findViewByPosition(firstPosition);
                if (childAt != null) {
                    // rough scroll offset: show the back-to-top button past 5000px
                    if (childAt.getHeight() * firstPosition - childAt.getTop() > 5000) {
                        ivTop.setVisibility(View.VISIBLE);
                    } else {
                        ivTop.setVisibility(View.GONE);
                    }
                    // Despite its name, this holds the selected group id, not a position.
                    int selectedIndex = avatarAdapter.selectedGroupId;
                    // While the list can still scroll down, the group of the first visible row
                    // drives the avatar selection. Once the list reaches the bottom, the last
                    // avatar is selected instead, because the last groups may never reach the top
                    // of the screen.
                    if (NewPublishActivity.this.recyclerView.canScrollVertically(1)) {
                        if (firstPosition >= 0 && firstPosition < groupAdapter.getData().size()) {
                            NewPublishItem newPublishItem = groupAdapter.getData().get(firstPosition);
                            if (selectedIndex != newPublishItem.getGroupId()) {
                                int groupId = newPublishItem.getGroupId();
                                avatarAdapter.setSelectedGroupId(groupId);
                                int avatarSize = avatarAdapter.getData().size();
                                // Finds the avatar entry for the new group, loads its user's
                                // parents and scrolls the strip to it. Both returns end the
                                // callback, so the bottom-of-list branch is skipped.
                                for (int i = 0; i < avatarSize; i++) {
                                    Object avatarObj = avatarAdapter.getData().get(i);
                                    if (groupId == ((NewPublishAvatarItem) avatarObj).getGroupId()) {
                                        presenter.loadParents(avatarAdapter.getData().get(i).getUserId());
                                        avatarLinearLayoutManager.scrollToPositionWithOffset(i, 0);
                                        return;
                                    }
                                }
                                return;
                            }
                        }
                    } else if (!CollectionUtils.isEmpty(avatarAdapter.getData())) {
                        Object obj = avatarAdapter.getData().get(avatarAdapter.getData().size() - 1);
                        if (selectedIndex != ((NewPublishAvatarItem) obj).getGroupId()) {
                            Object obj2 = avatarAdapter.getData().get(avatarAdapter.getData().size() - 1);
                            int groupId2 = ((NewPublishAvatarItem) obj2).getGroupId();
                            avatarAdapter.setSelectedGroupId(groupId2);
                            NewPublishPresenter presenter2 = presenter;
                            Object obj3 = avatarAdapter.getData().get(avatarAdapter.getData().size() - 1);
                            presenter2.loadParents(((NewPublishAvatarItem) obj3).getUserId());
                            avatarLinearLayoutManager.scrollToPositionWithOffset(avatarAdapter.getData().size() - 1, 0);
                        }
                    }
                }
            }
        });
        // Two kinds of child view are handled. The select-all control toggles one item's photos,
        // and any other child toggles the whole group the item belongs to.
        groupAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            NewPublishItem it = groupAdapter.getData().get(position);
            if (view.getId() == R.id.tv_select_all) {
                // A fully selected item is cleared; otherwise its selection is replaced by a copy
                // of all its photos. The row is then rebound and the group flag recomputed from
                // the new counts.
                if (it.isSelectAll()) {
                    it.getSelect().clear();
                } else {
                    it.getSelect().clear();
                    it.getSelect().addAll(new ArrayList<>(it.getPhotos()));
                }
                groupAdapter.notifyItemChanged(position, NewPublishGroupAdapter.PAYLOAD_STATE);
                updatePersonSelect(position);
                refreshAvatarCounts();
            } else {
                // The flag is read before it is flipped. If the group was person-selected, every
                // item in it is cleared; otherwise each item gets a fresh copy of its photos. The
                // reported event names the action being taken.
                ArrayList<NewPublishItem> arrayList = presenter.getGroupData().get(it.getGroupId());
                if (!(arrayList == null || arrayList.isEmpty())) {
                    for (NewPublishItem newPublishItem : arrayList) {
                        newPublishItem.getSelect().clear();
                        if (!it.isPersonSelect()) {
                            newPublishItem.setSelect(new ArrayList<>(newPublishItem.getPhotos()));
                        }
                    }
                }
                if (it.isPersonSelect()) {
                    EventTracker.reportUmengEvent("PublishPersonUnSelect");
                } else {
                    EventTracker.reportUmengEvent("PublishPersonSelect");
                }
                // After the flip, every list row of the group, not only the tapped one, takes the
                // new flag and is rebound.
                it.setPersonSelect(!it.isPersonSelect());
                int size = groupAdapter.getData().size();
                for (int i = 0; i < size; i++) {
                    NewPublishItem item = groupAdapter.getData().get(i);
                    if (it.getGroupId() == item.getGroupId()) {
                        item.setPersonSelect(it.isPersonSelect());
                        groupAdapter.notifyItemChanged(i, NewPublishGroupAdapter.PAYLOAD_STATE);
                    }
                }
                refreshAvatarCounts();
            }
        });
        tvOk.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            hideAudioPanel();
            NBSActionInstrumentation.onClickEventExit();
        });
        // Shows or hides the filter menu. refreshFilterState hides it again once a filter is
        // picked.
        tvState.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            if (stateGroup.getVisibility() == View.GONE) {
                stateGroup.setVisibility(View.VISIBLE);
            } else {
                stateGroup.setVisibility(View.GONE);
            }
            NBSActionInstrumentation.onClickEventExit();
        });
        // Each filter label stores a limit (0 all, 1 photo, 2 video, 3 unselect) and calls
        // refreshFilterState, which reapplies selections. Picking a filter therefore discards any
        // manual selection made before.
        tvAll.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            EventTracker.reportUmengEvent("PublishSelectAll");
            presenter.setPhotoLimit(0);
            refreshFilterState();
            NBSActionInstrumentation.onClickEventExit();
        });
        tvPhoto.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            EventTracker.reportUmengEvent("PublishSelectPhoto");
            presenter.setPhotoLimit(1);
            refreshFilterState();
            NBSActionInstrumentation.onClickEventExit();
        });
        tvVideo.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            EventTracker.reportUmengEvent("PublishSelectVideo");
            presenter.setPhotoLimit(2);
            refreshFilterState();
            NBSActionInstrumentation.onClickEventExit();
        });
        tvUnSelect.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            EventTracker.reportUmengEvent("PublishSelectUn");
            presenter.setPhotoLimit(3);
            refreshFilterState();
            NBSActionInstrumentation.onClickEventExit();
        });
        ivTop.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            EventTracker.reportUmengEvent("QuickPublishScrollToTop");
            // The synthetic ACTION_DOWN at (0, 0) goes through the list's dispatchTouchEvent, so
            // the touch listener above runs first: the audio panel closes and editing ends before
            // the jump to row 0.
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
            NBSActionInstrumentation.onClickEventExit();
        });
        tvFillText.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // Opens the word bank, passing the argument 3.
            startActivity(WordBankActivity.Companion.createIntent(this, 3));
            NBSActionInstrumentation.onClickEventExit();
        });
        tvUpload.setOnClickListener(v -> {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // needRefresh serves as the in-progress guard. It is set before any dialog opens and
            // cleared on each path that ends without publishing: the empty-selection toasts, the
            // cancel button and the prompt's dismiss listener.
            if (presenter.isNeedRefresh()) {
                ToastHelper.getInstance().showShortToast(this, R.string.publish_in_progress);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            presenter.setNeedRefresh(true);
            EventTracker.reportUmengEvent("PublishSingle");
            // Counts photos in the presenter's unselect map, which the class flow fills from the
            // stash. A null map counts as 0.
            int unselectedCount = 0;
            NewPublishPresenter currentPresenter = presenter;
            if (currentPresenter != null) {
                HashMap<Integer, ArrayList<Object>> hashMap = currentPresenter.getUnselectPhoto();
                if (hashMap != null) {
                    for (ArrayList<Object> list : hashMap.values()) {
                        unselectedCount += list.size();
                    }
                }
            }
            int selectCount = 0;
            int photoCount = 0;
            // Totals the photos and the selections across all groups. A publish needs both to be
            // non-zero.
            for (ArrayList<NewPublishItem> list : presenter.getGroupData().values()) {
                for (NewPublishItem newPublishItem : list) {
                    photoCount += newPublishItem.getPhotos().size();
                    selectCount += newPublishItem.getSelect().size();
                }
            }
            if (presenter.isFromCamera()) {
                // In the camera flow any selection goes straight to the publish dialog without
                // unselected photos, and nothing is asked about the rest.
                if (selectCount != 0 && photoCount != 0) {
                    showPublishDialog(false);
                } else {
                    ToastHelper.getInstance().showShortToast(this, R.string.publish_select_empty);
                    presenter.setNeedRefresh(false);
                }
            } else if (selectCount != 0 && photoCount != 0) {
                // Publishes directly only when every photo is selected and the unselect map is
                // empty. Otherwise the user is asked about the remainder, for example 10 photos
                // with 7 selected and 2 in the map. Confirming publishes with unselected photos;
                // skipping publishes without them.
                if (selectCount == photoCount && unselectedCount == 0) {
                    showPublishDialog(false);
                } else {
                    String message = !presenter.isFromCamera()
                            ? AppUtils.getString(R.string.publish_unselect_tip)
                            : AppUtils.getFormattedString(R.string.publish_unselect_count_tip, photoCount - selectCount + unselectedCount);
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                    builder.setMessage(message);
                    builder.setCloseIcon(true);
                    builder.setPositiveButton(R.string.publish_unselect_confirm, (dialog, which) -> {
                        dialog.dismiss();
                        showPublishDialog(true);
                    });
                    builder.setNegativeButton(R.string.publish_unselect_skip, (dialog, which) -> {
                        dialog.dismiss();
                        showPublishDialog(false);
                    });
                    ConfirmDialog confirmDialog = builder.create();
                    confirmDialog.setOnDismissListener(dialog -> {
                        presenter.setNeedRefresh(false);
                    });
                    confirmDialog.show();
                }
            } else {
                ToastHelper.getInstance().showShortToast(this, R.string.publish_select_empty);
                presenter.setNeedRefresh(false);
            }
            NBSActionInstrumentation.onClickEventExit();
        });
        // "single_result" sets the from-camera flag, and "date" sets the start time, which
        // defaults to 0 when absent.
        presenter.setFromCamera(getIntent().getBooleanExtra("single_result", false));
        selectedIndicator = AppUtils.getDrawable(R.drawable.ic_filter_selected);
        presenter.setStartTime(getIntent().getLongExtra("date", 0L));
        showLoadingDialog();
        // A non-null stashed selection map selects the class flow. The classId extra, or an empty
        // string when it is absent, and the stashed unselect map are handed to the presenter
        // before loadCameraData; otherwise the gallery is loaded.
        HashMap<Integer, ArrayList<Object>> selectMap = StashHolder.takeIndexMap();
        if (selectMap != null) {
            NewPublishPresenter presenter2 = presenter;
            String stringExtra = getIntent().getStringExtra("classId");
            if (stringExtra == null) {
                stringExtra = "";
            }
            presenter2.setDateTab(stringExtra);
            NewPublishPresenter presenter3 = presenter;
            HashMap<Integer, ArrayList<Object>> unSelectMap = StashHolder.takeGroupMap();
            presenter3.setUnselectPhoto(unSelectMap);
            presenter.loadCameraData(selectMap);
        } else {
            presenter.loadGalleryData();
        }
    }

    /**
     * Highlights the label that matches the photo limit; limits other than 1, 2 and 3 highlight
     * "all". It then hides the menu, reapplies the filter to each group that has an avatar entry,
     * updates that group's flag and count, and rebinds the whole list with the state payload.
     */
    private final void refreshFilterState() {
        int photoLimit = presenter.getPhotoLimit();
        if (photoLimit != 1) {
            if (photoLimit != 2) {
                if (photoLimit != 3) {
                    tvPhoto.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                    tvAll.setTextColor(AppUtils.getColor(R.color.filter_text_selected));
                    tvVideo.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                    tvUnSelect.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                    tvAll.setCompoundDrawables(null, null, selectedIndicator, null);
                    tvVideo.setCompoundDrawables(null, null, null, null);
                    tvPhoto.setCompoundDrawables(null, null, null, null);
                    tvUnSelect.setCompoundDrawables(null, null, null, null);
                } else {
                    tvPhoto.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                    tvAll.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                    tvVideo.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                    tvUnSelect.setTextColor(AppUtils.getColor(R.color.filter_text_selected));
                    tvAll.setCompoundDrawables(null, null, null, null);
                    tvVideo.setCompoundDrawables(null, null, null, null);
                    tvPhoto.setCompoundDrawables(null, null, null, null);
                    tvUnSelect.setCompoundDrawables(null, null, selectedIndicator, null);
                }
            } else {
                tvPhoto.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                tvAll.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                tvVideo.setTextColor(AppUtils.getColor(R.color.filter_text_selected));
                tvUnSelect.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
                tvAll.setCompoundDrawables(null, null, null, null);
                tvVideo.setCompoundDrawables(null, null, selectedIndicator, null);
                tvPhoto.setCompoundDrawables(null, null, null, null);
                tvUnSelect.setCompoundDrawables(null, null, null, null);
            }
        } else {
            tvPhoto.setTextColor(AppUtils.getColor(R.color.filter_text_selected));
            tvAll.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
            tvVideo.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
            tvAll.setCompoundDrawables(null, null, null, null);
            tvVideo.setCompoundDrawables(null, null, null, null);
            tvPhoto.setCompoundDrawables(null, null, selectedIndicator, null);
            tvUnSelect.setTextColor(AppUtils.getColor(R.color.filter_text_normal));
            tvUnSelect.setCompoundDrawables(null, null, null, null);
        }
        stateGroup.setVisibility(View.GONE);

        int size = avatarAdapter.getData().size();
        for (int i = 0; i < size; i++) {
            NewPublishAvatarItem newPublishAvatarItem = avatarAdapter.getData().get(i);
            ArrayList<NewPublishItem> arrayList = presenter.getGroupData().get(newPublishAvatarItem.getGroupId());
            int selectCount;
            if (arrayList != null) {
                applyFilter(arrayList);
                selectCount = 0;
                int photoCount = 0;
                for (NewPublishItem newPublishItem : arrayList) {
                    selectCount += newPublishItem.getSelect().size();
                    photoCount += newPublishItem.getPhotos().size();
                }
                // Every item in the group shares one flag. For example, under limit 1 a group with
                // a 3-photo item and a 1-video item selects 3 of 4, so all of its items get false.
                for (NewPublishItem newPublishItem2 : arrayList) {
                    newPublishItem2.setPersonSelect(selectCount == photoCount && photoCount > 0);
                }
            } else {
                selectCount = 0;
            }
            newPublishAvatarItem.setCount(selectCount);
            avatarAdapter.notifyItemChanged(i, 2);
        }
        groupAdapter.notifyItemRangeChanged(0, groupAdapter.getItemCount(), NewPublishGroupAdapter.PAYLOAD_STATE);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and binds every view field. onInitView sets listeners on these
        // views, so this must run first.
        setContentView(R.layout.activity_new_publish);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        avatarRecyclerView = (RecyclerView) findViewById(R.id.rv_avatar);
        audioToTextLayout = (AudioToTextLayout) findViewById(R.id.fl_bg);
        ivTop = (ImageView) findViewById(R.id.iv_top);
        viewAvatarBottom = findViewById(R.id.view_avatar_bottom);
        groupEmpty = (Group) findViewById(R.id.group_empty);
        llAudio = (LinearLayout) findViewById(R.id.ll_autio);
        tvOk = (TextView) findViewById(R.id.tv_ok);
        tvUpload = (TextView) findViewById(R.id.tv_upload);
        stateGroup = (Group) findViewById(R.id.group_state);
        tvState = (TextView) findViewById(R.id.tv_state);
        tvAll = (TextView) findViewById(R.id.tv_all);
        tvPhoto = (TextView) findViewById(R.id.tv_photo);
        tvVideo = (TextView) findViewById(R.id.tv_video);
        tvUnSelect = (TextView) findViewById(R.id.tv_un_select);
        tvFillText = (TextView) findViewById(R.id.tv_fill_text);
    }

    /**
     * Replaces the current row's content with the saved base plus the slice, and ignores empty
     * slices. The notify goes through runOnUiThread, so it lands on the main thread whichever
     * thread delivers the slice, and it reads currentIndex when it runs.
     */
    private final void setSliceContent(String text) {
        if (!CollectionUtils.isEmpty(groupAdapter.getData())) {
            if (currentIndex < groupAdapter.getItemCount()) {
                if (groupAdapter.getData().get(currentIndex) != null && !TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(currentContent)) {
                        text = currentContent + text;
                    }
                    groupAdapter.getData().get(currentIndex).setContent(text);
                    runOnUiThread(() -> {
                        groupAdapter.notifyItemChanged(currentIndex, NewPublishGroupAdapter.PAYLOAD_CONTENT);
                    });
                }
            }
        }
    }

    @Override
    public void getParentSuccess(ArrayList<EntityService.ParentItem> list) {
        // The list argument is not read; every row is rebound with the title payload.
        groupAdapter.notifyItemRangeChanged(0, groupAdapter.getItemCount(), NewPublishGroupAdapter.PAYLOAD_TITLE);
    }

    @Override
    public void loadSuccess(ArrayList<NewPublishAvatarItem> list, ArrayList<NewPublishItem> datas) {
        // Counts are computed after both adapters take the new lists, because refreshAvatarCounts
        // iterates the avatar data and reads the presenter's group map.
        avatarAdapter.setNewData(list);
        groupAdapter.setNewData(datas);
        refreshAvatarCounts();
        dismissLoadingDialog();
        updateEmptyState();
    }

    @Override
    public void onAudioEnd() {
        stopAudio();
    }

    @Override
    public void onAudioNext() {

    }

    /**
     * Releases and resets first so no earlier session carries over. currentIndex changes only when
     * the posted runnable runs, after this call returns.
     */
    @Override
    public void onAudioStart(int index) {
        audioToTextLayout.releaseEngineAsync();
        audioToTextLayout.resetUiAsync();
        llAudio.setVisibility(View.VISIBLE);
        audioToTextLayout.post(() -> {
            currentIndex = index;
        });
    }

    @Override
    public void onClickImage(int position, int groupIndex) {
        hideAudioPanel();
        NewPublishItem newPublishItem = groupAdapter.getData().get(groupIndex);
        if (newPublishItem != null) {
            UploadPreviewActivity.Companion previewIntentFactory = UploadPreviewActivity.Companion;
            List<PhotoInfo> photos = newPublishItem.getPhotos();
            startActivity(previewIntentFactory.createIntent(this, photos, newPublishItem.getName(), newPublishItem.getPath(), position));
        }
    }

    @Override
    public void onCopyContent(String content) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.copy_content_title);
        builder.setCloseIcon(true);
        // The positive button fills only items with empty text, and the negative button overwrites
        // every item.
        builder.setPositiveButton(R.string.copy_content_fill_empty, (dialog, which) -> {
            fillContent(content, true);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.copy_content_fill_all, (dialog, which) -> {
            fillContent(content, false);
            dialog.dismiss();
        });
        builder.create().show();
    }

    @Override
    public void onGoneAudio() {
        stopAudio();
    }

    @Override
    public void onPublishFail() {
        dismissLoadingDialog();
        presenter.setNeedRefresh(false);
        ToastHelper.getInstance().showShortMessage(this, getString(R.string.publish_fail));
    }

    @Override
    public void onPublishSuccess() {
        dismissLoadingDialog();
        NewPublishPresenter newPublishPresenter = presenter;
        newPublishPresenter.setNeedRefresh(false);
        // In the camera flow, when the presenter has camera photos, a copy of them opens the
        // photo-handling screen and this screen finishes. Otherwise the success event is posted
        // only when EventBus has a subscriber for it, and the edit pages are closed.
        if (presenter.isFromCamera()) {
            Collection<?> resultPhotos = presenter.getCamera();
            if (resultPhotos != null && !resultPhotos.isEmpty()) {
                startActivity(HandlePhotoActivity.Companion.createIntentWithPhotos(this, new ArrayList<>(presenter.getCamera())));
                finish();
                return;
            }
        }
        if (EventBus.getDefault().hasSubscriberForEvent(PublishSuccessEvent.class)) {
            EventBus.getDefault().post(new PublishSuccessEvent());
        }
        AppUtils.closeEditPage();
    }

    @Override
    public void onSegmentSuccess(String segment) {
        // At the end of a segment the base moves to the row's current text, which includes the
        // last slice, so the next slices are appended after it.
        if (!CollectionUtils.isEmpty(groupAdapter.getData())) {
            if (currentIndex < groupAdapter.getItemCount()) {
                if (groupAdapter.getData().get(currentIndex) != null) {
                    currentContent = groupAdapter.getData().get(currentIndex).getContent();
                }
            }
        }
    }

    /**
     * Rebinds the row's child selection, recomputes the group flag and refreshes the avatar
     * counts.
     */
    @Override
    public void onSelectChildPhoto(int position) {
        groupAdapter.notifyItemChanged(position, NewPublishGroupAdapter.PAYLOAD_CHILD_SELECT);
        updatePersonSelect(position);
        refreshAvatarCounts();
    }

    @Override
    public void onSliceSuccess(String s) {
        setSliceContent(s);
    }

    @Override
    public void onStartAudio() {
        // Captures the row's text when recording starts, so slices are appended to what the user
        // had already typed.
        if (!CollectionUtils.isEmpty(groupAdapter.getData())) {
            if (currentIndex < groupAdapter.getItemCount()) {
                if (groupAdapter.getData().get(currentIndex) != null) {
                    currentContent = groupAdapter.getData().get(currentIndex).getContent();
                }
            }
        }
    }

    /**
     * These lifecycle and key overrides only wrap the super call with tracing-agent hooks; the
     * behaviour comes from the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, NewPublishActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(NewPublishActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(NewPublishActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(NewPublishActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(NewPublishActivity.class.getName());
        super.onStop();
    }

    public static final class NewIntentFactory {
        private NewIntentFactory() { }

        public final Intent createIntent(Context context, long date, boolean singleResult) {
            Intent intent = new Intent(context, NewPublishActivity.class);
            intent.putExtra("single_result", singleResult);
            intent.putExtra("date", date);
            return intent;
        }

        /**
         * Stores both maps statically before building the intent, so the maps never pass through
         * the intent. onInitView takes them back and uses the selection map's presence to choose
         * the class flow.
         */
        public final Intent createClassIntent(Context context, HashMap<Integer, ArrayList<Object>> selectHashMap, HashMap<Integer, ArrayList<Object>> unSelectHashMap, String classId) {
            StashHolder.stashIndexMap(selectHashMap);
            StashHolder.stashGroupMap(unSelectHashMap);
            Intent intent = new Intent(context, NewPublishActivity.class);
            intent.putExtra("classId", classId);
            return intent;
        }
    }
}
