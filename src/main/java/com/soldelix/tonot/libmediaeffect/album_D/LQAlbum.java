/*
 * Loads an album description from an album.json file with Gson and resolves the album's sheet
 * files and page layouts relative to the folder it was loaded from. LoadAlbum is the only way to
 * build an instance, and it records the folder that loadSheet and inflatePage later use. Read or
 * parse failures are logged and reported as null rather than thrown.
 */
package com.soldelix.tonot.libmediaeffect.album_D;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroupInflater;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.io.FileReader;

@Deprecated
@NBSInstrumented
public final class LQAlbum {
    @SerializedName("id")
    private String mId = "";
    @SerializedName("version")
    private int mVersion = 0;
    @SerializedName("name")
    private String mName = "";
    @SerializedName("sheets")
    private String[] mSheets = new String[0];
    @SerializedName("fonts")
    private LQFont[] mFont = new LQFont[0];
    @SerializedName("mainScale")
    private float mMainScale = 2f;

    /**
     * Not taken from the json in practice; LoadAlbum sets it so that later lookups know the album
     * folder.
     */
    private String mAlbumPath = "";

    private static String TAG = "LQAlbum";
    private static String SheetsDir = "sheets";
    private static String LayoutDir = "layouts";

    /**
     * Gson uses this no-argument constructor, so keys missing from album.json keep the initial
     * values above, for example a mainScale of 2.
     */
    private LQAlbum() {
    }

    public static LQAlbum LoadAlbum(String path) {
        try (JsonReader reader = new JsonReader(new FileReader(path + "/album.json"))) {
            LQAlbum album = NBSGsonInstrumentation.fromJson(new Gson(), reader, LQAlbum.class);
            // Assigned after parsing, so the folder passed in always wins over anything the json
            // held.
            album.mAlbumPath = path;
            return album;
        } catch (Exception e) {
            Logger2.error(TAG, "load album error " + path);
            return null;
        }
    }

    public static LQImageGroup InflatePage(String path, String id) {
        // Layouts live at <path>/layouts/<id>, with the id used as-is. For example, path "/a" and
        // id "p1" give "/a/layouts/p1".
        String layout = String.format("%s/%s/%s", path, LayoutDir, id);
        LQImageGroup imageGroup = LQImageGroupInflater.inflate(layout);
        if (imageGroup == null) {
            Logger2.error(TAG, "inflate page null " + layout);
        }
        // A null group is logged but still returned, so callers must check for it.
        return imageGroup;
    }

    public final LQFont[] getFont() {
        return mFont;
    }

    public final String getId() {
        return mId;
    }

    public final float getMainScale() {
        return mMainScale;
    }

    public final String getName() {
        return mName;
    }

    public final String getPath() {
        return mAlbumPath;
    }

    public final String[] getSheets() {
        return mSheets;
    }

    public final int getVersion() {
        return mVersion;
    }

    public final LQImageGroup inflatePage(String id) {
        LQImageGroup imageGroup = LQAlbum.InflatePage(mAlbumPath, id);
        return imageGroup;
    }

    public final LQAlbumSheet loadSheet(String id) {
        // Sheet files are <albumPath>/sheets/<id>.json. The try-with-resources block closes the
        // reader on both success and failure.
        String file = String.format("%s/%s/%s.json", mAlbumPath, SheetsDir, id);
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            LQAlbumSheet sheet = NBSGsonInstrumentation.fromJson(new Gson(), reader, LQAlbumSheet.class);
            return sheet;
        } catch (Exception e) {
            Logger2.error(TAG, "load album sheet error " + file);
            return null;
        }
    }
}
