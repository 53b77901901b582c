/*
 * Shows a fixed tip row whose text, background and text color depend only on the type passed to
 * the constructor; the contents of the bound TextItem are never read. As a result, every item
 * bound by one instance looks the same, and two instances built with different types give the two
 * tip styles.
 */
package com.soldelix.bizalbum.ui.editshareh5.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.TextItem;

import com.soldelix.memory.R;
import app.util.AppUtils;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class TextAdapter extends ItemViewBinder<TextItem, TextAdapter.TextViewHolder> {

    /**
     * Fixed for each instance. Only the value 0 is tested, so 1 and any other value select the
     * same text-tip style.
     */
    private final int type;

    public TextAdapter(int type) {
        this.type = type;
    }

    public final class TextViewHolder extends RecyclerView.ViewHolder {

        private TextView contentText;

        public TextViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.tv_content);
            this.contentText = (TextView) findViewById;
        }

        public final TextView getContentText() {
            return this.contentText;
        }
    }

    @Override
    protected TextViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_text, viewGroup, false);
        return new TextViewHolder(inflate);
    }

    // Type 0 shows the title tip, any other type the text tip, with swapped colors.
    @Override
    protected void onBindViewHolder(TextViewHolder textViewHolder, TextItem textItem) {
        textViewHolder.getContentText().setText(AppUtils.getString2(this.type == 0 ? R.string.preview_edit_title_text_tip : R.string.preview_edit_text_tip));
        // For example, type 0 shows the title tip in the content color on the tip background,
        // while type 1 shows the text tip in the tip color on the content background.
        textViewHolder.getContentText().setBackgroundResource(this.type == 0 ? R.color.color_tip_bg : R.color.color_content);
        textViewHolder.getContentText().setTextColor(AppUtils.getColor(this.type == 0 ? R.color.color_content : R.color.color_tip));
    }

    @Override
    protected void onBindViewHolder(TextViewHolder textViewHolder, TextItem textItem, List<Object> list) {
        // Binds that carry payloads are ignored, and only a full bind applies the tip again.
        if (list.isEmpty()) {
            super.onBindViewHolder(textViewHolder, textItem, list);
        }
    }
}
