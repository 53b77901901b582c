package com.soldelix.bizalbum.model

/**
 * One row of the resource-or-retain list: the label shown and the fill type it stands for.
 */
data class ResourceOrRetainItem(
        val name: String,
        val type: Int
)
