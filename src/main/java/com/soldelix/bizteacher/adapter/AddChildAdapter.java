/*
 * Binds one editable name row per child entry. A TextWatcher writes each edit back into item.name
 * and recolours the text. The watcher is kept in the EditText's tag so a recycled row can remove
 * it before the row is bound to another item. Focus changes toggle the repeat tip, restore the
 * hint text into an empty field and notify the presenter.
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

public class AddChildAdapter extends BaseQuickAdapter<EntityService.AddChildItem, BaseViewHolder> {
    private GuideClassOrStudentPresenter presenter;

    public AddChildAdapter(List<EntityService.AddChildItem> data, GuideClassOrStudentPresenter presenter) {
        super(ResourceIds.itemEditName, data);
        this.presenter = presenter;
    }

    @Override
    protected void convert(BaseViewHolder helper, EntityService.AddChildItem item) {
        EditText editText = helper.getView(IdRes.etName);

        // The colour is chosen from the item's stored name before the text is set, so a recycled
        // row shows the new item's state at once.
        updateTextColor(editText, item);

        // A recycled row still carries the previous item's watcher. Without removing it, the
        // setText below would write this item's name into the old item.
        if (editText.getTag() instanceof TextWatcher) {
            editText.removeTextChangedListener((TextWatcher) editText.getTag());
        }

        editText.setText(item.name);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the text from the field rather than from s, and stores it so the adapter's
                // data always holds what is on screen.
                item.name = editText.getText().toString();
                updateTextColor(editText, item);
            }
        };

        int idRes = IdRes.repeatTip;
        // Clicks on the repeat tip reach the adapter's child-click listener.
        helper.addOnClickListener(idRes);
        editText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChanged(editText, item, helper, v, hasFocus));
        // In this holder, setGone(id, true) shows the view. The repeat tip is therefore visible
        // only for items flagged as repeated.
        helper.setGone(idRes, item.repeated);

        editText.setHint(item.t);

        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, EntityService.AddChildItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);

        // Without a payload there is nothing more to do here. With a payload, only the text is
        // refreshed; the attached watcher then writes the same text back to item.name and
        // recolours it.
        if (payloads.isEmpty()) {
            return;
        }

        EditText editText = helper.getView(IdRes.etName);
        editText.setText(item.name);
    }

    private void updateTextColor(EditText editText, EntityService.AddChildItem item) {
        // Shows the warning colour only when the name equals the hint text t and the name is
        // longer than 15 characters or is marked repeated. For example, a 16-character name equal
        // to t turns orange-red, and editing it to anything different returns it to normal.
        if (TextUtils.equals(item.name, item.t) && (item.name.length() > 15 || item.repeated)) {
            editText.setTextColor(AppUtils.getColor(ColorIds.warning));
        } else {
            editText.setTextColor(AppUtils.getColor(ColorIds.textNormal));
        }
    }

    private void onEditFocusChanged(EditText editText, EntityService.AddChildItem item, BaseViewHolder helper, View v, boolean hasFocus) {
        if (!hasFocus) {
            // Leaving the field empty puts the hint text back. Through the watcher, that text also
            // becomes item.name.
            if (TextUtils.isEmpty(editText.getText().toString())) {
                editText.setText(item.t);
            }
            if (!item.repeated) {
                helper.setGone(IdRes.repeatTip, false);
            } else {
                helper.setGone(IdRes.repeatTip, true);
            }
        } else {
            // Gaining focus sends the constant 6 to the presenter (ClassInfoAdapter sends 5) and
            // hides the repeat tip while the user is editing.
            presenter.setStudentCount(6);
            helper.setGone(IdRes.repeatTip, false);
        }
    }
}
