// Stand-in for ExoPlayer 2 DataSource: only its Factory type is used (see DefaultDataSourceFactory).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
