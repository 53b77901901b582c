/*
 * Guards LQAlbum.LoadAlbum in two ways: an empty path returns null without calling it, and when
 * loading returns null the path goes to IoUtils.deleteFile before null reaches the caller.
 */
package com.soldelix.bizgroup.share;

import android.text.TextUtils;

import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbum;

/**
 * 封装 LQAlbum 加载逻辑，加载失败时删除对应路径。
 */
public class AlbumLoader {
    public static LQAlbum loadAlbum(String albumPath) {
        if (TextUtils.isEmpty(albumPath)) {
            return null;
        }
        LQAlbum album = LQAlbum.LoadAlbum(albumPath);
        if (album == null) {
            IoUtils.deleteFile(albumPath);
        }
        return album;
    }
}
