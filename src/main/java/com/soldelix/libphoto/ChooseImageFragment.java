/*
 * Runs the photo and video picker screen. onViewCreated takes the previous selection from the
 * stash and builds the folder spinner, the four-column grid and a horizontal strip of selected
 * items that can be reordered by dragging. It then asks for storage permission; once that is
 * granted, the presenter loads media and calls showFolders. The fragment owns selectedPaths and
 * shares that same list with the grid adapter. Each toggle or deletion edits the list, rebinds
 * grid cells with a payload and updates the strip by diffing on an io thread and applying the
 * result on the main thread. The action buttons hand the list to the host activity through
 * ChooseActionCallback.
 */
package com.soldelix.libphoto;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import androidx.core.view.MenuItemCompat;

import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.GridDividerDecoration;

import com.alibaba.android.arouter.launcher.ARouter;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseImageFragment extends MvpFragment<ChooseImagePresenter> implements
        ChooseImageView,
        AdapterView.OnItemSelectedListener,
        SelectedImageAdapter.SelectionListener,
        ChooseImageAdapter.ImageActionListener {

    private ChooseImageAdapter photoAdapter;
    private ArrayAdapter<String> spinnerAdapter;
    private SelectedImageAdapter selectedAdapter;
    private FrameLayout leftPanel;
    private FrameLayout rightPanel;
    private TextView countText;
    private TextView hintText;

    /**
     * Shared with photoAdapter by reference and handed to the host on button taps; it must be
     * assigned before photoAdapter is created.
     */
    private List<String> selectedPaths;
    /**
     * Upper limit on selected items, from the "max" argument; without arguments it stays 0 and
     * every new pick is refused.
     */
    private int maxCount;
    /**
     * From the "to" argument: 1 shows the left panel and enables the adapter's same-type rule, 2
     * shows the right panel.
     */
    private int mode;
    private boolean mediaOnly;

    /**
     * Null unless the host activity implements ChooseActionCallback, in which case the action
     * buttons do nothing.
     */
    private ChooseActionCallback callback;
    private List<String> folderNames = new ArrayList<>();
    /**
     * Paths of the grid's items in grid order, stashed for the preview screen so that a grid
     * position is also an index into this list.
     */
    private ArrayList<String> previewPaths = new ArrayList<>();
    /**
     * Maps a folder name to its items, including the "ALL" key added by the presenter.
     */
    private Map<String, List<MediaItem>> folderItems = new HashMap<>();
    /**
     * Single pending diff subscription; each new one disposes the previous so that a stale diff is
     * not applied over a newer list.
     */
    private Disposable subscription;

    @Override
    public void showFolders(List<String> folders, Map<String, List<MediaItem>> folderItems) {
        this.folderNames = folders;
        this.folderItems = folderItems;
        photoAdapter.clearItems();
        spinnerAdapter.clear();
        photoAdapter.addItems(folderItems.get("ALL"));
        spinnerAdapter.addAll(folders);
        for (MediaItem item : photoAdapter.getItems()) {
            previewPaths.add(item.getPath());
        }
    }

    @Override
    protected ChooseImagePresenter onCreatePresenter() {
        return new ChooseImagePresenter(this);
    }

    @Override
    public void onImagePreview(int position, String path) {
        if (!CollectionUtils.isEmpty(previewPaths)) {
            StashHolder.stashItems(previewPaths);
            ARouter.getInstance().build("/appcommon/preview")
                .withInt("index", position)
                .navigation(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppActivity, or this cast throws ClassCastException.
        AppActivity activity = (AppActivity) getActivity();
        if (activity instanceof ChooseActionCallback) {
            callback = (ChooseActionCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(PhotoLayoutIds.chooseImageLayout, container, false);
    }

    @Override
    public void onDeleted(String path) {
        selectedPaths.remove(path);
        countText.setText(AppUtils.getFormattedString(PhotoStringIds.selectedCount, selectedPaths.size()));
        hintText.setText(AppUtils.getFormattedString(PhotoStringIds.publishCount, selectedPaths.size()));
        // With more than one path left, only that path's grid cell is rebound. With one or none,
        // the whole grid is rebound, since mode 1's selectable type depends on whether the
        // selection is empty and on its first path.
        if (selectedPaths.size() > 1) {
            for (int i = 0; i < photoAdapter.getItemCount(); i++) {
                if (photoAdapter.getItem(i).getPath().equals(path)) {
                    photoAdapter.notifyItemChanged(i, 0x02);
                    break;
                }
            }
        } else {
            photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount(), 0x02);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Replaces the grid with the chosen folder's items, then rebuilds previewPaths in the same
        // order so that preview indices match grid positions.
        photoAdapter.clearItems();
        photoAdapter.addItems(folderItems.get(folderNames.get(position)));
        photoAdapter.notifyDataSetChanged();
        previewPaths.clear();
        for (MediaItem item : photoAdapter.getItems()) {
            previewPaths.add(item.getPath());
        }
    }

    @Override
    public void onLoadFail() {
        com.winom.olog.Log.info("ChooseImageFragment", "load video fail");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar();
        setToolbarMenu(PhotoTitleIds.titleRes);
        countText = view.findViewById(PhotoViewIds.selected);
        hintText = view.findViewById(PhotoViewIds.publish);
        rightPanel = view.findViewById(PhotoViewIds.rightPanel);
        leftPanel = view.findViewById(PhotoViewIds.leftPanel);
        view.findViewById(PhotoViewIds.gallery).setOnClickListener(this::onGalleryClicked);
        view.findViewById(PhotoViewIds.tiledPhoto).setOnClickListener(this::onTiledClicked);
        view.findViewById(PhotoViewIds.publish).setOnClickListener(this::onPublishClicked);
        view.findViewById(PhotoViewIds.finish).setOnClickListener(this::onFinishClicked);
        // Must run before photoAdapter is built, since the adapter keeps this same list.
        selectedPaths = StashHolder.takeItems();
        Bundle args = getArguments();
        // Without arguments, maxCount and mode stay 0 and mediaOnly stays false, so neither
        // panel's visibility is changed below.
        if (args != null) {
            maxCount = args.getInt("max");
            mode = args.getInt("to");
            mediaOnly = args.getBoolean("media", false);
        }
        if (mode == 1) {
            leftPanel.setVisibility(View.VISIBLE);
            rightPanel.setVisibility(View.GONE);
        } else if (mode == 2) {
            leftPanel.setVisibility(View.GONE);
            rightPanel.setVisibility(View.VISIBLE);
        }
        hintText.setText(PhotoStringIds.publish);
        // The spinner is the action view of a menu item, so setToolbarMenu above must already have
        // installed that menu.
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(mToolbar.getMenu().findItem(PhotoViewIds.folderSpinner));
        spinner.setPromptId(PhotoStringIds.folderPrompt);
        spinner.setOnItemSelectedListener(this);
        spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        RecyclerView photoList = view.findViewById(PhotoViewIds.photoList);
        // Four columns, matching the adapter's quarter-screen thumbnail size.
        photoList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        photoAdapter = new ChooseImageAdapter(this, selectedPaths, mode);
        photoList.setAdapter(photoAdapter);
        photoList.addItemDecoration(new GridDividerDecoration(AppUtils.dpToPx(2.0F)));
        RecyclerView selectedList = view.findViewById(PhotoViewIds.selectedList);
        selectedList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        selectedAdapter = new SelectedImageAdapter(this);
        selectedList.setAdapter(selectedAdapter);
        // Lets the user drag items in the selected strip sideways to reorder them.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag directions are left and right and swipe flags are 0, so onSwiped never
                // fires.
                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder start, RecyclerView.ViewHolder target) {
                int fromPosition = start.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // This local shadows the field and reorders the selected adapter's list; the
                // fragment's selection is then given the same order.
                List<String> selectedPaths = selectedAdapter.getItems();
                // Both positions must lie inside the strip's list, or the move is refused.
                if (fromPosition < selectedPaths.size() && toPosition < selectedPaths.size()) {
                    // Adjacent swaps shift the item one step at a time, e.g. moving 0 to 2 in [a,
                    // b, c] gives [b, a, c] and then [b, c, a].
                    if (fromPosition < toPosition) {
                        for (int pos = fromPosition; pos < toPosition; pos++) {
                            Collections.swap(selectedPaths, pos, pos + 1);
                        }
                    } else {
                        for (int pos = fromPosition; pos > toPosition; pos--) {
                            Collections.swap(selectedPaths, pos, pos - 1);
                        }
                    }
                    selectedAdapter.notifyItemMoved(fromPosition, toPosition);
                    // The moved path is taken out of the selection and reinserted at toPosition,
                    // clamped to the list end; if the selection does not contain it, nothing
                    // changes.
                    List<String> selection = ChooseImageFragment.this.selectedPaths;
                    String moved = selectedPaths.get(toPosition);
                    if (selection.remove(moved)) {
                        selection.add(Math.min(toPosition, selection.size()), moved);
                    }
                    // Returning true tells ItemTouchHelper that the adapter has moved the item.
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Shrinks the dragged item to 80% while the drag lasts; clearView restores it.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).start();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Posted to the view's queue so the restoring animation starts after this
                // clearView call returns.
                viewHolder.itemView.post(() -> viewHolder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start());
            }
        });
        itemTouchHelper.attachToRecyclerView(selectedList);
        // Media loads only after storage permission is granted; a denial finishes the activity.
        com.yanzhenjie.permission.AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted(this::onPermissionGranted)
                .onDenied(this::onPermissionDenied)
                .start();

        // With a stashed selection, the counter is set and the strip is filled by diffing its
        // current items against a snapshot of the selection off the main thread.
        if (selectedPaths.size() > 0) {
            countText.setText(AppUtils.getFormattedString(PhotoStringIds.selectedCount, selectedPaths.size()));
            if (subscription != null) {
                subscription.dispose();
            }
            // Snapshot, so the background diff and the later setItems both see a list that later
            // toggles cannot change.
            final List<String> tempPaths = new ArrayList<>(selectedPaths);
            subscription = io.reactivex.Observable.fromCallable(() -> computeFolderDiff(tempPaths))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(diff -> applyFolderDiff(tempPaths, diff));
        }
    }

    @Override
    public void onImageToggle(int position, String path) {
        // Items longer than 120000 ms (2 minutes) are rejected, e.g. 125000 ms shows the too-long
        // toast, while exactly 120000 ms is accepted.
        if (photoAdapter.getItem(position).getDuration() > 1000 * 60 * 2) {
            ToastHelper.getInstance().showShortMessage(getActivity(), getString(PhotoStringIds.videoTooLong));
            return;
        }
        // Tapping a selected path removes it; the max-count check applies only to additions.
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else {
            // With maxCount 9 and nine paths selected, a tenth pick is refused with a toast.
            if (selectedPaths.size() >= maxCount) {
                ToastHelper.getInstance().showShortMessage(getActivity(), getString(PhotoStringIds.overMaxCount, String.valueOf(maxCount)));
                return;
            }
            // In mode 1, when the first selected path is not an image, the selection is cleared
            // first, so a non-image selection keeps only the newest pick, e.g. [a.mp4] becomes
            // [b.mp4].
            if (selectedPaths.size() > 0 && !MediaUtils.isImageFile(new ArrayList<>(selectedPaths).get(0)) && mode == 1) {
                selectedPaths.clear();
            }
            selectedPaths.add(path);
        }
        countText.setText(AppUtils.getFormattedString(PhotoStringIds.selectedCount, selectedPaths.size()));
        hintText.setText(AppUtils.getFormattedString(PhotoStringIds.publishCount, selectedPaths.size()));
        // Same rebinding rule as onDeleted: one cell when more than one path is selected,
        // otherwise the whole grid.
        if (selectedPaths.size() > 1) {
            photoAdapter.notifyItemChanged(position, 0x02);
        } else {
            photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount(), 0x02);
        }
        // Disposed first so that an older diff cannot finish after this one and overwrite the
        // strip.
        if (subscription != null) {
            subscription.dispose();
        }
        final List<String> tempPaths = new ArrayList<>(selectedPaths);
        // oldPaths snapshots the strip's current list for the diff; tempPaths becomes its new
        // list.
        final List<String> oldPaths = new ArrayList<>(selectedAdapter.getItems());
        subscription = io.reactivex.Observable.fromCallable(() -> computeSelectionDiff(oldPaths, tempPaths))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(diff -> applySelectionDiff(tempPaths, diff));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onDestroyView() {
        // Disposed before the view goes away so that no diff result reaches the destroyed strip.
        if (subscription != null) {
            subscription.dispose();
        }
        super.onDestroyView();
    }

    private void onPermissionGranted(List<String> permissions) {
        // Loads images only, or images and videos together when the "media" argument was true.
        presenter.loadVideos(mediaOnly);
    }

    private void onPermissionDenied(List<String> permissions) {
        getActivity().finish();
    }

    /**
     * Each action button passes the fragment's own list, not a copy.
     */
    private void onGalleryClicked(View view) {
        if (callback != null) {
            callback.onClickGallery(selectedPaths);
        }
    }

    private void onPublishClicked(View view) {
        if (callback != null) {
            callback.onClickPublish(selectedPaths);
        }
    }

    private void onFinishClicked(View view) {
        if (callback != null) {
            callback.onClickFinish(selectedPaths);
        }
    }

    private void onTiledClicked(View view) {
        if (callback != null) {
            callback.onClickTiledPhoto(selectedPaths);
        }
    }

    /**
     * Paths are compared by equality and contents always count as unchanged, so only inserts,
     * removals and moves reach the strip; it runs on an io thread over two snapshots.
     */
    private DiffUtil.DiffResult computeSelectionDiff(final List<String> oldPaths, final List<String> tempPaths) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldPaths.size();
            }

            @Override
            public int getNewListSize() {
                return tempPaths.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldPaths.get(oldItemPosition).equals(tempPaths.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    /**
     * The new list is set before dispatching so that rebinds triggered by the updates read the new
     * items.
     */
    private void applySelectionDiff(List<String> tempPaths, DiffUtil.DiffResult diffResult) throws Exception {
        selectedAdapter.setItems(tempPaths);
        diffResult.dispatchUpdatesTo(selectedAdapter);
    }

    /**
     * Unlike computeSelectionDiff, the old side is read from selectedAdapter at diff time rather
     * than from a snapshot.
     */
    private DiffUtil.DiffResult computeFolderDiff(final List<String> tempPaths) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return selectedAdapter.getItemCount();
            }

            @Override
            public int getNewListSize() {
                return tempPaths.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return selectedAdapter.getItems().get(oldItemPosition).equals(tempPaths.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    /**
     * Same order as applySelectionDiff: set the list first, then dispatch the updates.
     */
    private void applyFolderDiff(List<String> tempPaths, DiffUtil.DiffResult diffResult) throws Exception {
        selectedAdapter.setItems(tempPaths);
        diffResult.dispatchUpdatesTo(selectedAdapter);
    }
}
