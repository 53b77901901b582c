/*
 * Diffs string lists by value: two strings count as the same item, with the same contents, only
 * when they are equal.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew

import com.chad.library.adapter.base.diff.BaseQuickDiffCallback

class NameDiffCallback(list: ArrayList<String>, newList: List<String>) : BaseQuickDiffCallback<String>(newList) {
    override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
        return oldItem == newItem
    }

}
