/*
 * Binds ResourceOrRetainItem entries into list rows. Each row shows the item's name, and a
 * selection mark whose visibility depends on whether the item's type equals selectedType. Types 1,
 * 2, 4 and 5 get a 14sp name indented 20dp, coloured accent when selected and textPrimary
 * otherwise. Every other type, for example 3, gets a 12sp accent name at 0.5dp whether selected or
 * not.
 */
package com.soldelix.bizalbum.adapter

import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.resources.ids.ColorIds
import app.resources.ids.LayoutRes
import app.resources.ids.ResourceIdsPrimary
import app.util.AppUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizalbum.model.ResourceOrRetainItem

class ResourceOrRetainAdapter(mData: MutableList<ResourceOrRetainItem>) :
    BaseQuickAdapter<ResourceOrRetainItem, BaseViewHolder>(LayoutRes.itemResourceOrRetain, mData) {

    // Type of the entry shown as selected
    var selectedType = -1
    /**
     * selectedType is read only while a row binds, so a new value appears only on rows bound after
     * the change.
     */
    override fun convert(helper: BaseViewHolder, item: ResourceOrRetainItem) {
        val name = helper.getView<TextView>(ResourceIdsPrimary.nameText)
        name.text = item.name
        helper.setGone(ResourceIdsPrimary.selectedMark, item.type == selectedType)
        val param = name.layoutParams as ConstraintLayout.LayoutParams
        // Types 5, 4, 2 and 1 use the larger, indented style
        if (item.type == 5 || item.type == 4
                || item.type == 2 || item.type == 1)
        {
            name.textSize = 14f
            param.marginStart = AppUtils.dpToPx(20f)
            name.setTextColor(AppUtils.getColor(if (item.type == selectedType) ColorIds.accent else ColorIds.textPrimary))
        } else {
            param.marginStart = AppUtils.dpToPx(0.5f)
            name.textSize = 12f
            name.setTextColor(AppUtils.getColor(ColorIds.accent))
        }
        // Assigning the params back is what applies the changed marginStart to the view.
        name.layoutParams = param
    }
}
