/*
 * Lists word bank tags and gives one entry, the one equal to selectedItem, the selected text
 * color. Callers set the selection and then notify the affected rows with a payload, so the color
 * changes without rebinding the text.
 */
package com.soldelix.bizteacher.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.util.AppUtils;
import app.data.local.WordBankInfo;

import java.util.List;
import java.util.Objects;

/**
 * Intro:
 * 词库适配器
 */
public class WordBankAdapter  extends BaseQuickAdapter<WordBankInfo, BaseViewHolder> {

    /**
     * null means nothing is selected. Objects.equals then matches no non-null item.
     */
    private WordBankInfo selectedItem = null;

    public WordBankAdapter(List<WordBankInfo> data) {
        super(ResourceIds.wordBankLayout, data);
    }

    private void updateTextColor(BaseViewHolder helper, WordBankInfo item) {
        if (Objects.equals(item, selectedItem)) {
            helper.setTextColor(IdRes.wordText, AppUtils.getColor(ColorIds.colorSelected));
        } else {
            helper.setTextColor(IdRes.wordText, AppUtils.getColor(ColorIds.colorUnselected));
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, WordBankInfo item) {
        helper.setText(IdRes.wordText, TextUtils.isEmpty(item.getTagName()) ? "" : item.getTagName());
        updateTextColor(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, WordBankInfo item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (CollectionUtils.isEmpty(payloads)) {
            return;
        }
        // updateTextColor runs once per payload, and each run gives the same result as the first.
        for(Object payload : payloads) {
            updateTextColor(helper, item);
        }
    }

    /**
     * Does not notify the view; callers must refresh the old and new rows.
     */
    public void setSelectedItem(WordBankInfo selectedItem) {
        this.selectedItem = selectedItem;
    }
}
