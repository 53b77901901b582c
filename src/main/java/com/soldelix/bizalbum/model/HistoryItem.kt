/*
 * Gson-mapped edit history record with short JSON keys.
 */
package com.soldelix.bizalbum.model

import com.google.gson.annotations.SerializedName

data class HistoryItem(
        @SerializedName("id") val id: String = "",
        @SerializedName("v") val version: Int = -1,
        @SerializedName("ct") val content: String? = "",
        @SerializedName("un") val userName: String? = "",
        @SerializedName("pid") val pid: String,
        @SerializedName("t") val time: Long = 0
){
    /**
     * Equality looks only at userName and time, so records that differ only in id, version,
     * content or pid count as duplicates, for example in a set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HistoryItem
        if (userName != other.userName) return false
        if (time != other.time) return false
        return true
    }

    override fun hashCode(): Int {
        // A null userName hashes to 0 through Kotlin's nullable hashCode.
        return userName.hashCode() * 31 + time.hashCode()
    }
}
