/*
 * Displays a zoomable photo, loads the face relations stored for it, and outlines the selected
 * face with two nested sets of corner brackets. bindPhoto starts an image load. The load's
 * callback works on an I/O thread: it resolves the photo's md5 key, queries relations, crops a
 * thumbnail for each face from the loaded bitmap and orders them into a headed list. The list and
 * a chosen index then go to the FaceListener on the main thread. selectItem sets the face
 * rectangle that onDraw maps into view coordinates. The callback writes photoGroup's relations,
 * photoKey and selectedIndex, so flags such as fromGuide must be set before the load completes.
 */
package com.soldelix.bizgroup.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldelix.bizgroup.BizColors;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.libimage.ZoomableImageView;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;

import app.face.group.FaceGrouping;
import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.LoadCallback;
import app.util.AppProperties;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于在图片上绘制头像框
 */
public class DrawAvatarPhotoView extends ZoomableImageView {
    /**
     * Receives the headed face list built after each successful image load, plus the position to
     * select in it; called on the Android main thread.
     */
    public interface FaceListener {
        void onItemsLoaded(List<FaceRelationItem> items, int selected);
    }

    /**
     * The bound item: its photo info picks the image source and crop geometry, and the load
     * callback stores the queried relations back into it.
     */
    private SingleImageItem photoGroup;
    /**
     * Lookup key for relations, set by each load to the stored md5 or, when that is empty, to the
     * md5 computed from the file at the photo path.
     */
    public String photoKey;
    /**
     * When true, relations are queried with listByMd5; otherwise they come from getActiveByMd5.
     */
    private boolean fromGuide = false;

    private Paint strokePaint;
    private TextPaint textPaint;
    public FaceListener faceListener;
    /**
     * Index of the item matching the bound face within the last built list, or 0 when none
     * matched; it is passed to the listener on delivery.
     */
    private int selectedIndex;
    /**
     * Reused by onDraw to hold the selected face rectangle in view coordinates, so no Rect is
     * allocated per frame.
     */
    private Rect cropRect;
    private List<FaceRelationItem> relationItems;
    /**
     * When true, onDraw skips the face frame and draws only the debug overlay.
     */
    private boolean full;
    private int mode; // 为0时加载后选中当前人脸
    /**
     * Shared by both branches of bindPhoto; its onSuccess runs the relation lookup.
     */
    private LoadCallback imageLoadListener;
    /**
     * Reused for both frame passes in onDraw and reset before each one.
     */
    private Path cornerPath;

    /**
     * Sets up the paints, scratch objects and the load callback; the three-argument constructor
     * repeats this setup.
     */
    public DrawAvatarPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(AppUtils.getColor(BizColors.faceFrame));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setAntiAlias(true);
        cropRect = new Rect();

        textPaint = new TextPaint();
        // Red text at 40 px, used only by the debug overlay.
        textPaint.setColor(0xFFFF0000);
        textPaint.setTextSize(40);

        relationItems = new ArrayList<>();
        imageLoadListener = new LoadCallback() {
            // Builds a fresh list on each load, so every delivery hands the listener its own
            // list instance.
            private List loadRelations(Bitmap bitmap) throws Exception {
                List<FaceRelationItem> loaded = new ArrayList<>();
                if (TextUtils.isEmpty(photoGroup.getPhotoInfo().getMd5())) {
                    photoKey = FileUtils.getFileMd5(photoGroup.getPhotoInfo().getPath());
                } else {
                    photoKey = photoGroup.getPhotoInfo().getMd5();
                }

                // Without a key no relations can be queried, so the listener gets an empty list.
                if (TextUtils.isEmpty(photoKey)) {
                    return loaded;
                }

                // The relations must be stored before updateRelationItems runs, because that
                // method and addFaceItems read them back from photoGroup.
                List<GroupRelationInfo> photos = (fromGuide ? StorageManager.getInstance().getMemberDao().listByMd5(photoKey) : StorageManager.getInstance()
                        .getMemberDao().getActiveByMd5(photoKey));
                // Storing the relations on photoGroup also makes them visible to drawDebugInfo.
                photoGroup.setPhotos(photos);

                updateRelationItems(bitmap, loaded);
                return loaded;
            }

            // Reads selectedIndex on the main thread after loadRelations has set it. With no
            // listener set, the built list is dropped.
            private void deliver(List items) throws Exception {
                if (faceListener != null) {
                    faceListener.onItemsLoaded(items, selectedIndex);
                }
            }

            @SuppressLint("CheckResult")
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The md5, database and cropping work runs on the RxJava I/O scheduler, and the
                // list is handed back on the Android main thread. Errors in either step are only
                // printed, so the listener receives nothing for that load.
                io.reactivex.Observable.fromCallable(() -> loadRelations(bitmap)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(items -> deliver(items), Throwable::printStackTrace);
            }

            @Override
            public void onStart() {

            }
        };
        cornerPath = new Path();
    }

    /**
     * Draws a red multi-line text overlay only in debug mode. It shows the config thresholds and
     * FaceGrouping limits. If a stored relation has the selected face index, it also shows that
     * relation's score, its quality divided by 100, and its yaw and pitch. The text wraps to the
     * view width and starts at the canvas origin.
     */
    private void drawDebugInfo(Canvas canvas) {
        if (AppProperties.getInstance().isDebug()) {
            StringBuilder builder = new StringBuilder();
            GroupConfigDao dao = StorageManager.getInstance().getConfigDao();
            builder.append("当前SDK设置:\n");
            builder.append("人脸置信度: ").append(dao.getScoreThreshold()).append(" 人脸检测阈值: ").append(dao.getQualityThreshold()).append("\n");
            builder.append("聚类分类阈值: ").append(dao.getYawThreshold()).append(" topN: ").append(dao.getMaxFeatureCount()).append("\n");
            builder.append("水平开始角度: ").append(FaceGrouping.getYawLimit()).append(" 水平结束角度: ").append(FaceGrouping.getYawLimitMax()).append("\n");
            builder.append("竖直开始角度: ").append(FaceGrouping.getPitchLimit()).append(" 竖直结束角度: ").append(FaceGrouping.getPitchLimitMax()).append("\n");
            builder.append("水平段数: ").append(FaceGrouping.getYawBins()).append(" 竖直段数: ").append(FaceGrouping.getPitchBins()).append(" 每段TopN: ").append(FaceGrouping.getPerBinCap())
                .append("\n\n");
            if (photoGroup != null && photoGroup.getPhotos() != null && currentFace != null) {
                for (GroupRelationInfo info : photoGroup.getPhotos()) {
                    // Only the first relation with the selected face index is reported; the method
                    // returns right after drawing it.
                    if (info.getFaceIndex() == currentFaceId) {
                        if (info.getFaceInfo() != null && info.getFaceAttrInfo() != null) {
                            FaceInfo face = info.getFaceInfo();
                            FaceAttrInfo attr = info.getFaceAttrInfo();
                            builder.append("当前图片:\n").append("置信度: ").append(face.score).append("\n").append("人脸质量: ").append(attr.quality / 100.0f)
                                .append("\n").append("水平: ").append(face.yaw).append(" 竖直: ").append(face.pitch).append("\n\n");
                        }
                        builder.append(photoGroup).append("\nnow: ").append(info).append("\ncurrent: ").append(currentFace);
                        StaticLayout layout = new StaticLayout(builder.toString(), textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        layout.draw(canvas);
                        return;
                    }
                }
            }
            // Reached when nothing is selected or no relation carries the selected face index.
            builder.append(photoGroup).append("\ncurrent: ").append(currentFace);
            StaticLayout layout = new StaticLayout(builder.toString(), textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            layout.draw(canvas);
        }
    }

    /**
     * Fills items with cropped faces, orders them under header items, and finds the bound photo's
     * own face by comparing face rectangles. When that face lies in the ungrouped section, it is
     * swapped into the first slot after the type 4 header. Example: with [1, A2, B2, 4, C3, D3]
     * and D matching, tempSelected is 4 and selectedIndex is 5. The list becomes [1, A2, B2, 4,
     * D3, C3] and selectedIndex becomes 4.
     */
    private void updateRelationItems(Bitmap bitmap, List<FaceRelationItem> items) {
        addFaceItems(bitmap, items);

        if (CollectionUtils.isEmpty(items)) {
            // Clears any earlier selection so onDraw draws no frame for a photo without faces.
            selectItem(null);
            return;
        } else {
            sortAndAddHeaders(items);
        }

        if (items.size() > 1) {
            int tempSelected = 0;
            selectedIndex = 0;
            for (int k = 0; k < items.size(); k++) {
                FaceRelationItem item = items.get(k);
                // Points just past the type 4 header. It is only set if the header comes before
                // the matching face, because the loop stops at the match.
                if (k > 0 && item.getType() == 4) {
                    tempSelected = Math.min(k + 1, items.size());
                }
                if (item.getBitmap() != null && item.getInfo() != null && item.getInfo().getFaceInfo() != null) {
                    GroupRelationInfo otherRelation = item.getInfo();
                    // Matching uses equal faceRect values against the bound face, not object
                    // identity.
                    if (otherRelation.getFaceInfo() != null && photoGroup.getFaceInfo() != null &&
                        item.getInfo().getFaceInfo().faceRect.equals(photoGroup.getFaceInfo().faceRect)) {
                        selectedIndex = k;
                        // With mode 0 the matched face also becomes the drawn selection.
                        // selectItem uses postInvalidate, which may be called from this I/O
                        // thread.
                        if (mode == 0) {
                            selectItem(item);
                        }
                        break;
                    }
                }
            }
            // No swap happens when no face matched (selectedIndex 0), when the match lies in the
            // grouped section (tempSelected 0), or when it already fills the first ungrouped slot.
            if (tempSelected > 0 && selectedIndex > 0 && tempSelected != selectedIndex) {
                Collections.swap(items, tempSelected, selectedIndex);
                selectedIndex = tempSelected;
            }
        } else {
            selectedIndex = 0;
        }
    }

    /**
     * Crops one thumbnail from the loaded bitmap for each stored relation that has face info. The
     * face rectangle is in crop-size coordinates, so it is turned into fractions of the crop size
     * and scaled to the bitmap. Example: a 1000x800 crop, a face at (200,100)-(400,300) and a
     * 500x400 bitmap give fractions 0.2, 0.125, 0.4 and 0.375, which yield a 100x100 crop at
     * (100,50).
     */
    private void addFaceItems(Bitmap bitmap, List<FaceRelationItem> items) {
        for (int k = 0; k < photoGroup.getPhotos().size(); k++) {
            GroupRelationInfo otherRelation = photoGroup.getPhotos().get(k);
            if (otherRelation != null && otherRelation.getFaceInfo() != null) {
                Rect srcRect = otherRelation.getFaceInfo().faceRect;
                Rect destRect = new Rect();
                PhotoInfo photoInfo = photoGroup.getPhotoInfo();
                // The crop size is passed as both source and target size, so destRect stays in
                // crop coordinates.
                BitmapUtils.mapRectToScaled(srcRect, destRect, photoInfo.getCropWidth(), photoInfo.getCropHeight(), photoInfo.getCropWidth(),
                        photoInfo.getCropHeight());
                float top = (float) destRect.top / photoInfo.getCropHeight();
                float bottom = (float) destRect.bottom / photoInfo.getCropHeight();
                float left = (float) destRect.left / photoInfo.getCropWidth();
                float right = (float) destRect.right / photoInfo.getCropWidth();
                // Negative origins are clamped to 0, but width and height are still computed from
                // the unclamped fractions.
                int x = Math.max((int) (bitmap.getWidth() * left), 0);
                int y = Math.max((int) (bitmap.getHeight() * top), 0);
                int width = (int) (bitmap.getWidth() * right - bitmap.getWidth() * left);
                int height = (int) (bitmap.getHeight() * bottom - bitmap.getHeight() * top);
                // A crop running past the right edge is trimmed to end at it. When x is already at
                // or past the edge, the full bitmap width is used instead; heights follow the same
                // rule below.
                if (x + width > bitmap.getWidth()) {
                    if (bitmap.getWidth() - x > 0) {
                        width = bitmap.getWidth() - x;
                    } else {
                        width = bitmap.getWidth();
                    }
                }
                if (y + height > bitmap.getHeight()) {
                    if (bitmap.getHeight() - y > 0) {
                        height = bitmap.getHeight() - y;
                    } else {
                        height = bitmap.getHeight();
                    }
                }
                Bitmap faceBitmap = BitmapUtil.cropBitmap(bitmap,
                        x, y,
                        width, height);
                // Faces with a positive group id become type 2, and those in the bound photo's own
                // group go to the front; all others become type 3.
                if (otherRelation.getGroupId() > 0) {
                    if (photoGroup.getGroupId() == otherRelation.getGroupId()) {
                        // Inserting at 0 reverses the order of same-group faces relative to the
                        // relation list.
                        items.add(0, new FaceRelationItem(otherRelation, faceBitmap, 2));
                    } else {
                        items.add(new FaceRelationItem(otherRelation, faceBitmap, 2));
                    }
                } else {
                    items.add(new FaceRelationItem(otherRelation, faceBitmap, 3));
                }
            }
        }
    }

    /**
     * Orders items by type, then inserts headers: a type 1 header at the top when grouped faces
     * exist, and a type 4 header before the first ungrouped face. Collections.sort is stable, so
     * same-group faces placed at the front stay ahead of other grouped faces.
     */
    private void sortAndAddHeaders(List<FaceRelationItem> items) {
        // 类型1、4为标题项，2为已分组人脸，3为未分组人脸
        Collections.sort(items, (item1, item2) -> {
            if (item1.getType() > item2.getType()) {
                return 1;
            } else if (item1.getType() < item2.getType()) {
                return -1;
            } else {
                return 0;
            }
        });
        // After sorting, the first item has a positive group id exactly when some type 2 item
        // exists, because type 2 is only given to grouped relations.
        if (items.get(0).getInfo().getGroupId() > 0) {
            items.add(0, new FaceRelationItem(null, null, 1));
            for (int k = 0; k < items.size(); k++) {
                FaceRelationItem relationItem = items.get(k);
                if (relationItem.getType() == 3) {
                    // The header shifts the type 3 item down one slot, and the loop breaks at
                    // once. When every face is grouped, no type 4 header is added.
                    items.add(k, new FaceRelationItem(null, null, 4));
                    break;
                }
            }
        } else {
            // Only ungrouped faces exist, so a single type 4 header leads the list.
            items.add(0, new FaceRelationItem(null, null, 4));
        }
    }

    /**
     * Stores the item and flags, then starts loading the image into this view, with
     * imageLoadListener receiving the result. A null item or null photo info records the flags but
     * loads nothing.
     */
    @SuppressLint("CheckResult")
    public void bindPhoto(SingleImageItem item, boolean full, int mode) {
        photoGroup = item;
        this.full = full;
        this.mode = mode;
        if (photoGroup != null && photoGroup.getPhotoInfo() != null) {
            PhotoInfo photoInfo = photoGroup.getPhotoInfo();
            // The remote URL is used only when state is 1, a URL exists and AesUtils.isExpired
            // returns false for its time; otherwise the thumb is loaded. Both branches differ only
            // in the tag.
            if (photoInfo.getState() == 1 &&
                !TextUtils.isEmpty(photoInfo.getUrl()) && !AesUtils.isExpired(photoInfo.getUrlTime())) {
                ImageLoader service = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder optionsBuilder = new DisplayOptions.Builder();
                optionsBuilder.setTag(photoInfo.getUrl());
                optionsBuilder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                optionsBuilder.setCallback(imageLoadListener);
                optionsBuilder.setCenterCrop();
                optionsBuilder.setTarget(this);
                service.load(optionsBuilder.build());
            } else {
                ImageLoader service = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder optionsBuilder = new DisplayOptions.Builder();
                optionsBuilder.setTag(photoInfo.getThumb());
                optionsBuilder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                optionsBuilder.setCallback(imageLoadListener);
                optionsBuilder.setCenterCrop();
                optionsBuilder.setTarget(this);
                service.load(optionsBuilder.build());
            }
        }
    }

    /**
     * Face index of the selected relation, compared against relations in the debug overlay; 0 when
     * cleared.
     */
    private int currentFaceId;
    /**
     * Selected face info; null means nothing is selected.
     */
    private FaceInfo currentFace;

    /**
     * Selects the face of the given item, or clears the selection for null or an item without face
     * info, then requests a redraw. postInvalidate lets this run both from the UI and from the
     * load callback's I/O thread.
     */
    public void selectItem(FaceRelationItem item) {
        if (item != null && item.getInfo() != null && item.getInfo().getFaceInfo() != null) {
            currentFace = item.getInfo().getFaceInfo();
            currentFaceId = item.getInfo().getFaceIndex();
            currentFaceRect = item.getInfo().getFaceInfo().faceRect;
        } else {
            currentFace = null;
            currentFaceRect = null;
            currentFaceId = 0;
        }
        postInvalidate();
    }

    /**
     * Selected face rectangle in the photo's crop-size coordinates; onDraw draws a frame only
     * while it is set.
     */
    private Rect currentFaceRect;

    /**
     * Draws the base image and then the selected face as two sets of corner brackets. The inner
     * set uses the frame colour; the outer set uses the outer colour and is pushed outward by an
     * offset.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDisplayRect() == null || photoGroup == null || photoGroup.getPhotoInfo() == null ||
            currentFaceRect == null || full) {
            drawDebugInfo(canvas);
            return;
        }
        PhotoInfo photoInfo = photoGroup.getPhotoInfo();
        // Scales the face rectangle from the crop size to the displayed image size, then shifts it
        // by the display origin into view coordinates.
        BitmapUtils.mapRectToScaled(currentFaceRect, cropRect, photoInfo.getCropWidth(), photoInfo.getCropHeight(),
                getDisplayRect().width(), getDisplayRect().height());
        cropRect.top += getDisplayRect().top;
        cropRect.left += getDisplayRect().left;
        cropRect.right += getDisplayRect().left;
        cropRect.bottom += getDisplayRect().top;
        // Every bracket arm, vertical ones included, is a quarter of the frame width. For a 200 px
        // frame the arms are 50 px, and the middle 100 px of each horizontal edge stays open.
        int cornerLength = cropRect.width() / 4;
        // Zoom beyond 2x no longer thickens the stroke: at scale 3 the width is 2 times 3dp.
        float scale = getScale() > 2.0f ? 2.0f : getScale();
        strokePaint.setStrokeWidth(scale * AppUtils.dpToPx(3.0f));

        // The colour is set again because the outer pass leaves the paint in the outer colour.
        strokePaint.setColor(AppUtils.getColor(BizColors.faceFrame));
        cornerPath.reset();
        cornerPath.moveTo(cropRect.left, cropRect.top);
        cornerPath.lineTo(cropRect.left + cornerLength, cropRect.top);

        cornerPath.moveTo(cropRect.left + cornerLength * 3, cropRect.top);
        cornerPath.lineTo(cropRect.right, cropRect.top);
        cornerPath.lineTo(cropRect.right, cropRect.top + cornerLength);

        cornerPath.moveTo(cropRect.right, cropRect.bottom - cornerLength);
        cornerPath.lineTo(cropRect.right, cropRect.bottom);
        cornerPath.lineTo(cropRect.right - cornerLength, cropRect.bottom);

        cornerPath.moveTo(cropRect.left + cornerLength, cropRect.bottom);
        cornerPath.lineTo(cropRect.left, cropRect.bottom);
        cornerPath.lineTo(cropRect.left, cropRect.bottom - cornerLength);

        // This last segment draws the vertical arm of the top-left bracket, whose horizontal arm
        // was drawn first.
        cornerPath.moveTo(cropRect.left, cropRect.top + cornerLength);
        cornerPath.lineTo(cropRect.left, cropRect.top);

        canvas.drawPath(cornerPath, strokePaint);

        cornerPath.reset();
        strokePaint.setColor(AppUtils.getColor(BizColors.faceFrameOuter));
        // Frames wider than a third of the screen get a 7dp gap and others a 5dp gap, both scaled
        // by the capped zoom like the stroke.
        float offset = cropRect.width() > AppUtils.getScreenWidth() / 3 ? AppUtils.dpToPx(7.0f) : AppUtils.dpToPx(5.0f);
        offset *= scale;
        // Each outer point moves away from the frame by offset on both axes, so the outer arms
        // keep the same length as the inner ones.
        cornerPath.moveTo(cropRect.left - offset, cropRect.top - offset);
        cornerPath.lineTo(cropRect.left + cornerLength - offset, cropRect.top - offset);

        cornerPath.moveTo(cropRect.left + cornerLength * 3 + offset, cropRect.top - offset);
        cornerPath.lineTo(cropRect.right + offset, cropRect.top - offset);
        cornerPath.lineTo(cropRect.right + offset, cropRect.top + cornerLength - offset);

        cornerPath.moveTo(cropRect.right + offset, cropRect.bottom - cornerLength + offset);
        cornerPath.lineTo(cropRect.right + offset, cropRect.bottom + offset);
        cornerPath.lineTo(cropRect.right - cornerLength + offset, cropRect.bottom + offset);

        cornerPath.moveTo(cropRect.left + cornerLength - offset, cropRect.bottom + offset);
        cornerPath.lineTo(cropRect.left - offset, cropRect.bottom + offset);
        cornerPath.lineTo(cropRect.left - offset, cropRect.bottom - cornerLength + offset);

        cornerPath.moveTo(cropRect.left - offset, cropRect.top + cornerLength - offset);
        cornerPath.lineTo(cropRect.left - offset, cropRect.top - offset);

        canvas.drawPath(cornerPath, strokePaint);

        // The debug text is drawn last so it lies over the frame.
        drawDebugInfo(canvas);
    }

    /**
     * Replaces any earlier listener. Deliveries read the field when they run, so a listener set
     * before a load completes still receives that load's list.
     */
    public void setOnFaceListener(FaceListener faceListener) {
        this.faceListener = faceListener;
    }

    /**
     * Only affects loads whose callback runs after this call.
     */
    public void setFromGuide(boolean fromGuide) {
        this.fromGuide = fromGuide;
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setFull(boolean full) {
        this.full = full;
    }

    /**
     * Repeats the two-argument constructor's setup, including its own copy of the load callback,
     * so a change to either constructor must be mirrored in the other.
     */
    public DrawAvatarPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(AppUtils.getColor(BizColors.faceFrame));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setAntiAlias(true);
        cropRect = new Rect();

        textPaint = new TextPaint();
        textPaint.setColor(0xFFFF0000);
        textPaint.setTextSize(40);

        relationItems = new ArrayList<>();
        // Same callback as in the other constructor: relations are loaded off the main thread and
        // then delivered to the listener.
        imageLoadListener = new LoadCallback() {
            private List loadRelations(Bitmap bitmap) throws Exception {
                List<FaceRelationItem> loaded = new ArrayList<>();
                if (TextUtils.isEmpty(photoGroup.getPhotoInfo().getMd5())) {
                    photoKey = FileUtils.getFileMd5(photoGroup.getPhotoInfo().getPath());
                } else {
                    photoKey = photoGroup.getPhotoInfo().getMd5();
                }

                if (TextUtils.isEmpty(photoKey)) {
                    return loaded;
                }

                List<GroupRelationInfo> photos = (fromGuide ? StorageManager.getInstance().getMemberDao().listByMd5(photoKey) : StorageManager.getInstance()
                        .getMemberDao().getActiveByMd5(photoKey));
                photoGroup.setPhotos(photos);

                updateRelationItems(bitmap, loaded);
                return loaded;
            }

            private void deliver(List items) throws Exception {
                if (faceListener != null) {
                    faceListener.onItemsLoaded(items, selectedIndex);
                }
            }

            @SuppressLint("CheckResult")
            @Override
            public void onSuccess(Bitmap bitmap) {
                // As in the other constructor, errors are only printed and no list is delivered
                // for that load.
                io.reactivex.Observable.fromCallable(() -> loadRelations(bitmap)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(items -> deliver(items), Throwable::printStackTrace);
            }

            @Override
            public void onStart() {

            }
        };
        cornerPath = new Path();
    }
}
