/*
 * Playback callbacks: completion reports an index, an error reports nothing.
 */
package com.soldelix.tonot.uibase.activities;

public interface PlayListener {
    // 播放完毕
    void onPlayFinish(int index);

    // 播放错误
    void onPlayError();
}
