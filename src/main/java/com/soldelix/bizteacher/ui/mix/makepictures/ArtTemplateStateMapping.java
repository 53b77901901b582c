package com.soldelix.bizteacher.ui.mix.makepictures;

import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView;

/**
 * Maps each ArtTemplateView.State ordinal to a switch case: start is 1, failed is 2, success is 3.
 * Any other state stays 0.
 */
public final class ArtTemplateStateMapping {
    public static final int[] $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State = new int[ArtTemplateView.DownloadState.values().length];

    static {
        $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State[ArtTemplateView.DownloadState.STATE_START.ordinal()] = 1;
        $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State[ArtTemplateView.DownloadState.STATE_FAILED.ordinal()] = 2;
        $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State[ArtTemplateView.DownloadState.STATE_SUCCESS.ordinal()] = 3;
    }
}
