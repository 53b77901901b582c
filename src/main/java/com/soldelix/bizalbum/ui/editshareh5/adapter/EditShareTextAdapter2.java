/*
 * Renders an EditShareTextItem's text in a plain row. Every full bind sets the text size and color
 * from the item's type code, while partial binds that carry payloads leave the row unchanged.
 */
package com.soldelix.bizalbum.ui.editshareh5.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditShareTextItem;

import com.soldelix.memory.R;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class EditShareTextAdapter2 extends ItemViewBinder<EditShareTextItem, EditShareTextAdapter2.TextViewHolder> {

    @Override
    protected TextViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_text, viewGroup, false);
        return new TextViewHolder(inflate);
    }

    public final class TextViewHolder extends RecyclerView.ViewHolder {

        private TextView contentText;

        public TextViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tv_content);
            this.contentText = (TextView) findViewById;
        }

        public final TextView getContentText() {
            return this.contentText;
        }
    }

    @Override
    protected void onBindViewHolder(TextViewHolder holder, EditShareTextItem editShareTextItem) {
        // The nested ternary gives 18 for type 1, 12 for type 2 and 14 for any other type; for
        // example, type 3 fails both tests and gets 14. The size is applied in density-independent
        // pixel units.
        float sp = editShareTextItem.getType() != 1 ? editShareTextItem.getType() != 2 ? 14:12:18;
        holder.getContentText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        // Only type 1 gets the title color. Type 2 and all other types share the content color, so
        // type 2 differs from the default only in size.
        holder.getContentText().setTextColor(AppUtils.getColor(editShareTextItem.getType() == 1 ? R.color.color_title : R.color.color_content));
        holder.getContentText().setText(editShareTextItem.getText());
    }

    @Override
    protected void onBindViewHolder(TextViewHolder holder, EditShareTextItem editShareTextItem, List<Object> list) {
        // Only a bind without payloads restyles the row and resets its text, through the
        // superclass calling the two-argument bind.
        if (list.isEmpty()) {
            super.onBindViewHolder(holder, editShareTextItem, list);
        }
    }
}
