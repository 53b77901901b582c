/*
 * Shows one ElementRelationInfo as a single line of text for a vertical LinearLayout, showing
 * either the stored md5 value or placeholder text. The item-taking constructor stores the item,
 * sets the text size, calls refresh and applies full-width layout params. Calling refresh again
 * after the item changes redraws its text and color. The XML constructors leave the item null, so
 * refresh does nothing for views inflated from a layout.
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

public final class AlbumEditView extends AppCompatTextView {
    private ElementRelationInfo item;

    public AlbumEditView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public AlbumEditView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AlbumEditView(Context context, ElementRelationInfo elementRelationInfo) {
        super(context);
        this.item = elementRelationInfo;
        // 14 scales with screen density.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        refresh();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Fixed 15dp gap above each view when several are stacked in the parent LinearLayout.
        layoutParams.topMargin = AppUtils.dpToPx(15.0f);
        setLayoutParams(layoutParams);
    }

    public final void refresh() {
        ElementRelationInfo elementRelationInfo = this.item;
        if (elementRelationInfo != null) {
            CharSequence md5 = elementRelationInfo.getMd5();
            boolean hasMd5 = true;
            // A null md5 and an empty md5 both count as missing and lead to the placeholder
            // branch.
            if (md5 == null || md5.length() == 0) {
                hasMd5 = false;
            }
            if (!hasMd5) {
                setTextColor(AppUtils.getColor(ColorIds.textHint));
                // A non-empty hint wins over the path, and type 1 then overrides both with the
                // label string; e.g. empty md5, empty hint, path "a/b", type 0 shows "a/b" in the
                // hint color.
                String text = TextUtils.isEmpty(elementRelationInfo.getHint()) ? elementRelationInfo.getPath() : elementRelationInfo.getHint();
                int elementTypeLabel = ResourceIdsSecondary.elementTypeLabel;
                if (elementRelationInfo.getType() == 1) {
                    text = AppUtils.getString(elementTypeLabel);
                }
                setText(text);
                return;
            }
            // When a value is present it is shown as-is in the primary text color, replacing any
            // earlier placeholder styling.
            setText(elementRelationInfo.getMd5());
            setTextColor(AppUtils.getColor(ColorIds.textPrimary));
        }
    }
}
