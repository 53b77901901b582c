/*
 * Shows a published task's first resource either as a still image or through a live effect view,
 * chosen by the "image" argument. markLoaded reads the task and mode from the arguments; image
 * mode shows the file at the first resource's path, or asks the presenter to export one and
 * receives it through onImageResult. Video mode asks the presenter for prepared resources and for
 * effect packs. Each success callback calls loadEffectScene, which returns early until both the
 * resource rectangles and the pack list are present, then loads the matching scene. In video mode
 * the effect is unloaded on pause and resources are requested again on resume, which rebuilds it.
 */
package com.soldelix.bizteacher.ui.effect;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.arouter.launcher.ARouter;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.model.EffectPackItem;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.LQEffectView;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import app.modules.teacher.LayoutRes;
import app.modules.teacher.ResId;
import app.modules.teacher.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the presenter's callbacks through EffectPreviewView; onCreatePresenter supplies the
 * presenter reached through the inherited presenter field.
 */
@NBSInstrumented
public class EffectPreviewFragment extends MvpFragment <EffectPreviewPresenter> implements EffectPreviewView {
    private LQEffectView effectView;
    private PublishTask resourceGroup;
    private SubsamplingScaleImageView imageView;
    /**
     * Set only from the arguments in markLoaded and false until then, so pause and resume treat
     * the fragment as video mode before that.
     */
    private boolean isImageMode;
    /**
     * Packs from the last successful effect-pack request; markLoaded resets it to empty so
     * loadEffectScene returns early until packs arrive.
     */
    private List<EffectPackItem> effectPackItems;
    /**
     * One listener is shared by every load and unload; a finished load dismisses the loading
     * indicator shown in markLoaded and shows a toast on failure.
     */
    private LQEffectControl.EffectListener effectListener = new LQEffectControl.EffectListener() {
        @Override
        public void onLoad(boolean success) {
            dismissLoading();
            if (!success) {
                ToastHelper.getInstance().showShortToast(getActivity(), StringRes.effect_load_failed);
            }
        }

        @Override
        public void onUnload(boolean success) {

        }

        @Override
        public void onExportBegin() {

        }

        @Override
        public void onExportEnd(int error) {

        }
    };
    /**
     * Last non-empty path shown, passed to the preview route when the image is tapped.
     */
    private String imagePath;
    /**
     * Read from the arguments and sent with the first resource's md5 in the effect-pack request.
     */
    private int groupId;

    @Override
    protected EffectPreviewPresenter onCreatePresenter() {
        return new EffectPreviewPresenter(this);
    }

    @Override
    public void loadEffectPackSuccess(List<EffectPackItem> itemList) {
        // Stored even if resources are not yet prepared; loadEffectScene returns early until both
        // inputs exist.
        effectPackItems = itemList;
        loadEffectScene();
    }

    @Override
    public void loadEffectPackFail() {
        ToastHelper.getInstance().showShortToast(getActivity(), StringRes.effect_load_failed);
        dismissLoading();
    }

    @Override
    public void onImageResult(boolean success, String imagePath) {
        dismissLoading();
        if (!success) {
            ToastHelper.getInstance().showShortToast(getActivity(), StringRes.effect_load_failed);
            return;
        }
        showPreviewImage(imagePath);
    }

    @Override
    public void loadResFail() {
        ToastHelper.getInstance().showShortToast(getActivity(), StringRes.resource_load_failed);
        dismissLoading();
    }

    @Override
    public void loadResSuccess() {
        // Second join point with loadEffectPackSuccess; whichever arrives last finds both inputs
        // and loads the scene.
        loadEffectScene();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Instrumentation hooks bracket each lifecycle call here: the begin hook runs before super
        // and the end hook after it.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.soldelix.bizteacher.ui.effect.EffectPreviewFragment", container);
        View view = inflater.inflate(LayoutRes.fragment_effect_preview, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),
                "com.soldelix.bizteacher.ui.effect.EffectPreviewFragment");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.soldelix.bizteacher.ui.effect.EffectPreviewFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.soldelix.bizteacher.ui.effect.EffectPreviewFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
        // Unloading here and requesting resources again in onResume means every resume rebuilds
        // the scene through loadResSuccess.
        if (!isImageMode) {
            effectView.unLoadEffect(effectListener);
            effectView.onPause();
        }
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.soldelix.bizteacher.ui.effect.EffectPreviewFragment");
        super.onResume();
        if (!isImageMode) {
            // resourceGroup stays null until markLoaded has read the arguments, so a resume before
            // that requests nothing.
            if (resourceGroup != null) {
                effectView.onResume();
                presenter.requestPrepareResources(resourceGroup);
            }
        }
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.soldelix.bizteacher.ui.effect.EffectPreviewFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        effectView = view.findViewById(ResId.effect_view);
        imageView = view.findViewById(ResId.image_view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void markLoaded() {
        super.markLoaded();
        if (getArguments() != null) {
            // Mode and visibility are fixed once here; only one of the two views is shown for the
            // fragment's life.
            isImageMode = getArguments().getBoolean("image", false);
            imageView.setVisibility(isImageMode ? View.VISIBLE: View.GONE);
            effectView.setVisibility(isImageMode ? View.GONE: View.VISIBLE);
            resourceGroup = (PublishTask) getArguments().getSerializable("item");
            showLoading();
            effectPackItems = new ArrayList<>();
            groupId = getArguments().getInt("group_id");
            // With no resources, nothing is requested, so the loading indicator is dismissed
            // right away.
            if (!CollectionUtils.isEmpty(resourceGroup.getResources())) {
                if (isImageMode) {
                    // An export is requested when the first resource has no path or its file no
                    // longer exists; onImageResult then dismisses the loading indicator.
                    if (TextUtils.isEmpty(resourceGroup.getResources().get(0).getPath()) ||
                            !new File(resourceGroup.getResources().get(0).getPath()).exists()) {
                        presenter.requestExport(resourceGroup);
                    } else {
                        showPreviewImage(resourceGroup.getResources().get(0).getPath());
                        dismissLoading();
                    }
                    // Set only in image mode, so taps on the effect view do nothing here.
                    imageView.setOnTouchListener((v, event) -> onPreviewTouch(v, event));
                } else {
                    presenter.requestPrepareResources(resourceGroup);
                    // Both requests start together; only the first resource's md5 selects the
                    // effect pack.
                    presenter.requestEffectPack(groupId, resourceGroup.getResources().get(0).getMd5());
                }
            } else {
                dismissLoading();
            }
        }
    }

    private void showPreviewImage(String imagePath) {
        // An empty path is ignored, keeping the previous imagePath and image.
        if (!TextUtils.isEmpty(imagePath)) {
            this.imagePath = imagePath;
            imageView.setImage(ImageSource.uri(imagePath));
        }
    }

    private void loadEffectScene() {
        // Rectangles come from the prepared resources; without them no scene can be built.
        if (presenter.getResourceRects() == null || presenter.getResourceRects().isEmpty()) {
            return;
        }
        if (resourceGroup == null ||
                CollectionUtils.isEmpty(resourceGroup.getResources()) ||
                CollectionUtils.isEmpty(effectPackItems)) {
            return;
        }
        for (EffectPackItem pack: effectPackItems) {
            Downloadable item = pack.getEffectItem();
            EffectLogoItem brands = pack.getLogoItem();
            // A pack qualifies only when both its effect and logo downloads succeeded and its
            // effect md5 equals the first resource's md5.
            if (item == null || !item.isSucceed() || brands == null || !brands.isSucceed() || !TextUtils.equals(pack.getEffectItem().getMd5(),resourceGroup.getResources().get(0).getMd5())) {
                continue;
            }
            // Each matching pack builds its own scene and unloads the current effect before
            // loading, so if several packs match, the last one stays loaded.
            LQEffectScene scene = new LQEffectScene(item.getUnZipPath(), isImageMode ? LQEffectScene.SceneType.Image : LQEffectScene.SceneType.Video);
            // Iterating a copy keeps the loop apart from later changes to the presenter's list.
            List<Pair<String, RectF>> resourceRects = new ArrayList<>(presenter.getResourceRects());
            for (Pair<String, RectF> resourceRect : resourceRects) {
                scene.addImageRes(resourceRect.first, resourceRect.second);
            }
            scene.setBrands(brands.getLogoPath());
            if (effectView != null) {
                effectView.unLoadEffect(effectListener);
                effectView.loadEffect(scene, effectListener);
            }
        }
    }

    private boolean onPreviewTouch(View v, MotionEvent event) {
        // Navigation fires once per gesture, on release, passing imagePath and type 5 to the
        // preview route.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //调整到播放页面预览
            ARouter.getInstance()
                    .build("/appcommon/previewVideo")
                    .withString("imageurl", imagePath)
                    .withInt("type", 5)
                    .navigation(getContext());
        }
        // Returning true consumes every event, including ACTION_DOWN, which is what lets ACTION_UP
        // arrive; it also keeps the image view's own pan and zoom handling from running.
        return true;
    }
}
