/*
 * Shows a horizontally paged image viewer with a strip of faces for the current page. newIntent
 * puts the index and nickname in the intent and the PhotoFeatureItem list in StashHolder.
 * onInitView takes the list and has SingleImagePresenter convert it. onSingleImageComplete then
 * builds the SingleImageAdapter and jumps to the start index. The adapter reports each page's
 * faces and drawing view, which are kept only for currentIndex. The face strip, drawView and
 * full-screen mode share faceRelations and the face adapter's selected position.
 */
package com.soldelix.bizteacher.ui.single;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.dialog.FaceRelationDialog;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.widget.DrawAvatarPhotoView;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.bizteacher.adapter.FaceListAdapter;
import com.soldelix.bizteacher.adapter.SingleImageAdapter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;
import statusbar.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class SmartImageActivity extends MvpActivity<SingleImagePresenter> implements SingleImageView {
    public NBSTraceUnit _nbs_trace;
    private TextView titleText;
    private TextView nicknameText;
    private TextView indexText;
    private ImageView iconView;
    private LinearLayout infoButton;
    private RecyclerView faceRecycler;
    private RecyclerView imageRecycler;
    private LinearLayout footerLayout;
    private ConstraintLayout rootLayout;
    private FrameLayout bottomBar;

    /**
     * Null until the presenter delivers; showInfoDialog checks it before indexing.
     */
    private List<SingleImageItem> images;
    /**
     * Created once in onInitView and given to FaceListAdapter, which reads this same list, so it
     * is refilled in place and never reassigned.
     */
    private List<FaceRelationItem> faceRelations;
    private LinearLayoutManager layoutManager;
    private FaceListAdapter faceAdapter;
    private SingleImageAdapter imageAdapter;
    /**
     * Drawing view of the current page, as last reported through onFaceSelected; null until the
     * first report.
     */
    private DrawAvatarPhotoView drawView;
    /**
     * Page requested by the caller, read from the index extra with 0 as the default.
     */
    private int startIndex;
    /**
     * Page shown now. It is set to startIndex on load and updated whenever a scroll settles on a
     * different page.
     */
    private int currentIndex;

    /**
     * Flipped by toggleFullScreen and forced off when the adapter reports image type 1.
     */
    private boolean fullScreen = false;

    /**
     * Opens the dialog for the item at currentIndex, the page settled on screen. It does nothing
     * before images load or when the list is empty.
     */
    private void showInfoDialog(View view) {
        if (CollectionUtils.isEmpty(images)) {
            return;
        }
        new FaceRelationDialog(this, images.get(currentIndex), faceRelations).show();
    }

    /**
     * Only relations of type 2 or 3 can be selected; a tap on any other type leaves selection and
     * drawing unchanged. The whole strip is redrawn so the previous highlight clears.
     */
    private void onFaceItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (this.faceRelations.get(position).getType() == 2 || this.faceRelations.get(position).getType() == 3) {
            this.faceAdapter.setSelectedPosition(position);
            if (this.imageAdapter != null && this.drawView != null) {
                this.drawView.selectItem(this.faceRelations.get(position));
            }

            this.faceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any child click in the image adapter lands here; adapter, view and position are ignored and
     * the mode simply flips.
     */
    private void toggleFullScreen(BaseQuickAdapter adapter, View view, int position) {
        this.fullScreen = !this.fullScreen;
        this.updateFullScreenUi();
    }

    /**
     * Clears and refills faceRelations in place because faceAdapter reads that list. The selection
     * is pushed only for two or more faces: items of size 3 with selected 1 mark index 1, while a
     * single face keeps the adapter's earlier position. Null or empty items leave the strip empty.
     */
    private void updateFaces(List<FaceRelationItem> items, int selected) {
        this.faceRelations.clear();
        if (!CollectionUtils.isEmpty(items)) {
            this.faceRelations.addAll(items);
            if (items.size() > 1) {
                this.faceAdapter.setSelectedPosition(selected);
            }
        }
        this.faceAdapter.notifyDataSetChanged();
    }

    private void updateFullScreenUi() {
        this.imageAdapter.setShowFaceTags(this.fullScreen);
        // drawView is touched only when faces exist and the selected position lies inside the
        // list. For example, selected 2 with two faces skips this block.
        if (this.drawView != null && !CollectionUtils.isEmpty(this.faceRelations) && this.faceAdapter != null && this.faceAdapter.getSelectedPosition() < this.faceRelations.size()) {
            this.drawView.setFull(this.fullScreen);
            // Entering full screen clears the drawn selection; leaving it redraws the face the
            // strip still has selected.
            if (this.fullScreen) {
                this.drawView.selectItem(null);
            } else {
                this.drawView.selectItem(this.faceRelations.get(this.faceAdapter.getSelectedPosition()));
            }
        }
        this.toolbar.setVisibility(this.fullScreen ? View.GONE : View.VISIBLE);
        this.rootLayout.setBackgroundColor(AppUtils.getColor(this.fullScreen ? ColorIds.bg_full_screen : ColorIds.bg_normal));
        this.bottomBar.setVisibility(this.fullScreen ? View.GONE : View.VISIBLE);
        // Visibility is toggled only when the nickname has text, so an empty nickname stays hidden
        // after leaving full screen.
        if (!TextUtils.isEmpty(this.nicknameText.getText())) {
            this.nicknameText.setVisibility(this.fullScreen ? View.GONE : View.VISIBLE);
        }

        // The status bar takes the same colour as the root background and is hidden only in full
        // screen.
        if (this.fullScreen) {
            StatusBarUtils.setStatusBarColor(this, AppUtils.getColor(ColorIds.bg_full_screen));
            StatusBarUtils.hideStatusBar(this);
        } else {
            StatusBarUtils.setStatusBarColor(this, AppUtils.getColor(ColorIds.bg_normal));
            StatusBarUtils.showStatusBar(this);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateIndexText(int index) {
        // Shows a 1-based position over the adapter's item count, e.g. index 0 of 5 items gives
        // 1/5. imageAdapter must already exist.
        this.indexText.setText((index + 1) + "/" + this.imageAdapter.getData().size());
    }

    /**
     * The items travel through StashHolder rather than the intent extras and are taken back in
     * onInitView. Only the index and nickname are extras.
     */
    public static Intent newIntent(Context context, int index, List<PhotoFeatureItem> items, String nickname) {
        Intent intent = new Intent(context, SmartImageActivity.class);
        intent.putExtra("index", index);
        StashHolder.stashItems(items);
        intent.putExtra("nickname", nickname);
        return intent;
    }

    @Override
    protected SingleImagePresenter onCreatePresenter() {
        return new SingleImagePresenter(this);
    }

    /**
     * Uses views that onInitData looks up, so the base activity must call onInitData before this
     * method.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        Intent intent = getIntent();
        this.startIndex = intent.getIntExtra("index", 0);
        this.infoButton.setOnClickListener(v -> this.showInfoDialog(v));
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        this.imageRecycler.setLayoutManager(this.layoutManager);
        //去除闪烁
        SimpleItemAnimator animator = (SimpleItemAnimator) this.imageRecycler.getItemAnimator();
        // The cast assumes the RecyclerView still has its default SimpleItemAnimator. Change
        // animations matter here because the scroll listener calls notifyItemChanged on each newly
        // settled page.
        animator.setSupportsChangeAnimations(false);
        // Snapping settles each fling on one page, which lets the first completely visible
        // position stand for the current page.
        PagerSnapHelper helper = new PagerSnapHelper();
        helper.attachToRecyclerView(this.imageRecycler);
        this.imageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling stops. findFirstCompletelyVisibleItemPosition returns
                // -1 when no page is fully visible, and a settle on the same page is ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstPosition = SmartImageActivity.this.layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstPosition >= 0 && SmartImageActivity.this.currentIndex != firstPosition) {
                        // The rebind runs on a later layout pass, after currentIndex below already
                        // holds firstPosition. A callback compared against currentIndex, as
                        // onFaceSelected is, therefore matches the new page.
                        SmartImageActivity.this.imageAdapter.notifyItemChanged(firstPosition);
                        SmartImageActivity.this.currentIndex = firstPosition;
                        SmartImageActivity.this.updateIndexText(SmartImageActivity.this.currentIndex);
                    }
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        this.faceRecycler.setLayoutManager(linearLayoutManager);
        this.faceRecycler.setHasFixedSize(true);
        // The list is created before the adapter so both share one list.
        this.faceRelations = new ArrayList<>();
        this.faceAdapter = new FaceListAdapter(this.faceRelations);
        this.faceAdapter.setOnItemClickListener((adapter, view, position) -> this.onFaceItemClick(adapter, view, position));
        this.faceRecycler.setAdapter(this.faceAdapter);
        ArrayList<PhotoFeatureItem> chargedItems = StashHolder.takeItems();
        // With no stashed items the presenter is never called, so no image adapter is set and the
        // index text stays blank.
        if (!CollectionUtils.isEmpty(chargedItems)) {
            presenter.loadImages(chargedItems);
        }
        String nickname = getIntent().getStringExtra("nickname");
        if (!TextUtils.isEmpty(nickname)) {
            nicknameText.setText(nickname);
        }
        // The nickname row is hidden when the extra is missing or empty.
        nicknameText.setVisibility(TextUtils.isEmpty(nickname) ? View.GONE : View.VISIBLE);
        footerLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and looks up every view field that onInitView and the later
        // callbacks use.
        setContentView(ResourceIds.activity_smart_image);
        initToolbar();
        titleText = findViewById(IdRes.tv_title);
        imageRecycler = findViewById(IdRes.rv_images);
        faceRecycler = findViewById(IdRes.rv_faces);
        iconView = findViewById(IdRes.iv_icon);
        infoButton = findViewById(IdRes.ll_info);
        indexText = findViewById(IdRes.tv_index);
        nicknameText = findViewById(IdRes.tv_nickname);
        bottomBar = findViewById(IdRes.fl_bottom);
        footerLayout = findViewById(IdRes.ll_footer);
        rootLayout = findViewById(IdRes.cl_root);
    }

    @Override
    public void onSingleImageComplete(List<SingleImageItem> images) {
        this.images = images;
        // A new adapter is built on each delivery, over the list the presenter returned.
        this.imageAdapter = new SingleImageAdapter(this.images);
        this.imageAdapter.setFaceListener(new SingleImageAdapter.FaceSelectListener() {
            @Override
            public void onFaceSelected(List<FaceRelationItem> items, DrawAvatarPhotoView view, int position, int selected) {
                // Reports from pages other than currentIndex, such as a neighbour bound ahead of
                // time, are dropped, so drawView always belongs to the settled page.
                if (SmartImageActivity.this.currentIndex == position) {
                    SmartImageActivity.this.drawView = view;
                    SmartImageActivity.this.updateFaces(items, selected);
                }
            }

            @Override
            public void onImageTypeChanged(int type) {
                // Type 1 forces full screen off and restores the normal toolbar, background and
                // status bar.
                if (type == 1) {
                    SmartImageActivity.this.fullScreen = false;
                    SmartImageActivity.this.updateFullScreenUi();
                }
            }
        });
        this.imageAdapter.setOnItemChildClickListener((adapter, view, position) ->
                this.toggleFullScreen(adapter, view, position));
        this.imageRecycler.setAdapter(this.imageAdapter);
        // Title, icon, scroll and index text are set only for a non-empty list; otherwise
        // currentIndex keeps its value and the index text stays blank.
        if (!CollectionUtils.isEmpty(images)) {
            this.titleText.setText(getString(StringIds.smart_image_title));
            this.iconView.setImageResource(DrawableIds.ic_info);
            this.imageAdapter.notifyDataSetChanged();
            // Jumps to startIndex without a smooth scroll, so currentIndex and the index text are
            // set here directly instead of by the scroll listener.
            this.layoutManager.scrollToPosition(this.startIndex);
            this.currentIndex = this.startIndex;
            this.updateIndexText(this.currentIndex);
        }
    }

    /**
     * Returns the activity itself as the Context.
     */
    public Context getContext() {
        return this;
    }

    /**
     * NBS AutoInstrumentation Begin
     * For Activity Bytecode Instrumentation
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Starts a trace named after this class before super.onCreate runs the base setup, then
        // marks the end of creation.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Records the key press under the class name before normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onRestart()
    {
        // Restart, resume and start are each wrapped in begin and end markers around the super
        // call.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    @Override
    public void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    @Override
    public void onStart()
    {
        // Reports the start and stop of this activity to the state monitor by class name.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
    /**
     * NBS AutoInstrumentation Finish.
     */
}
