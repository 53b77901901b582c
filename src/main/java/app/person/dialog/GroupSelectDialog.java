/*
 * Shows a fullscreen dialog with two three-column grids. The first holds groups picked by id, or
 * orphan groups when no ids are set; the second holds candidate groups read with state 1.
 * setSelection updates the title through refreshTitle, whose loadGroups reads the repositories on
 * a ThreadManager worker and posts the lists back to the main thread. There a DiffUtil pass
 * updates the first grid and the candidate grid is replaced. With a GroupSelectListener, confirm
 * reports chosen items through onSelectGroup, resetting picked candidates to state 0 first;
 * without one, close and new-name buttons replace confirm. Views and adapters exist only after
 * onCreate.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.adapter.CombineSelectAdapter;
import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.resource.ColorIds;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.fentevia.FenteViaManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog that lets the user choose groups to combine.
 */
public class GroupSelectDialog extends LoadingDialog {

    /** Selected-group list. */
    private RecyclerView selectedList;

    /** Empty placeholder for selected groups. */
    private TextView emptyView;

    /** Shortcut to the name-import flow. */
    private TextView newNameButton;

    /** Close button shown when no listener is set. */
    private TextView closeButton;

    /** Confirm button shown when a listener is set. */
    private TextView clearButton;

    /** Title text above the dialog body. */
    private TextView titleText;

    /** Hint text above the dialog body. */
    private TextView hintText;

    /** Candidate-group list. */
    private RecyclerView groupList;

    /** Candidate-list hint text. */
    private TextView listHint;

    /** Area outside the panel that closes the dialog. */
    private View bottomBar;

    /** Search keyword. */
    private String searchKeyword;

    /** Whether the all-selected title is shown. */
    private boolean allSelected;

    /** Confirmation dialog for delete or clear actions. */
    private ConfirmDialog confirmDialog;

    /** Candidate-group adapter. */
    private CombineSelectAdapter candidateAdapter;

    /** Selected-group adapter. */
    private CombineSelectAdapter selectedAdapter;

    /** Group relation reader. */
    private GroupRelationDao groupRepository = GroupDataManager.getInstance().getTaskHelper();

    /** Group reader. */
    private GroupDao photoRepository = GroupDataManager.getInstance().getFeatureHelper();

    /** Selection callback. */
    private GroupSelectListener listener;

    /** Optional click handler for the close button. */
    private View.OnClickListener clickListener;

    /** Ids of the groups to list. */
    private Set<Integer> selectedIds = new HashSet<>();

    /**
     * Group-selection callback.
     */
    public interface GroupSelectListener {
        /**
         * Called when a candidate name should be cleared instead of assigned.
         *
         * @param item Candidate item that should be cleared.
         */
        void onClearName(CombineItem item);

        /**
         * Called when combination names are confirmed.
         *
         * @param items Selected combination items.
         */
        void onSelectGroup(List<CombineItem> items);
    }

    /**
     * Creates a management-mode dialog without a callback.
     */
    public GroupSelectDialog(Context context) {
        // Leaves listener null, so onCreate shows the close and new-name buttons and hides confirm
        // and the title close view.
        super(context, FlagIds.full_screen_dialog);
    }

    /**
     * Creates a dialog in either management mode or selection mode.
     *
     * @param context Host context.
     * @param listener Optional selection callback.
     */
    public GroupSelectDialog(Context context, GroupSelectListener listener) {
        super(context, FlagIds.full_screen_dialog);
        // A null listener here behaves like the one-argument constructor; both adapters receive
        // this same listener in onCreate.
        this.listener = listener;
    }

    /**
     * Chooses by which grid holds selections. No selection at all shows a toast. First-grid picks
     * alone are reported, with confirmation when there is more than one. Candidate picks are reset
     * on a worker thread, skipping confirmation only when exactly one candidate and no first-grid
     * item is picked.
     */
    private void onConfirmClick(View v) {
        if (candidateAdapter.getSelectedItems().isEmpty()) {
            if (selectedAdapter.getSelectedItems().isEmpty()) {
                ToastHelper.getInstance().showShortToast(getContext(), StringIds.select_group_empty);
            } else if (selectedAdapter.getSelectedItems().size() > 1) {
                // The confirmation dialog is built for each request, so its positive button is
                // bound to onDeleteConfirmed here, or onClearConfirmed below.
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
                builder.setTitle(StringIds.select_group_confirm_title);
                builder.setMessage(StringIds.select_group_confirm_message);
                builder.setPositiveButton(StringIds.common_confirm, this::onDeleteConfirmed);
                builder.setNegativeButton(StringIds.common_cancel, (dialog, which) -> dialog.dismiss());
                confirmDialog = builder.create();
                confirmDialog.show();
            } else {
                // A single first-grid pick is reported without asking for confirmation.
                notifySelected(selectedAdapter.getSelectedItems());
            }
        } else {
            // Exactly one candidate and nothing in the first grid goes straight to
            // clearSingleName, which also removes that group's owner data; any other mix is
            // confirmed and handled by clearAll.
            if (selectedAdapter.getSelectedItems().isEmpty() && candidateAdapter.getSelectedItems().size() == 1) {
                // Runs off the main thread because clearSingleName writes through the
                // repositories; it posts its own result back to the main thread.
                ThreadManager.getInstance().execute(this::clearSingleName);
            } else {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
                builder.setTitle(StringIds.select_group_confirm_title);
                builder.setMessage(StringIds.select_group_confirm_message);
                builder.setPositiveButton(StringIds.common_confirm, this::onClearConfirmed);
                builder.setNegativeButton(StringIds.common_cancel, (dialog, which) -> dialog.dismiss());
                confirmDialog = builder.create();
                confirmDialog.show();
            }
        }
    }

    private void onCloseClick(View v) {
        // The dialog and its adapters outlive dismiss, since onCreate builds them once, so
        // selections are emptied here rather than carried into the next showing.
        clearSelections();
        dismiss();
    }

    private void notifySelected(List<CombineItem> items) {
        // Every confirm path ends here, so the dialog always closes after reporting, and closes
        // without reporting when there is no listener.
        if (listener != null) {
            listener.onSelectGroup(items);
        }
        dismiss();
    }

    private void onNewNameClick(View v) {
        // Starts HandleNameActivity from the clicked view's context, then closes the dialog.
        Context context = v.getContext();
        Intent intent = HandleNameActivity.newIntent(context);
        context.startActivity(intent);
        dismiss();
    }

    /**
     * Appends one combined item per member, running a separate unpublished-count query for each,
     * then sorts the whole list, so items already in it are re-sorted too. An empty member list
     * leaves the list unchanged.
     */
    private void fillCombineItems(List<CombineItem> list, List<GroupMember> friendInfos) {
        for (GroupMember friendInfo : friendInfos) {
            CombineItem item = new CombineItem();
            item.setGroupId(friendInfo.getGroupId());
            item.setUserId(friendInfo.getUserId());
            item.setCoverPath(friendInfo.getCoverPath());
            item.setCreateTime(friendInfo.getCreateTime());
            item.setCombine(true);
            item.setWaitPublishCount(groupRepository.countUnpublishedByGroup(friendInfo.getGroupId()));
            list.add(item);
        }
        Collections.sort(list);
    }

    /**
     * An empty id set lists orphan groups instead of specific ids. Candidates are the members
     * findTypeZeroByState returns for state 1. The diff is computed on the main thread against the
     * adapter's current items and applied there right away.
     */
    private void loadGroups() {
        final List<CombineItem> newItems = new ArrayList<>();
        List<CombineItem> newCandidates = new ArrayList<>();
        List<GroupMember> singles;
        if (CollectionUtils.isEmpty(selectedIds)) {
            singles = photoRepository.findOrphanGroups();
        } else {
            // With ids set, each id is looked up on its own and ids with no stored member are
            // dropped, so the grid can hold fewer items than the title count.
            singles = new ArrayList<>();
            for (Integer id : selectedIds) {
                GroupMember member = photoRepository.getByGroupId(id);
                if (member != null) {
                    singles.add(member);
                }
            }
        }
        fillCombineItems(newItems, singles);
        List<GroupMember> friendInfos = photoRepository.findTypeZeroByState(1);
        fillCombineItems(newCandidates, friendInfos);
        // The diff reads selectedAdapter.getItems() as the old list, so it must run on the main
        // thread and before applyGroupData replaces those items; computing it after replaceItems
        // would compare the new list with itself.
        ThreadManager.getInstance().runOnMainThread(() -> {
            final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Matching relies on CombineItem.equals between the adapter's current item and
                    // the freshly built one.
                    return selectedAdapter.getItems().get(oldItemPosition).equals(newItems.get(newItemPosition));
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                @Override
                public int getOldListSize() {
                    return selectedAdapter.getItems().size();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Returning false makes every item matched by areItemsTheSame dispatch a
                    // change, so all kept cells rebind with their fresh unpublished counts.
                    return false;
                }
            });
            applyGroupData(newItems, result, newCandidates);
        });
    }

    /**
     * Positive button for a multi-item first-grid selection; those items are reported unchanged.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifySelected(selectedAdapter.getSelectedItems());
    }

    /**
     * Reports the cleared item first, then the whole candidate selection through notifySelected,
     * which also dismisses.
     */
    private void notifyCleared(CombineItem item) {
        if (listener != null) {
            listener.onClearName(item);
        }
        notifySelected(candidateAdapter.getSelectedItems());
    }

    /**
     * Runs on a worker thread and expects exactly one candidate selected, which onConfirmClick
     * guarantees before calling it. The group's state is reset to 0. When the item also has a user
     * id, that group's owners and relations, the stored user and its cached groups are removed,
     * each for that single id.
     */
    private void clearSingleName() {
        CombineItem item = candidateAdapter.getSelectedItems().get(0);
        photoRepository.updateState(item.getGroupId(), 0);
        if (!TextUtils.isEmpty(item.getUserId())) {
            Set<Integer> gidSet = new HashSet<>();
            Set<String> userIdSet = new HashSet<>();
            gidSet.add(item.getGroupId());
            userIdSet.add(item.getUserId());
            photoRepository.clearOwners(gidSet);
            groupRepository.resetGroups(gidSet);
            FenteViaManager.getInstance().getDao().deleteUsers(userIdSet);
            GroupNamedUtils.removeCachedGroups(userIdSet);
        }
        // Listener calls and dismiss must happen on the main thread, so the result is posted
        // there.
        ThreadManager.getInstance().runOnMainThread(() -> notifyCleared(item));
    }

    private void notifyResult(List<CombineItem> items) {
        notifySelected(items);
    }

    /**
     * Worker-thread step behind the confirmation dialog. Only candidate groups are reset to state
     * 0; first-grid picks are appended untouched and reported together with them.
     */
    private void clearAll() {
        // Copied so the addAll below leaves the list returned by getSelectedItems unchanged.
        final List<CombineItem> actions = new ArrayList<>(candidateAdapter.getSelectedItems());
        for (CombineItem item : actions) {
            photoRepository.updateState(item.getGroupId(), 0);
        }
        actions.addAll(selectedAdapter.getSelectedItems());
        ThreadManager.getInstance().runOnMainThread(() -> notifyResult(actions));
    }

    private void onClearConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        ThreadManager.getInstance().execute(this::clearAll);
    }

    private void applyGroupData(List<CombineItem> newItems, DiffUtil.DiffResult result,
            List<CombineItem> newCandidates) {
        // An empty result shows the placeholder in place of the first grid.
        if (CollectionUtils.isEmpty(newItems)) {
            emptyView.setVisibility(View.VISIBLE);
            selectedList.setVisibility(View.GONE);
        } else {
            selectedAdapter.replaceItems(newItems);
            // Dispatching right after replaceItems lets the adapter apply the inserts, removals
            // and changes the diff computed against the old rows.
            result.dispatchUpdatesTo(selectedAdapter);
            emptyView.setVisibility(View.GONE);
            selectedList.setVisibility(View.VISIBLE);
        }

        // No candidates hides both the candidate grid and its hint.
        if (CollectionUtils.isEmpty(newCandidates)) {
            groupList.setVisibility(View.GONE);
            listHint.setVisibility(View.GONE);
        } else {
            candidateAdapter.replaceItems(newCandidates);
            emptyView.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
            listHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the dialog title and list content.
     */
    @SuppressLint("CheckResult")
    public void refreshTitle() {
        // A non-empty keyword always takes priority over the count title; allSelected only matters
        // when there is no keyword.
        if (TextUtils.isEmpty(searchKeyword)) {
            if (allSelected) {
                titleText.setText(StringIds.select_group_all_title);
                hintText.setText(StringIds.select_group_all_hint);
            } else {
                // Counts the ids passed to setSelection, not the members actually found for them.
                String faceCount = String.valueOf(selectedIds.size());
                String prefix = AppUtils.getString(StringIds.select_group_count_prefix);
                String sufix = AppUtils.getString(StringIds.select_group_count_suffix);
                // The span covers the count between prefix and suffix, starting after the prefix
                // and one space. A five-character prefix with count "12" gives 6 to 8, exactly the
                // two digits.
                int startPos = prefix.length() + 1;
                int endPos = prefix.length() + faceCount.length() + 1;
                SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
                builder.append(" ").append(faceCount).append(" ").append(sufix);
                CharacterStyle style = CharacterStyle.wrap(new ForegroundColorSpan(AppUtils.getColor(ColorIds.count_highlight)));
                builder.setSpan(style, startPos, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                titleText.setText(builder);
            }
        } else {
            String titleStr = AppUtils.getFormattedString(StringIds.select_group_search_title, searchKeyword);
            titleText.setText(titleStr);
        }
        // Titles are set synchronously and the lists then reload on a worker; titleText is touched
        // first, so onCreate must already have run.
        ThreadManager.getInstance().execute(this::loadGroups);
    }

    /**
     * Updates the groups to list.
     *
     * @param selected Group ids to list.
     * @param select Whether the all-selected title is shown.
     */
    public void setSelection(Set<Integer> selected, boolean select) {
        // Keeps the caller's set itself, not a copy, so later changes to it show up at the next
        // refresh.
        selectedIds = selected;
        allSelected = select;
        refreshTitle();
    }

    /**
     * Updates the search keyword.
     *
     * @param key Search keyword.
     */
    public void setKeyword(String key) {
        // Only stored; the title reflects it at the next refreshTitle or setSelection call.
        searchKeyword = key;
    }

    /**
     * Clears the current local selection adapters.
     */
    public void clearSelections() {
        selectedAdapter.getSelectedItems().clear();
        candidateAdapter.getSelectedItems().clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialog_group_select);
        Window window = getWindow();
        // Without a window the method returns before any view or adapter is bound.
        if (window == null) {
            return;
        }
        // Fills the screen and anchors the content at the bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);

        selectedList = findViewById(IdRes.rv_selected);
        emptyView = findViewById(IdRes.tv_empty);
        newNameButton = findViewById(IdRes.tv_new_name);
        closeButton = findViewById(IdRes.tv_close);
        clearButton = findViewById(IdRes.tv_sure);
        TextView titleCloseView = findViewById(IdRes.tv_title_close);
        titleText = findViewById(IdRes.tv_title);
        hintText = findViewById(IdRes.tv_desc);
        groupList = findViewById(IdRes.rv_candidates);
        listHint = findViewById(IdRes.tv_candidate_hint);
        bottomBar = findViewById(IdRes.v_bottom);

        // Visibility depends only on listener: without one, new-name and close are shown; with
        // one, confirm and the title close view are shown.
        newNameButton.setVisibility(listener == null ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(listener == null ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(listener == null ? View.GONE: View.VISIBLE);
        titleCloseView.setVisibility(listener == null ? View.GONE: View.VISIBLE);
        titleCloseView.setOnClickListener(this::onCloseClick);
        // The outside area and the title close view share onCloseClick, so both clear selections
        // before closing.
        bottomBar.setOnClickListener(this::onCloseClick);
        newNameButton.setOnClickListener(this::onNewNameClick);
        if (clickListener != null) {
            closeButton.setOnClickListener(clickListener);
        } else {
            closeButton.setOnClickListener(this::onCloseClick);
        }

        selectedAdapter = new CombineSelectAdapter(listener);
        candidateAdapter = new CombineSelectAdapter(listener);

        clearButton.setOnClickListener(this::onConfirmClick);
        // Each grid gets its own GridLayoutManager because a layout manager can belong to only one
        // RecyclerView.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        selectedList.setLayoutManager(layoutManager);
        selectedList.setAdapter(selectedAdapter);
        groupList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        groupList.setAdapter(candidateAdapter);
    }
}
