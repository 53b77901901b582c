/*
 * Mutable value holder: edit-text flag, integer payload defaulting to -1, success flag.
 */
package com.soldelix.bizteacher.model

data class PosterLabelItem(
    var hasEditText: Boolean = true,

    var payload: Int = -1,
    var success: Boolean = true
)
