/*
 * Binds each string to the tagText view of a templateOne row and highlights the row whose adapter
 * position equals the presenter's sheet index. The index is read only during binding, so after the
 * presenter changes it, the affected rows must be bound again for the highlight to move.
 */
package com.soldelix.growalbum.ui.modifytemplate.binder;

import android.util.TypedValue;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.growalbum.ui.modifytemplate.ModifyTemplatePresenter;

import app.util.AppUtils;
import app.resource2.AppResources;
import app.resource2.IdRes;
import app.core.work.LayoutRes;

import java.util.List;

public final class TemplateOneAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * Only getSheetIndex is read from it, once for each bound row.
     */
    private final ModifyTemplatePresenter mPresenter;

    public TemplateOneAdapter(List<String> list, ModifyTemplatePresenter modifyTemplatePresenter) {
        super(LayoutRes.templateOne, list);
        this.mPresenter = modifyTemplatePresenter;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, String item) {
        TextView textView = (TextView) baseViewHolder.getView(IdRes.tagText);
        textView.setText(item);
        // Both branches set color and size because holders are reused. The row at the presenter's
        // sheet index gets the selected color at 16, others the unselected color at 15.
        if (this.mPresenter.getSheetIndex() == baseViewHolder.getAdapterPosition()) {
            textView.setTextColor(AppUtils.getColor(AppResources.colorSelected));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            return;
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        textView.setTextColor(AppUtils.getColor(AppResources.colorUnselected));
    }
}
