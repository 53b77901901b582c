/*
 * Runs the mixed album editing screen. It gets a batch of photos through StashHolder, or restores
 * them from saved state, and asks MixEditPresenter to load album groups and pages. These show in a
 * horizontal group strip, a vertical page list drawn by AlbumPageBinder, and a horizontal word
 * bank strip. The presenter calls back through the AlbumEditView2 methods (onUpdateAlbumGroup,
 * then switchGroup, then onUpdateAlbumPages), and AlbumPageBinder reports page taps through
 * AlbumPageListener. Child screens return through onActivityResult keyed by the REQUEST_
 * constants, with their lists passed through StashHolder rather than the Intent; save, preview and
 * exit work runs on ThreadManager threads and returns to the main thread with runOnUiThread.
 */
package com.soldelix.bizteacher.ui.mix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import album.storage.ElementRelationInfo;
import app.data.local.WordBankInfo;
import app.data.local.WordRecordDao;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.album.download.ImportProgressDialog;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import com.soldelix.memory.R;
import app.events.EventPoster;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.adapter.WordBankAdapter;
import com.soldelix.bizteacher.model.AlbumGroupItem;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.model.WordBankItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.adapter.AlbumGroupAdapter;
import com.soldelix.bizteacher.ui.mix.albumpage.AlbumPageBinder;
import com.soldelix.bizteacher.ui.mix.albumpage.AlbumPageListener;
import com.soldelix.bizteacher.ui.wordbank.WordBankActivity;
import com.soldelix.bizteacher.ui.wordbank.album.WordBankAlbumActivity;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.SwipeListener;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as both the presenter's view contract and the page binder's listener, so the same
 * instance is handed to MixEditPresenter and to AlbumPageBinder.
 */
@NBSInstrumented
public class MixEditActivity extends MvpActivity<MixEditPresenter> implements AlbumEditView2, AlbumPageListener {
    /**
     * Request codes for startActivityForResult; each one picks a branch in onActivityResult, so
     * all six must stay distinct.
     */
    public static final int REQUEST_WORDBANK = 300;
    public static final int REQUEST_FROM_WORK_BANK = 301;
    public static final int REQUEST_SWITCH_CLASS = 200;
    public static final int REQUEST_SELECT_PHOTO = 201;
    public static final int REQUEST_SELECT_PAGE_ALL = 202;
    public static final int REQUEST_SELECT_PAGE_SINGLE = 203;
    private AlbumGroupAdapter albumGroupAdapter;
    private RecyclerView albumGroupRecycler;
    private EmptyRecyclerView pageRecycler;
    private TypedItemList pageAdapter;
    private WordBankAdapter wordBankAdapter;
    private RecyclerView wordBankRecycler;
    private TextView wordBankTitle;
    private View emptyView;
    private TextView imageModeButton;
    private TextView labelModeButton;
    private ImageView coverImage;
    private View loadingView;
    /**
     * True while pages show editable images; the swipe gestures and the mode buttons flip it, and
     * the binder is told through PAYLOAD_LABELS.
     */
    private boolean imageMode = true;
    /**
     * Makes the missing-file toast appear once per activity instance, although onUpdateAlbumPages
     * runs again on every group switch.
     */
    private boolean missingPhotosNotified = false;
    /**
     * Set on the main thread before the background save starts and cleared on the worker thread
     * once counting is done; a second save tap in between only gets a toast.
     */
    private boolean saving;
    /**
     * Timestamp from the launching Intent, -1 when absent; it is sent in TimestampEvent after a
     * successful save.
     */
    private long date = -1;
    /**
     * Set only in finishAfterSave, so the onPause that finishing triggers skips saveAllAsync after
     * the page data has already been cleared.
     */
    private boolean finishing = false;
    /**
     * Child to scroll to on the first page load; it is set to an empty string afterwards so later
     * reloads keep their scroll position.
     */
    private String childId;
    private AlbumPageBinder mixPageHelper;
    /**
     * True while a tapped page is prepared on a worker thread; onPageThumbClick ignores further
     * taps until onPageOpened clears it.
     */
    private boolean pageSelecting;
    
    @Override
    protected MixEditPresenter onCreatePresenter() {
        // The activity is passed both as the context and as the view callback.
        return new MixEditPresenter(this, this);
    }

    /**
     * Order matters here: views, adapters and AlbumPageBinder must exist before the presenter gets
     * data, because its callbacks write straight into them. On a fresh start the photos come from
     * StashHolder; after recreation the presenter restores its selection from the Bundle instead.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        showInitialLoading();
        initAlbumGroupList();
        bindModeButtons();
        initPageList();
        initWordBank();
        bindTopButtons();
        initLoadingAndCover();
        showLoadingView();
        // newIntent(Context, List) sets none of these extras, so on that path date stays -1 and
        // childId stays null.
        date = getIntent().getLongExtra("date", -1);
        childId = getIntent().getStringExtra("child_id");
        presenter.setClassId(getIntent().getStringExtra("classId"));
        presenter.setHighlightGroupId(getIntent().getStringExtra("album_id"));
        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState);
            restoreState(savedInstanceState);
        } else {
            // Takes the list that newIntent stashed just before this activity was started.
            ArrayList<PhotoInfo> photos = StashHolder.takeItems();
            setPhotosAndLoad(photos);
        }
        // Word bank tags load separately from albums; the result arrives in onLoadTagSuccess.
        presenter.requestTags();
    }

    /**
     * Sets up the toolbar and its right-hand text action, which onRightTextAction turns into the
     * class switcher.
     */
    private void showInitialLoading() {
        initToolbar();
        addRightTextView(true, getString(R.string.scan_again));
    }

    private void initAlbumGroupList() {
        albumGroupRecycler = findViewById(R.id.album_group_list);
        albumGroupRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Stays hidden until onUpdateAlbumGroup receives more than one group.
        albumGroupRecycler.setVisibility(View.GONE);
        albumGroupAdapter = new AlbumGroupAdapter(new ArrayList<>());
        albumGroupAdapter.setOnItemClickListener(this::onAlbumGroupClick);
        albumGroupRecycler.setAdapter(albumGroupAdapter);
    }

    private void initPageList() {
        pageRecycler = findViewById(R.id.page);
        emptyView = findViewById(R.id.empty_page);
        emptyView.setOnClickListener(this::onEmptyAddClick);
        pageRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        pageAdapter = new TypedItemList();
        // The binder gets the presenter as well as this listener, so page rows can call into the
        // presenter directly.
        mixPageHelper = new AlbumPageBinder(this, this, presenter);
        pageAdapter.register(AlbumPageItem.class, mixPageHelper);
        pageRecycler.setAdapter(pageAdapter);
        // The empty view shows whenever the adapter has no pages, for example after
        // onLoadDataFailed.
        pageRecycler.setEmptyView(emptyView);
        // Swiping the page list switches modes: a left swipe shows labels, a right swipe shows
        // images.
        SwipeListener.setOnSwipeListener(pageRecycler, new SwipeListener.OnSwipeListener() {
            @Override
            public void onSwipeLeft(View view) {
                switchToLabelMode();
            }

            @Override
            public void onSwipeRight(View view) {
                switchToImageMode();
            }
        });
    }

    private void initWordBank() {
        wordBankRecycler = findViewById(R.id.words_bank);
        wordBankTitle = findViewById(R.id.words_bank_title);
        wordBankAdapter = new WordBankAdapter(new ArrayList<>());
        wordBankAdapter.setOnItemClickListener(this::onWordBankItemClick);
        wordBankRecycler.setAdapter(wordBankAdapter);
        wordBankRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    private void bindTopButtons() {
        findViewById(R.id.preview_button).setOnClickListener(this::onPreviewButtonClick);
        findViewById(R.id.save_button).setOnClickListener(this::onSaveButtonClick);
    }

    /**
     * Loads the color background drawable into the cover image, cropped, through the shared image
     * loader service.
     */
    private void initLoadingAndCover() {
        loadingView = findViewById(R.id.loading_view);
        coverImage = findViewById(R.id.image_cover);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder optionsBuilder = new DisplayOptions.Builder();
        optionsBuilder.setTag(R.drawable.color_background);
        optionsBuilder.setCropped(true);
        optionsBuilder.setTarget(coverImage);
        imageLoader.display(optionsBuilder.build());
    }

    /**
     * onInitView looks up views by id, so this layout has to be in place by then.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_mix_edit);
    }

    /**
     * Stashes the photo list in StashHolder and puts only scalar values in the Intent; the date,
     * classId, child_id and album_id keys must match the ones onInitView reads.
     */
    public static Intent newIntent(Context context, List<PhotoInfo> photos, long date, String albumId, String classId, String childId) {
        Intent intent = new Intent(context, MixEditActivity.class);
        StashHolder.stashItems(photos);
        intent.putExtra("date", date);
        intent.putExtra("classId", classId);
        intent.putExtra("child_id", childId);
        intent.putExtra("album_id", albumId);
        return intent;
    }

    private void ignoreClick() {

    }

    /**
     * presenter.restoreState has already run in onInitView; this step rebuilds the selection from
     * the Bundle and reloads the albums.
     */
    private void restoreState(Bundle savedInstanceState) {
        presenter.initWithSelection(savedInstanceState);
        presenter.loadAlbums();
    }

    private void setPhotosAndLoad(ArrayList<PhotoInfo> photos) {
        presenter.setSelectedPhotos(photos);
        presenter.loadAlbums();
    }

    /**
     * Runs on a worker thread: it saves the current pages through the presenter, then opens the
     * preview on the main thread.
     */
    private void previewAllPages() {
        presenter.savePages(getPageItems());
        runOnUiThread(this::openPreview);
    }

    /**
     * Runs on a worker thread started by startSavePages, so counting edited photos stays off the
     * main thread. saving is cleared before the outcome is shown, so a new save can start at once.
     */
    private void finishSaveTask() {
        Pair<Integer, Integer> result = presenter.countEditedPhotos();
        saving = false;
        runOnUiThread(() -> handleSaveResult(result));
    }

    private void handleSaveResult(Pair<Integer, Integer> result) {
        showSaveOutcome(result);
    }

    private void trackSelectSource() {
        StatisticsUploader.reportUmengEvent("AlbumMixSelectSource");
    }

    private void trackAndSavePages() {
        StatisticsUploader.reportUmengEvent("AlbumMixSavePages");
        startSavePages();
    }

    /**
     * Success needs both result.first and result.second to be positive. E.g. (3, 2) shows the
     * success message and posts TimestampEvent with date, while (3, 0) or (0, 0) shows the failure
     * toast.
     */
    private void showSaveOutcome(Pair<Integer, Integer> result) {
        int total = result.first;
        int content = result.second;
        if (total > 0 && content > 0) {
            ToastHelper.getInstance().showShortMessage(this, AppUtils.getString2(R.string.update_label_success));
            EventBus.getDefault().post(new EventPoster.TimestampEvent(date));
        } else {
            ToastHelper.getInstance().showShortToast(this, R.string.update_label_fail);
        }
    }

    /**
     * With zero pages only a warning toast shows. Otherwise the loading dialog stays up until
     * openPreview dismisses it on the main thread.
     */
    private void previewPages() {
        if (pageAdapter.getItemCount() <= 0) {
            ToastHelper.getInstance().showShortToast(this, R.string.share_empty_warn);
            return;
        }
        showLoadingDialog();
        StatisticsUploader.reportUmengEvent("AlbumMixPreview");
        ThreadManager.getInstance().execute(this::previewAllPages);
    }

    private void onLabelModeClick(View view) {
        switchToLabelMode();
    }

    private void onImageModeClick(View view) {
        switchToImageMode();
    }

    private void onSelectAllClick(View view) {
        selectAllPages();
    }

    /**
     * Only reports an analytics event; no screen is opened.
     */
    private void onSourceClick(View view) {
        trackSelectSource();
    }

    private void onPreviewButtonClick(View view) {
        previewPages();
    }

    private void onSaveButtonClick(View view) {
        trackAndSavePages();
    }

    private void openPreview() {
        dismissLoadingDialog();
        // Passes 3, empty name and material, and index 0, where selectAllPages passes 2 and
        // selectPageForAlbum passes 1; this preview is started without a request code.
        startActivity(MixPreviewActivity.newIntent(this, getPageItems(), 3, "", "", 0));
    }

    /**
     * A tap while a save is running shows a toast instead of queueing a second task.
     */
    private void startSavePages() {
        if (saving) {
            ToastHelper.getInstance().showShortToast(this, R.string.pictures_being_saved);
        } else {
            saving = true;
            ThreadManager.getInstance().execute(this::finishSaveTask);
        }
    }

    /**
     * Tapping the group that is already selected does nothing. The loading view shows only when
     * the target group's pages are not initialised yet; onUpdateAlbumPages hides it again.
     */
    private void onAlbumGroupClick(BaseQuickAdapter adapter, View view, int position) {
        String selectedId = albumGroupAdapter.getSelectedId();
        String targetId = albumGroupAdapter.getUniqueIdAt(position);
        if (TextUtils.equals(selectedId, targetId)) {
            return;
        }
        if (!presenter.isPageInitialized(targetId)) {
            showLoadingView();
        }
        StatisticsUploader.reportUmengEvent("AlbumMixSelectAlbum");
        albumGroupAdapter.setSelectedId(targetId);
        presenter.switchGroup(targetId);
    }

    private void onEmptyAddClick(View view) {
        ignoreClick();
    }

    /**
     * Runs on a worker thread so countRecords finishes before the edit screen opens; that screen
     * is then started on the main thread.
     */
    private void prepareAndOpenPage(AlbumPageItem pageItem) {
        pageItem.album.countRecords();
        runOnUiThread(() -> onPageOpened(pageItem));
    }

    private void onPageOpened(AlbumPageItem pageItem) {
        pageSelecting = false;
        startMultiWorkEdit(pageItem);
    }

    /**
     * Uses the first page as the anchor: its expanded pages and visible index go to the preview,
     * which returns the chosen index under REQUEST_SELECT_PAGE_ALL. With no current group, name
     * and material fall back to empty strings.
     */
    private void selectAllPages() {
        if (pageAdapter.getItemCount() <= 0) {
            return;
        }
        StatisticsUploader.reportUmengEvent("AlbumMixSelectPageAll");
        AlbumPageItem firstItem = (AlbumPageItem) getPageItems().get(0);
        AlbumGroupItem group = presenter.getCurrentAlbumGroup();
        startActivityForResult(
                MixPreviewActivity.newIntent(this,
                        presenter.expandAlbumPagesDefault(firstItem),
                        2,
                        group != null ? group.getAlbumName() : "",
                        group != null ? group.getAlbumMaterial() : "",
                        firstItem.getIndexInVisiblePages()),
                REQUEST_SELECT_PAGE_ALL);
    }

    /**
     * Returns early when already in image mode, so repeated swipes don't report or rebind again.
     * Otherwise it re-enables editing in the binder and rebinds every page with PAYLOAD_LABELS.
     */
    private void switchToImageMode() {
        if (imageMode) {
            return;
        }
        StatisticsUploader.reportUmengEvent("AlbumMixSwitchImage");
        imageMode = true;
        updateModeButtons();
        mixPageHelper.enableEditing();
        notifyAllItemsChangedWithPayload(AlbumPageBinder.PAYLOAD_LABELS);
    }

    /**
     * Mirror of switchToImageMode: it returns early when labels already show, and otherwise
     * disables editing before rebinding.
     */
    private void switchToLabelMode() {
        if (!imageMode) {
            return;
        }
        StatisticsUploader.reportUmengEvent("AlbumMixSwitchLabel");
        imageMode = false;
        updateModeButtons();
        mixPageHelper.disableEditing();
        notifyAllItemsChangedWithPayload(AlbumPageBinder.PAYLOAD_LABELS);
    }

    private void bindModeButtons() {
        findViewById(R.id.select_all).setOnClickListener(this::onSelectAllClick);
        findViewById(R.id.source).setOnClickListener(this::onSourceClick);
        imageModeButton = findViewById(R.id.image_mode);
        labelModeButton = findViewById(R.id.label_mode);
        imageModeButton.setOnClickListener(this::onImageModeClick);
        labelModeButton.setOnClickListener(this::onLabelModeClick);
    }

    /**
     * The two buttons always show opposite states: the active mode gets the selected text color
     * and the blue background.
     */
    private void updateModeButtons() {
        if (imageMode) {
            imageModeButton.setTextColor(AppUtils.getColor(R.color.selected_text_color));
            imageModeButton.setBackgroundResource(R.drawable.selected_blue_bg);

            labelModeButton.setTextColor(AppUtils.getColor(R.color.text_color_third));
            labelModeButton.setBackgroundResource(R.drawable.unselected_bg);
        } else {
            imageModeButton.setTextColor(AppUtils.getColor(R.color.text_color_third));
            imageModeButton.setBackgroundResource(R.drawable.unselected_bg);
            labelModeButton.setTextColor(AppUtils.getColor(R.color.selected_text_color));
            labelModeButton.setBackgroundResource(R.drawable.selected_blue_bg);
        }
    }


    /**
     * Builds the list of label slots that can take word bank text before opening the word bank
     * album screen. If none are found, a hint shows and the tapped tag is not selected.
     */
    private void onWordBankItemClick(BaseQuickAdapter adapter, View view, int position) {
        WordBankInfo item = wordBankAdapter.getData().get(position);
        ArrayList<WordBankItem> wordBankItems = new ArrayList<>();
        collectWordBankItems(wordBankItems);
        if (CollectionUtils.isEmpty(wordBankItems)) {
            ToastHelper.getInstance().showShortToast(this, R.string.word_bank_no_label_hint);
            return;
        }
        refreshWordBankItem(item);
        startActivityForResult(WordBankAlbumActivity.newIntent(this, wordBankItems, item.getTagId()), REQUEST_WORDBANK);
    }

    private void refreshWordBankItem(WordBankInfo item) {
        wordBankAdapter.setSelectedItem(item);
        // Moves the selection, then rebinds every chip with a payload of 100 instead of doing a
        // full data refresh.
        wordBankAdapter.notifyItemRangeChanged(0, wordBankAdapter.getItemCount(), 100);
    }

    /**
     * Adds at most one WordBankItem per page. The page's selected image slot must be in range and
     * edited, and the target is the first label of type 100 with the same element id that is
     * unedited and has no md5.
     */
    private void collectWordBankItems(List<WordBankItem> wordBankItems) {
        for (Object obj : pageAdapter.getItems()) {
            if (obj instanceof AlbumPageItem) {
                AlbumPageItem pageItem = (AlbumPageItem) obj;
                WordBankItem item;
                int selectIndex = pageItem.getSelectedImageSlotIndex();
                // Skips pages with no selected slot or an out-of-range one; e.g. a selected index
                // of 2 with only two image elements is skipped.
                if (selectIndex < 0
                        || CollectionUtils.isEmpty(pageItem.getImageElements())
                        || selectIndex >= pageItem.getImageElements().size()) {
                    continue;
                }
                ElementRelationInfo imageElement = pageItem.getImageElements().get(selectIndex);
                if (!imageElement.isEdited()) {
                    continue;
                }
                // The break after the first match keeps it to one label per page.
                for (ElementRelationInfo labelElement : pageItem.getLabelElements()) {
                    if (labelElement.getType() != 100
                            || !labelElement.getElementId().equals(imageElement.getElementId())
                            || labelElement.isEdited()
                            || !TextUtils.isEmpty(labelElement.getMd5())) {
                        continue;
                    }
                    item = new WordBankItem();
                    item.setClassId(pageItem.getClassId());
                    item.setOrderId(pageItem.getOrderId());
                    item.setChildId(pageItem.getChildId());
                    item.setChildName(pageItem.getChildName());
                    item.setAlbumId(imageElement.getAlbumId());
                    item.setSheetId(imageElement.getSheetId());
                    item.setPageId(imageElement.getPageId());
                    item.setDiff(pageItem.selectedPage.getDiff());
                    item.setImageChildElementId(imageElement.getChildElementId());
                    item.setPath(imageElement.getPath());
                    item.setElementId(labelElement.getElementId());
                    item.setChildElementId(labelElement.getChildElementId());
                    wordBankItems.add(item);
                    break;
                }
            }
        }
    }


    /**
     * Besides the page's class, child name, row id and album type, this passes the fixed values 0,
     * 0 and 100.
     */
    private void startMultiWorkEdit(AlbumPageItem pageItem) {
        startActivity(MultiWorkEditActivity.newIntent(
                this,
                0,
                pageItem.getClassId(),
                pageItem.getChildName(),
                0,
                pageItem.getPageRowId(),
                100,
                pageItem.getAlbumType()
        ));
    }


    /**
     * Static entry point from the gallery. Videos are dropped without notice and items lacking
     * PhotoInfo are counted. If none lack it, the screen opens directly; if some do, the user is
     * asked first, unless no usable photo is left, in which case only a toast shows.
     */
    public static void checkAndRegisterPhotos(Context context, Collection<GalleryPhotoItem> photoItems) {
        if (CollectionUtils.isEmpty(photoItems)) {
            ToastHelper.getInstance().showShortToast(context, R.string.latest_find_none_hint);
            return;
        }
        Pair<Integer, List<PhotoInfo>> pair = extractPhotoInfos(photoItems);
        List<PhotoInfo> list = pair.second;
        int noInfoCount = pair.first;
        if (noInfoCount > 0) {
            if (CollectionUtils.isEmpty(list)) {
                ToastHelper.getInstance().showShortToast(context, R.string.load_no_pic_data);
            } else {
                showPhotoOverflowDialog(context, noInfoCount, photoItems.size(), list);
            }
        } else {
            startPhotoActivity(context, noInfoCount, photoItems.size(), list);
        }
    }

    /**
     * Returns the count of non-video items with a null photoInfo, plus the photoInfo of the rest.
     * E.g. five items with one video and one null info give (1, three infos).
     */
    private static Pair<Integer, List<PhotoInfo>> extractPhotoInfos(Collection<GalleryPhotoItem> photoItems) {
        List<PhotoInfo> list = new ArrayList<>(photoItems.size());
        int noInfoCount = 0;
        for (GalleryPhotoItem item : photoItems) {
            if (item.video) {
                continue;
            }
            PhotoInfo info = item.photoInfo;
            if (info == null) {
                noInfoCount++;
                continue;
            }
            list.add(info);
        }
        return new Pair<>(noInfoCount, list);
    }

    /**
     * Continue starts the screen with the usable photos anyway; cancel only closes the dialog.
     */
    private static void showPhotoOverflowDialog(Context context, int noInfoCount, int totalCount, List<PhotoInfo> list) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(context);
        builder.setCloseIcon(true);
        builder.setTitle(AppUtils.getFormattedString(R.string.max_correlation_photos_count_hint, noInfoCount));
        builder.setMessage(AppUtils.getFormattedString(R.string.max_correlation_photos_continue_hint, noInfoCount));
        builder.setPositiveButton(R.string.max_correlation_photos_continue, (dialog, which) -> {
            dialog.dismiss();
            startPhotoActivity(context, noInfoCount, totalCount, list);
        });
        builder.setNegativeButton(R.string.max_correlation_photos_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Videos count in neither number, so list size plus noInfoCount falls short of totalCount
     * whenever videos were picked. E.g. 3 + 1 < 5 shows the lost-data toast, yet the screen still
     * opens.
     */
    private static void startPhotoActivity(Context context, int noInfoCount, int totalCount, List<PhotoInfo> list) {
        if (list.size() <= 0) {
            ToastHelper.getInstance().showShortToast(context, R.string.correlation_photos_have_no_data);
            return;
        }
        if ((list.size() + noInfoCount) < totalCount) {
            ToastHelper.getInstance().showShortToast(context, R.string.lost_photo_data);
        }
        context.startActivity(MixEditActivity.newIntent(context, list));
    }

    /**
     * Only stashes the photos and sets no extras, so onInitView reads default date, class, child
     * and album values.
     */
    public static Intent newIntent(Context context, List<PhotoInfo> items) {
        Intent intent = new Intent(context, MixEditActivity.class);
        StashHolder.stashItems(items);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_WORDBANK:
                    // 获取并填充到所有同样的词汇
                    ArrayList<WordBankItem> wordBankItems = StashHolder.takeItems();
                    if (!CollectionUtils.isEmpty(wordBankItems)) {
                        // The fill runs asynchronously; onFillText dismisses this loading dialog.
                        showLoadingDialog();
                        presenter.fillTextAsync(pageAdapter.getItems(), wordBankItems);
                    }
                    // The returned tag becomes the selected chip even when no items came back.
                    String tagId = data.getStringExtra("tag_id");
                    for (WordBankInfo wordBankinfo : wordBankAdapter.getData()) {
                        if (TextUtils.equals(wordBankinfo.getTagId(), tagId)) {
                            refreshWordBankItem(wordBankinfo);
                            break;
                        }
                    }
                    break;
                case REQUEST_SWITCH_CLASS:
                    String classId = data.getStringExtra("classId");
                    // An empty or unchanged class id returns early and leaves the current pages as
                    // they are.
                    if (TextUtils.isEmpty(classId) || TextUtils.equals(presenter.getClassId(), classId)) {
                        return;
                    }
                    showLoadingView();
                    presenter.changeClass(classId);
                    break;
                case REQUEST_SELECT_PHOTO:
                    String childId = data.getStringExtra("child_id");
                    String orderId = data.getStringExtra("order_id");
                    // The picked photos come through StashHolder; only the ids travel in the
                    // Intent.
                    ArrayList<PhotoInfo> array = StashHolder.takeItems();
                    presenter.fillPageWithSelected(orderId, childId, array);
                    break;
                case REQUEST_SELECT_PAGE_ALL:
                    // Stays -1 when the preview sent no index; the presenter receives the value
                    // unchanged.
                    int page = data.getIntExtra("index", -1);
                    presenter.selectPages(getPageItems(), page);
                    break;
                case REQUEST_SELECT_PAGE_SINGLE:
                    String orderKey = data.getStringExtra("order_id");
                    if (!TextUtils.isEmpty(orderKey)) {
                        AlbumPageItem pageSelected = presenter.findPageByOrderId(orderKey);
                        if (pageSelected != null) {
                            int pageIndex = data.getIntExtra("index", -1);
                            presenter.selectPage(pageSelected, pageIndex);
                        }
                    }
                    break;
                case REQUEST_FROM_WORK_BANK:
                    // release runs before the check for a selected element, so it runs even when
                    // the branch returns early.
                    if (mixPageHelper != null) {
                        mixPageHelper.release();
                        if (presenter.getSelectedElement() == null) {
                            return;
                        }
                        List<WordBankInfo> wordBankInfos = StashHolder.takeItems();
                        // Type 0 calls copyLabelToRelatedPages and type 1 calls onContentInput;
                        // any other value only sets the thumb url.
                        int isCopy = data.getIntExtra("type", -1);
                        if (!CollectionUtils.isEmpty(wordBankInfos)) {
                            WordBankInfo wordBankInfo = wordBankInfos.get(0);
                            ElementRelationInfo info = presenter.getSelectedElement();
                            // The script id is stored in the element's thumb url field.
                            info.setThumbUrl(wordBankInfo.getScriptId());
                            if (isCopy == 0) {
                                mixPageHelper.copyLabelToRelatedPages(info, wordBankInfo.getScript());
                            } else if (isCopy == 1) {
                                mixPageHelper.onContentInput(info, wordBankInfo.getScript());
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!finishing) {
            presenter.saveAllAsync();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (presenter.hasUnsavedData()) {
            showExitDialog();
        } else {
            saveInBackground();
        }
    }

    /**
     * The negative button runs onDiscardConfirmed, which starts the page save and keeps the screen
     * open; the positive button runs onExitConfirmed, which goes through exit cleanup.
     */
    private void showExitDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.exit_hint);
        builder.setCloseIcon(true);
        builder.setNegativeButton(R.string.cancel, this::onDiscardConfirmed);
        builder.setPositiveButton(R.string.discard_changes_and_exit, this::onExitConfirmed);
        builder.create().show();
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        saveInBackground();
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        startSavePages();
    }

    private void saveInBackground() {
        showLoadingDialog();
        ThreadManager.getInstance().execute(this::syncDataBeforeExit);
    }

    /**
     * Runs on a worker thread: it deletes the rows returned by findPendingRowIds from the session
     * store and clears the presenter's page data, then finishes on the main thread.
     */
    private void syncDataBeforeExit() {
        WordRecordDao facade = DataCenter.getSessionStore();
        List<Long> pendingRowIds = facade.findPendingRowIds();
        if (!CollectionUtils.isEmpty(pendingRowIds)) {
            facade.deleteByRowIds(pendingRowIds);
        }
        presenter.clearAllPageData();
        // 继续在main中执行
        runOnUiThread(this::finishAfterSave);
    }

    /**
     * finishing is set before finish() so the onPause that follows skips saveAllAsync. takeEntries
     * is called with its result ignored, taking whatever StashHolder still holds.
     */
    private void finishAfterSave() {
        dismissLoadingDialog();
        finishing = true;
        StashHolder.takeEntries();
        finish();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        StatisticsUploader.reportUmengEvent("AlbumMixSelectClass");
        if (presenter.hasUnsavedData()) {
            showLeaveConfirmDialog();
        } else {
            openSwitchClass();
        }
    }

    private void showLeaveConfirmDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.switch_class_text_retain_hint_title);
        builder.setMessage(R.string.switch_class_text_retain_hint_title_desc);
        builder.setNegativeButton(R.string.continue_edit, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.leave_edit, this::onSwitchClassConfirmed);
        builder.create().show();
    }

    private void onSwitchClassConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        openSwitchClass();
    }

    private void openSwitchClass() {
        // Routes by path with the current class id; the chosen id comes back in the classId extra.
        ARouter.getInstance().build("/biz/switchClass").withString("classId", presenter.getClassId()).navigation(this, REQUEST_SWITCH_CLASS);
    }

    @Override
    public void onUpdateClassName(String className) {
        setToolbarTitle(className);
    }

    @Override
    public void onUpdateAlbumGroup(List<AlbumGroupItem> groups, String highlightId) {
        albumGroupAdapter.setData(groups, highlightId);
        if (groups.size() <= 1) {
            albumGroupRecycler.setVisibility(View.GONE);
        } else {
            albumGroupRecycler.setVisibility(View.VISIBLE);
        }
        presenter.switchGroup(albumGroupAdapter.getSelectedId());
    }

    @Override
    public void onUpdateAlbumPages(List<AlbumPageItem> pages, int noFileCount) {
        hideLoadingView();
        setToolbarSubtitle(AppUtils.getFormattedString(R.string.mix_pic_not_found_hint, pages.size()));
        pageAdapter.setItems(pages);
        if (!CollectionUtils.isEmpty(pages)) {
            wordBankTitle.setVisibility(View.VISIBLE);
            wordBankRecycler.setVisibility(View.VISIBLE);
        } else {
            wordBankTitle.setVisibility(View.GONE);
            wordBankRecycler.setVisibility(View.GONE);
        }
        pageAdapter.notifyDataSetChanged();
        if (noFileCount > 0 && !missingPhotosNotified) {
            missingPhotosNotified = true;
            ToastHelper.getInstance().showShortToast(this, R.string.photo_not_found_hint);
        }
        // The scroll happens only once; clearing childId stops later group switches from jumping
        // back.
        if (!TextUtils.isEmpty(childId)) {
            scrollToChild(pages);
            childId = "";
        }
    }

    /**
     * Linear search for the first page of the child. E.g. child ids [a, b, c] with childId b give
     * index 1; with no match the index ends at pages.size() and nothing scrolls.
     */
    private void scrollToChild(List<AlbumPageItem> pages) {
        if (TextUtils.isEmpty(childId) || CollectionUtils.isEmpty(pages)) {
            return;
        }
        int childIndex = 0;
        for (AlbumPageItem pageItem : pages) {
            if (TextUtils.equals(pageItem.getChildId(), childId)) {
                break;
            }
            childIndex++;
        }
        if (childIndex < pages.size() && pageRecycler.getLayoutManager() != null) {
            LinearLayoutManager manager = (LinearLayoutManager) pageRecycler.getLayoutManager();
            manager.scrollToPositionWithOffset(childIndex, 0);
        }
    }

    @Override
    public void onWordBank(ElementRelationInfo item) {
        presenter.setSelectedElement(item);
        startActivityForResult(WordBankActivity.newIntent(this, 1), REQUEST_FROM_WORK_BANK);
    }

    /**
     * The visibility checks skip setVisibility calls that would change nothing.
     */
    private void showLoadingView() {
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingView() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageThumbClick(AlbumPageItem pageItem) {
        if (pageSelecting) {
            return;
        }
        if (!pageItem.isInitialized()) {
            ToastHelper.getInstance().showShortToast(this, R.string.loading_child_data);
            return;
        }
        pageSelecting = true;
        ThreadManager.getInstance().execute(() -> prepareAndOpenPage(pageItem));
    }

    @Override
    public AlbumPageItem getPageItemByOrderId(String orderId) {
        return presenter.findPageByOrderId(orderId);
    }

    @Override
    public void onLoadDataFailed() {
        hideLoadingView();
        onUpdateAlbumGroup(new ArrayList<>(), null);
        onUpdateAlbumPages(new ArrayList<>(), 0);
        setToolbarSubtitle("");
    }

    @Override
    public void onPhotosReSelected() {
        notifyAllItemsChangedWithPayload(AlbumPageBinder.PAYLOAD_RESELECTED);
    }

    @Override
    public void onAlbumPagesSelected(int index, int totalPages) {
        notifyAllItemsChangedWithPayload(AlbumPageBinder.PAYLOAD_PAGE_CHANGED);
    }

    @Override
    public void onUpdateLabelElementFailed() {
        ToastHelper.getInstance().showShortToast(this, R.string.replace_word_fail);
    }

    @Override
    public void onLoadTagSuccess(List<WordBankInfo> tagInfos) {
        wordBankAdapter.setNewData(tagInfos);
    }

    @Override
    public void onFillText(boolean success) {
        dismissLoadingDialog();
        if (success) {
            for (int i = 0; i < pageAdapter.getItems().size(); i++) {
                pageAdapter.notifyItemChanged(i, pageAdapter.getItems().get(i));
            }
        } else {
            ToastHelper.getInstance().showShortMessage(this, AppUtils.getString2(R.string.fill_text_fail));
        }
    }

    // 选择照片
    @Override
    public void selectMorePhoto(AlbumPageItem pageItem) {
        // Sends the current selection plus the page's child and order ids; the result returns with
        // child_id, order_id and a stashed list.
        startActivityForResult(EliteGalleryActivity.newIntent(
                this,
                presenter.getSelectedPhotos(),
                pageItem.getChildId(),
                pageItem.getOrderId()), REQUEST_SELECT_PHOTO);
    }

    @Override
    public void selectPageForAlbum(AlbumPageItem pageItem) {
        // Passes true to expandAlbumPages, 1, and the page's child name and visible index; the
        // chosen page returns under REQUEST_SELECT_PAGE_SINGLE with order_id and index.
        startActivityForResult(
                MixPreviewActivity.newIntent(this,
                        presenter.expandAlbumPages(pageItem, true),
                        1,
                        pageItem.getChildName(),
                        "",
                        pageItem.getIndexInVisiblePages()),
                REQUEST_SELECT_PAGE_SINGLE);
    }

    @Override
    public void notifyAllItemsChangedWithPayload(Object payload) {
        // Rebinds every page with the payload, so the binder can update part of each row instead
        // of rebuilding it.
        pageAdapter.notifyItemRangeChanged(0, pageAdapter.getItemCount(), payload);
    }

    @Override
    public List<AlbumPageItem> getPageItems() {
        // The cast holds because in this class the adapter is filled only by setItems with
        // AlbumPageItem lists.
        return (List<AlbumPageItem>) pageAdapter.getItems();
    }

    @Override
    public List<MixEditPhotoInfo> getPhotosOfChild(String childId) {
        return presenter.getSlotPhotos(childId);
    }

    @Override
    public void downloadZipAndShowProgress(List<QueryTemplatItem.LlOrBlItem> layouts, List<FontItem> list) {
        ImportProgressDialog dialog = new ImportProgressDialog(this, layouts, list);
        dialog.setOnDismissListener(dismissDialog -> onDownloadDialogDismissed(dialog, dismissDialog));
        dialog.show();
    }

    /**
     * If the download did not finish, the screen runs its finish path; otherwise the presenter
     * builds groups from orders, which continues the album load.
     */
    private void onDownloadDialogDismissed(ImportProgressDialog dialog, DialogInterface dismissDialog) {
        if (!dialog.getFinished()) {
            hideLoadingView();
            finishAfterSave();
            finish();
        } else {
            presenter.buildGroupsFromOrders();
        }
    }

    /**
     * Trace unit field used by the tracing instrumentation.
     */
    public NBSTraceUnit _nbs_trace;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public boolean onKeyDown(int keyvalue, KeyEvent keyevent) {
        NBSActionInstrumentation.onKeyDownAction(keyvalue, this.getClass().getName());
        return super.onKeyDown(keyvalue, keyevent);
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.ObjectEvent event) {
        // 全部刷新
        notifyAllItemsChangedWithPayload(event.data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.EmptyEvent event) {

    }
}
