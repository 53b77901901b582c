/*
 * Callback that delivers a word bank's tag entries and item entries together.
 */
package com.soldelix.bizteacher.ui.wordbank;

import app.data.local.WordBankInfo;

import java.util.List;

public interface WordBankLoadCallback {
    void loadSuccess(List<? extends WordBankInfo> tagInfo, List<? extends WordBankInfo> itemInfo);
}
