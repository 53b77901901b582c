/*
 * Reads and writes group settings in the t_config table through BaseConfig, using numeric keys
 * with a default in each getter. On construction it posts a task to the main thread that registers
 * the instance with the process lifecycle, so flush() runs each time the whole app goes to the
 * background. Choose paths are stored as one JSON string and parsed again on every call.
 */
package com.soldelix.bizgroup.storage;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.com.google.gson.reflect.TypeToken;

import app.data.base.BaseConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@NBSInstrumented
public class GroupConfigDao extends BaseConfig implements LifecycleObserver {
    public GroupConfigDao(SQLiteOpenHelper sQLiteOpenHelper, Looper looper) {
        super(sQLiteOpenHelper, "t_config", looper);
        // Lifecycle observers must be added on the main thread, so registration is posted there;
        // until that task runs, ON_STOP events are missed.
        ThreadManager.getInstance().runOnMainThread(() -> registerLifecycleObserver());
    }

    private void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public int getMaxFeatureCount() {
        return getInt(9, 400);
    }

    public int getMinFaceSize() {
        return getInt(8, 200);
    }

    public boolean isFaceCheckEnabled() {
        return getBoolean(13, true);
    }

    public float getQualityThreshold() {
        return getFloat(6, 0.65f);
    }

    public float getScoreThreshold() {
        return getFloat(5, 0.5f);
    }

    public int getPublishMode() {
        return getInt(10, 1);
    }

    public boolean hasChoosePath() {
        // This only checks that key 1 holds a non-empty string, so a stored [] counts as true even
        // though getChoosePaths then falls back to the DCIM default.
        return !TextUtils.isEmpty(getString(1));
    }

    public void setPublishMode(int mode) {
        putInt(10, mode);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        flush();
    }

    public List<ChoosePathItem> getChoosePaths() {
        ArrayList<ChoosePathItem> arrayList = new ArrayList<>();
        String json = getString(1);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = GsonUtils.getGson();
            Type type = new TypeToken<List<ChoosePathItem>>() {
            }.getType();
            // If the instance is a Gson, parsing goes through the NBS instrumentation wrapper;
            // otherwise fromJson is called directly.
            arrayList.addAll((Collection) (!(gson instanceof Gson) ? gson.fromJson(json, type) : NBSGsonInstrumentation.fromJson(gson, json, type)));
        }
        // An empty or missing value still yields one entry, the public DCIM directory, so a normal
        // return is never an empty list.
        if (arrayList.isEmpty()) {
            arrayList.add(new ChoosePathItem("DCIM", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()));
        }
        return arrayList;
    }

    public boolean isAutoUploadEnabled() {
        return getBoolean(14, true);
    }

    public boolean isAutoSyncEnabled() {
        return getBoolean(15, true);
    }

    public int getBatchSize() {
        return getInt(7, 20);
    }

    public float getYawThreshold() {
        return getFloat(12, 0.2f);
    }

    public float getPitchThreshold() {
        return getFloat(11, 0.33f);
    }
}
