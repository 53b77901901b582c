package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.Intent;

import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;

/**
 * Hosts ArtMatcherGalleryView: the albums matched to the chosen artworks, and the unmatched ones.
 */
public class ArtMatcherGalleryActivity extends AppBaseViewDelegateActivity<ArtMatcherGalleryView> {

    /**
     * The gallery data travels through StashHolder; ArtMatcherGalleryView takes it back in initViews.
     */
    public static Intent newIntent(Context context, ArtGalleryData data) {
        Intent intent = new Intent(context, ArtMatcherGalleryActivity.class);
        StashHolder.stashExtra(data);
        return intent;
    }

    @Override
    protected ArtMatcherGalleryView provideVModule() {
        return new ArtMatcherGalleryView(this);
    }
}
