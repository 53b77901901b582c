/*
 * Binds each script row: its text, its tag name, and a check icon showing whether the presenter's
 * selection contains it. The tag label's visibility depends on the row above, so it relies on the
 * scripts arriving grouped by tag. Payload 100 refreshes only the check icon.
 */
package com.soldelix.bizteacher.ui.wordbank;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.data.local.WordBankInfo;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class WordBankContentAdapter extends BaseQuickAdapter<WordBankInfo, BaseViewHolder> {
    private WordBankPresenter presenter;

    public WordBankContentAdapter(List<? extends WordBankInfo> data, WordBankPresenter presenter) {
        super(ResourceIds.item_word_bank_content, (List) data);
        this.presenter = presenter;
    }

    /**
     * Reads the selection live from the presenter, so every bind or payload refresh reflects the
     * current selection.
     */
    private final void refreshCheckState(BaseViewHolder helper, WordBankInfo item) {
        if (this.presenter.getSelectedItems().contains(item)) {
            helper.setImageResource(IdRes.iv_check, DrawableIds.ic_checked);
        } else {
            helper.setImageResource(IdRes.iv_check, DrawableIds.ic_unchecked);
        }
    }

    @Override // com.chad.library.adapter.base.BaseQuickAdapter
    protected void convert(BaseViewHolder helper, WordBankInfo item) {
        helper.setText(IdRes.tv_script, item.getScript());
        helper.setText(IdRes.tv_tag_name, item.getTagName());
        refreshCheckState(helper, item);
        // Row 0 and every row whose tag differs from the row above get setGone with true; a row
        // continuing the previous row's tag gets false. This way the tag name marks where each
        // group begins.
        if (helper.getAdapterPosition() == 0) {
            helper.setGone(IdRes.tv_tag_name, true);
            return;
        }
        WordBankInfo wordBankItem = getData().get(helper.getAdapterPosition() - 1);
        String tagId = item.getTagId();
        if (Intrinsics.areEqual(tagId, wordBankItem.getTagId())) {
            helper.setGone(IdRes.tv_tag_name, false);
        } else {
            helper.setGone(IdRes.tv_tag_name, true);
        }
    }

    @Override // com.chad.library.adapter.base.BaseQuickAdapter
    protected void convertPayloads(BaseViewHolder helper, WordBankInfo item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Payload 100 only refreshes the check state
        Iterator<Object> it = payloads.iterator();
        while (it.hasNext()) {
            if (Intrinsics.areEqual(it.next(), 100)) {
                refreshCheckState(helper, item);
            }
        }
    }
}
