/*
 * Callbacks the album presenter uses to deliver word bank lists; each one also gets an empty list
 * when loading fails.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import app.data.local.WordBankInfo;

import java.util.List;

public interface WordBankAlbumView {
    void onLoadTagListSuccess(List<? extends WordBankInfo> list);

    void onLoadTagSuccess(List<? extends WordBankInfo> list);
}
