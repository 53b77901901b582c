/*
 * Zero-based lookup indexed by DownloadState ordinal: STATE_SUCCESS maps to 1, STATE_START to 2,
 * and every other state stays 0 because Java zero-fills new int arrays.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView;

// Maps template states to switch case indices.
public final class TemplateStateMap {
    public static final int[] DOWNLOAD_STATE = new int[ArtTemplateView.DownloadState.values().length];

    static {
        DOWNLOAD_STATE[ArtTemplateView.DownloadState.STATE_SUCCESS.ordinal()] = 1;
        DOWNLOAD_STATE[ArtTemplateView.DownloadState.STATE_START.ordinal()] = 2;
    }
}
