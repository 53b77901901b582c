/*
 * Builds a native "large picture" image from face images and writes it out as a PNG file.
 * setFaceImage turns face sizes and rects into combined body layouts, and setBrand resolves the
 * header and footer brand file paths. sceneDidLoad creates the native context and registers the
 * face image reader and the export listener with it. export then runs on the control's event queue
 * and pushes the resource path, header, footer and bodies into that context before exporting.
 * sceneDidUnload releases the context, and every failure is logged and, within export, also
 * reported through the listener.
 */
package com.soldelix.tonot.libmediaeffect.largePicture.scene;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Pair;
import android.util.Size;

import androidx.core.util.Consumer;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.brand.LQBrandsConfig;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.soldelix.tonot.libmediaeffect.largePicture.LQLPBodyImage;
import com.soldelix.tonot.libmediaeffect.largePicture.LQLPBodyInfo;
import com.soldelix.tonot.libmediaeffect.largePicture.LQLPHeaderFooter;
import com.soldelix.tonot.libmediaeffect.largePicture.LQLPLayoutCombiner;
import com.soldelix.tonot.libmediaeffect.largePicture.LQLargePicture;
import com.winom.olog.Log;
import java.io.File;
import java.util.ArrayList;

public final class LQLargePictureScene extends LQEffectScene {

    private static final String TAG = "LQLargePictureScene";

    /**
     * Null until setFaceImage succeeds; configBodies refuses to run while it is null or empty.
     */
    private String[] mFaceImageKeys;
    private LQLargePicture mLargePicture;
    private LQLPLayoutCombiner mCombiner;
    private LQLPExportListener mListener;
    /**
     * The first list holds one body info per combined body; the second holds integers that are
     * unboxed and passed to SetBodies as items.
     */
    private Pair<ArrayList<LQLPBodyInfo>, ArrayList<Integer>> mCombinedBodies;
    private LQLPFaceImageReader mFaceImageReader;
    /**
     * Native context handle, where 0 means none exists; it is set by sceneDidLoad and zeroed again
     * by releaseLargePicture.
     */
    private long mContext = 0;
    /**
     * An empty path means no brand was resolved; configHeaderFooter fails when the header or
     * footer has a brand id but its path is still empty.
     */
    private String mHeaderBrandPath = "";
    private String mFooterBrandPath = "";

    public final static int MaxImageLength = 2048;

    public LQLargePictureScene(LQLargePicture largePicture, LQFaceImageReader faceImageReader, LQLPExportListener listener) {
        super(largePicture.getPath(), LQEffectScene.SceneType.LargePicture);
        mLargePicture = largePicture;
        mFaceImageReader = new LQLPFaceImageReader(faceImageReader);
        mCombiner = new LQLPLayoutCombiner(largePicture.getBodyInfo());
        mListener = listener;
    }

    /**
     * The three lists are parallel, one entry per face; with 3 keys, 3 sizes and 2 rects it logs
     * "3 3 2" and returns false, leaving earlier state unchanged.
     */
    public boolean setFaceImage(ArrayList<String> faceImageKeys, ArrayList<Size> sizes, ArrayList<RectF> rects) {
        if (faceImageKeys.size() != sizes.size() || faceImageKeys.size() != rects.size()) {
            Log.error(TAG, "face image count invalid "
                    + faceImageKeys.size()
                    + " " + sizes.size()
                    + " " + rects.size());
            return false;
        }

        // Keys are cleared before combining, so a failed combine, which also leaves
        // mCombinedBodies null, leaves the scene unable to configure bodies instead of pairing old
        // keys with new bodies.
        mFaceImageKeys = null;
        mCombinedBodies = mCombiner.combine(sizes, rects, mLargePicture.isInverted());
        if (mCombinedBodies == null) {
            Log.error(TAG, "combine error");
            return false;
        }

        mFaceImageKeys = new String[faceImageKeys.size()];
        faceImageKeys.toArray(mFaceImageKeys);
        return true;
    }

    /**
     * Both paths are reset first, so any failure leaves them empty; on success each brand name is
     * joined to the directory, so "/b" and "h" give "/b/h".
     */
    public boolean setBrand(final String brandspath) {
        mHeaderBrandPath = "";
        mFooterBrandPath = "";
        LQBrandsConfig brandsConfig = LQBrandsConfig.load(brandspath);
        if (brandsConfig == null) {
            Log.error(TAG, "failed to load brands");
            return false;
        }

        String headerBrand = brandsConfig.fetchBrand(mLargePicture.getHeader().getBrandType());
        String footerBrand = brandsConfig.fetchBrand(mLargePicture.getFooter().getBrandType());

        // Both brands must resolve, even if only one of header or footer has a brand id.
        if (headerBrand.isEmpty() || footerBrand.isEmpty()) {
            Log.error(TAG, "brand path empty " + headerBrand + " " + footerBrand);
            return false;
        }

        mHeaderBrandPath = brandspath + "/" + headerBrand;
        mFooterBrandPath = brandspath + "/" + footerBrand;
        return true;
    }

    private native boolean SetImageReader(long inst, long context, LQFaceImageReader faceImageReader, LQFaceImage temp);

    private native boolean SetExportListener(long inst, long context, LQLPExportListener listener);

    /**
     * Flattens the combined bodies into parallel arrays indexed by body for the single SetBodies
     * call, with each layout made relative to the picture's path and images[idx] holding the ids
     * of that body's images.
     */
    private boolean configBodies(long inst) {
        if (mCombinedBodies == null) {
            Log.error(TAG, "configBodies Combined bodies error");
            return false;
        }

        if (mFaceImageKeys == null || mFaceImageKeys.length == 0) {
            Log.error(TAG, "configBodies face image key error " + (mFaceImageKeys == null));
            return false;
        }

        String[] layouts = new String[mCombinedBodies.first.size()];
        String[][] images = new String[mCombinedBodies.first.size()][];
        float[] marginHeaders = new float[mCombinedBodies.first.size()];
        float[] marginBodies = new float[mCombinedBodies.first.size()];

        String path = mLargePicture.getPath();
        for (int idx = 0, count = mCombinedBodies.first.size(); idx < count; idx++) {
            LQLPBodyInfo bodyInfo = mCombinedBodies.first.get(idx);
            layouts[idx] = path + "/" + bodyInfo.getLayout();
            marginHeaders[idx] = bodyInfo.getMarginHeader();
            marginBodies[idx] = bodyInfo.getMarginBody();

            ArrayList<LQLPBodyImage> sourceImages = bodyInfo.getImages();
            images[idx] = new String[sourceImages.size()];
            for (int c = 0, size = images[idx].length; c < size; c++) {
                images[idx][c] = sourceImages.get(c).getId();
            }
        }

        // Unboxes the Integer list, since the native call takes an int array.
        int[] items = new int[mCombinedBodies.second.size()];
        for (int idx = 0, count = mCombinedBodies.second.size(); idx < count; idx++) {
            items[idx] = mCombinedBodies.second.get(idx);
        }

        if (!SetBodies(inst, mContext, layouts, images, marginHeaders, marginBodies, items, mFaceImageKeys)) {
            Log.error(TAG, "configBodies set bodies false");
            return false;
        }

        return true;
    }

    /**
     * An empty brand id means no brand is needed, so an empty brand path is accepted in that case.
     */
    private boolean configHeaderFooter(long inst) {
        if (!mLargePicture.getHeader().getBrandId().isEmpty() && mHeaderBrandPath.isEmpty()) {
            Log.error(TAG, "configHeaderFooter header logo empty");
            return false;
        }

        if (!mLargePicture.getFooter().getBrandId().isEmpty() && mFooterBrandPath.isEmpty()) {
            Log.error(TAG, "configHeaderFooter footer logo empty");
            return false;
        }

        LQLPHeaderFooter header = mLargePicture.getHeader();
        if (!SetHeader(inst, mContext, mLargePicture.getPath() + "/" + header.getLayout(),
                header.getBrandId(),
                mHeaderBrandPath,
                header.getMarginTop())) {
            Log.error(TAG, "configHeaderFooter set header false");
            return false;
        }

        LQLPHeaderFooter footer = mLargePicture.getFooter();
        if (!SetFooter(inst, mContext, mLargePicture.getPath() + "/" + footer.getLayout(),
                footer.getBrandId(),
                mFooterBrandPath,
                footer.getMarginTop())) {
            Log.error(TAG, "configHeaderFooter set footer false");
            return false;
        }

        return true;
    }

    private native boolean SetPath(long inst, long context, String path);

    private native boolean SetBodies(long inst, long context,
                                     String[] layouts,
                                     String[][] images,
                                     float[] marginHeaders,
                                     float[] marginBodies,
                                     int[] items,
                                     String[] imageKeys);

    private native boolean SetHeader(long inst, long context,
                                     String path,
                                     String brand,
                                     String brandPath,
                                     float marginTop);

    private native boolean SetFooter(long inst, long context,
                                     String path,
                                     String brand,
                                     String brandPath,
                                     float marginTop);

    private native long CreateLargePicture();

    private native void ReleaseLargePicture(long context);

    /**
     * Zeroing the handle makes repeated calls harmless and lets sceneDidLoad create a new context
     * later.
     */
    private void releaseLargePicture() {
        if (0 != mContext) {
            ReleaseLargePicture(mContext);
            mContext = 0;
        }
    }

    private native boolean ExportPicture(long inst, long context, String path);

    /**
     * Work is deferred to the control's event queue, which supplies inst; if no control is
     * available, it only logs and the listener is not called.
     */
    public void export(final String outPutPath) {
        LQEffectControl control = mControl.get();
        if (control == null) {
            Log.error(TAG, "export effect control nil");
            return;
        }

        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long inst) {
                // Each failing step below reports exactly one code through the listener and stops;
                // when the context is 0, it only logs.
                if (0 != mContext) {
                    File file = new File(outPutPath);
                    // Only an existing non-directory file counts as a clash; a directory at that
                    // path passes this check.
                    if (file.exists() && !file.isDirectory()) {
                        Log.error(TAG, "export file already exists " + outPutPath);
                        mListener.completed(LQLPExportListener.LQLPExportCode.ErrorFileExists);
                        return;
                    }

                    // Only the exact suffixes ".png" and ".PNG" pass, so a mixed-case name such as
                    // "a.Png" gives ErrorMediaType.
                    if (!outPutPath.endsWith(".png")
                            && !outPutPath.endsWith(".PNG")) {
                        Log.error(TAG, "export not png " + outPutPath);
                        mListener.completed(LQLPExportListener.LQLPExportCode.ErrorMediaType);
                        return;
                    }

                    // Native setup order is resource path, then header and footer, then bodies,
                    // and only then the export.
                    if (!SetPath(inst, mContext, mLargePicture.getPath() + "/" + mLargePicture.getRes())) {
                        Log.error(TAG, "export set path " + outPutPath);
                        mListener.completed(LQLPExportListener.LQLPExportCode.Error);
                        return;
                    }

                    if (!configHeaderFooter(inst)) {
                        mListener.completed(LQLPExportListener.LQLPExportCode.Error);
                        return;
                    }

                    if (!configBodies(inst)) {
                        mListener.completed(LQLPExportListener.LQLPExportCode.Error);
                        return;
                    }

                    // When ExportPicture returns true, nothing in this method calls the listener.
                    if (!ExportPicture(inst, mContext, outPutPath)) {
                        Log.error(TAG, "export picture return false " + outPutPath);
                        mListener.completed(LQLPExportListener.LQLPExportCode.Error);
                    }
                } else {
                    Log.error(TAG, "export invalid context " + outPutPath);
                }
            }
        });
    }

    @Override
    protected boolean sceneDidLoad(long inst) {
        // Loading twice without an unload is refused so the existing native context is not
        // overwritten.
        if (0 != mContext) {
            Log.error(TAG, "scene context already exists");
            return false;
        }

        mContext = CreateLargePicture();
        if (0 == mContext) {
            Log.error(TAG, "scene failed to create native context");
            return false;
        }

        // An 8x8 bitmap and a unit rect form the LQFaceImage passed as the temp argument of
        // SetImageReader.
        Bitmap temp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        RectF tempf = new RectF(0, 0, 1, 1);
        if (!SetImageReader(inst, mContext, mFaceImageReader, new LQFaceImage(temp, tempf))) {
            Log.error(TAG, "scene failed to set face image reader");
            // Releasing on failure returns mContext to 0, so a later load can try again.
            releaseLargePicture();
            return false;
        }

        if (!SetExportListener(inst, mContext, mListener)) {
            Log.error(TAG, "scene failed to set export listener");
            releaseLargePicture();
            return false;
        }

        return true;
    }

    @Override
    protected boolean sceneDidUnload(long inst) {
        // Always succeeds, whether or not a context existed.
        releaseLargePicture();
        return true;
    }
}
