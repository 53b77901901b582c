/*
 * Checks the single detected face in each frame against CaptureSettings thresholds and maps
 * detector face rectangles into view coordinates. update is the per-frame entry: it fills the
 * optional debug text, then getFaceStatus measures the face through faceArea, faceRatio and
 * centerOffset. Either the first failing code shows in resultView or the FACE_CHECK_FAILED text
 * shows in hintView. buildFaces maps each rectangle through getFaceRect and mapRect. The setters
 * must first supply views, config and the preview, detect and frame sizes.
 */
package app.face.capture;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.widget.TextView;

import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;

import app.ids.FaceCheckCodes;
import app.camera.settings.CaptureSettings;

/**
 * 人脸显示交互view
 */
public class FaceOverlay {
    /**
     * Threshold source for getFaceStatus: flashMode and sceneMode bound the scaled area, smoothing
     * and threshold the area ratio, minZoom the pitch, maxZoom the yaw, aspectHint the centre
     * offset and ratioOverride the smile score; a value of zero or less disables that check.
     */
    private CaptureSettings config;

    private TextView resultView;
    private TextView hintView;
    private TextView debugView;

    private SizeF previewSize;
    private int previewArea;
    private SizeF detectSize;
    private int detectArea;
    private SizeF frameSize;


    /**
     * Returns the code of the first failed check in the order count, area, ratio, pitch, yaw,
     * centre, smile, or -1 when all enabled checks pass; a null config or missing attribute info
     * also yields -1, which update treats as acceptable.
     */
    private int getFaceStatus(FaceFeature[] faceFeatures, int cameraRotation) {
        if (null == faceFeatures || faceFeatures.length <= 0) {
            return FaceCheckCodes.NO_FACE;
        }

        if (faceFeatures.length > 1) {
            return FaceCheckCodes.MULTIPLE_FACES;
        }

        FaceInfo faceInfo = faceFeatures[0].getFaceInfo();
        if (null == faceInfo) {
            return FaceCheckCodes.NO_FACE;
        }

        if (null == config) {
            return -1;
        }

        int area = faceArea(faceInfo);
        float ratio = faceRatio(faceInfo);

        if (config.flashMode > 0 && area < config.flashMode) {
            return FaceCheckCodes.FACE_TOO_SMALL;
        }
        if (config.smoothing > 0 && ratio < config.smoothing) {
            return FaceCheckCodes.FACE_TOO_SMALL;
        }
        if (config.sceneMode > 0 && area > config.sceneMode) {
            return FaceCheckCodes.FACE_TOO_LARGE;
        }
        if (config.threshold > 0 && ratio > config.threshold) {
            return FaceCheckCodes.FACE_TOO_LARGE;
        }

        // Positive pitch above minZoom gives HEAD_UP, negative pitch with larger magnitude gives
        // HEAD_DOWN; zero pitch never fails.
        if (faceInfo.pitch > 0 && config.minZoom > 0 && faceInfo.pitch > config.minZoom) {
            return FaceCheckCodes.HEAD_UP;
        }
        if (faceInfo.pitch < 0 && config.minZoom > 0 && Math.abs(faceInfo.pitch) > config.minZoom) {
            return FaceCheckCodes.HEAD_DOWN;
        }
        // yaw
        if (config.maxZoom > 0 && Math.abs(faceInfo.yaw) > config.maxZoom) {
            return FaceCheckCodes.HEAD_TURNED;
        }

        // 人脸中心
        if (config.aspectHint > 0 && FaceOverlay.centerOffset(faceInfo, detectSize, cameraRotation) > config.aspectHint) {
            return FaceCheckCodes.FACE_OFF_CENTER;
        }

        FaceAttrInfo attrInfo = faceFeatures[0].getAttrInfo();
        if (null == attrInfo) {
            return -1;
        }
        // Passing needs both the smile flag and a score of at least ratioOverride.
        if (config.ratioOverride > 0 && (!attrInfo.isSmile || attrInfo.smileScore < config.ratioOverride)) {
            return FaceCheckCodes.NOT_SMILING;
        }

        return -1;
    }

    /**
     * Scales the preview to cover the frame at its own aspect ratio, centres it so the overflow is
     * cropped equally, scales the rectangle from detect to preview pixels, then rotates or mirrors
     * it for cameraRotation and adds the crop margin.
     */
    private Rect mapRect(SizeF frameSize, SizeF previewSize, SizeF detectSize, int cameraRotation, Rect rect) {
        float w = previewSize.getWidth();
        float h = previewSize.getHeight();
        // 预览裁剪成显示大小 -> preview: w * frame.height / h
        if (frameSize.getHeight() / frameSize.getWidth() > previewSize.getHeight() / previewSize.getWidth()) {
            // Example: preview 720x1280 into frame 1080x2160 gives 2.0 > 1.78, so w = 720 * 2160 /
            // 1280 = 1215 and h = 2160; the margins below are then wp = -67.5 and hp = 0, negative
            // on the cropped axis.
            w = w * (frameSize.getHeight() / previewSize.getHeight());
            h = frameSize.getHeight();
        } else {
            h = h * (frameSize.getWidth() / previewSize.getWidth());
            w = frameSize.getWidth();
        }
        // 裁剪偏移尺寸 -> preview
        float wp = (frameSize.getWidth() - w) * 0.5f;
        float hp = (frameSize.getHeight() - h) * 0.5f;

        // For 90 and 270 the detect dimensions are swapped, otherwise the scaled preview
        // dimensions are, so x below is scaled by h / wd and y by w / hd.
        float wd = detectSize.getWidth();
        float hd = detectSize.getHeight();
        // 预览相对竖屏的方向
        if (90 == cameraRotation || 270 == cameraRotation) {
            // 画面宽高颠倒
            float temp = wd;
            wd = hd;
            hd = temp;
        } else {
            float temp = w;
            w = h;
            h = temp;
        }

        float left = rect.left / wd * h;
        float width = rect.width() / wd * h;
        float top = rect.top / hd * w;
        float height = rect.height() / hd * w;
        if (cameraRotation == 0) {
            left += wp;
            top += hp;
        } else if (90 == cameraRotation) {
            // 宽高颠倒 左旋90 -> 右镜像
            float temp = frameSize.getHeight() - (left + hp) - width;
            // 宽高颠倒 左旋90
            left = top + wp;
            top = temp;
            // 维度互换
            temp = width;
            width = height;
            height = temp;
        } else if (270 == cameraRotation) {
            // 宽高颠倒 左旋270 -> 左镜像
            float temp = frameSize.getWidth() - (top + wp) - height;
            // 宽高颠倒 左旋270
            top = left + hp;
            left = temp;
            // 维度互换
            temp = width;
            width = height;
            height = temp;
        } else if (180 == cameraRotation) {
            // 镜像180
            left = (frameSize.getWidth() - (left + wp) - width);
            top = (frameSize.getHeight() - (top + hp) - height);
        }

        // Values are truncated to int; a rotation other than 0, 90, 180 or 270 keeps the scaling
        // but gets no crop offset.
        return new Rect((int) left, (int) top, (int) (left + width), (int) (top + height));
    }

    // 中心偏离计算
    static public float centerOffset(FaceInfo faceInfo, SizeF size, int cameraRotation) {
        // A missing or zero-width size, or a face without a rectangle, gives 0, so the centre
        // check passes.
        if (null == size || size.getWidth() <= 0) {
            return 0;
        }
        if (null == faceInfo.faceRect) {
            return 0;
        }

        int rx = faceInfo.faceRect.left + faceInfo.faceRect.width() / 2;
        int ry = faceInfo.faceRect.top + faceInfo.faceRect.height() / 2;

        // 以中心为基准
        double hypo = Math.sqrt(Math.pow(size.getWidth() / 2f, 2) + Math.pow(size.getHeight() / 2f, 2));
        // Result is the face-centre distance from the image centre over the half diagonal: 0 is
        // centred, 1 a corner. Example: 640x480 has half diagonal 400; a centre at (520, 240) is
        // 200 away, giving 0.5.
        double map = 0;
        if (cameraRotation == 90 || cameraRotation == 270) {
            map = Math.sqrt(Math.pow(rx - size.getHeight() / 2f, 2)
                    + Math.pow(ry - size.getWidth() / 2f, 2));
        } else {
            map = Math.sqrt(Math.pow(rx - size.getWidth() / 2f, 2)
                    + Math.pow(ry - size.getHeight() / 2f, 2));
        }

        return (float) (map / hypo);
    }

    // 人脸实时绘制
    private Rect getFaceRect(FaceFeature feature, int cameraRotation) {
        // Gives an empty rectangle until frame, preview and detect sizes are all set.
        if (null == feature || null == feature.getFaceInfo()
                || null == feature.getFaceInfo().faceRect
                || null == frameSize || null == previewSize || null == detectSize) {
            return new Rect(0, 0, 0, 0);
        }

        return mapRect(frameSize, previewSize, detectSize, cameraRotation, feature.getFaceInfo().faceRect);
    }

    /**
     * Scales detect pixels to preview pixels. Example: a 100x100 face, 640x480 detect, 1280x720
     * preview gives 10000 * 921600 / 307200 = 30000; the long cast keeps that product from
     * overflowing int.
     */
    private int faceArea(FaceInfo faceInfo) {
        if (null == faceInfo.faceRect) {
            return 0;
        }

        // 面积大小将识别长宽比例换算成预览长宽
        if (detectArea <= 0) {
            return faceInfo.faceRect.width() * faceInfo.faceRect.height();
        } else {
            return (int) ((long) faceInfo.faceRect.width() * faceInfo.faceRect.height() * previewArea / detectArea);
        }
    }

    /**
     * Example above gives 10000 / 307200 ≈ 0.033; a result of 0 fails any positive smoothing
     * minimum.
     */
    private float faceRatio(FaceInfo faceInfo) {
        if (detectArea > 0 && null != faceInfo.faceRect) {
            return (float) (faceInfo.faceRect.width()) * faceInfo.faceRect.height() / detectArea;
        }
        return 0;
    }

    /**
     * Runs only for exactly one face, listing each measured value beside its threshold.
     */
    private void showDebugInfo(FaceFeature[] faceFeatures, int fps, int cameraRotation) {
        if (null == faceFeatures || faceFeatures.length != 1 || null == debugView) {
            return;
        }

        FaceInfo faceInfo = faceFeatures[0].getFaceInfo();
        FaceAttrInfo attrInfo = faceFeatures[0].getAttrInfo();
        CaptureSettings snapSetting = this.config;
        if (null == faceInfo || null == snapSetting) {
            return;
        }

        StringBuilder sb = new StringBuilder()
                .append("FPS: ").append(fps).append("\n")
                .append("预览: ").append(previewSize.getWidth()).append(" * ").append(previewSize.getHeight()).append("\n")
                .append("识别: ").append(detectSize.getWidth()).append(" * ").append(detectSize.getHeight()).append("\n")
                .append("大小: ").append(faceArea(faceInfo)).append(" -> ").append("(").append(snapSetting.flashMode).append(",").append(snapSetting.sceneMode).append(")").append("\n")
                .append("比例: ").append(faceRatio(faceInfo)).append(" -> ").append("(").append(snapSetting.smoothing).append(",").append(snapSetting.threshold).append(")").append("\n")
                .append("俯仰: ").append(faceInfo.pitch).append(" -> ").append(snapSetting.minZoom).append("\n")
                .append("水平: ").append(faceInfo.yaw).append(" -> ").append(snapSetting.maxZoom).append("\n")
                .append("旋转: ").append(faceInfo.roll).append(" -> ").append(snapSetting.zoomStep).append("\n")
                .append("中心偏离: ").append(FaceOverlay.centerOffset(faceInfo, detectSize, cameraRotation)).append(" -> ").append(snapSetting.aspectHint)
        ;

        if (null != attrInfo) {
            sb.append("\n")
                    .append("微笑: ").append(attrInfo.smileScore).append(" -> ").append(snapSetting.ratioOverride).append("\n")
                    .append("人脸质量: ").append(attrInfo.quality).append(" -> ").append(snapSetting.imageWidth).append("\n")
                    .append("封面质量: ").append(attrInfo.cover).append(" -> ").append(snapSetting.imageHeight).append("\n")
            ;
        }

        debugView.setText(sb.toString());
    }

    /**
     * The result always holds at least one face: with no features it is a single face with an
     * empty rectangle; otherwise each face gets a fixed score of 100.
     */
    public Camera.Face[] buildFaces(FaceFeature[] faceFeatures, int cameraRotation) {
        Camera.Face[] faces = null;
        if (null != faceFeatures && faceFeatures.length > 0) {
            faces = new Camera.Face[faceFeatures.length];

            for (int i = 0; i < faceFeatures.length; ++i) {
                FaceFeature faceFeature = faceFeatures[i];

                Camera.Face face = new Camera.Face();
                face.rect = getFaceRect(faceFeature, cameraRotation);
                face.score = 100;

                faces[i] = face;
            }
        } else {
            faces = new Camera.Face[1];
            faces[0] = new Camera.Face();
            faces[0].rect = new Rect(0, 0, 0, 0);
        }

        return faces;
    }

    /**
     * Returns false when a check code is shown and true otherwise, including when preview size or
     * either view is unset.
     */
    public boolean update(FaceFeature[] faceFeatures, int fps, int cameraRotation) {
        if (null != debugView) {
            showDebugInfo(faceFeatures, fps, cameraRotation);
        }

        if (null == previewSize || null == resultView || null == hintView) {
            return true;
        }

        int status = getFaceStatus(faceFeatures, cameraRotation);
        if (status >= 0) {
            // setText(int) takes a string resource id, so FaceCheckCodes values serve as resource
            // ids.
            resultView.setText(status);

            if (resultView.getVisibility() != View.VISIBLE) {
                resultView.setVisibility(View.VISIBLE);
            }
            if (hintView.getVisibility() == View.VISIBLE) {
                hintView.setVisibility(View.INVISIBLE);
            }

            return false;
        } else {
            hintView.setText(FaceCheckCodes.FACE_CHECK_FAILED);

            if (resultView.getVisibility() == View.VISIBLE) {
                resultView.setVisibility(View.INVISIBLE);
            }
            if (hintView.getVisibility() != View.VISIBLE) {
                hintView.setVisibility(View.VISIBLE);
            }

            return true;
        }
    }

    public void setConfig(CaptureSettings config) { this.config = config; }

    public void setViews(TextView resultView, TextView hintView) {
        this.resultView = resultView;
        this.hintView = hintView;
    }

    public void setDetectSize(int width, int height) {
        detectSize = new SizeF(width, height);
        detectArea = width * height;
    }

    /**
     * Swaps width and height, so previewSize.getWidth() is the camera height; the area is
     * unaffected.
     */
    public void setPreviewSize(Size previewSize) {
        this.previewSize = new SizeF(previewSize.getHeight(), previewSize.getWidth());
        this.previewArea = previewSize.getWidth() * previewSize.getHeight();
    }

    public void setFrameSize(int frameWidth, int frameHeight) {
        this.frameSize = new SizeF(frameWidth, frameHeight);
    }
}
