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

    void fillPhotoSuccess(boolean z);

    void getLocalPageFinish(int i);

    void loadDataFail(boolean z);

    void loadDataFinish(boolean z, int i);

    void loadDataSuccess(List<? extends AlbumBuilder> list);

    void needUpdateSdkVersion();

    void onAlbumUnSuccessCount(int i);

    void onBack(int i);

    void onClassNameReturn(String str);

    void onFinish();

    void onInvite(int i);

    void onNetworkUpdate();

    void onOrderStateChanged(AlbumChildInfo albumChildInfo);

    void onPageStateChanged(String str, boolean z);

    void onProgressChanged(ElementRelationInfo elementRelationInfo, boolean z);

    void onPublishProgressChanged(int i, int i2, boolean z, boolean z2);

    void publishAllSuccess(boolean z);

    void showCrashDataChoose(Pair<String, Long> pair, Pair<String, Long> pair2);

    void showPackageLoadingView(List<? extends QueryTemplatItem.LlOrBlItem> list, List<FontItem> list2);

    void updateStudentNameSuccess(boolean z);

    public static final class HomeViewDefaults {
        /**
         * When the lowest bit of i is set, z is replaced by false. For example, i = 1 always leads
         * to loadDataFail(false), while i = 0 keeps the z passed in. A non-null obj throws
         * UnsupportedOperationException before anything is called.
         */
        public static void loadDataFail(HomeView homeView, boolean z, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadDataFail");
            }
            if ((i & 1) != 0) {
                z = false;
            }
            homeView.loadDataFail(z);
        }
    }
}
