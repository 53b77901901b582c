/*
 * Runs a screen for picking a poster frame for one image and previewing the result in
 * ivEffectResult. initViews reads the source path, the currently shown path and the template id
 * from the intent, then loads the frame list into ArtTemplateView with that template preselected.
 * Each selection reports download states to onSelect, which shows a loading dialog and calls the
 * view model's checkFrameFile. The outcome arrives through the getGalleryPagedList LiveData
 * watched by MountResultObserver, which updates curEffectedImgPath, curUsedTemplateId and
 * isLastMountedSuc. Tapping the header's right option hands the result to updateFrame and closes,
 * and finish removes the listener and observer and releases view model resources.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.Observer;

import com.soldelix.bizgroup.model.PosterFrameItem;
import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView;
import com.soldelix.tonot.uibase.mvx.data.RequestResult;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import com.soldelix.memory.R;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.screen.ScreenUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

@NBSInstrumented
public final class ManualAdjFramesView extends AppBaseViewDelegate implements ArtTemplateView.ArtTemplateSelectListener {

    /**
     * Intent extra keys that initViews reads to learn the source image, the template already
     * applied and the image currently shown.
     */
    public static final String THE_EDIT_IMG_SRC_PATH = "edit_img_src_path";
    public static final String THE_TEMPLATE_ID = "template_id";
    public static final String THE_EDIT_IMG_SHOWING_PATH = "edit_img_showing_path";
    public static final Companion Configs = new Companion();

    public ManualAdjFramesView(Context context) {
        super(context);
    }

    @Override
    public int provideVLayoutRes() {
        return R.layout.v_manual_adj_frames;
    }

    /**
     * The view model is created only on the first getManualAdjFrameViewModel call, through
     * ViewModelDelegate.
     */
    private final Lazy<PictureCheckViewModel> manualAdjFrameViewModelDelegate = LazyKt.lazy(new ViewModelDelegate());

    private final PictureCheckViewModel getManualAdjFrameViewModel() {
        return manualAdjFrameViewModelDelegate.getValue();
    }

    private final class ViewModelDelegate implements Function0<PictureCheckViewModel> {
        @Override
        public final PictureCheckViewModel invoke() {
            return ManualAdjFramesView.this.getViewModel(PictureCheckViewModel.class);
        }
    }

    private ArtTemplateView framesTemplatesView;
    private ImageView ivEffectResult;

    /**
     * The shown path is kept as a baseline: onClick compares the latest result against it to
     * detect that nothing changed.
     */
    private String curEditImgShowingPath = "";
    private String curEditImgSrcPath = "";

    private String curUsedTemplateId = "";
    private String curEffectedImgPath = ""; //最近一次合成结果的图片路径

    /**
     * Holds the last frame item reported at STATE_START for the original-image entry, or at
     * STATE_SUCCESS. It is compared with each new selection to skip repeated work.
     */
    private PosterFrameItem curUsedFrameItem;

    /**
     * Display bounds set in initViews from screen sides minus margins. They are passed to
     * getCheckedShowSize whenever the preview is resized.
     */
    private int effectImgCanUseWidth, effectImgMaxCanUseHeight;

    /**
     * Set to false after a failed mount result, so selecting the same frame again still shows the
     * dialog and rechecks the frame file.
     */
    private boolean isLastMountedSuc = true;

    @Override
    public void onClick(View v) {
        // The instrumentation enter and exit calls bracket the whole handler, and there is no
        // early return between them.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        super.onClick(v);

        Integer viewId = null;
        if (v != null) {
            viewId = v.getId();
        }

        if (viewId != null && viewId == R.id.headerRightOpt) {
            // Choosing the original entry sets the result to the source path, which counts as a
            // change if it differs from the shown path.
            if (Intrinsics.areEqual(curEffectedImgPath, curEditImgShowingPath)) {
                toastCenter(R.string.tips_no_change);
            } else {
                getManualAdjFrameViewModel().updateFrame(curEditImgSrcPath, curEffectedImgPath, curUsedTemplateId);
                Activity activity = peekContextAsActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSelect(ArtTemplateView.DownloadState dowloadState, PosterFrameItem posterFrameItem) {
        String id = posterFrameItem.getId();
        // 没有 id 的条目表示原图（不加相框）
        boolean isOriginSelect = id == null || StringsKt.isBlank(id);
        Logger2.log(getTAG(), "--> onSelect() dowloadState = " + dowloadState + ", posterFrameItem = " + posterFrameItem);
        // STATE_START prepares the selection, STATE_FAILED ends the wait, and STATE_SUCCESS
        // triggers the frame-file check.
        switch (dowloadState) {
            case STATE_START:
                if (isOriginSelect) {
                    // Redisplays only when the original entry was not already current, so tapping
                    // it twice does not reload the preview.
                    if (!Intrinsics.areEqual(curUsedFrameItem, posterFrameItem)) {
                        curEffectedImgPath = curEditImgSrcPath;
                        displayEffectedImg();
                    }
                    curUsedFrameItem = posterFrameItem;

                    // For the original entry this id is null or blank, which clears the template
                    // that Done will pass to updateFrame.
                    curUsedTemplateId = posterFrameItem.getId();
                } else {
                    // An unsupported frame is rejected before any dialog appears. The return also
                    // skips reloadSelected at the end.
                    if (!posterFrameItem.isVersionSupported()) {
                        toastCenter(R.string.tips_level_poster_frame_new_version);
                        return;
                    }
                    // The dialog appears only for a different frame or a retry after a failed
                    // mount, and it cannot be cancelled.
                    if (!Intrinsics.areEqual(posterFrameItem, curUsedFrameItem) || !isLastMountedSuc) {
                        getMLoadingDialog().setCancelable(false);
                        showLoadingDialog();
                    }
                }
                break;
            case STATE_FAILED:
                dismissLoadingDialog();
                toastCenter(R.string.tips_download_failed);
                break;
            case STATE_SUCCESS:
                // Uses the same condition as at STATE_START, so the check runs only when a dialog
                // was shown. If checkFrameFile returns false, the dialog is closed here. Otherwise
                // it stays open until MountResultObserver handles the result.
                if (!Intrinsics.areEqual(posterFrameItem, curUsedFrameItem) || !isLastMountedSuc) {
                    if (!getManualAdjFrameViewModel().checkFrameFile(posterFrameItem.getUnZipPath(), curEditImgSrcPath)) {
                        dismissLoadingDialog();
                        toastCenter(R.string.common_compose_failed);
                    }
                }
                // Recorded even when the check failed. isLastMountedSuc then decides whether the
                // same item is processed again.
                curUsedFrameItem = posterFrameItem;
                break;
            default:
                break;
        }
        // Runs for every state except the unsupported-version return.
        framesTemplatesView.reloadSelected();
    }

    /**
     * Kept so that finish can unobserve the same observer instance that initViewModelData
     * registered.
     */
    private Observer<RequestResult<Integer, GalleryPhotoItem>> imgMountResultObser;

    private final void displayEffectedImg() {
        // Resizes before loading so the image is fitted into bounds that match the new result.
        adjShowImgLayout();

        loadImgReq(new Function1<DisplayOptions.Builder, Unit>() {
            @Override
            public Unit invoke(DisplayOptions.Builder receiver) {
                receiver.setPlaceholderResId(R.color.effect_img_placeholder_bg);
                receiver.setTag(curEffectedImgPath);
                receiver.setTarget(ivEffectResult);
                receiver.setFitted(true);
                receiver.setRetain(true);
                return Unit.INSTANCE;
            }
        });
    }

    private void loadImgReq(Function1<DisplayOptions.Builder, Unit> reqConfigs) {
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        reqConfigs.invoke(builder);
        // The request is built through the callback, then handed to ImageLoader.load as one
        // finished DisplayOptions.
        ServiceManager.getInstance().getService(ImageLoader.class).load(builder.build());
    }

    private final void adjShowImgLayout() {
        Size size = getManualAdjFrameViewModel().getCheckedShowSize(curEffectedImgPath, effectImgCanUseWidth, effectImgMaxCanUseHeight);
        // A returned width or height of 1 is treated as an unusable size, and the current layout
        // params are left unchanged.
        if (size.getWidth() == 1 || size.getHeight() == 1) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = ivEffectResult.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = size.getWidth();
            layoutParams.height = size.getHeight();
            ivEffectResult.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void initViews(boolean isFirstStart, Intent intent, Bundle savedInstanceState) {

        initAppHeaderView();

        ivEffectResult = (ImageView) view(R.id.ivEffectResult);
        framesTemplatesView = (ArtTemplateView) view(R.id.framesTemplatesView);
        framesTemplatesView.setTemplateType(ArtTemplateView.TemplateType.TYPE_FRAME);
        framesTemplatesView.setArtTemplateSelectListener(this);

        if (intent != null) {
            // A missing extra yields null here. Only the source path is checked below, so the
            // shown path or template id may stay null.
            curEditImgShowingPath = intent.getStringExtra(THE_EDIT_IMG_SHOWING_PATH);
            curUsedTemplateId = intent.getStringExtra(THE_TEMPLATE_ID);
            curEditImgSrcPath = intent.getStringExtra(THE_EDIT_IMG_SRC_PATH);
        }

        // Without a source path the screen shows a toast and closes before loading templates or
        // observing results.
        if (curEditImgSrcPath == null || StringsKt.isBlank(curEditImgSrcPath)) {
            toastCenter(R.string.tips_cant_set_origin_frame);

            Activity activity = peekContextAsActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }

        // The holder lets the anonymous listener clear its own reference after one callback.
        final Ref.ObjectRef<ArtTemplateView.LoadDataListener> loadListenerRef = new Ref.ObjectRef<>();

        // With no template id, the list loads with default parameters and the item at position 0
        // is selected.
        if (curUsedTemplateId == null || StringsKt.isBlank(curUsedTemplateId)) {
            // 以默认参数加载模板列表
            framesTemplatesView.loadData(null);
            framesTemplatesView.refreshItems(0);
        } else {
            getMLoadingDialog().setCancelable(false);
            showLoadingDialog();

            loadListenerRef.element = new ArtTemplateView.LoadDataListener() {
                @Override
                public void onLoadSuccess() {
                    int findItemPos = framesTemplatesView.findItemPosition(curUsedTemplateId);
                    // When the id is not in the loaded list, findItemPosition gives -1 and no item
                    // is refreshed.
                    if (findItemPos != -1) {
                        framesTemplatesView.refreshItems(findItemPos);
                    }

                    loadListenerRef.element = null;
                    framesTemplatesView.setLoadDataListener(null);
                    dismissLoadingDialog();
                }

                @Override
                public void onLoadFailed() {
                    loadListenerRef.element = null;
                    framesTemplatesView.setLoadDataListener(null);
                    dismissLoadingDialog();

                    // On failure the selection falls back to position 0, the same as when no
                    // template id was given.
                    framesTemplatesView.refreshItems(0);
                }
            };
            framesTemplatesView.loadData(loadListenerRef.element);
        }
        // The preview starts at the shown path, so Done with no new selection hits the no-change
        // toast.
        curEffectedImgPath = curEditImgShowingPath;
        Logger2.log(getTAG(), "--> initViews()  curEffectedImgPath = " + curEffectedImgPath + ", curUsedTemplateId = " + curUsedTemplateId);
        // The width subtracts the horizontal margin once, and the height subtracts the vertical
        // margin from both sides. For example, a side of 1920 px with a 50 px vertical margin
        // gives 1820 px.
        effectImgCanUseWidth = ScreenUtils.getLongerOrShorterSide(false) - dimenResPxValue(R.dimen.effect_img_horizontal_margin);
        effectImgMaxCanUseHeight = ScreenUtils.getShorterOrLongerSide(false) - dimenResPxValue(R.dimen.effect_img_vertical_margin) * 2;

        // Runs last because displayEffectedImg needs the bounds and the preview path set just
        // above.
        initViewModelData();
    }

    @Override
    public void finish() {
        super.finish();

        // The listener is removed first so that late selection callbacks do not reach this view
        // once it is closing.
        framesTemplatesView.setArtTemplateSelectListener(null);
        dismissLoadingDialog();

        unObserveLiveData(getManualAdjFrameViewModel().getGalleryPagedList(), imgMountResultObser);
        getManualAdjFrameViewModel().releaseResources();
    }

    @Override
    protected void initViewModelData() {
        super.initViewModelData();

        // The current image is shown before result observation begins.
        displayEffectedImg();

        imgMountResultObser = observeLiveData(getManualAdjFrameViewModel().getGalleryPagedList(), new MountResultObserver());
    }


    private final class MountResultObserver implements Observer<RequestResult<Integer, GalleryPhotoItem>> {
        @Override
        public void onChanged(RequestResult<Integer, GalleryPhotoItem> requestResult) {
            onMountResult(requestResult);
        }

        public final void onMountResult(RequestResult<Integer, GalleryPhotoItem> requestResult) {
            // Null and successful results both end handling here, so only a non-success result
            // goes on.
            if (requestResult == null) {
                return;
            }

            if (requestResult.isSuccess()) {
                return;
            }

            boolean isMountSuc = false;

            GalleryPhotoItem photoItem = requestResult.getResponse();
            if (photoItem != null) {
                // A photo item with a non-blank originPath ends handling without closing the
                // dialog or changing state.
                if (photoItem.originPath != null && !StringsKt.isBlank(photoItem.originPath)) {
                    return;
                }

                ExtraData extraData;
                if ((extraData = photoItem.extraData) != null) {
                    // The mount counts as successful only when extraData.name is non-blank. That
                    // name becomes the new preview path.
                    if (extraData.name != null && !StringsKt.isBlank(extraData.name)) {
                        curEffectedImgPath = extraData.name;
                        isMountSuc = true;
                    }
                }
            }

            // Reached with a null response as well, which then counts as a failed mount.
            dismissLoadingDialog();
            isLastMountedSuc = isMountSuc;
            if (isMountSuc) {
                // The template id comes from the item recorded at STATE_SUCCESS, so Done saves the
                // frame that was actually mounted.
                curUsedTemplateId = curUsedFrameItem != null ? curUsedFrameItem.getId() : null;
                displayEffectedImg();
            } else {
                toastCenter(R.string.common_compose_failed);
            }
        }
    }

    @Override
    protected void initAppHeaderViews(View appHeaderView) {
        super.initAppHeaderViews(appHeaderView);

        setHeaderTitle(R.string.manual_adjust_frames);
        showHeaderRightTextView(R.string.done);
    }

    /**
     * An empty holder with a private constructor, exposed only through the Configs constant.
     */
    public static final class Companion {
        private Companion() {

        }
    }
}
