/*
 * Shows one ElementRelationInfo as a line of text, using the md5 value when one is set and
 * placeholder text in the hint color otherwise. The item-taking constructor stores the item, sizes
 * the text, applies full-width layout params and then calls refresh. refresh can be called again
 * later to update the view for the current item. Views built from XML have no item, so refresh
 * leaves them unchanged.
 */
package com.soldelix.bizalbum.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.resources.ids.ColorIds;
import app.resources.ids.ResourceIdsSecondary;
import album.storage.ElementRelationInfo;
import app.util.AppUtils;

public final class AlbumTextView extends AppCompatTextView {
    private ElementRelationInfo item;

    public AlbumTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public AlbumTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AlbumTextView(Context context, ElementRelationInfo elementRelationInfo) {
        super(context);
        this.item = elementRelationInfo;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // 15dp top margin spaces this view from the sibling above it in the LinearLayout.
        layoutParams.topMargin = AppUtils.dpToPx(15.0f);
        setLayoutParams(layoutParams);
        refresh();
    }

    public final void refresh() {
        ElementRelationInfo elementRelationInfo = this.item;
        if (elementRelationInfo != null) {
            CharSequence md5 = elementRelationInfo.getMd5();
            boolean hasMd5 = true;
            // Null and empty md5 are treated the same, as no value.
            if (md5 == null || md5.length() == 0) {
                hasMd5 = false;
            }
            if (!hasMd5) {
                setTextColor(AppUtils.getColor(ColorIds.textHint));
                // Hint beats path unless the hint is empty; type 1 replaces either with the label
                // string. E.g. md5 "", hint "Title", type 0 shows "Title" in the hint color.
                String text = TextUtils.isEmpty(elementRelationInfo.getHint()) ? elementRelationInfo.getPath() : elementRelationInfo.getHint();
                int elementTypeLabel = ResourceIdsSecondary.elementTypeLabel;
                if (elementRelationInfo.getType() == 1) {
                    text = AppUtils.getString(elementTypeLabel);
                }
                setText(text);
                return;
            }
            // A non-empty md5 is shown directly in the primary text color.
            setText(elementRelationInfo.getMd5());
            setTextColor(AppUtils.getColor(ColorIds.textPrimary));
        }
    }
}
