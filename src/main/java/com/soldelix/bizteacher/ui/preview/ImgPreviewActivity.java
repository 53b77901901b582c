/*
 * Shows photos in a swipeable pager with a horizontal thumbnail strip, optional deletion and drag
 * reordering, and hands the edited list back to the caller. The list goes in and comes out through
 * the static pendingPhotos field, not the intent: newIntent stores a copy, onInitView takes and
 * clears it, finishWithResult stores the edited list, and obtainResult takes it once. The pager
 * adapter holds the activity's own photos list, so deletions and moves change what it shows. With
 * a group id, ImgPreviewPresenter loads per-photo states, matched to photos by md5, which set the
 * select button's text and feed the detail dialog.
 */
package com.soldelix.bizteacher.ui.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.bizgroup.dialog.PhotoInfoDialog;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.bizteacher.adapter.PhotoFeatureAdapter;
import com.soldelix.tonot.uibase.activities.MvpActivity;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImgPreviewActivity extends MvpActivity<ImgPreviewPresenter> implements ImgPreviewView {

    /**
     * Per-photo states from the presenter; null until onSingleImageComplete, and the select button
     * and the detail dialog do nothing until then.
     */
    private List<SingleImageItem> selectionStates;

    private ViewPager viewPager;
    private RecyclerView thumbList;
    private TextView pageIndicator;
    private TextView selectButton;
    private ConstraintLayout rootLayout;
    private TextView titleView;
    private FrameLayout bottomContainer;

    /**
     * Static hand-off slot for the photo list in both directions between the caller and this
     * screen; null when nothing is pending.
     */
    private static  List<PhotoFeatureItem> pendingPhotos;
    private PhotoFeatureAdapter thumbAdapter;
    private LinearLayoutManager thumbLayoutManager;
    private PhotoPagerAdapter pagerAdapter;

    private static String nameExtraKey = "name";
    private static String fromExtraKey = "from";
    /**
     * -1 means no group: the select button is hidden and no states are loaded.
     */
    private int groupId;
    private String name;
    /**
     * Equal to FROM_UPLOAD, this hides the delete action and leaves the strip without drag
     * reordering.
     */
    private int fromType;
    public static int FROM_UPLOAD = 1;

    private ArrayList<PhotoFeatureItem> photos = new ArrayList<>();
    private int currentPosition;
    /**
     * One flag for all pages, so pages built later start in the current mode.
     */
    private boolean fullScreen;

    private ItemTouchHelper itemTouchHelper;

    /**
     * The three overloads differ only in extras (none, a title name, or a from type); each
     * overwrites any pending list with a copy of items.
     */
    public static Intent newIntent(Context context, int popPosition, ArrayList<PhotoFeatureItem> items, int groupId) {
        Intent intent = new Intent(context, ImgPreviewActivity.class);
        intent.putExtra("pop", popPosition);
        pendingPhotos = new ArrayList<>(items);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    public static Intent newIntent(Context context, int popPosition, ArrayList<PhotoFeatureItem> items, int groupId, String name) {
        Intent intent = new Intent(context, ImgPreviewActivity.class);
        intent.putExtra("pop", popPosition);
        pendingPhotos = new ArrayList<>(items);
        intent.putExtra("group_id", groupId);
        intent.putExtra(nameExtraKey, name);
        return intent;
    }

    public static Intent newIntent(Context context, int popPosition, ArrayList<PhotoFeatureItem> items, int groupId, int from) {
        Intent intent = new Intent(context, ImgPreviewActivity.class);
        intent.putExtra("pop", popPosition);
        pendingPhotos = new ArrayList<>(items);
        intent.putExtra("group_id", groupId);
        intent.putExtra(fromExtraKey, from);
        return intent;
    }

    /**
     * Returns the list left by finishWithResult and empties the slot, so a second call gets an
     * empty list. A null intent, or nothing pending, also gives an empty list, and a null intent
     * leaves the slot untouched.
     */
    public static ArrayList<PhotoFeatureItem> obtainResult(Intent data) {
        if (data == null) {
            return new ArrayList<>();
        }
        if (pendingPhotos != null) {
            ArrayList<PhotoFeatureItem> ret = new ArrayList<>(pendingPhotos);
            pendingPhotos.clear();
            pendingPhotos = null;
            return ret;
        }
        return new ArrayList<>();
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // A screen made again after the hand-off has no list. It closes without a result, so the
        // caller keeps its photos.
        if (pendingPhotos == null) {
            finish();
            return;
        }
        // Copying and then clearing gives this screen its own list and frees the slot for the
        // result.
        photos = new ArrayList<>(pendingPhotos);
        pendingPhotos.clear();
        pendingPhotos = null;
        // The starting page is applied here only without a group; otherwise onSingleImageComplete
        // moves to it once a matching state is found.
        currentPosition = getIntent().getIntExtra("pop", 0);
        groupId = getIntent().getIntExtra("group_id", -1);
        name = getIntent().getStringExtra(nameExtraKey);
        fromType = getIntent().getIntExtra(fromExtraKey, 0);
        // An empty list leaves the adapters unset and no listeners attached.
        if (photos == null || photos.size() ==  0) {
            return;
        }
        if (!TextUtils.isEmpty(name)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(name);
        }

        pagerAdapter = new PhotoPagerAdapter(photos);
        viewPager.setAdapter(pagerAdapter);

        thumbLayoutManager = new LinearLayoutManager(this);
        thumbLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbList.setLayoutManager(thumbLayoutManager);

        thumbAdapter = new PhotoFeatureAdapter(photos);
        thumbList.setAdapter(thumbAdapter);

        // Shows page 1 until the first page change rewrites the indicator.
        pageIndicator.setText("1/" + photos.size());
        selectButton.setVisibility(groupId == -1 ? View.GONE : View.VISIBLE);
        selectButton.setOnClickListener(this::showDetail);

        // ViewPager raises a limit below 1 to its default of 1, so neighbouring pages are still
        // built.
        viewPager.setOffscreenPageLimit(0);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPosition = position;
                pageIndicator.setText((position + 1) + "/" + photos.size());
                thumbLayoutManager.scrollToPositionWithOffset(position, AppUtils.getScreenWidth() / 2);
                thumbAdapter.setSelectedPosition(position);
                thumbAdapter.notifyItemChanged(position, 1);
                if (groupId != -1 && photos.get(currentPosition).getPhotoInfo() != null
                        && selectionStates != null) {
                    for (int i = 0; i < selectionStates.size(); i++) {
                        if (selectionStates.get(i).getPhotoInfo() != null) {
                            if (photos.get(currentPosition).getPhotoInfo().getMd5().equals(selectionStates.get(i).getPhotoInfo().getMd5())) {
                                if (selectionStates.get(i).getPublishType() == 1) {
                                    selectButton.setText(getString(StringIds.o7));
                                } else if (selectionStates.get(i).getPublishType() == 0) {
                                    selectButton.setText(getString(StringIds.m7));
                                } else {
                                    selectButton.setText(getString(StringIds.n7));
                                }
                            }
                        }
                    }
                }
            }
        });

        // Thumbnails can be dragged left or right to reorder; swipe flags are 0, so onSwiped is
        // never reached.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // The scale reset is posted so it runs on a later pass of the view's message
                // queue.
                viewHolder.itemView.post(() ->
                        viewHolder.itemView
                                .animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100)
                                .start()
                );
                // Rebuilds all pages (getItemPosition returns POSITION_NONE), then jumps without
                // animation to the photo that was showing, now at its new index.
                pagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(currentPosition, false);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The item moves one step at a time, so every photo in between shifts by one,
                // matching notifyItemMoved. currentPosition is then kept on the same photo.
                // Example: current 3, drag 1 to 4, photos at 2..4 shift left, so current becomes
                // 2; drag 3 to 0 makes current 0.
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if(from < to) {
                    for(int i = from;i < to;i++) {
                        Collections.swap(photos, i, i + 1);
                    }
                } else {
                    for(int i = from;i > to;i--) {
                        Collections.swap(photos, i, i - 1);
                    }
                }
                thumbAdapter.notifyItemMoved(from, to);
                if (currentPosition == from) {
                    currentPosition = to;
                } else if (from < currentPosition && currentPosition <= to) {
                    currentPosition--;
                } else if (to <= currentPosition && currentPosition < from) {
                    currentPosition++;
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // The held thumbnail shrinks to 80%, and clearView restores it on drop.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView
                            .animate()
                            .scaleX(0.8f)
                            .scaleY(0.8f)
                            .setDuration(100)
                            .start();
                }
            }
        });
        if (fromType != FROM_UPLOAD) {
            showRightImage(true, DrawableIds.H0);
            itemTouchHelper.attachToRecyclerView(thumbList);
        }
        thumbAdapter.setOnItemClickListener(this::goToPage);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        // With a group the states load first and their result arrives in onSingleImageComplete.
        if (groupId != -1) {
            presenter.loadPreviews(groupId);
        } else {
            viewPager.setCurrentItem(currentPosition);
        }
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.A);
        initToolbar();
        viewPager = findViewById(IdRes.qa);
        thumbList = findViewById(IdRes.W3);
        pageIndicator = findViewById(IdRes.I7);
        selectButton = findViewById(IdRes.c7);
        rootLayout = findViewById(IdRes.r);
        titleView = findViewById(IdRes.f9);
        bottomContainer = findViewById(IdRes.s0);
    }

    @Override
    protected ImgPreviewPresenter onCreatePresenter() {
        return new ImgPreviewPresenter(this);
    }

    @Override
    public void onBackPressed() {
        // The edited list is stored before the default back handling closes the screen.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onSingleImageComplete(List<SingleImageItem> selectionStates) {
        this.selectionStates = selectionStates;
        for (int i = 0; i < selectionStates.size(); i++) {
            if (photos.get(currentPosition).getPhotoInfo() != null && selectionStates.get(i).getPhotoInfo() != null
                    && photos.get(currentPosition).getPhotoInfo().getMd5().equals(selectionStates.get(i).getPhotoInfo().getMd5())) {
                viewPager.setCurrentItem(currentPosition);
                if (currentPosition == 0) {
                    if (this.selectionStates.get(i).getPublishType() == 1) {
                        selectButton.setText(getString(StringIds.o7));
                    } else if (this.selectionStates.get(i).getPublishType() == 0) {
                        selectButton.setText(getString(StringIds.m7));
                    } else {
                        selectButton.setText(getString(StringIds.n7));
                    }
                }
            }
        }
    }

    @Override
    protected void onRightImageAction(View v) {
        // Asks for confirmation before deleting the photo on screen.
        super.onRightImageAction(v);
        AlertDialog.Builder builder = new AlertDialog.Builder(ImgPreviewActivity.this);
        builder.setTitle(StringIds.e8);
        builder.setPositiveButton(StringIds.B9, this::onDeleteConfirmed);
        builder.setNegativeButton(StringIds.w9, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Opens the detail dialog for the state whose md5 matches the current photo; nothing happens
     * before the states load or when no state matches.
     */
    private void showDetail(View view) {
        if (selectionStates == null) {
            return;
        }
        PhotoFeatureItem current = photos.get(currentPosition);
        SingleImageItem singleImageItem = null;
        for (SingleImageItem state : selectionStates) {
            if (current.getPhotoInfo() != null && state.getPhotoInfo() != null
                    && current.getPhotoInfo().getMd5().equals(state.getPhotoInfo().getMd5())) {
                singleImageItem = state;
                break;
            }
        }
        if (singleImageItem == null) {
            return;
        }
        new PhotoInfoDialog(this, singleImageItem).show();
    }

    private void goToPage(int position) {
        viewPager.setCurrentItem(position);
    }

    private void onBackClick(View view) {
        finishWithResult();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Removes the current photo from the shared list. Selection stays on the same index, or
        // moves to the one before when the last photo was removed: with 3 photos, deleting index 2
        // leaves 2 and selects 1. The pager rebuilds all its pages, and removing the final photo
        // closes the screen with an empty list.
        photos.remove(currentPosition);
        thumbAdapter.notifyItemRemoved(currentPosition);
        if (currentPosition == photos.size()) {
            thumbAdapter.setSelectedPosition(currentPosition - 1);
        } else {
            thumbAdapter.setSelectedPosition(currentPosition);
        }
        pagerAdapter.notifyDataSetChanged();
        if (photos.size() == 0) {
            finishWithResult();
        } else {
            // The indicator uses the pager's own current item after the rebuild.
            pageIndicator.setText((viewPager.getCurrentItem() + 1) + "/" + photos.size());
        }
    }

    /**
     * The result intent carries no data; the edited list waits in pendingPhotos for obtainResult,
     * which also needs a non-null intent.
     */
    private void finishWithResult() {
        Intent resultIntent = new Intent();
        pendingPhotos =  new ArrayList<>(photos);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Pager over the activity's photos list, building one ImgPreviewPhotoView per page in the
     * current full-screen mode.
     */
    public class PhotoPagerAdapter extends PagerAdapter {
        private List<PhotoFeatureItem> photos;

        public PhotoPagerAdapter(List<PhotoFeatureItem> photos) {
            this.photos = photos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImgPreviewPhotoView imageView = new ImgPreviewPhotoView(container.getContext());
            imageView.setSingleImageItem(photos.get(position));
            imageView.setFull(fullScreen);
            // Tapping any page toggles full-screen mode.
            imageView.setOnClickListener(v -> toggleFullScreen(imageView, v));
            container.addView(imageView);
            return imageView;
        }

        /**
         * Flips the shared flag, hides or shows the strip, bottom bar and toolbar, switches the
         * background colour, then rebuilds all pages so each one picks up the new mode.
         */
        private void toggleFullScreen(ImgPreviewPhotoView imageView, View v) {
            fullScreen = !fullScreen;
            imageView.setFull(fullScreen);
            thumbList.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            bottomContainer.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            toolbar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
            rootLayout.setBackgroundColor(AppUtils.getColor(fullScreen ? ColorIds.d : ColorIds.z));
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public int getCount() {
            return photos != null ? photos.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, which
            // deletion, reordering and full-screen toggling rely on.
            return POSITION_NONE;
        }
    }
}
