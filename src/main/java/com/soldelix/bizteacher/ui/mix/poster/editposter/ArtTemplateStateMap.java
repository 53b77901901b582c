package com.soldelix.bizteacher.ui.mix.poster.editposter;

import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView;

// Maps template states to switch case indexes
public final class ArtTemplateStateMap {
    /**
     * The array is indexed by enum ordinal: STATE_SUCCESS maps to 1, STATE_START to 2, and every
     * other state stays 0.
     */
    public static final int[] $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State = new int[ArtTemplateView.DownloadState.values().length];

    static {
        $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State[ArtTemplateView.DownloadState.STATE_SUCCESS.ordinal()] = 1;
        $SwitchMap$com$soldelix$bizteacher$ui$mix$makepictures$template$ArtTemplateView$State[ArtTemplateView.DownloadState.STATE_START.ordinal()] = 2;
    }
}
