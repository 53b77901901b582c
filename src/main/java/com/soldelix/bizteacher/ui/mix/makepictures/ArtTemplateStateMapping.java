/*
 * Gives each ArtTemplateView.DownloadState ordinal a positive case number (1 to 3), so code can
 * switch on the state through this array; any state not listed keeps the array default 0.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView;

public final class ArtTemplateStateMapping {
    public static final int[] DOWNLOAD_STATE = new int[ArtTemplateView.DownloadState.values().length];

    static {
        DOWNLOAD_STATE[ArtTemplateView.DownloadState.STATE_START.ordinal()] = 1;
        DOWNLOAD_STATE[ArtTemplateView.DownloadState.STATE_FAILED.ordinal()] = 2;
        DOWNLOAD_STATE[ArtTemplateView.DownloadState.STATE_SUCCESS.ordinal()] = 3;
    }
}
