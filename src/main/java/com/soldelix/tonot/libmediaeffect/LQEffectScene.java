/*
 * Describes one effect scene to load: its folder path and type, face images with their rectangles,
 * brand image paths by brand type, and volume. LQEffectRenderer reads these package-level fields
 * directly during loading. It also reads the scene folder's buildInfo.json and a brand folder's
 * config.json with Gson. Subclasses can override the load and unload hooks, which LQEffectControl
 * calls with the effect's native context, and can supply gesture detectors. mControl is set only
 * while the scene is loaded through LQEffectControl.
 */
package com.soldelix.tonot.libmediaeffect;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.brand.LQEffectBrand;
import com.soldelix.tonot.libmediaeffect.gesture.LQGestureDetector;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
public class LQEffectScene {
    public enum SceneType {
        Video,
        Image,
        LargePicture,
        Album,
        Camera,
        PictureMounter,
        Poster
    }

    /**
     * Shape of a brand folder's config.json: file names, relative to that folder, of the Normal
     * and White brand images.
     */
    private static class BrandsConfig {
        @SerializedName("Normal")
        String mNormal = "";
        @SerializedName("White")
        String mWhite = "";
    }

    String mScenePath;
    ArrayList<LQFaceImageResProvider.LQFaceImageRes> mImageRes =
            new ArrayList<LQFaceImageResProvider.LQFaceImageRes>();
    /**
     * Filled by setBrands and passed by reference to the effect package when the scene loads.
     */
    Map<LQEffectBrand.BrandType, String> mBrands = new HashMap<>();
    float mVolume = 1.0f;
    SceneType mSceneType;
    /**
     * Set by LQEffectControl.loadScene and cleared by unLoadScene.
     */
    protected WeakReference<LQEffectControl> mControl = null;

    public LQEffectScene(String scenePath, SceneType sceneType) {
        mScenePath = scenePath;
        mSceneType = sceneType;
    }

    /**
     * Pairs names and rects by index; unequal lengths add nothing and return false. Example: two
     * names and two rects add two entries.
     */
    public boolean addImageRes(String[] imageNames, RectF[] rects) {
        if (imageNames.length != rects.length) {
            return false;
        }
        for (int i = 0; i < imageNames.length; ++i) {
            mImageRes.add(new LQFaceImageResProvider.LQFaceImageRes(imageNames[i], rects[i]));
        }
        return true;
    }

    public LQEffectBuildInfo getBuildInfo() {
        // Reads buildInfo.json inside the scene folder. A missing file or a parse failure is
        // logged, and a build info with default values is returned instead.
        try (JsonReader reader = new JsonReader(new FileReader(mScenePath + "/buildInfo.json"))) {
            Gson gson = new Gson();
            LQEffectBuildInfo buildInfo = NBSGsonInstrumentation.fromJson(gson, reader, LQEffectBuildInfo.class);
            return buildInfo;
        } catch (Exception ex) {
            Log.error("LQEffectScene", "parse build info error " + ex + " " + mScenePath + "/buildInfo.json");
            return new LQEffectBuildInfo();
        }
    }

    public boolean addImageRes(String imagePath, RectF rect) {
        mImageRes.add(new LQFaceImageResProvider.LQFaceImageRes(imagePath, rect));
        return true;
    }

    /**
     * Each non-empty name in config.json becomes a full path under the folder; for example, Normal
     * set to a.png in folder p gives p/a.png. An empty name leaves that type's earlier entry as it
     * was. Returns false only when reading or parsing fails.
     */
    public boolean setBrands(String path) {
        try (JsonReader reader = new JsonReader(new FileReader(path + "/config.json"))) {
            Gson gson = new Gson();
            BrandsConfig bc = NBSGsonInstrumentation.fromJson(gson, reader, BrandsConfig.class);
            if (!bc.mNormal.isEmpty()) {
                mBrands.put(LQEffectBrand.BrandType.Normal, path + "/" + bc.mNormal);
            }
            if (!bc.mWhite.isEmpty()) {
                mBrands.put(LQEffectBrand.BrandType.White, path + "/" + bc.mWhite);
            }
            return true;
        } catch (Exception ex) {
            Log.error("LQEffectScene", "parse brands config error " + ex + " " + path + "/config.json");
        }
        return false;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * No detectors by default; subclasses can override this.
     */
    protected LQGestureDetector[] getGestureDetectors() {
        return null;
    }

    /**
     * Returning false makes loadScene report failure even though the native load succeeded.
     */
    protected boolean sceneDidLoad(long context) {
        return true;
    }

    /**
     * unLoadScene ignores this result.
     */
    protected boolean sceneDidUnload(long context) {
        return true;
    }
}
