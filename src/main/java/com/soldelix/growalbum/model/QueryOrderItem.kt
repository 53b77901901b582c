/*
 * Gson model for one item of an order query result, which maps the short JSON keys to readable
 * field names. The nullable fields can be absent from the response. albumName has an empty default
 * when the constructor is called without it. diff maps string keys to DiffItem records.
 */
package com.soldelix.growalbum.model

import com.google.gson.annotations.SerializedName

/**
 * 查询订单返回的item
 */
data class QueryOrderItem(
        @SerializedName("o") val orderId:String ,
        @SerializedName("a") val albumId:String ,
        @SerializedName("da") val defaultAlbumId:String? ,
        @SerializedName("an") val albumName:String = "" ,
        @SerializedName("c") val userId:String ,
        @SerializedName("cn") val userName:String ,
        @SerializedName("s") val state:Int ,
        @SerializedName("app") val app:String ,
        @SerializedName("apm") val apm:String ,
        @SerializedName("pc") val pageCount:Int? ,
        @SerializedName("m") val material:String? ,
        @SerializedName("at") val albumType:Int? ,
        @SerializedName("pns") val authorities:List<Int>? ,
        @SerializedName("diff") val diff:Map<String,DiffItem>?) {
    /**
     * Each entry holds a name, an integer version, a Long time, a pid and string content, and each
     * is read from its own short key.
     */
    data class DiffItem(
            @SerializedName("n") val name:String ,
            @SerializedName("v") val version:Int ,
            @SerializedName("t") val time:Long ,
            @SerializedName("pid") val pid:String ,
            @SerializedName("c") val content:String)
}
