/*
 * Holds a tip row's state code and whether its select-all control is checked.
 */
package com.soldelix.bizalbum.model

data class WaitCommitTipItem(
    var tipState: Int = 0,
    var isSelected: Boolean = false
)
