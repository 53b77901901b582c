/*
 * Value of type and format; time and text stay outside equals, hashCode and copy.
 */
package com.soldelix.bizalbum.model

data class CommonElement(val type: Int, val format: String?){
    var time = 0L
    var text = ""
}
