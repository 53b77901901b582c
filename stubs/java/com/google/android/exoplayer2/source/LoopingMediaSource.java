// Stand-in for ExoPlayer 2 LoopingMediaSource: repeats its child source without end.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    /**
     * ExoPlayer's class has no such getter; this forwards the child's.
     */
    @Override
    public Uri getUri() {
        return childSource.getUri();
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        return childSource.getDataSourceFactory();
    }

    @Override
    public boolean isLooping() {
        return true;
    }
}
