/*
 * Binds word bank tag entries to item_course_tag rows. Each row shows the tag name, and its
 * background comes from comparing the entry's tag id with the presenter's current tag id. A full
 * bind sets both the name and the background. A partial bind with payload 100 only recomputes the
 * background, so after the presenter's tag id changes, notifying rows with that payload recolors
 * them without rebinding their text.
 */
package com.soldelix.bizteacher.ui.wordbank;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.resource.ColorIds;
import app.resource.IdRes;
import app.core.resource.LayoutIds;
import app.data.local.WordBankInfo;
import app.util.AppUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 词库标签适配器，与当前标签相同的条目以选中颜色显示
 */
public final class WordBankTagAdapter extends BaseQuickAdapter<WordBankInfo, BaseViewHolder> {
    /**
     * Read on every bind, so the selection state lives in the presenter and the adapter keeps none
     * of its own.
     */
    private WordBankPresenter presenter;

    public WordBankTagAdapter(List<? extends WordBankInfo> data, WordBankPresenter presenter) {
        super(LayoutIds.item_course_tag, (List<WordBankInfo>) data);
        this.presenter = presenter;
    }

    private final void refreshSelectionColor(BaseViewHolder holder, WordBankInfo item) {

        // Objects.equals counts two null tag ids as a match, so an entry without a tag id shows as
        // selected while the presenter has none.
        if (Objects.equals(presenter.getTagId(), item.getTagId())) {
            holder.setBackgroundColor(IdRes.tv_tag_bg, AppUtils.getColor(ColorIds.tag_selected));
        } else {
            holder.setBackgroundColor(IdRes.tv_tag_bg, AppUtils.getColor(ColorIds.tag_normal));
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, WordBankInfo item) {
        helper.setText(IdRes.tv_tag_name, item.getTagName());
        refreshSelectionColor(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper,
                                   WordBankInfo item,
                                   List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);

        Iterator<Object> it = payloads.iterator();

        // payload 100 只刷新选中背景
        while (it.hasNext()) {
            // Only a boxed Integer 100 matches and any other payload is ignored. Duplicate 100
            // payloads just recolor the row again.
            if (Objects.equals(it.next(), 100)) {
                refreshSelectionColor(helper, item);
            }
        }

    }
}
