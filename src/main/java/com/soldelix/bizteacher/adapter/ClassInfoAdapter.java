/*
 * Binds one editable name row per class entry, using the same watcher-in-tag pattern as
 * AddChildAdapter. Edits go back into item.n and recolour the text. Gaining focus reports the
 * row's position to the presenter. Losing focus always resets the text to the hint t, whatever the
 * user typed.
 */
package com.soldelix.bizteacher.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.guide.student.GuideClassOrStudentPresenter;
import com.soldelix.tonot.common.network.EntityService;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.List;

public class ClassInfoAdapter extends BaseQuickAdapter<EntityService.ClassItem, BaseViewHolder> {
    private GuideClassOrStudentPresenter presenter;

    public ClassInfoAdapter(List<EntityService.ClassItem> data,GuideClassOrStudentPresenter presenter) {
        super(ResourceIds.itemEditName, data);
        this.presenter = presenter;
    }

    @Override
    protected void convert(BaseViewHolder helper, EntityService.ClassItem item) {
        EditText editText = helper.getView(IdRes.etName);

        // Removes the watcher left by a previous bind so that the setText below does not overwrite
        // the previous item's n.
        if (editText.getTag() instanceof TextWatcher) {
            editText.removeTextChangedListener((TextWatcher) editText.getTag());
        }

        // The colour is chosen from item.n before the text is set.
        updateTextColor(editText, item);
        editText.setText(item.n);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                item.n = editText.getText().toString();
                updateTextColor(editText, item);
            }
        };

        editText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChanged(editText, item, helper, v, hasFocus));
        editText.setHint(item.t);
        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);
    }

    private void updateTextColor(EditText editText, EntityService.ClassItem item) {
        // Uses the same warning rule as AddChildAdapter: the text equals t, and it is either
        // longer than 15 characters or marked repeated.
        if (TextUtils.equals(item.n, item.t) && (item.n.length() > 15 || item.repeated) ) {
            editText.setTextColor(AppUtils.getColor(ColorIds.warning));
        } else {
            editText.setTextColor(AppUtils.getColor(ColorIds.textNormal));
        }
    }

    private void onEditFocusChanged(EditText editText, EntityService.ClassItem item, BaseViewHolder helper, View v, boolean hasFocus) {
        if (!hasFocus) {
            // Unlike AddChildAdapter, this replaces any text on blur. Through the still-attached
            // watcher, item.n also becomes t.
            editText.setText(item.t);
        } else {
            // Sends the constant 5 and this row's adapter position, so the presenter knows which
            // class row is being edited.
            presenter.setStudentCount(5);
            presenter.setClassCount(helper.getAdapterPosition());
        }
    }
}
