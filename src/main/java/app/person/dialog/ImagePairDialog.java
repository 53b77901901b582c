/*
 * Shows a left and a right image in a full-screen dialog, loaded through the ImageLoader service,
 * with close and confirm buttons and an optional hint. The image data and the confirm listener may
 * be given before or after onCreate. The setters store them and apply them right away only if the
 * views already exist, and onCreate applies whatever was stored. The hint flag is read only in
 * onCreate.
 */
package app.person.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.tonot.uibase.dialog.LoadingDialog;

import app.resource.DrawableIds;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

public class ImagePairDialog extends LoadingDialog {

    private Object leftData;
    private Object rightData;

    /**
     * When set, replaces the default confirm action, which only dismisses the dialog.
     */
    private View.OnClickListener confirmListener;

    private boolean showHint;

    private ImageLoader imageLoader;

    private View confirmButton;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView hintView;

    public ImagePairDialog(Context context) {
        super(context, FlagIds.imagePairDialogStyle);
        this.imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onConfirmClicked(View v) {
        dismiss();
    }

    /**
     * A null view, as before onCreate, is skipped; onCreate loads the stored data later. The data
     * is passed to the loader as the tag, and a failed load shows the error drawable.
     */
    private void loadImage(final ImageView view, Object data) {
        if (view == null) {
            return;
        }
        final DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTarget(view);
        builder.setTag(data);
        builder.setErrorResId(DrawableIds.imageLoadFailed);
        builder.setTransformation(ImageDisplayOptions.create());
        final DisplayOptions options = builder.build();
        imageLoader.display(options);
    }

    public void setImages(Object leftData, Object rightData) {
        this.leftData = leftData;
        this.rightData = rightData;
        loadImage(leftImage, leftData);
        loadImage(rightImage, rightData);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
        // Before onCreate the button is null, and onCreate then installs the stored listener.
        if (this.confirmButton != null) {
            this.confirmButton.setOnClickListener(listener);
        }
    }

    /**
     * Takes effect only if called before the dialog is created, since the hint is only made
     * visible in onCreate.
     */
    public void enableHint() {
        this.showHint = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialogImagePair);
        // The dialog fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        findViewById(IdRes.closeButton).setOnClickListener(v -> ImagePairDialog.this.onCloseClicked(v));
        this.confirmButton = findViewById(IdRes.confirmButton);
        // A custom listener replaces the default action, so it must dismiss the dialog itself if
        // that is wanted.
        if (this.confirmListener != null) {
            this.confirmButton.setOnClickListener(this.confirmListener);
        } else {
            this.confirmButton.setOnClickListener(v -> ImagePairDialog.this.onConfirmClicked(v));
        }
        this.leftImage = findViewById(IdRes.leftImage);
        this.rightImage = findViewById(IdRes.rightImage);
        this.hintView = findViewById(IdRes.hintText);
        if (this.showHint) {
            this.hintView.setVisibility(View.VISIBLE);
        }
        // Loads data given to setImages before the views existed.
        loadImage(this.leftImage, this.leftData);
        loadImage(this.rightImage, this.rightData);
    }
}
