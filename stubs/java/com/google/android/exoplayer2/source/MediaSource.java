// Stand-in for ExoPlayer 2 MediaSource: what a player prepares (here: a URI, possibly looping).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {
    Uri getUri();

    DataSource.Factory getDataSourceFactory();

    boolean isLooping();
}
