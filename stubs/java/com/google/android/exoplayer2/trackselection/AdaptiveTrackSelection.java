// Stand-in for ExoPlayer 2 AdaptiveTrackSelection: only its Factory is used (the platform player picks tracks itself).
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory() {
        }
    }
}
