/*
 * Holds one album's progress, read by Gson from short JSON keys such as "q" for count and "pay"
 * for isPay. className and childName have no annotation, so Gson matches them by their own names.
 * They also have no default values.
 */
package com.soldelix.bizalbum.model

import com.google.gson.annotations.SerializedName

data class AlbumProgressItem(
        @SerializedName("ch") val childId: String = "",
        @SerializedName("c") val classId: String = "",
        @SerializedName("p") val orderId: String = "",
        @SerializedName("n") val albumName: String = "",
        @SerializedName("t") val albumType: Int = 0,
        @SerializedName("q") val count: Int = 10,
        @SerializedName("e") val endTime: Long = 0,
        @SerializedName("bn") val counting: Int = 0,
        @SerializedName("sn") val committed: Int = 0,
        @SerializedName("u") val unOrderId: String = "",
        @SerializedName("pay") val isPay: Boolean = false,
        @SerializedName("apt") val apt: Int = 1,
        var className: String,
        var childName: String
)
