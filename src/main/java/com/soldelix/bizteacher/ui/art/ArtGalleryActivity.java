/*
 * Hosts the art gallery view delegate and finishes itself when a ShowEvent arrives on the main
 * thread. Any screen that posts that event therefore closes this one too. The newIntent factories
 * either put a time range and type into the intent's extras, or pass lists and gallery data
 * through StashHolder, with only the path as an extra. ArtGalleryView reads these values back in
 * initViews.
 */
package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.events.EventPoster;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class ArtGalleryActivity extends AppBaseViewDelegateActivity<ArtGalleryView> {

    @Override
    protected ArtGalleryView provideVModule() {
        return new ArtGalleryView(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with unregister in onDestroy, so a destroyed activity never
        // receives events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.ShowEvent event) {
        finish();
    }

    public static Intent newIntent(Context context, long startTime, long endTime, int type) {
        Intent intent = new Intent(context, ArtGalleryActivity.class);
        intent.putExtra("start", startTime);
        intent.putExtra("end", endTime);
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent newIntent(Context context, List<GalleryPhotoItem> photos) {
        Intent intent = new Intent(context, ArtGalleryActivity.class);
        // The photos travel through StashHolder rather than the intent, so this intent carries no
        // extras; the view takes them with takeItems.
        StashHolder.stashItems(photos);
        return intent;
    }

    public static Intent newIntent(Context context, final List<Integer> groupIds, final ArtGalleryData artGalleryData, String path, List<GalleryPhotoItem> arts) {
        Intent intent = new Intent(context, ArtGalleryActivity.class);
        intent.putExtra("path", path);
        StashHolder.stashItems(arts);
        // Three stash slots are filled: items, records and extra. ArtGalleryView takes each of
        // them in initViews.
        StashHolder.stashRecords(groupIds);
        StashHolder.stashExtra(artGalleryData);
        return intent;
    }
}
