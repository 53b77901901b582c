/*
 * Holds a single flag, isShow, which defaults to false.
 */
package com.soldelix.bizalbum.model

data class AddEditItem(var isShow: Boolean = false)
