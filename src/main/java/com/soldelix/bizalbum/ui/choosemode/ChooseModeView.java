/*
 * Callback contract through which a choose-mode screen receives results: back navigation with an
 * origin code, data load success or failure with a parent visibility flag and count, album and
 * font lists for package loading, a local card count, a pair of order and address values each with
 * a Long, publish progress and outcome, university and class lookups, network updates, payment and
 * exit.
 */
package com.soldelix.bizalbum.ui.choosemode;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.FontItem;

import kotlin.Pair;

import java.util.List;

/**
 * choose mode view
 */
public interface ChooseModeView {

    /**
     * back where
     */
    void onBack(int whereFrom);

    /**
     * load data finish
     */
    void loadDataFinish(boolean parentVisible, int count);

    /**
     * load data fail
     */
    void loadDataFail(boolean parentVisible);

    void showPackageLoadingView(List<AlbumItem> albumItemList, List<FontItem> fontItemList);

    void getLocalPageFinish(int cardCount);

    void showCrashDataChoose(Pair<String, Long> orderIdPair, Pair<String, Long> addressIdPair);

    /**
     * publish progress changed
     */
    void onPublishProgressChanged(int total, int all, boolean alive, boolean error);

    /**
     * publish finished
     *
     * @param success if all success
     */
    void publishAllSuccess(boolean success);

    void onUniversityDetailReturn(String id, boolean success);

    void onClassNameReturn(String name);

    void onNetworkUpdate();

    void onAlbumPay();

    void onAlbumExit();
}
