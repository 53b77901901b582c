/*
 * Declares the callbacks a home screen presenter uses to report back to its view: data loading
 * results and page counts, order and page state changes, publish and decode progress, crash-data
 * choice and package loading. The nested HomeViewDefaults holds a static helper that calls
 * loadDataFail after filling in isTubatu from a bit mask, so a caller can pass the mask instead of
 * choosing a value.
 */
package com.soldelix.growalbum.ui.home;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.growalbum.model.QueryTemplatItem;

import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import app.album.render.AlbumBuilder;

import kotlin.Pair;

import java.util.List;

public interface HomeView {
    void downloadAlbumZipFail();

    void fillPhotoSuccess(boolean result);

    void getLocalPageFinish(int localPageCount);

    void loadDataFail(boolean isTubatu);

    void loadDataFinish(boolean hasData, int pageCount);

    void loadDataSuccess(List<? extends AlbumBuilder> list);

    void needUpdateSdkVersion();

    void onAlbumUnSuccessCount(int unSuccessCount);

    void onBack(int unSuccessCount);

    void onClassNameReturn(String name);

    void onFinish();

    void onInvite(int unSuccessCount);

    void onNetworkUpdate();

    void onOrderStateChanged(AlbumChildInfo albumChildInfo);

    void onPageStateChanged(String orderId, boolean state);

    void onProgressChanged(ElementRelationInfo info, boolean decode);

    /**
     * Publish progress arrives as a current and a total count, and both flags come with every
     * update instead of through separate callbacks.
     */
    void onPublishProgressChanged(int currentProgress, int totalProgress, boolean hasNetError, boolean cellularPause);

    void publishAllSuccess(boolean result);

    /**
     * Each Pair joins a String with a Long, one for the local copy and one for the cloud copy, so
     * the view gets both at once.
     */
    void showCrashDataChoose(Pair<String, Long> localData, Pair<String, Long> cloudData);

    void showPackageLoadingView(List<? extends QueryTemplatItem.LlOrBlItem> items, List<FontItem> fonts);

    void updateStudentNameSuccess(boolean result);

    /**
     * Holds no state; its single member is the static default-argument helper.
     */
    public static final class HomeViewDefaults {
        /**
         * When the lowest bit of mask is set, isTubatu is replaced by false. For example, mask = 1
         * always leads to loadDataFail(false), while mask = 0 keeps the isTubatu passed in. A
         * non-null marker throws UnsupportedOperationException before anything is called.
         */
        public static void loadDataFail(HomeView homeView, boolean isTubatu, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadDataFail");
            }
            if ((mask & 1) != 0) {
                isTubatu = false;
            }
            homeView.loadDataFail(isTubatu);
        }
    }
}
