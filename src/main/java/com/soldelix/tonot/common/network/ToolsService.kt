/*
 * Declares a Retrofit POST endpoint that sends a query as the JSON body and emits the decoded
 * three-flag reply through an RxJava Observable.
 */
package com.soldelix.tonot.common.network

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface ToolsService {

  /**
   * Gson maps each field to its listed JSON key, and the reply also inherits the BaseResponse
   * fields.
   */
  @POST("v2/graduationalbum/preorder/entry")
  fun queryToolAlbum(@Body body: QueryToolAlbum): Observable<ToolAlbumItem>

  /**
   * 调用参数定义
   */
  data class QueryToolAlbum(
    @SerializedName("type")
    val type: Int,
    @SerializedName("s")
    val s: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("pageNo")
    val pageNo: Int
  )

  /**
   * 返回参数定义
   */
  @Keep
  data class ToolAlbumItem(
    @SerializedName("isHasOrder")
    val isHasOrder: Boolean,
    @SerializedName("isHasGa")
    val isHasGa: Boolean,
    @SerializedName("isHasWorks")
    val isHasWorks: Boolean
  ) : BaseResponse()
}
